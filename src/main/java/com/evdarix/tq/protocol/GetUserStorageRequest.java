/*
 * Represents one required 64-bit session id encoded as protobuf field 1. Construction goes through
 * Builder, whose build enforces that the id was set. Serialisation is computeSize for the byte
 * count and writeFields to emit the tag and value. Deserialisation enters through parseFrom or
 * parseDelimitedFrom, each creating an InputReader bound to the class-wide unknown-tag handler;
 * parseFields then pulls tags one at a time, routes them through populateBuilderWithField, and
 * builds the result.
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

public final class GetUserStorageRequest extends AbstractOutputWriter {

	private final long sessionId;

	private static final int fieldNumberSessionId = 1;

	/**
	 * Static, so every parse of this class sees whichever handler was installed last through
	 * setUnknownTagHandler.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl
			.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	private GetUserStorageRequest(Builder builder) {
		// Checks the presence flag rather than the stored long, because 0 is a legal id; a missing
		// field raises UninitializedMessageException.
		if (builder.hasSessionId == false) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
							+ " sessionId:" + builder.hasSessionId);
		}

		this.sessionId = builder.sessionId;
	}

	public long getSessionId() {
		return this.sessionId;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "sessionId = " + this.sessionId + "   ";
		retValue += ")";
		return retValue;
	}

	public int computeSize() {
		int totalSize = 0;

		// Counts tag plus varint bytes; for instance an id of 1000 needs two varint bytes after
		// the one-byte tag, so 3.
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);

		totalSize += computeNestedMessageSize();
		
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int nestedMessageSize = 0;
		
		return nestedMessageSize;
	}

	public void writeFields(OutputWriter outputWriter) throws IOException {
		outputWriter.writeLong(fieldNumberSessionId, sessionId);
		outputWriter.writeData();
	}

	static GetUserStorageRequest parseFields(InputReader inputReader) throws IOException {
		int fieldNumber = getNextFieldNumber(inputReader);
		Builder builder = GetUserStorageRequest.newBuilder();

		// Continues while the field number is positive; an unmatched number is read past so later
		// tags stay aligned, and a repeated id keeps the last value read.
		while (fieldNumber > 0) {
			if (populateBuilderWithField(inputReader, builder, fieldNumber) == false) {
				// Field not defined - use unknown tag handler
				inputReader.getPreviousTagDataTypeAndReadContent();
			}
			fieldNumber = getNextFieldNumber(inputReader);
		}

		return builder.build();
	}

	static int getNextFieldNumber(InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}

	/**
	 * Maps field number 1 to setSessionId and reports any other number as not found.
	 */
	static boolean populateBuilderWithField(InputReader inputReader, Builder builder,
			int fieldNumber) throws IOException {
		boolean fieldFound = true;

		switch (fieldNumber) {
			case fieldNumberSessionId:
				builder.setSessionId(inputReader.readLong(fieldNumber));
			break;
			default:
				fieldFound = false;
			break;
		}
		
		return fieldFound;
	}

	public static void setUnknownTagHandler(UnknownTagHandler handler) {
		unknownTagHandler = handler;
	}

	public static GetUserStorageRequest parseFrom(byte[] arr) throws IOException {
		return parseFields(new InputReader(arr, unknownTagHandler));
	}
	
	public static GetUserStorageRequest parseFrom(InputStream in) throws IOException {
		return parseFields(new InputReader(in, unknownTagHandler));
	}

	/**
	 * Reads the length prefix before creating the reader, so the reader sees only this message's
	 * bytes and the stream is left at the next message.
	 */
	public static GetUserStorageRequest parseDelimitedFrom(InputStream in) throws IOException {
		int size = DelimitedSizeUtil.readDelimitedSize(in);
		return parseFields(new InputReader(new DelimitedInputStream(in, size), unknownTagHandler));
	}

	public static class Builder {

		private long sessionId;

		private boolean hasSessionId = false;

		private Builder() {
		}

		/**
		 * Recording presence here lets build accept any long, including 0 and negative ids.
		 */
		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			this.hasSessionId = true;
			return this;
		}

		// Build the message with the current state of this builder
		public GetUserStorageRequest build() {
			return new GetUserStorageRequest(this);
		}
	}

}
