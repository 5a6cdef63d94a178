/*
 * Represents a one-field message whose only content is an int named stub, with a Builder for
 * construction, size and write methods for output and parse methods for input. A parse reads field
 * numbers from an InputReader, passes field 1 to the builder, skips the others, and ends with
 * build(), which refuses a message lacking the stub. The unknown tag handler is a static shared by
 * all parse calls.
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
 * Keep alive response carrying a single int stub value.
 */
public final class KeepAliveResponse extends AbstractOutputWriter {
	private static final int fieldNumberStub = 1;
	private final int stub;
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance(); 

	public static Builder newBuilder() {
		return new Builder();
	}

	private KeepAliveResponse(Builder builder) {
		// The stub is required: a builder on which setStub was never called throws here, so a
		// parsed message without field 1 cannot be produced.
		if (builder.hasStub == false) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
				" stub:" + builder.hasStub);
		}

		this.stub = builder.stub;
	}

	public int getStub() {
		return this.stub;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "stub = " + this.stub + "   ";
		retValue += ")";
		return retValue;
	}

	public int computeSize() {
		int totalSize = 0;
		// Counts field 1 as an int, matching the writeInt call in writeFields; the nested size
		// added after it is always 0.
		totalSize += ComputeSizeUtil.computeIntSize(1, this.stub);

		totalSize += this.computeNestedMessageSize();

		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;

		return totalSize;
	}

	public void writeFields(OutputWriter output) throws IOException {
		output.writeInt(fieldNumberStub, stub);

		output.writeData();
	}

	/**
	 * Loops while the reader returns a positive field number; if field 1 is repeated, each
	 * occurrence calls setStub again and the final one is kept.
	 */
	static KeepAliveResponse parseFields(InputReader input) throws IOException {
		int fieldNumber = getNextFieldNumber(input);
		Builder builder = newBuilder();

		while (fieldNumber > 0) {
			boolean found = populateBuilderWithField(input, builder, fieldNumber);
			if (found == false) {
				input.getPreviousTagDataTypeAndReadContent(); // Get previous tag and read content. Used if an unknown tag is found (which is not defined in the proto file).
			}

			fieldNumber = getNextFieldNumber(input);
		}

		return builder.build();
	}

	static int getNextFieldNumber(InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;

		switch(fieldNumber) {
			case fieldNumberStub:
				builder.setStub(input.readInt(fieldNumber));
				break;

			default:
				fieldFound = false;
				break;
		}

		return fieldFound;

	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		KeepAliveResponse.unknownTagHandler = unknownTagHandler;
	}

	/**
	 * The two parseFrom overloads differ only in whether the InputReader wraps a byte array or a
	 * stream, and each uses the handler current at call time.
	 */
	public static KeepAliveResponse parseFrom(final byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static KeepAliveResponse parseFrom(final InputStream input) throws IOException {
		return parseFields(new InputReader(input, unknownTagHandler));
	}

    public static KeepAliveResponse parseDelimitedFrom(final InputStream input) throws IOException {
        // The size read first is passed to DelimitedInputStream, so parsing works on that
        // length-prefixed portion of the stream.
        final int size = DelimitedSizeUtil.readDelimitedSize(input);
        final DelimitedInputStream delimitedInput = new DelimitedInputStream(input, size);
        return parseFrom(delimitedInput);
    }	
	
	public static class Builder {
		private boolean hasStub = false; // indicates whether the builder property was set or not
		private int stub;

		private Builder() {
		}

		public Builder setStub(int stub) {
			this.stub = stub;
			this.hasStub = true;
			return this;
		}

		public KeepAliveResponse build() {
			return new KeepAliveResponse(this);
		}
	}
}
