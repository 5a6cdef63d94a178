/*
 * Holds an immutable reply with a required boolean success flag and an optional error string, and
 * converts it to and from the protocol-buffers wire format. Values reach the private constructor
 * only through Builder.build(), which throws when success was never set. Parsing fills the same
 * Builder, so a decoded message lacking field 1 fails there. The hasError flag is copied from the
 * builder into the message, and it gates the error field in toString, computeSize and writeFields
 * alike, keeping the three consistent. Parsing uses one static unknown-tag handler shared by all
 * parse calls.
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

public final class ResurrectResponse extends AbstractOutputWriter {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private boolean hasSuccess = false;
		private boolean success;
		/**
		 * Presence of the optional error is tracked apart from its value, and setError marks it
		 * present for whatever string it receives.
		 */
		private boolean hasError = false;
		private String error;

		private Builder() {
		}

		public Builder setSuccess(boolean success) {
			this.success = success;
			hasSuccess = true;
			return this;
		}

		public Builder setError(String error) {
			this.error = error;
			hasError = true;
			return this;
		}

		public ResurrectResponse build() {
			return new ResurrectResponse(this);
		}
	}

	private static final int fieldNumberSuccess = 1;
	private final boolean success;
	private static final int fieldNumberError = 2;
	private final boolean hasError;
	private final String error;

	private ResurrectResponse(Builder builder) {
		// Only success is checked. When error is absent, the message keeps error as null and
		// hasError as false.
		if (!builder.hasSuccess) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
			+ " success:" + builder.hasSuccess);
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

	/**
	 * Test this before relying on getError, which returns null when no error was ever set on the
	 * builder.
	 */
	public boolean hasError() {
		return hasError;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "success = " + success + "   ";
		if (this.hasError) {
			retValue += "error = " + error + "   ";
		}
		return retValue + ")";
	}

	public int computeSize() {
		int totalSize = 0;
		// Success costs one tag byte plus one value byte. An error of "oops" adds a tag byte, one
		// length byte and four UTF-8 bytes, so the total is 2 + 6 = 8.
		totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberSuccess, success);
		// This condition must mirror the one in writeFields, or the reported size would differ
		// from the bytes actually written.
		if (hasError) {
			totalSize += ComputeSizeUtil.computeStringSize(fieldNumberError, error);
		}
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;
		return totalSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeBoolean(fieldNumberSuccess, success);
		if (hasError) {
			writer.writeString(fieldNumberError, error);
		}
		writer.writeData();
	}

	static ResurrectResponse parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		final Builder builder = newBuilder();
		// Runs until the reader returns a non-positive field number, and a second copy of a field
		// overwrites the first in the builder.
		while (nextFieldNumber > 0) {
			boolean fieldFound = populateBuilderWithField(reader, builder, nextFieldNumber);
			if (!fieldFound) {
				// Consumes the content of an unrecognized field so that its payload is not
				// mistaken for the next tag.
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

	/**
	 * A single handler is shared by all parses of this class and captured when each reader is
	 * built, so replacing it affects only later parses.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		ResurrectResponse.unknownTagHandler = unknownTagHandler;
	}

	public static ResurrectResponse parseFrom(byte[] buffer) throws IOException {
		InputReader reader = new InputReader(buffer, unknownTagHandler);
		return parseFields(reader);
	}

	public static ResurrectResponse parseFrom(InputStream inputStream) throws IOException {
		InputReader reader = new InputReader(inputStream, unknownTagHandler);
		return parseFields(reader);
	}

	public static ResurrectResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		// Reads the length prefix before anything else. The bounded stream then stops parsing at
		// the message end, leaving any following messages in the stream untouched.
		final int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
		InputReader reader = new InputReader(delimitedInputStream, unknownTagHandler);
		return parseFields(reader);
	}

}
