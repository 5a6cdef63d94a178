/*
 * Holds one required 64-bit session id and converts it to and from the protobuf wire format as
 * field 1. Callers fill a Builder and call build, which rejects a missing id. The built message
 * can then be sized with computeSize and emitted with writeFields. Reading goes the other way:
 * each parse entry point wraps its input in an InputReader carrying the class-wide unknown-tag
 * handler, and parseFields walks the tags into a fresh Builder before building.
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

public final class GetUserHpAndEpRequest extends AbstractOutputWriter {

	private final long sessionId;

	private static final int fieldNumberSessionId = 1;

	/**
	 * Shared by every parse of this class and read when each InputReader is created, so replacing
	 * it through setUnknownTagHandler affects only parses started afterward.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl
			.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	private GetUserHpAndEpRequest(Builder builder) {
		// Presence is judged by the flag, not the value, so a session id of 0 still counts as set;
		// input lacking field 1 fails here when parseFields calls build.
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

		// Adds the tag plus varint bytes for field 1; for example a session id of 300 takes one
		// tag byte and two varint bytes, giving 3.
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

	static GetUserHpAndEpRequest parseFields(InputReader inputReader) throws IOException {
		int fieldNumber = getNextFieldNumber(inputReader);
		Builder builder = GetUserHpAndEpRequest.newBuilder();

		// Runs while the reader yields a positive field number; if field 1 appears more than once,
		// each read overwrites the builder, so the last value wins.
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
	 * Returns false for any field number other than 1, which tells parseFields to consume that
	 * field's content instead of storing it.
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

	public static GetUserHpAndEpRequest parseFrom(byte[] arr) throws IOException {
		return parseFields(new InputReader(arr, unknownTagHandler));
	}
	
	public static GetUserHpAndEpRequest parseFrom(InputStream in) throws IOException {
		return parseFields(new InputReader(in, unknownTagHandler));
	}

	/**
	 * Reads a length prefix first and limits the reader to that many bytes, so messages written
	 * one after another on the same stream can be read in turn.
	 */
	public static GetUserHpAndEpRequest parseDelimitedFrom(InputStream in) throws IOException {
		int size = DelimitedSizeUtil.readDelimitedSize(in);
		return parseFields(new InputReader(new DelimitedInputStream(in, size), unknownTagHandler));
	}

	public static class Builder {

		private long sessionId;

		private boolean hasSessionId = false;

		private Builder() {
		}

		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			this.hasSessionId = true;
			return this;
		}

		// Build the message with the current state of this builder
		public GetUserHpAndEpRequest build() {
			return new GetUserHpAndEpRequest(this);
		}
	}

}
