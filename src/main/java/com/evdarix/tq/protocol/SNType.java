/*
 * Wraps a single required int code in an immutable message and converts it to and from the
 * protocol-buffers wire format, with a nested table that names the codes 1 to 6. Builder.build()
 * passes the value to the private constructor, which throws if setSnType never ran. Parsing fills
 * the same Builder, so input without field 1 fails there. The stored int is not checked against
 * the table, so any value round-trips unchanged. All parse entry points share one static
 * unknown-tag handler.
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

public final class SNType extends AbstractOutputWriter {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Needed because 0 is a legal int, so only this flag shows whether setSnType was called.
		 */
		private boolean hasSnType = false;
		private int snType;

		private Builder() {
		}

		public Builder setSnType(int snType) {
			this.snType = snType;
			hasSnType = true;
			return this;
		}

		public SNType build() {
			return new SNType(this);
		}
	}

	private static final int fieldNumberSnType = 1;
	private final int snType;

	private SNType(Builder builder) {
		if (!builder.hasSnType) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
			+ " snType:" + builder.hasSnType);
		}
		snType = builder.snType;
	}

	public int getSnType() {
		return snType;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "snType = " + snType + "   ";
		return retValue + ")";
	}

	public int computeSize() {
		int totalSize = 0;
		// The single required field is always counted; for snType 3, that is one tag byte plus one
		// varint byte, 2 in total.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberSnType, snType);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;
		return totalSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeInt(fieldNumberSnType, snType);
		writer.writeData();
	}

	static SNType parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		final Builder builder = newBuilder();
		// Stops at the first non-positive field number from the reader, and a repeated field 1
		// leaves the last value read in the builder.
		while (nextFieldNumber > 0) {
			boolean fieldFound = populateBuilderWithField(reader, builder, nextFieldNumber);
			if (!fieldFound) {
				// Consumes the unmatched field's content; without this, the payload bytes would be
				// parsed as the following tag.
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
		case fieldNumberSnType:
			builder.setSnType(reader.readInt(fieldNumber));
			break;
		default:
			fieldFound = false;
			break;
		}
		return fieldFound;
	}

	/**
	 * Static, so every parse of this class shares it, and a new handler affects only readers
	 * created after the setter runs.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		SNType.unknownTagHandler = unknownTagHandler;
	}

	public static SNType parseFrom(byte[] buffer) throws IOException {
		InputReader reader = new InputReader(buffer, unknownTagHandler);
		return parseFields(reader);
	}

	public static SNType parseFrom(InputStream inputStream) throws IOException {
		InputReader reader = new InputReader(inputStream, unknownTagHandler);
		return parseFields(reader);
	}

	public static SNType parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The size prefix is consumed first, and the bounded stream keeps this parse from reading
		// into the next message on the same stream.
		final int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
		InputReader reader = new InputReader(delimitedInputStream, unknownTagHandler);
		return parseFields(reader);
	}
	/**
	 * Names the known code values. getStringValue switches on literal numbers rather than on these
	 * fields, so any change to a constant must be repeated there.
	 */
	public static class SNTypeEnum {
		public static int TQ = 1;
		public static int FACEBOOK = 2;
		public static int TWITTER = 3;
		public static int GOOGLE = 4;
		public static int VK = 5;
		public static int MOBILE = 6;

		public static String getStringValue(int value) {
			String retValue;
			switch (value) {
			case 1:
				retValue = "TQ";
				break;
			case 2:
				retValue = "FACEBOOK";
				break;
			case 3:
				retValue = "TWITTER";
				break;
			case 4:
				retValue = "GOOGLE";
				break;
			case 5:
				retValue = "VK";
				break;
			case 6:
				retValue = "MOBILE";
				break;
			// Any code outside 1 to 6, such as 0 or 7, falls here and gets a string instead of an
			// exception.
			default:
				retValue = "";
				break;
			}
			return retValue;
		}

	}
}
