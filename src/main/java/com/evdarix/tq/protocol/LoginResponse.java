/*
 * Holds an immutable login reply and converts it to and from protocol buffer bytes with the Java
 * ME protobuf library. Callers fill a Builder, and its build step rejects the reply unless user
 * id, session id, latitude and longitude were all set. Each optional value carries a has-flag, so
 * only set values are sized, written and printed. The static parse methods wrap their source in an
 * InputReader, pull field numbers while they are positive, and route each one through
 * populateBuilderWithField, which also decodes nested Bearing messages.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class LoginResponse extends AbstractOutputWriter {
	/**
	 * Tag numbers run from 1 to 10 (userId 1, sessionId 2, latitude 3, longitude 4, bearing 5,
	 * isAlive 6, errorMessage 7, pnTokenNeeded 8, teleportedUntil 9, stringTableUpdateAvailable
	 * 10); they are declared out of order here, but writeFields emits them in ascending order.
	 */
	private static final int fieldNumberSessionId = 2;
	private static final int fieldNumberBearing = 5;
	private static final int fieldNumberLatitude = 3;
	private static final int fieldNumberErrorMessage = 7;
	private static final int fieldNumberIsAlive = 6;
	private static final int fieldNumberStringTableUpdateAvailable = 10;
	private static final int fieldNumberTeleportedUntil = 9;
	private static final int fieldNumberUserId = 1;
	private static final int fieldNumberPnTokenNeeded = 8;
	private static final int fieldNumberLongitude = 4;
	/**
	 * Shared by every parse of this class and by the nested Bearing readers built during parsing;
	 * each InputReader gets the handler current when it is created, so a later swap affects only
	 * parses started after it.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	private final int userId;
	private final long sessionId;
	private final double latitude;
	private final double longitude;
	private final Bearing bearing;
	/**
	 * Each has-flag records whether the matching optional value was set; when it is false the
	 * value holds its Java default (null, false or 0) and is not sized, written or printed.
	 */
	private final boolean hasBearing;
	private final boolean isAlive;
	private final boolean hasIsAlive;
	private final String errorMessage;
	private final boolean hasErrorMessage;
	private final boolean pnTokenNeeded;
	private final boolean hasPnTokenNeeded;
	private final long teleportedUntil;
	private final boolean hasTeleportedUntil;
	private final boolean stringTableUpdateAvailable;
	private final boolean hasStringTableUpdateAvailable;
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	private LoginResponse(Builder builder) {
		final boolean hasUserId = builder.hasUserId;
		final boolean hasSessionId = builder.hasSessionId;
		final boolean hasLatitude = builder.hasLatitude;
		final boolean hasLongitude = builder.hasLongitude;
		
		// Fails fast when a required value is missing; for example, a reply parsed without a
		// latitude tag throws with the text latitude:false while the other three flags read true.
		if((!hasUserId) || (!hasSessionId) || (!hasLatitude) || (!hasLongitude)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
					" userId:" + hasUserId + " sessionId:" + hasSessionId + " latitude:" + hasLatitude + 
					" longitude:" + hasLongitude
					);
		}
		
		
		this.userId = builder.userId;
		this.sessionId = builder.sessionId;
		this.latitude = builder.latitude;
		this.longitude = builder.longitude;
		this.bearing = builder.bearing;
		this.hasBearing = builder.hasBearing;
		this.isAlive = builder.isAlive;
		this.hasIsAlive = builder.hasIsAlive;
		this.errorMessage = builder.errorMessage;
		this.hasErrorMessage = builder.hasErrorMessage;
		this.pnTokenNeeded = builder.pnTokenNeeded;
		this.hasPnTokenNeeded = builder.hasPnTokenNeeded;
		this.teleportedUntil = builder.teleportedUntil;
		this.hasTeleportedUntil = builder.hasTeleportedUntil;
		this.stringTableUpdateAvailable = builder.stringTableUpdateAvailable;
		this.hasStringTableUpdateAvailable = builder.hasStringTableUpdateAvailable;
	}
	
	public int getUserId() {
		return userId;
	}
	public long getSessionId() {
		return sessionId;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public Bearing getBearing() {
		return bearing;
	}
	public boolean hasBearing() {
		return hasBearing;
	}
	public boolean getIsAlive() {
		return isAlive;
	}
	public boolean hasIsAlive() {
		return hasIsAlive;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public boolean hasErrorMessage() {
		return hasErrorMessage;
	}
	public boolean getPnTokenNeeded() {
		return pnTokenNeeded;
	}
	public boolean hasPnTokenNeeded() {
		return hasPnTokenNeeded;
	}
	public long getTeleportedUntil() {
		return teleportedUntil;
	}
	public boolean hasTeleportedUntil() {
		return hasTeleportedUntil;
	}
	public boolean getStringTableUpdateAvailable() {
		return stringTableUpdateAvailable;
	}
	public boolean hasStringTableUpdateAvailable() {
		return hasStringTableUpdateAvailable;
	}
	
	/**
	 * Required fields are always printed, and optional ones only when their flag is set.
	 */
	public String toString() {
		String retValue = "";
		retValue += getClass().getName() + "(";
		retValue += "userId = " + userId + "   ";
		retValue += "sessionId = " + sessionId + "   ";
		retValue += "latitude = " + latitude + "   ";
		retValue += "longitude = " + longitude + "   ";
		if(hasBearing) retValue += "bearing = " + bearing + "   ";
		if(hasIsAlive) retValue += "isAlive = " + isAlive + "   ";
		if(hasErrorMessage) retValue += "errorMessage = " + errorMessage + "   ";
		if(hasPnTokenNeeded) retValue += "pnTokenNeeded = " + pnTokenNeeded + "   ";
		if(hasTeleportedUntil) retValue += "teleportedUntil = " + teleportedUntil + "   ";
		if(hasStringTableUpdateAvailable) retValue += "stringTableUpdateAvailable = " + stringTableUpdateAvailable + "   ";
		return retValue + ")";
	}
	
	/**
	 * Adds the encoded size of the four required fields, then each optional field whose flag is
	 * set; as protobuf doubles, latitude and longitude each take one tag byte plus eight data
	 * bytes, so 18 bytes together. The total must agree byte for byte with what writeFields emits.
	 */
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
		if(hasIsAlive) totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberIsAlive, isAlive);
		if(hasErrorMessage) totalSize += ComputeSizeUtil.computeStringSize(fieldNumberErrorMessage, errorMessage);
		if(hasPnTokenNeeded) totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberPnTokenNeeded, pnTokenNeeded);
		if(hasTeleportedUntil) totalSize += ComputeSizeUtil.computeLongSize(fieldNumberTeleportedUntil, teleportedUntil);
		if(hasStringTableUpdateAvailable) totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberStringTableUpdateAvailable, stringTableUpdateAvailable);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int messageSize = 0;
		// The nested message adds its own size plus its tag and length prefix, so any change to
		// Bearing's fields changes this total.
		if(hasBearing) messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberBearing, bearing.computeSize());
		return messageSize;
	}

	/**
	 * Writes the required fields unconditionally and the optional ones only when flagged, in
	 * ascending tag order.
	 */
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeInt(fieldNumberUserId, userId);
		writer.writeLong(fieldNumberSessionId, sessionId);
		writer.writeDouble(fieldNumberLatitude, latitude);
		writer.writeDouble(fieldNumberLongitude, longitude);
		if(hasBearing) {
			// The tag and length prefix come first and are taken from bearing.computeSize(), so
			// the bytes that bearing.writeFields then writes must total exactly that size, or a
			// reader will lose its place in the stream.
			writer.writeMessage(fieldNumberBearing, bearing.computeSize());
			bearing.writeFields(writer);
		}
		if(hasIsAlive) writer.writeBoolean(fieldNumberIsAlive, isAlive);
		if(hasErrorMessage) writer.writeString(fieldNumberErrorMessage, errorMessage);
		if(hasPnTokenNeeded) writer.writeBoolean(fieldNumberPnTokenNeeded, pnTokenNeeded);
		if(hasTeleportedUntil) writer.writeLong(fieldNumberTeleportedUntil, teleportedUntil);
		if(hasStringTableUpdateAvailable) writer.writeBoolean(fieldNumberStringTableUpdateAvailable, stringTableUpdateAvailable);
		writer.writeData();
	}
	
	/**
	 * The loop runs while the reader reports a positive field number. A repeated tag overwrites
	 * the earlier value, because each setter simply replaces it. The final build throws if a
	 * required field never appeared.
	 */
	static LoginResponse parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		while(nextFieldNumber > 0) {
			final boolean wasFieldRead = populateBuilderWithField(reader, builder, nextFieldNumber);
			if(! wasFieldRead) {
				// A tag this class does not know is passed back to the reader to consume its
				// content, so extra fields in the input do not stop parsing.
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}
		
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}
	
	/**
	 * Returns true when the tag is one of the ten known fields and its value was read into the
	 * builder; false leaves the payload unread for the caller to skip.
	 */
	static boolean populateBuilderWithField(InputReader reader, Builder builder, 
				int nextFieldNumber) throws IOException {
		boolean fieldFound = true;
		String errorMessageObject = null;
		
		switch (nextFieldNumber) {
			case fieldNumberUserId: {
				builder.setUserId(reader.readInt(nextFieldNumber));
				break;
			}
			case fieldNumberSessionId: {
				builder.setSessionId(reader.readLong(nextFieldNumber));
				break;
			}
			case fieldNumberLatitude: {
				builder.setLatitude(reader.readDouble(nextFieldNumber));
				break;
			}
			case fieldNumberLongitude: {
				builder.setLongitude(reader.readDouble(nextFieldNumber));
				break;
			}
			case fieldNumberBearing: {
				// readMessages returns the raw bytes of each bearing payload as a Vector of byte
				// arrays. Each one is decoded with its own InputReader and Bearing builder, and
				// because setBearing replaces the value, the last bearing in the input wins.
				final Vector vectorBearing = reader.readMessages(fieldNumberBearing);
				for(int i=0; i<vectorBearing.size(); i++) {
						byte[] binDataBearing = (byte[]) vectorBearing.elementAt(i);
						Bearing.Builder newBuilderBearing = Bearing.newBuilder();
						final InputReader inputReaderBearing = new InputReader(binDataBearing, unknownTagHandler);
						boolean continueReadingBearing = true;
						// Feeds field numbers from the nested reader to
						// Bearing.populateBuilderWithField and stops as soon as it reports false,
						// then builds the Bearing from what was gathered.
						while(continueReadingBearing) {
							int nextFieldNumberBearing = getNextFieldNumber(inputReaderBearing);
							continueReadingBearing = Bearing.populateBuilderWithField(inputReaderBearing, newBuilderBearing, 
									nextFieldNumberBearing);
						}
						binDataBearing = null;
						errorMessageObject = null;
						builder.setBearing(newBuilderBearing.build());
				}
				break;
			}
			case fieldNumberIsAlive: {
				builder.setIsAlive(reader.readBoolean(nextFieldNumber));
				break;
			}
			case fieldNumberErrorMessage: {
				builder.setErrorMessage(reader.readString(nextFieldNumber));
				break;
			}
			case fieldNumberPnTokenNeeded: {
				builder.setPnTokenNeeded(reader.readBoolean(nextFieldNumber));
				break;
			}
			case fieldNumberTeleportedUntil: {
				builder.setTeleportedUntil(reader.readLong(nextFieldNumber));
				break;
			}
			case fieldNumberStringTableUpdateAvailable: {
				builder.setStringTableUpdateAvailable(reader.readBoolean(nextFieldNumber));
				break;
			}
			default: {
				fieldFound = false;
				break;
			}
		}
		return fieldFound;
	}
	
	/**
	 * Replaces the handler for all later parses of LoginResponse, including the nested Bearing
	 * readers those parses create.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler newUnknownTagHandler) {
		unknownTagHandler = newUnknownTagHandler;
	}
	
	/**
	 * Parses the whole array as one message and hands the result through the same build check as
	 * any other source.
	 */
	public static LoginResponse parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}
	
	public static LoginResponse parseFrom(InputStream is) throws IOException {
		return parseFields(new InputReader(is, unknownTagHandler));

	}
	
	/**
	 * Reads a size prefix first and caps the stream at that many bytes, so several delimited
	 * messages can sit back to back on one stream and each parse stops at its own end.
	 */
	public static LoginResponse parseDelimitedFrom(InputStream is) throws IOException {
		final int size = DelimitedSizeUtil.readDelimitedSize(is);
		return parseFields(new InputReader(new DelimitedInputStream(is, size), unknownTagHandler));
	}
	
	/**
	 * Mutable and reusable: each build creates a new LoginResponse from the builder's current
	 * values and flags.
	 */
	public static class Builder {
		private boolean hasUserId = false;
		private int userId;
		private boolean hasSessionId = false;
		private long sessionId;
		private boolean hasLatitude = false;
		private double latitude;
		private boolean hasLongitude = false;
		private double longitude;
		private boolean hasBearing = false;
		private Bearing bearing;
		private boolean hasIsAlive = false;
		private boolean isAlive;
		private boolean hasErrorMessage = false;
		private String errorMessage;
		private boolean hasPnTokenNeeded = false;
		private boolean pnTokenNeeded;
		private boolean hasTeleportedUntil = false;
		private long teleportedUntil;
		private boolean hasStringTableUpdateAvailable = false;
		private boolean stringTableUpdateAvailable;
		
		private Builder() {
			
		}
		
		/**
		 * Every setter stores its value, marks its flag and returns the builder for chaining; a
		 * null passed to setErrorMessage or setBearing still marks that field as present.
		 */
		public Builder setUserId(final int input) {
			this.userId = input;
			this.hasUserId = true;
			return this;
		}

		public Builder setSessionId(final long input) {
			this.sessionId = input;
			this.hasSessionId = true;
			return this;
		}

		public Builder setLatitude(final double input) {
			this.latitude = input;
			this.hasLatitude = true;
			return this;
		}

		public Builder setLongitude(final double input) {
			this.longitude = input;
			this.hasLongitude = true;
			return this;
		}

		public Builder setBearing(final Bearing input) {
			this.bearing = input;
			this.hasBearing = true;
			return this;
		}

		public Builder setIsAlive(final boolean input) {
			this.isAlive = input;
			this.hasIsAlive = true;
			return this;
		}

		public Builder setErrorMessage(final String input) {
			this.errorMessage = input;
			this.hasErrorMessage = true;
			return this;
		}

		public Builder setPnTokenNeeded(final boolean input) {
			this.pnTokenNeeded = input;
			this.hasPnTokenNeeded = true;
			return this;
		}

		public Builder setTeleportedUntil(final long input) {
			this.teleportedUntil = input;
			this.hasTeleportedUntil = true;
			return this;
		}

		public Builder setStringTableUpdateAvailable(final boolean input) {
			this.stringTableUpdateAvailable = input;
			this.hasStringTableUpdateAvailable = true;
			return this;
		}

		public LoginResponse build() {
			return new LoginResponse(this);
		}
	}
}
