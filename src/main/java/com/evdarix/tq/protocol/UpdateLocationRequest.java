/*
 * Defines an immutable location update message with a session id, a latitude, a longitude and an
 * integer bearing, encoded with a Java ME protocol-buffers library. Instances come only from the
 * nested Builder, and its four has-flags must all be set before the private constructor accepts
 * it. computeSize and writeFields cover the same four tags for output. The parse entry points feed
 * an InputReader to parseFields, which dispatches each tag through populateBuilderWithField and
 * then calls build. bearingEnum gives names to the bearing codes 1 to 9 and turns a code back into
 * its label.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class UpdateLocationRequest extends AbstractOutputWriter {

	/* Field numbers for this class */
	private static final int fieldNumberSessionId = 1;
	private static final int fieldNumberLatitude = 2;
	private static final int fieldNumberLongitude = 3;
	/**
	 * Tag 4 carries the bearing as a plain int, so its codes come from bearingEnum and not from a
	 * typed enum.
	 */
	private static final int fieldNumberBearing = 4;

	/* Required fields */
	private final long sessionId;
	private final double latitude;
	private final double longitude;
	/**
	 * This holds any int. Nothing here checks it against bearingEnum's 1 to 9.
	 */
	private final int bearing;

	public static Builder newBuilder() {
		return new Builder();
	}

	/* The constructor of this non externally instantiable class */
	private UpdateLocationRequest (Builder builder) {
		// All four flags must be true. If only the bearing is missing, the message ends
		// "sessionId:true latitude:true longitude:true bearing:false". A parsed payload without
		// tag 4 fails the same way.
		if (!builder.hasSessionId || !builder.hasLatitude || !builder.hasLongitude || !builder.hasBearing) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
					+" sessionId:" + builder.hasSessionId +
					" latitude:" + builder.hasLatitude +
					" longitude:" + builder.hasLongitude +
					" bearing:" + builder.hasBearing);
		}

		sessionId = builder.sessionId;
		latitude = builder.latitude;
		longitude = builder.longitude;
		bearing = builder.bearing;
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

	public int getBearing() {
		return bearing;
	}

	public String toString() {
		String retValue = "";
		retValue = retValue + getClass().getName() +"(";
		retValue = retValue + "sessionId = " + this.sessionId+"   ";
		retValue = retValue + "latitude = " + this.latitude+"   ";
		retValue = retValue + "longitude = " + this.longitude+"   ";
		retValue = retValue + "bearing = " + this.bearing+"   ";
		retValue = retValue + ")";
		return retValue;
	}

	public int computeSize() {
		int totalSize = 0;

		/* Compute the size of all required fields */
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
		// The int size depends on the value, so a larger or negative bearing can take more bytes
		// than a small code like 4.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberBearing, bearing);

		/* Compute the size of all required nested messages */
		totalSize += computeNestedMessageSize();

		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;

		return totalSize;
	}

	/**
	 * The write order, tags 1 to 4, matches the field list that computeSize sums. Keep both in
	 * step when adding a field.
	 */
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeLong(fieldNumberSessionId, sessionId);
		writer.writeDouble(fieldNumberLatitude, latitude);
		writer.writeDouble(fieldNumberLongitude, longitude);
		writer.writeInt(fieldNumberBearing, bearing);

		writer.writeData();
	}

	static UpdateLocationRequest parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		// Loops until the reader returns a field number of zero or less. Unmatched tags have their
		// content read through the reader and are then dropped from the Builder. A duplicate tag
		// overwrites the earlier value.
		while (nextFieldNumber > 0) {
			if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}
		// If any of the four tags was absent, this throws UninitializedMessageException rather
		// than returning a partial message.
		return builder.build();
	}

	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;

		switch (fieldNumber) {
			case fieldNumberSessionId:
				builder.setSessionId(reader.readLong(fieldNumber));
				break;
			case fieldNumberLatitude:
				builder.setLatitude(reader.readDouble(fieldNumber));
				break;
			case fieldNumberLongitude:
				builder.setLongitude(reader.readDouble(fieldNumber));
				break;
			case fieldNumberBearing:
				builder.setBearing(reader.readInt(fieldNumber));
				break;
			default:
				fieldFound = false;
		}
		return fieldFound;
	}

	/**
	 * This static handler applies to every parse of this class. Replacing it takes effect from the
	 * next InputReader constructed.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Registers an UnknownTagHandler implementation to handle unknown fields
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		UpdateLocationRequest.unknownTagHandler = unknownTagHandler;
	}

	public static UpdateLocationRequest parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static UpdateLocationRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * To be used for parsing byte streams with the size of the message (message size) prepended to the stream.
	 * @param inputStream the stream containng the message size and message
	 * @return a instance of the class
	 * @throws IOException
	 */
	public static UpdateLocationRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		// The prefix is read first and then bounds the wrapped stream, so only this message's
		// bytes are parsed.
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}

	public static class Builder {

		/* Required */
		private long sessionId;
		private boolean hasSessionId = false;
		private double latitude;
		private boolean hasLatitude = false;
		private double longitude;
		private boolean hasLongitude = false;
		private int bearing;
		/**
		 * The flags are separate from the values because 0, 0.0 and a bearing of 0 are all
		 * storable values that look unset.
		 */
		private boolean hasBearing = false;

		private Builder() {}

		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			this.hasSessionId = true;
			return this;
		}

		public Builder setLatitude(double latitude) {
			this.latitude = latitude;
			this.hasLatitude = true;
			return this;
		}

		public Builder setLongitude(double longitude) {
			this.longitude = longitude;
			this.hasLongitude = true;
			return this;
		}

		/**
		 * Any int is accepted here, for example 0 or 12. Such a value is encoded as given and
		 * later maps to an empty label in getStringValue.
		 */
		public Builder setBearing(int bearing) {
			this.bearing = bearing;
			this.hasBearing = true;
			return this;
		}

		/*
		 * @throws UninitializedMessageException if not all required fields have been set
		 */
		public UpdateLocationRequest build() {
			return new UpdateLocationRequest(this);
		}
	}

	/**
	 * The codes run 1 to 9 in clockwise order from N through NW, and UNKNOWN is 9. The constants
	 * are public static ints, and the bearing field and its setter use plain int values.
	 */
	public static class bearingEnum {
		public static int N = 1;
		public static int NE = 2;
		public static int E = 3;
		public static int SE = 4;
		public static int S = 5;
		public static int SW = 6;
		public static int W = 7;
		public static int NW = 8;
		public static int UNKNOWN = 9;

		/**
		 * The switch matches literal numbers, not the constants above. For example, 4 gives "SE"
		 * and 9 gives "UNKNOWN".
		 */
		public static String getStringValue(int value) {
			String retValue = "";
			switch (value) {
				case 1:
					retValue = "N";
					break;
				case 2:
					retValue = "NE";
					break;
				case 3:
					retValue = "E";
					break;
				case 4:
					retValue = "SE";
					break;
				case 5:
					retValue = "S";
					break;
				case 6:
					retValue = "SW";
					break;
				case 7:
					retValue = "W";
					break;
				case 8:
					retValue = "NW";
					break;
				case 9:
					retValue = "UNKNOWN";
					break;
			}
			// A value outside 1 to 9, such as 0, hits no case and returns the initial empty
			// string.
			return retValue;
		}
	}
}
