/*
 * Holds a request for statistics over a rectangular map area: a session id, four corner
 * coordinates as doubles and an integer zoom level, all six required. A Builder records each value
 * with a presence flag, and build refuses to produce a message unless every flag is set.
 * computeSize and writeFields walk the same six fields in the same order, so the declared size
 * matches the bytes written. parseFrom and parseDelimitedFrom feed parseFields, which dispatches
 * each wire field through populateBuilderWithField and skips unknown ones. Nothing relates the
 * corners to each other or limits zoomLevel.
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

public final class GetRegionStatsRequest extends AbstractOutputWriter {

	private final static int fieldNumberSessionId = 1;
	private final long sessionId;

	private final static int fieldNumberLatTopLeft = 2;
	private final double latTopLeft;

	private final static int fieldNumberLonTopLeft = 3;
	private final double lonTopLeft;

	private final static int fieldNumberLatBottomRight = 4;
	private final double latBottomRight;

	private final static int fieldNumberLonBottomRight = 5;
	private final double lonBottomRight;

	private final static int fieldNumberZoomLevel = 6;
	private final int zoomLevel;

	/**
	 * Every later parse of this class reads this one static handler.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * The constructor copies the builder's primitive values, so changing the builder after build
	 * does not alter messages already built.
	 */
	public static class Builder {
		private long sessionId;
		private boolean hasSessionId = false;
		private double latTopLeft;
		private boolean hasLatTopLeft = false;
		private double lonTopLeft;
		private boolean hasLonTopLeft = false;
		private double latBottomRight;
		private boolean hasLatBottomRight = false;
		private double lonBottomRight;
		private boolean hasLonBottomRight = false;
		private int zoomLevel;
		private boolean hasZoomLevel = false;


		private Builder() {}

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
		public Builder setZoomLevel(int zoomLevel) {
			this.zoomLevel = zoomLevel;
			hasZoomLevel = true;
			return this;
		}


		public GetRegionStatsRequest build() {
			return new GetRegionStatsRequest(this);
		}
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	private GetRegionStatsRequest(Builder builder) {
		// All six values must be set. The exception text lists every flag; for example, a builder
		// missing only zoomLevel reports zoomLevel:false and true for the other five.
		if (!(builder.hasSessionId && builder.hasLatTopLeft && builder.hasLonTopLeft && builder.hasLatBottomRight && builder.hasLonBottomRight && builder.hasZoomLevel)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
			+ " sessionId:" +  builder.hasSessionId + " latTopLeft:" +  builder.hasLatTopLeft + " lonTopLeft:" +  builder.hasLonTopLeft + " latBottomRight:" +  builder.hasLatBottomRight + " lonBottomRight:" +  builder.hasLonBottomRight + " zoomLevel:" +  builder.hasZoomLevel
			);
		}
		this.sessionId = builder.sessionId;
		this.latTopLeft = builder.latTopLeft;
		this.lonTopLeft = builder.lonTopLeft;
		this.latBottomRight = builder.latBottomRight;
		this.lonBottomRight = builder.lonBottomRight;
		this.zoomLevel = builder.zoomLevel;

	}


	public long getSessionId() {
		return this.sessionId;
	}
	public double getLatTopLeft() {
		return this.latTopLeft;
	}
	public double getLonTopLeft() {
		return this.lonTopLeft;
	}
	public double getLatBottomRight() {
		return this.latBottomRight;
	}
	public double getLonBottomRight() {
		return this.lonBottomRight;
	}
	public int getZoomLevel() {
		return this.zoomLevel;
	}



	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "sessionId = " + this.sessionId + "   ";
		retValue += "latTopLeft = " + this.latTopLeft + "   ";
		retValue += "lonTopLeft = " + this.lonTopLeft + "   ";
		retValue += "latBottomRight = " + this.latBottomRight + "   ";
		retValue += "lonBottomRight = " + this.lonBottomRight + "   ";
		retValue += "zoomLevel = " + this.zoomLevel + "   ";

		return retValue + ")";
	}

	public int computeSize() {
		int totalSize = 0;

		totalSize += ComputeSizeUtil.computeLongSize(1, this.sessionId);
		// Under protobuf a double is fixed width, 1 tag byte plus 8 value bytes, so the four
		// coordinates always add 36 bytes whatever their values. Only sessionId and zoomLevel vary
		// in size.
		totalSize += ComputeSizeUtil.computeDoubleSize(2, this.latTopLeft);
		totalSize += ComputeSizeUtil.computeDoubleSize(3, this.lonTopLeft);
		totalSize += ComputeSizeUtil.computeDoubleSize(4, this.latBottomRight);
		totalSize += ComputeSizeUtil.computeDoubleSize(5, this.lonBottomRight);
		// Under standard varint encoding, zoomLevel 12 adds 2 bytes (tag plus one value byte),
		// while a value of 128 or more needs a second value byte.
		totalSize += ComputeSizeUtil.computeIntSize(6, this.zoomLevel);


		// Adds nothing here, because computeNestedMessageSize returns 0 for a message with no
		// nested fields.
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;

		return messageSize;
	}

	public void writeFields(OutputWriter outputWriter) throws IOException {
		//Field: long sessionId = 1
		outputWriter.writeLong(fieldNumberSessionId, sessionId);
		//Field: double latTopLeft = 2
		outputWriter.writeDouble(fieldNumberLatTopLeft, latTopLeft);
		//Field: double lonTopLeft = 3
		outputWriter.writeDouble(fieldNumberLonTopLeft, lonTopLeft);
		//Field: double latBottomRight = 4
		outputWriter.writeDouble(fieldNumberLatBottomRight, latBottomRight);
		//Field: double lonBottomRight = 5
		outputWriter.writeDouble(fieldNumberLonBottomRight, lonBottomRight);
		//Field: int zoomLevel = 6
		outputWriter.writeInt(fieldNumberZoomLevel, zoomLevel);


		outputWriter.writeData();
	}

	static GetRegionStatsRequest parseFields(InputReader inputReader) throws IOException {
		int fieldNumber = getNextFieldNumber(inputReader);
		Builder builder = newBuilder();

		//read fields
		while (fieldNumber > 0) {
			// A repeated field number overwrites the earlier value through its setter, so the last
			// occurrence in the input wins.
			boolean fieldFound = populateBuilderWithField(inputReader, builder, fieldNumber);
			if (!fieldFound) {
				// Consumes an unrecognised field's payload so parsing continues at the next tag
				// instead of misreading data as a tag.
				inputReader.getPreviousTagDataTypeAndReadContent(); //data is not recognized -> read forward
			}

			fieldNumber = getNextFieldNumber(inputReader);
		}
		// Input missing any of the six fields throws here instead of returning a partly filled
		// request.
		return builder.build();
	}

	static int getNextFieldNumber(InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
			case fieldNumberSessionId:
				builder.setSessionId(inputReader.readLong(fieldNumber));
				break;
			case fieldNumberLatTopLeft:
				// Coordinates are stored exactly as read, with no range check, so NaN or
				// out-of-range values pass through unchanged.
				builder.setLatTopLeft(inputReader.readDouble(fieldNumber));
				break;
			case fieldNumberLonTopLeft:
				builder.setLonTopLeft(inputReader.readDouble(fieldNumber));
				break;
			case fieldNumberLatBottomRight:
				builder.setLatBottomRight(inputReader.readDouble(fieldNumber));
				break;
			case fieldNumberLonBottomRight:
				builder.setLonBottomRight(inputReader.readDouble(fieldNumber));
				break;
			case fieldNumberZoomLevel:
				builder.setZoomLevel(inputReader.readInt(fieldNumber));
				break;

			default:
				fieldFound = false;
		}
		return fieldFound;
	}


	/**
	 * Set all the unknown tags with a specified unknown tag handler
	 * Default unknown tag handler is DefaultUnknownTagHandlerImpl
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		// Changes the handler for every later parse of this class in the process, not only the
		// caller's. A reader that has already been created keeps the handler it was constructed
		// with.
		GetRegionStatsRequest.unknownTagHandler = unknownTagHandler;
	}


	public static GetRegionStatsRequest parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static GetRegionStatsRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	public static GetRegionStatsRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The size read from the prefix limits this reader to one message's bytes, leaving the
		// rest of the stream for the next delimited message.
		final int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}
}
