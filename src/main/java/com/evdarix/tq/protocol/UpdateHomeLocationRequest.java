/*
 * Defines an immutable message that holds a session id and a home latitude and longitude, encoded
 * with a Java ME protocol-buffers library. Callers fill the nested Builder, and the private
 * constructor checks the Builder's has-flags, so every instance holds all three fields. For
 * output, computeSize and writeFields go over the same three fields in tag order. For input, each
 * parseFrom variant wraps its source in an InputReader and hands it to parseFields, which loops
 * over tags, fills a Builder through populateBuilderWithField, and ends with build. Every parse
 * shares one static unknown-tag handler.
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

public final class UpdateHomeLocationRequest extends AbstractOutputWriter {

	/* Field numbers for this class */
	private static final int fieldNumberSessionId = 1;
	/**
	 * Tags 1 to 3 are used by computeSize, writeFields and populateBuilderWithField alike, so
	 * changing one changes the wire encoding for both writing and parsing.
	 */
	private static final int fieldNumberHome_latitude = 2;
	private static final int fieldNumberHome_longitude = 3;

	/* Required fields */
	private final long sessionId;
	private final double home_latitude;
	private final double home_longitude;

	public static Builder newBuilder() {
		return new Builder();
	}

	/* The constructor of this non externally instantiable class */
	private UpdateHomeLocationRequest (Builder builder) {
		// One unset field rejects the whole message. The text lists each has-flag, e.g.
		// "sessionId:true home_latitude:false home_longitude:true" when only the latitude was
		// never set. Parsing also ends here, so a payload that lacks a required tag fails with
		// this exception.
		if (!builder.hasSessionId || !builder.hasHome_latitude || !builder.hasHome_longitude) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
					+" sessionId:" + builder.hasSessionId +
					" home_latitude:" + builder.hasHome_latitude +
					" home_longitude:" + builder.hasHome_longitude);
		}

		sessionId = builder.sessionId;
		home_latitude = builder.home_latitude;
		home_longitude = builder.home_longitude;
	}

	public long getSessionId() {
		return sessionId;
	}

	public double getHome_latitude() {
		return home_latitude;
	}

	public double getHome_longitude() {
		return home_longitude;
	}

	public String toString() {
		String retValue = "";
		retValue = retValue + getClass().getName() +"(";
		retValue = retValue + "sessionId = " + this.sessionId+"   ";
		retValue = retValue + "home_latitude = " + this.home_latitude+"   ";
		retValue = retValue + "home_longitude = " + this.home_longitude+"   ";
		retValue = retValue + ")";
		return retValue;
	}

	/**
	 * Adds up each field's tagged encoded size. The total must match what writeFields emits, so a
	 * field added to one method has to be added to the other.
	 */
	public int computeSize() {
		int totalSize = 0;

		/* Compute the size of all required fields */
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberHome_latitude, home_latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberHome_longitude, home_longitude);

		/* Compute the size of all required nested messages */
		totalSize += computeNestedMessageSize();

		return totalSize;
	}

	/**
	 * This type has no nested messages, so this adds zero.
	 */
	private int computeNestedMessageSize() {
		int totalSize = 0;

		return totalSize;
	}

	/**
	 * The fields go out in ascending tag order, and writeData is called only after the last of
	 * them.
	 */
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeLong(fieldNumberSessionId, sessionId);
		writer.writeDouble(fieldNumberHome_latitude, home_latitude);
		writer.writeDouble(fieldNumberHome_longitude, home_longitude);

		writer.writeData();
	}

	static UpdateHomeLocationRequest parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		// A field number of zero or less ends the loop. An unmatched tag is handed back to the
		// reader to read its content, so the next call starts at the following tag. A repeated
		// known tag just calls the setter again, so the last value wins.
		while (nextFieldNumber > 0) {
			if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}
		// Throws UninitializedMessageException if any required tag never appeared in the input.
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
			case fieldNumberHome_latitude:
				builder.setHome_latitude(reader.readDouble(fieldNumber));
				break;
			case fieldNumberHome_longitude:
				builder.setHome_longitude(reader.readDouble(fieldNumber));
				break;
			default:
				fieldFound = false;
		}
		return fieldFound;
	}

	/**
	 * This handler is shared by all parses of this class. It is read when each InputReader is
	 * built, so setUnknownTagHandler only affects parses that start afterwards.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Registers an UnknownTagHandler implementation to handle unknown fields
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		UpdateHomeLocationRequest.unknownTagHandler = unknownTagHandler;
	}

	public static UpdateHomeLocationRequest parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static UpdateHomeLocationRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * To be used for parsing byte streams with the size of the message (message size) prepended to the stream.
	 * @param inputStream the stream containng the message size and message
	 * @return a instance of the class
	 * @throws IOException
	 */
	public static UpdateHomeLocationRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		// The size read from the prefix bounds the wrapped stream, so parsing covers just this
		// message and not the bytes that follow it.
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}

	public static class Builder {

		/* Required */
		private long sessionId;
		/**
		 * Each field has its own has-flag because zero is a valid value for every field, so the
		 * value alone cannot show whether its setter ran.
		 */
		private boolean hasSessionId = false;
		private double home_latitude;
		private boolean hasHome_latitude = false;
		private double home_longitude;
		private boolean hasHome_longitude = false;

		private Builder() {}

		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			this.hasSessionId = true;
			return this;
		}

		public Builder setHome_latitude(double home_latitude) {
			this.home_latitude = home_latitude;
			this.hasHome_latitude = true;
			return this;
		}

		public Builder setHome_longitude(double home_longitude) {
			this.home_longitude = home_longitude;
			this.hasHome_longitude = true;
			return this;
		}

		/*
		 * @throws UninitializedMessageException if not all required fields have been set
		 */
		public UpdateHomeLocationRequest build() {
			return new UpdateHomeLocationRequest(this);
		}
	}
}
