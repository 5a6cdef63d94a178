/*
 * Wraps a single required 64-bit session id as protobuf field 1, with a private constructor
 * reachable only through Builder.build, which checks that the id was supplied. Outgoing,
 * computeSize reports the encoded length and writeFields writes the field. Incoming, parseFrom
 * over bytes or a stream and parseDelimitedFrom over a length-prefixed stream all build an
 * InputReader with the shared unknown-tag handler and pass it to parseFields, which loops over
 * tags, fills a Builder, and finishes with build.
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

public final class GetUserInfoRequest extends AbstractOutputWriter {

	private final long sessionId;

	private static final int fieldNumberSessionId = 1;

	/**
	 * One handler serves all parses of this class; it is captured when each InputReader is
	 * constructed.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl
			.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	private GetUserInfoRequest(Builder builder) {
		// Throws before any field is copied, so no instance ever exists without a session id;
		// parsing input that never carried field 1 ends here.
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

		// The size covers the tag and the varint value; an id below 128, such as 42, encodes in 1
		// + 1 = 2 bytes.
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

	static GetUserInfoRequest parseFields(InputReader inputReader) throws IOException {
		int fieldNumber = getNextFieldNumber(inputReader);
		Builder builder = GetUserInfoRequest.newBuilder();

		// Stops once the reader gives a field number that is not positive; duplicate field 1
		// entries overwrite one another, leaving the last.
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
	 * Only field number 1 is stored; every other number returns false so the caller reads and
	 * discards its content.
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

	public static GetUserInfoRequest parseFrom(byte[] arr) throws IOException {
		return parseFields(new InputReader(arr, unknownTagHandler));
	}
	
	public static GetUserInfoRequest parseFrom(InputStream in) throws IOException {
		return parseFields(new InputReader(in, unknownTagHandler));
	}

	/**
	 * The leading size limits the wrapped stream, so one call consumes exactly one message and
	 * leaves the stream positioned at the next.
	 */
	public static GetUserInfoRequest parseDelimitedFrom(InputStream in) throws IOException {
		int size = DelimitedSizeUtil.readDelimitedSize(in);
		return parseFields(new InputReader(new DelimitedInputStream(in, size), unknownTagHandler));
	}

	public static class Builder {

		private long sessionId;

		private boolean hasSessionId = false;

		private Builder() {
		}

		/**
		 * Sets the flag alongside the value, which is what lets build accept an explicit 0.
		 */
		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			this.hasSessionId = true;
			return this;
		}

		// Build the message with the current state of this builder
		public GetUserInfoRequest build() {
			return new GetUserInfoRequest(this);
		}
	}

}
