/*
 * Holds an immutable request made of a long session id and an int user id, both required, and
 * converts it to and from the protocol-buffers wire format. A Builder collects the values, and its
 * build() hands them to the private constructor, which throws if either value was never set.
 * Parsing feeds decoded fields into that same Builder, so a decoded message missing a field fails
 * the same way. Writing goes through writeFields, while computeSize reports the encoded length;
 * both must list the same fields so that the size matches the bytes. Every parse entry point uses
 * one static unknown-tag handler.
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

public final class ResurrectRequest extends AbstractOutputWriter {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Each has-flag records whether its setter ran, because a value of 0 alone cannot tell an
		 * unset field from one set to 0.
		 */
		private boolean hasSessionId = false;
		private long sessionId;
		private boolean hasUserId = false;
		private int userId;

		private Builder() {
		}

		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			hasSessionId = true;
			return this;
		}

		public Builder setUserId(int userId) {
			this.userId = userId;
			hasUserId = true;
			return this;
		}

		public ResurrectRequest build() {
			return new ResurrectRequest(this);
		}
	}

	private static final int fieldNumberSessionId = 1;
	private final long sessionId;
	private static final int fieldNumberUserId = 2;
	private final int userId;

	private ResurrectRequest(Builder builder) {
		// Both fields are required; for example, a builder on which only setSessionId was called
		// throws, and the message ends with " sessionId:true userId:false".
		if (!builder.hasSessionId || !builder.hasUserId) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
			+ " sessionId:" + builder.hasSessionId
			+ " userId:" + builder.hasUserId);
		}
		sessionId = builder.sessionId;
		userId = builder.userId;
	}

	public long getSessionId() {
		return sessionId;
	}

	public int getUserId() {
		return userId;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "sessionId = " + sessionId + "   ";
		retValue += "userId = " + userId + "   ";
		return retValue + ")";
	}

	public int computeSize() {
		int totalSize = 0;
		// Both fields are always counted because both are always present. With sessionId 1 and
		// userId 5, each costs a one-byte tag plus a one-byte varint, giving 4.
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;
		return totalSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		// Fields are written in field-number order, the same set computeSize counts, and writeData
		// follows only after both writes.
		writer.writeLong(fieldNumberSessionId, sessionId);
		writer.writeInt(fieldNumberUserId, userId);
		writer.writeData();
	}

	static ResurrectRequest parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		final Builder builder = newBuilder();
		// Loops while the reader reports a positive field number. A field that appears twice
		// simply overwrites the earlier value in the builder, and the final build() enforces both
		// required fields.
		while (nextFieldNumber > 0) {
			boolean fieldFound = populateBuilderWithField(reader, builder, nextFieldNumber);
			if (!fieldFound) {
				// The content of an unmatched field number must still be consumed, or its payload
				// bytes would be read as the next tag.
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}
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
		case fieldNumberUserId:
			builder.setUserId(reader.readInt(fieldNumber));
			break;
		default:
			fieldFound = false;
			break;
		}
		return fieldFound;
	}

	/**
	 * Shared by every parse of this class. It is read when each InputReader is created, so a
	 * handler set later affects only parses that start afterwards.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		ResurrectRequest.unknownTagHandler = unknownTagHandler;
	}

	public static ResurrectRequest parseFrom(byte[] buffer) throws IOException {
		InputReader reader = new InputReader(buffer, unknownTagHandler);
		return parseFields(reader);
	}

	public static ResurrectRequest parseFrom(InputStream inputStream) throws IOException {
		InputReader reader = new InputReader(inputStream, unknownTagHandler);
		return parseFields(reader);
	}

	public static ResurrectRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The length prefix must be read first. The limited stream then ends parsing at this
		// message's boundary, so bytes that follow in the stream stay unread for the next call.
		final int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
		InputReader reader = new InputReader(delimitedInputStream, unknownTagHandler);
		return parseFields(reader);
	}

}
