/*
 * Holds an immutable request made of a long session id and four doubles, which give the latitude
 * and longitude of two corners; all five values are required. The class converts the request to
 * and from the protocol-buffers wire format. Builder.build() passes the values to the private
 * constructor, which throws and reports which fields are missing. Parsing decodes fields into the
 * same Builder, so any absent field makes the parse fail at the final build. computeSize and
 * writeFields walk the fields in the same order, field numbers 1 to 5, and every parse entry point
 * uses one static unknown-tag handler.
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

public final class ScanCreaturesRequest extends AbstractOutputWriter {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * 0.0 is a valid coordinate, so presence cannot be read from the value; each setter also
		 * raises its own flag, and build() checks all five flags.
		 */
		private boolean hasSessionId = false;
		private long sessionId;
		private boolean hasLatTopLeft = false;
		private double latTopLeft;
		private boolean hasLonTopLeft = false;
		private double lonTopLeft;
		private boolean hasLatBottomRight = false;
		private double latBottomRight;
		private boolean hasLonBottomRight = false;
		private double lonBottomRight;

		private Builder() {
		}

		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			hasSessionId = true;
			return this;
		}

		public Builder setLatTopLeft(double latTopLeft) {
			this.latTopLeft = latTopLeft;
			hasLatTopLeft = true;
			return this;
		}

		public Builder setLonTopLeft(double lonTopLeft) {
			this.lonTopLeft = lonTopLeft;
			hasLonTopLeft = true;
			return this;
		}

		public Builder setLatBottomRight(double latBottomRight) {
			this.latBottomRight = latBottomRight;
			hasLatBottomRight = true;
			return this;
		}

		public Builder setLonBottomRight(double lonBottomRight) {
			this.lonBottomRight = lonBottomRight;
			hasLonBottomRight = true;
			return this;
		}

		public ScanCreaturesRequest build() {
			return new ScanCreaturesRequest(this);
		}
	}

	private static final int fieldNumberSessionId = 1;
	private final long sessionId;
	private static final int fieldNumberLatTopLeft = 2;
	private final double latTopLeft;
	private static final int fieldNumberLonTopLeft = 3;
	private final double lonTopLeft;
	private static final int fieldNumberLatBottomRight = 4;
	private final double latBottomRight;
	private static final int fieldNumberLonBottomRight = 5;
	private final double lonBottomRight;

	private ScanCreaturesRequest(Builder builder) {
		// All five fields are required; for example, a builder missing only lonBottomRight throws,
		// and its message ends with " lonBottomRight:false". No check is made on how the two
		// corners relate to each other, so the four doubles are stored exactly as given.
		if (!builder.hasSessionId || !builder.hasLatTopLeft || !builder.hasLonTopLeft || !builder.hasLatBottomRight
		|| !builder.hasLonBottomRight) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
			+ " sessionId:" + builder.hasSessionId
			+ " latTopLeft:" + builder.hasLatTopLeft
			+ " lonTopLeft:" + builder.hasLonTopLeft
			+ " latBottomRight:" + builder.hasLatBottomRight
			+ " lonBottomRight:" + builder.hasLonBottomRight);
		}
		sessionId = builder.sessionId;
		latTopLeft = builder.latTopLeft;
		lonTopLeft = builder.lonTopLeft;
		latBottomRight = builder.latBottomRight;
		lonBottomRight = builder.lonBottomRight;
	}

	public long getSessionId() {
		return sessionId;
	}

	public double getLatTopLeft() {
		return latTopLeft;
	}

	public double getLonTopLeft() {
		return lonTopLeft;
	}

	public double getLatBottomRight() {
		return latBottomRight;
	}

	public double getLonBottomRight() {
		return lonBottomRight;
	}

	/**
	 * Prints all five fields unconditionally, since the constructor guarantees each one was set.
	 */
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "sessionId = " + sessionId + "   ";
		retValue += "latTopLeft = " + latTopLeft + "   ";
		retValue += "lonTopLeft = " + lonTopLeft + "   ";
		retValue += "latBottomRight = " + latBottomRight + "   ";
		retValue += "lonBottomRight = " + lonBottomRight + "   ";
		return retValue + ")";
	}

	/**
	 * Each double has a fixed width of one tag byte plus eight bytes, so the four corners add 36
	 * whatever their values. A sessionId of 300 adds one tag byte and a two-byte varint, for 39 in
	 * all.
	 */
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatTopLeft, latTopLeft);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLonTopLeft, lonTopLeft);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatBottomRight, latBottomRight);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLonBottomRight, lonBottomRight);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;
		return totalSize;
	}

	/**
	 * The write order follows field numbers 1 to 5, the same fields computeSize counts; writeData
	 * comes only after all five are written.
	 */
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeLong(fieldNumberSessionId, sessionId);
		writer.writeDouble(fieldNumberLatTopLeft, latTopLeft);
		writer.writeDouble(fieldNumberLonTopLeft, lonTopLeft);
		writer.writeDouble(fieldNumberLatBottomRight, latBottomRight);
		writer.writeDouble(fieldNumberLonBottomRight, lonBottomRight);
		writer.writeData();
	}

	static ScanCreaturesRequest parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		final Builder builder = newBuilder();
		// Continues while the reader yields a positive field number. Fields may arrive in any
		// order, and a duplicate overwrites the earlier value in the builder.
		while (nextFieldNumber > 0) {
			boolean fieldFound = populateBuilderWithField(reader, builder, nextFieldNumber);
			if (!fieldFound) {
				// An unrecognized field's content is read and discarded here so the next call to
				// getNextFieldNumber lands on a real tag.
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
	 * Maps each field number to the matching typed reader call. Returning false tells parseFields
	 * that the number is not one of 1 to 5 and its content still needs to be consumed.
	 */
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;

		switch (fieldNumber) {
		case fieldNumberSessionId:
			builder.setSessionId(reader.readLong(fieldNumber));
			break;
		case fieldNumberLatTopLeft:
			builder.setLatTopLeft(reader.readDouble(fieldNumber));
			break;
		case fieldNumberLonTopLeft:
			builder.setLonTopLeft(reader.readDouble(fieldNumber));
			break;
		case fieldNumberLatBottomRight:
			builder.setLatBottomRight(reader.readDouble(fieldNumber));
			break;
		case fieldNumberLonBottomRight:
			builder.setLonBottomRight(reader.readDouble(fieldNumber));
			break;
		default:
			fieldFound = false;
			break;
		}
		return fieldFound;
	}

	/**
	 * Every parse of this class shares this handler, and each InputReader captures it at
	 * construction, so replacing it affects only parses started afterwards.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		ScanCreaturesRequest.unknownTagHandler = unknownTagHandler;
	}

	public static ScanCreaturesRequest parseFrom(byte[] buffer) throws IOException {
		InputReader reader = new InputReader(buffer, unknownTagHandler);
		return parseFields(reader);
	}

	public static ScanCreaturesRequest parseFrom(InputStream inputStream) throws IOException {
		InputReader reader = new InputReader(inputStream, unknownTagHandler);
		return parseFields(reader);
	}

	public static ScanCreaturesRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		// Reads the length prefix first, then limits reading to that many bytes, so several
		// delimited requests can be read one after another from the same stream.
		final int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
		InputReader reader = new InputReader(delimitedInputStream, unknownTagHandler);
		return parseFields(reader);
	}

}
