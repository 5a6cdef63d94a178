/*
 * Defines a protocol-buffer message carrying four required string fields, numbered 1 to 4. A
 * Builder records each string with a matching presence flag, and build throws unless all four
 * flags are set, so a finished message always has every field assigned. computeSize and
 * writeFields cover the same four fields in number order. Parsing wraps the input in an
 * InputReader holding the class's static unknown tag handler and passes it to parseFields, which
 * fills the builder from tags in whatever order they arrive before building.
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

public final class GenerateRandomElvesNamesResponse extends AbstractOutputWriter {
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	// Field numbers
	private final static int fieldNumberWhiteElfName = 1;
	private final static int fieldNumberBlackElfName = 2;
	private final static int fieldNumberWhiteElfenName = 3;
	private final static int fieldNumberBlackElfenName = 4;

	// Fields
	private final String whiteElfName;
	private final String blackElfName;
	private final String whiteElfenName;
	private final String blackElfenName;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Each string has its own flag, set by its setter; the flag, not the string's content,
		 * decides whether the field counts as present.
		 */
		private boolean hasWhiteElfName = false;
		private String whiteElfName;
		private boolean hasBlackElfName = false;
		private String blackElfName;
		private boolean hasWhiteElfenName = false;
		private String whiteElfenName;
		private boolean hasBlackElfenName = false;
		private String blackElfenName;

		private Builder() {}

		public Builder setWhiteElfName(final String whiteElfName) {
			this.whiteElfName = whiteElfName;
			hasWhiteElfName = true;
			return this;
		}

		public Builder setBlackElfName(final String blackElfName) {
			this.blackElfName = blackElfName;
			hasBlackElfName = true;
			return this;
		}

		public Builder setWhiteElfenName(final String whiteElfenName) {
			this.whiteElfenName = whiteElfenName;
			hasWhiteElfenName = true;
			return this;
		}

		public Builder setBlackElfenName(final String blackElfenName) {
			this.blackElfenName = blackElfenName;
			hasBlackElfenName = true;
			return this;
		}

		public GenerateRandomElvesNamesResponse build() {
			return new GenerateRandomElvesNamesResponse(this);
		}
	}

	private GenerateRandomElvesNamesResponse(final Builder builder) {
		// All four flags must be true; for example, with only the third field unset the exception
		// text shows whiteElfenName:false while the other three show true.
		if (!(builder.hasWhiteElfName &&
			  builder.hasBlackElfName &&
			  builder.hasWhiteElfenName &&
			  builder.hasBlackElfenName)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " whiteElfName:" + builder.hasWhiteElfName + " blackElfName:" + builder.hasBlackElfName + " whiteElfenName:" + builder.hasWhiteElfenName + " blackElfenName:" + builder.hasBlackElfenName);
		}

		// Fields are copied only after the check, so a half-filled builder never produces an
		// object.
		whiteElfName = builder.whiteElfName;
		blackElfName = builder.blackElfName;
		whiteElfenName = builder.whiteElfenName;
		blackElfenName = builder.blackElfenName;
	}

	public String getWhiteElfName() {
		return whiteElfName;
	}

	public String getBlackElfName() {
		return blackElfName;
	}

	public String getWhiteElfenName() {
		return whiteElfenName;
	}

	public String getBlackElfenName() {
		return blackElfenName;
	}

	/**
	 * Each field is printed with its name and three trailing spaces, in field-number order, inside
	 * parentheses after the class name.
	 */
	public String toString() {
		String retValue = "";
		retValue = retValue + getClass().getName() + "(";
		retValue = retValue + "whiteElfName = " + whiteElfName + "   ";
		retValue = retValue + "blackElfName = " + blackElfName + "   ";
		retValue = retValue + "whiteElfenName = " + whiteElfenName + "   ";
		retValue = retValue + "blackElfenName = " + blackElfenName + "   ";
		retValue = retValue + ")";
		return retValue;
	}

	@Override
	public int computeSize() {
		int totalSize = 0;
		// Each string contributes its own tagged, length-prefixed size; these four calls must
		// match the four writes in writeFields.
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberWhiteElfName, whiteElfName);
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberBlackElfName, blackElfName);
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberWhiteElfenName, whiteElfenName);
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberBlackElfenName, blackElfenName);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;
		return totalSize;
	}

	@Override
	public void writeFields(final OutputWriter output) throws IOException {
		// Fields are written in numbers 1 to 4, and writeData is called only after the last of
		// them.
		output.writeString(fieldNumberWhiteElfName, whiteElfName);
		output.writeString(fieldNumberBlackElfName, blackElfName);
		output.writeString(fieldNumberWhiteElfenName, whiteElfenName);
		output.writeString(fieldNumberBlackElfenName, blackElfenName);
		output.writeData();
	}

	/**
	 * Tags may arrive in any order because each is routed by its number; a repeated number keeps
	 * its last value, and any field never seen makes build throw.
	 */
	static GenerateRandomElvesNamesResponse parseFields(final InputReader reader) throws IOException {
		int fieldNumber = getNextFieldNumber(reader);

		Builder newBuilder = newBuilder();
		while (fieldNumber > 0) {
			boolean isFieldProcessed = populateBuilderWithField(reader, newBuilder, fieldNumber);
			if (!isFieldProcessed) {
				// A number outside 1 to 4 is not kept; the reader reads past its content so the
				// next tag can be read.
				reader.getPreviousTagDataTypeAndReadContent();
			}
			// Prepare the next fieldNumber
			fieldNumber = getNextFieldNumber(reader);
		}
		return newBuilder.build();
	}

	static int getNextFieldNumber(final InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	/**
	 * Returns false only for numbers that have no case here, which tells parseFields to skip that
	 * field.
	 */
	static boolean populateBuilderWithField(final InputReader reader, final Builder builder, final int fieldNumber) throws IOException {
		boolean isFieldProcessed = true;
		switch (fieldNumber) {
		case fieldNumberWhiteElfName:
			builder.setWhiteElfName(reader.readString(fieldNumber));
			break;
		case fieldNumberBlackElfName:
			builder.setBlackElfName(reader.readString(fieldNumber));
			break;
		case fieldNumberWhiteElfenName:
			builder.setWhiteElfenName(reader.readString(fieldNumber));
			break;
		case fieldNumberBlackElfenName:
			builder.setBlackElfenName(reader.readString(fieldNumber));
			break;
		default:
			isFieldProcessed = false;
			break;
		}
		return isFieldProcessed;
	}

	/**
	 * By default {@link DefaultUnknownTagHandlerImpl} is used. If another behaviour is wanted, use a custom {@link UnknownTagHandler}.
	 * 
	 * @param myUnknownTagHandler the customized unknown tag handler implementation.
	 */
	public static void setUnknownTagHandler(final UnknownTagHandler myUnknownTagHandler) {
		// The static handler is read each time parseFrom or parseDelimitedFrom builds a reader, so
		// the change affects later parses only.
		GenerateRandomElvesNamesResponse.unknownTagHandler = myUnknownTagHandler;
	}

	public static GenerateRandomElvesNamesResponse parseFrom(final byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static GenerateRandomElvesNamesResponse parseFrom(final InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	public static GenerateRandomElvesNamesResponse parseDelimitedFrom(final InputStream input) throws IOException {
		// The delimited size limits the reader to this message's bytes, so later content in the
		// stream is not consumed.
		final int size = DelimitedSizeUtil.readDelimitedSize(input);
		return parseFields(new InputReader(new DelimitedInputStream(input, size), unknownTagHandler));
	}
}
