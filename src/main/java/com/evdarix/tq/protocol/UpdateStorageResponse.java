/*
 * Holds a storage update response made of a required success flag and an optional error text, with
 * protobuf encoding and decoding. Builder collects the values, and its build call fails when
 * success was never set. hasError tracks whether an error was supplied, and toString, computeSize
 * and writeFields all skip field 2 when it is false, so an absent error costs nothing on the wire.
 * In parsing, parseFields fetches field numbers in a loop and populateBuilderWithField sets
 * success or error, passing unknown numbers back to the reader.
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

/**
 * 更新仓储响应协议
 */
public final class UpdateStorageResponse extends AbstractOutputWriter {

	private static final int fieldNumberSuccess = 1;
	private final boolean success;
	private static final int fieldNumberError = 2;
	private final String error;
	/**
	 * True only when the builder's setError ran; getError returns null when it is false.
	 */
	private final boolean hasError;

	public static class Builder {
		
		private boolean hasSuccess = false;
		private boolean success;

		private boolean hasError = false;
		private String error;

		private Builder() {}

		public UpdateStorageResponse build() {
			return new UpdateStorageResponse(this);
		}

		public Builder setSuccess(boolean success) {
			this.success = success;
			this.hasSuccess = true;
			return this;
		}

		/**
		 * Any call, even with an empty string, marks the error as present so that it will be
		 * written.
		 */
		public Builder setError(String error) {
			this.error = error;
			this.hasError = true;
			return this;
		}

	}

	public static Builder newBuilder() {
		return new Builder();
	}

	private UpdateStorageResponse(Builder builder) {
		// Only success is required; a response that carries just an error still fails here.
		if (!builder.hasSuccess) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
					+ " success:" + builder.hasSuccess
			);
		}

		success = builder.success;
		error = builder.error;
		hasError = builder.hasError;
	}

	public boolean getSuccess() {
		return success;
	}

	public String getError() {
		return error;
	}

	public boolean hasError() {
		return hasError;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "success = " + success + "   ";
		if (hasError) {
			retValue += "error = " + error + "   ";
		}
		retValue += ")";

		return retValue;
	}

	/**
	 * Example: success true without an error counts only field 1, and adding an error adds the
	 * size of the string field.
	 */
	public int computeSize() {
		int totalSize = 0;

		totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberSuccess, this.success);
		if (hasError) {
			totalSize += ComputeSizeUtil.computeStringSize(fieldNumberError, this.error);
		}
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	/**
	 * Always 0, as this message has no nested message fields.
	 */
	private int computeNestedMessageSize() {
		int messageSize = 0;
		return messageSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeBoolean(fieldNumberSuccess, success);
		if (hasError) {
			writer.writeString(fieldNumberError, error);
		}
		writer.writeData();
	}

	static UpdateStorageResponse parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		// Field numbers 1 and 2 go to the builder, and any other number is handed back to the
		// reader to read past its content.
		while (nextFieldNumber > 0) {
			if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}

		// If field 1 never appeared, build throws UninitializedMessageException.
		return builder.build();
	}

	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
			case fieldNumberSuccess:
				builder.setSuccess(reader.readBoolean(fieldNumber));
				break;
			case fieldNumberError:
				builder.setError(reader.readString(fieldNumber));
				break;
			default:
				fieldFound = false;
				break;
		}
		return fieldFound;
	}

	// parse
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		UpdateStorageResponse.unknownTagHandler = unknownTagHandler;
	}

	public static UpdateStorageResponse parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static UpdateStorageResponse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	public static UpdateStorageResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		// Reads the length prefix first, so parsing stops at the end of this one message.
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}
}
