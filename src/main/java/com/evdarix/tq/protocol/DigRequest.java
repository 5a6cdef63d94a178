/*
 * Carries three required values, a long session id and a pair of doubles for latitude and
 * longitude, and converts them to and from the protobuf-javame wire format. A Builder gathers the
 * values and flags each one as set, and the private constructor refuses to build until all three
 * flags are raised. For output, computeSize and writeFields visit the fields in the same order.
 * For input, the parseFrom variants feed an InputReader into parseFields, which fills a Builder
 * tag by tag. One static unknown-tag handler is shared by every parse.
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

public final class DigRequest extends AbstractOutputWriter {

	// Fields
	private static final int fieldNumberSessionId = 1;
	private final long sessionId;
	private static final int fieldNumberLatitude = 2;
	private final double latitude;
	private static final int fieldNumberLongitude = 3;
	private final double longitude;

	// Used for parsing
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * For example, setting sessionId and latitude but not longitude throws, with longitude:false
	 * in the message. A latitude of 0.0 is accepted, since only the flags are checked, not the
	 * values.
	 */
	private DigRequest(final Builder builder) {
		// Make sure that all required fields are set
		if (!builder.hasSessionId || !builder.hasLatitude || !builder.hasLongitude) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " sessionId:" + builder.hasSessionId + " latitude:" + builder.hasLatitude + " longitude:" + builder.hasLongitude);
		}
		sessionId = builder.sessionId;
		latitude = builder.latitude;
		longitude = builder.longitude;
	}

	// Getters
	
	public long getSessionId() {
		return sessionId;
	}

	
	public double getLatitude() {
		return latitude;
	}

	
	public double getLongitude() {
		return longitude;
	}

	
	// Override Object
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";

		retValue += "sessionId = " + sessionId + "   ";
		retValue += "latitude = " + latitude + "   ";
		retValue += "longitude = " + longitude + "   ";
		retValue += ")";
		return retValue;
	}

	// Used by OutputWriter
	public int computeSize() {
		int totalSize = 0;

		// Sums tag-plus-value sizes in the order writeFields writes them, so a change to one
		// method needs the same change in the other. Doubles use protobuf's fixed 64-bit encoding,
		// so their size does not depend on the value, while the long's size does.
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);

		totalSize += computeNestedMessageSize();
		return totalSize;
	}
	
	/**
	 * Returns 0 since none of the three fields holds a nested message.
	 */
	private int computeNestedMessageSize() {
		int totalNestedMessageSize = 0;
		
		
		return totalNestedMessageSize;
	}

	// Used by OutputWriter
	public void writeFields(final OutputWriter outputWriter) throws IOException {
		outputWriter.writeLong(fieldNumberSessionId, sessionId);
		outputWriter.writeDouble(fieldNumberLatitude, latitude);
		outputWriter.writeDouble(fieldNumberLongitude, longitude);

		outputWriter.writeData();
	}

	// Used by InputReader
	static DigRequest parseFields(final InputReader inputReader) throws IOException {
		// Stops at the first field number that is zero or less. Unknown numbers are skipped by the
		// reader, and a repeated number overwrites the earlier value. If any of the three fields
		// is missing, build throws.
		int nextFieldNumber = getNextFieldNumber(inputReader);
		final Builder objectToPopulate = DigRequest.newBuilder();

		while (nextFieldNumber > 0) {
			// Move back and run through all the field methods when parsing data
			if (!populateBuilderWithField(inputReader, objectToPopulate, nextFieldNumber)) {
				// Data for unknown field exists, skip and continue to the next field
				inputReader.getPreviousTagDataTypeAndReadContent();
			}

			nextFieldNumber = getNextFieldNumber(inputReader);
		}

		// Build and return the object
		return objectToPopulate.build();
	}
	
	static int getNextFieldNumber(final InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}

	/**
	 * Each case must use the reader method matching the writer call: readLong for sessionId and
	 * readDouble for both coordinates. Returning false leaves the field's content for parseFields
	 * to skip.
	 */
	static boolean populateBuilderWithField(final InputReader inputReader, final Builder objectToPopulate, int fieldNumber) throws IOException {
		switch (fieldNumber) {
		case fieldNumberSessionId:
			objectToPopulate.setSessionId(inputReader.readLong(fieldNumber));
			return true;
		case fieldNumberLatitude:
			objectToPopulate.setLatitude(inputReader.readDouble(fieldNumber));
			return true;
		case fieldNumberLongitude:
			objectToPopulate.setLongitude(inputReader.readDouble(fieldNumber));
			return true;

		default:
			return false;
		}
	}

	/**
	 * Static, so the new handler applies to every later parse of this class, while readers already
	 * built keep their old one.
	 */
	public static void setUnknownTagHandler(final UnknownTagHandler unknownTagHandler) {
		DigRequest.unknownTagHandler = unknownTagHandler;
	}

	public static DigRequest parseFrom(final byte[] inputData) throws IOException {
		final InputReader inputReader = new InputReader(inputData, unknownTagHandler);
		return parseFields(inputReader);
	}

	public static DigRequest parseFrom(final InputStream inputStream) throws IOException {
		final InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
		return parseFields(inputReader);
	}
	
	public static DigRequest parseDelimitedFrom(final InputStream inputStream) throws IOException {
		// The size prefix bounds the DelimitedInputStream, so parsing ends at this message's last
		// byte and leaves any following message on the stream.
		final int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
		final DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, delimitedSize);
		final InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
		return parseFields(inputReader);
	}

	/**
	 * Reusable: each build call captures the current values in a new DigRequest.
	 */
	public static class Builder {
		// Used to check that all required fields have been set
		private boolean hasSessionId = false;
		private boolean hasLatitude = false;
		private boolean hasLongitude = false;

		// Default values for the fields
		private long sessionId;
		/**
		 * These zero defaults never reach a DigRequest, because the constructor requires all three
		 * flags.
		 */
		private double latitude;
		private double longitude;

		

		// Builder
		private Builder() {
		}

		// Setters
		public Builder setSessionId(final long sessionId) {
			// Stores the value, marks it present and returns this for chaining; a second call
			// replaces the first value.
			this.sessionId = sessionId;
			hasSessionId = true;
			return this;
		}

		public Builder setLatitude(final double latitude) {
			this.latitude = latitude;
			hasLatitude = true;
			return this;
		}

		public Builder setLongitude(final double longitude) {
			this.longitude = longitude;
			hasLongitude = true;
			return this;
		}

		

		/**
		 * Throws UninitializedMessageException unless all three setters have been called.
		 */
		public DigRequest build() {
			return new DigRequest(this);
		}
	}
}
