/*
 * Defines a protocol-buffer message carrying a single required integer, stab, as field 1. A
 * Builder collects the value and build hands it to a private constructor that throws if setStab
 * was never called, so every instance holds a value. Writing relies on computeSize and writeFields
 * agreeing on the one field. Reading goes from parseFrom or parseDelimitedFrom into parseFields,
 * which loops over tags from an InputReader built with this class's static unknown tag handler.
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

public final class GenerateRandomElvesNamesRequest extends AbstractOutputWriter {
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	// Field numbers
	private final static int fieldNumberStab = 1;

	// Fields
	private final int stab;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Set only by setStab; it lets the constructor tell a missing field from one whose value
		 * is 0.
		 */
		private boolean hasStab = false;
		private int stab;

		private Builder() {}

		public Builder setStab(final int stab) {
			this.stab = stab;
			hasStab = true;
			return this;
		}

		public GenerateRandomElvesNamesRequest build() {
			return new GenerateRandomElvesNamesRequest(this);
		}
	}

	private GenerateRandomElvesNamesRequest(final Builder builder) {
		// With no setStab call the exception message ends in " stab:false", naming the missing
		// field.
		if (!(builder.hasStab)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " stab:" + builder.hasStab);
		}

		stab = builder.stab;
	}

	public int getStab() {
		return stab;
	}

	public String toString() {
		String retValue = "";
		retValue = retValue + getClass().getName() + "(";
		// Example: stab 7 gives the class name followed by (stab = 7   ).
		retValue = retValue + "stab = " + stab + "   ";
		retValue = retValue + ")";
		return retValue;
	}

	@Override
	public int computeSize() {
		int totalSize = 0;
		// The nested size adds 0 because this message has no embedded message fields, so the total
		// is the size of field 1 alone.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberStab, stab);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;
		return totalSize;
	}

	@Override
	public void writeFields(final OutputWriter output) throws IOException {
		output.writeInt(fieldNumberStab, stab);
		output.writeData();
	}

	/**
	 * Starts from an empty builder; the last field 1 in the input wins, and an input with no field
	 * 1 ends in UninitializedMessageException from build.
	 */
	static GenerateRandomElvesNamesRequest parseFields(final InputReader reader) throws IOException {
		int fieldNumber = getNextFieldNumber(reader);

		Builder newBuilder = newBuilder();
		while (fieldNumber > 0) {
			boolean isFieldProcessed = populateBuilderWithField(reader, newBuilder, fieldNumber);
			if (!isFieldProcessed) {
				// Field numbers other than 1 are not stored; the reader reads past their content
				// so the loop stays aligned on tags.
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
		case fieldNumberStab:
			builder.setStab(reader.readInt(fieldNumber));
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
		// Replaces the handler shared by all parses of this class; InputReaders take the current
		// handler when they are constructed.
		GenerateRandomElvesNamesRequest.unknownTagHandler = myUnknownTagHandler;
	}

	public static GenerateRandomElvesNamesRequest parseFrom(final byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static GenerateRandomElvesNamesRequest parseFrom(final InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	public static GenerateRandomElvesNamesRequest parseDelimitedFrom(final InputStream input) throws IOException {
		// Parsing is confined to the size read from the prefix, so several delimited messages can
		// be read one after another from one stream.
		final int size = DelimitedSizeUtil.readDelimitedSize(input);
		return parseFields(new InputReader(new DelimitedInputStream(input, size), unknownTagHandler));
	}
}
