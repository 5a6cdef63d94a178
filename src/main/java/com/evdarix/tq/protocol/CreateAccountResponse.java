/*
 * Represents an account-creation reply in which both fields, an error text and a user id, are
 * optional, and converts it to and from protobuf bytes. The constructor copies values and
 * has-flags without any check, so build() never throws and empty input parses to a response with
 * neither flag set. Those flags decide what toString prints, what computeSize counts and what
 * writeFields emits, which keeps the size and the output aligned. Parsing reads tags into the
 * builder through parseFields and populateBuilderWithField, using the shared static
 * unknownTagHandler.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class CreateAccountResponse extends AbstractOutputWriter {
	//fields
	private final String error;
	private final boolean hasError;
	private final int userId;
	private final boolean hasUserId;

	//field numbers
	private static final int fieldNumberError = 1;
	private static final int fieldNumberUserId = 2;

	//use newBuilder() in code instead of this contructor
	private CreateAccountResponse(final Builder builder) {
		error = builder.error;
		hasError = builder.hasError;
		userId = builder.userId;
		hasUserId = builder.hasUserId;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getError() {
		return error;
	}

	public boolean hasError() {
		return hasError;
	}

	public int getUserId() {
		return userId;
	}

	public boolean hasUserId() {
		return hasUserId;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		if(hasError) {
			retValue += "error = " + error + "   ";
		}
		if(hasUserId) {
			retValue += "userId = " + userId + "   ";
		}
		return retValue + ")";
	}

	/**
	 * Counts only the fields whose flag is set. For instance, userId = 42 alone gives 2 bytes (a
	 * tag byte plus a one-byte varint), and an empty response gives 0.
	 */
	public int computeSize() {
		int totalSize = 0;

		if(hasError) {
			totalSize += ComputeSizeUtil.computeStringSize(fieldNumberError, error);
		}

		if(hasUserId) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
		}

		totalSize += computeNestedMessageSize();

		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;

		return messageSize;
	}

	public void writeFields(final OutputWriter output) throws IOException {
		if(hasError) {
			output.writeString(fieldNumberError, error);
		}

		if(hasUserId) {
			output.writeInt(fieldNumberUserId, userId);
		}

		output.writeData();
	}

	static CreateAccountResponse parseFields(final InputReader input) throws IOException {
		int tag = getNextFieldNumber(input);
		final Builder builder = newBuilder();

		// Ends when getNextFieldNumber returns 0 or less. An unknown tag has its content consumed
		// by the reader, and a repeated tag keeps its last value.
		while (tag > 0) {
			if(! populateBuilderWithField(input, builder, tag) ) {
				input.getPreviousTagDataTypeAndReadContent();
			}
			tag = getNextFieldNumber(input);
		}

		return builder.build();
	}

	static int getNextFieldNumber(final InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}

	/**
	 * Returns false for tags other than 1 and 2 without reading them, leaving parseFields to skip
	 * that content.
	 */
	static boolean populateBuilderWithField(final InputReader input, final Builder builder, final int tag) throws IOException {
		boolean fieldFound = true;
		switch (tag) {
			case fieldNumberError:
				builder.setError(input.readString(tag));
				break;

			case fieldNumberUserId:
				builder.setUserId(input.readInt(tag));
				break;

			default:
				fieldFound = false;
				break;
		}
		return fieldFound;
	}

	/**
	 * Shared by every parse of this class and read when each InputReader is created, so a new
	 * handler affects only later parses.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	public static void setUnknownTagHandler(final UnknownTagHandler unknownTagHandler) {
		CreateAccountResponse.unknownTagHandler = unknownTagHandler;
	}

	public static CreateAccountResponse parseFrom(final byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static CreateAccountResponse parseFrom(final InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Reads the size prefix first and bounds the reader to it, so following messages on the same
	 * stream stay unread.
	 */
	public static CreateAccountResponse parseDelimitedFrom(final InputStream inputStream) throws IOException {
		final int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}

	// =================== BUILDER ===================
	public static class Builder {
		private String error;
		private int userId;

		private boolean hasError = false;
		private boolean hasUserId = false;

		private Builder() {}

		public Builder setError(final String error) {
			this.error = error;
			hasError = true;
			return this;
		}
		
		public Builder setUserId(final int userId) {
			this.userId = userId;
			hasUserId = true;
			return this;
		}
		
		public CreateAccountResponse build() {
			return new CreateAccountResponse(this);
		}
	}
}
