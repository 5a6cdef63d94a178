/*
 * Defines a protocol-buffer message with one required integer field, numbered 1, whose intended
 * values are the codes in the nested GenderEnum. Instances come only from Builder, and the
 * constructor refuses a builder on which the field was never set, so every Gender object holds a
 * value. Serialization uses computeSize and writeFields from AbstractOutputWriter. Parsing enters
 * through parseFrom or parseDelimitedFrom, which wrap the input in an InputReader carrying the
 * class-wide unknown tag handler and pass it to parseFields, which fills a Builder tag by tag and
 * then builds.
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

public final class Gender extends AbstractOutputWriter {
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Integer codes for the gender field; the message stores the raw int, so nothing checks a
	 * parsed or set value against these constants.
	 */
	public static class GenderEnum {
		public static int MALE = 1;
		public static int FEMALE = 2;
		public static int ALL_GENDERS = 3;

		/**
		 * Maps a code to its constant name, for example 2 gives FEMALE; any value outside 1 to 3
		 * yields an empty string rather than an error.
		 */
		public static String getStringValue(final int value) {
			String retValue;
			switch (value) {
			case 1:
				retValue = "MALE";
				break;
			case 2:
				retValue = "FEMALE";
				break;
			case 3:
				retValue = "ALL_GENDERS";
				break;
			default:
				retValue = "";
			}
			return retValue;
		}
	}

	// Field numbers
	private final static int fieldNumberGender = 1;

	// Fields
	private final int gender;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * An int cannot show that it was never set, so this flag records whether setGender was
		 * called; an explicit 0 still counts as present.
		 */
		private boolean hasGender = false;
		private int gender;

		private Builder() {}

		public Builder setGender(final int gender) {
			this.gender = gender;
			hasGender = true;
			return this;
		}

		public Gender build() {
			return new Gender(this);
		}
	}

	private Gender(final Builder builder) {
		// The check reads only the flag, so any int value passes; a builder that never saw
		// setGender throws here.
		if (!(builder.hasGender)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " gender:" + builder.hasGender);
		}

		gender = builder.gender;
	}

	public int getGender() {
		return gender;
	}

	/**
	 * For gender 1 this yields the full class name followed by (gender = 1   ).
	 */
	public String toString() {
		String retValue = "";
		retValue = retValue + getClass().getName() + "(";
		retValue = retValue + "gender = " + gender + "   ";
		retValue = retValue + ")";
		return retValue;
	}

	@Override
	public int computeSize() {
		int totalSize = 0;
		// Must cover the same fields that writeFields writes, or a length computed from it will
		// not match the bytes written.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGender, gender);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;
		return totalSize;
	}

	@Override
	public void writeFields(final OutputWriter output) throws IOException {
		output.writeInt(fieldNumberGender, gender);
		output.writeData();
	}

	/**
	 * Reads tags until the reader reports a field number of zero or less; a second field 1
	 * overwrites the first, and input without field 1 makes build throw.
	 */
	static Gender parseFields(final InputReader reader) throws IOException {
		int fieldNumber = getNextFieldNumber(reader);

		Builder newBuilder = newBuilder();
		while (fieldNumber > 0) {
			boolean isFieldProcessed = populateBuilderWithField(reader, newBuilder, fieldNumber);
			if (!isFieldProcessed) {
				// An unrecognized field number is handed back to the reader to read its content,
				// so the next call finds the following tag.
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

	static boolean populateBuilderWithField(final InputReader reader, final Builder builder, final int fieldNumber) throws IOException {
		boolean isFieldProcessed = true;
		switch (fieldNumber) {
		case fieldNumberGender:
			builder.setGender(reader.readInt(fieldNumber));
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
		// The handler is static, so the change reaches every later parse of this class but not
		// readers that were already created.
		Gender.unknownTagHandler = myUnknownTagHandler;
	}

	public static Gender parseFrom(final byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static Gender parseFrom(final InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	public static Gender parseDelimitedFrom(final InputStream input) throws IOException {
		// The length prefix is read first, and the wrapped stream then limits parsing to that many
		// bytes, leaving any data after this message in the stream.
		final int size = DelimitedSizeUtil.readDelimitedSize(input);
		return parseFields(new InputReader(new DelimitedInputStream(input, size), unknownTagHandler));
	}
}
