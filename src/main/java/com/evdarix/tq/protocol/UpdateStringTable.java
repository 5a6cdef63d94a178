/*
 * Carries a single required integer, version, encoded as protobuf field 1. A message is built only
 * through Builder, and build fails unless setVersion was called, even with 0. writeFields and
 * computeSize both always include the version, so their results agree. Parsing loops over field
 * numbers from an InputReader, stores field 1 in the builder and passes any other number back to
 * the reader before reading the next tag.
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

public final class UpdateStringTable extends AbstractOutputWriter {

	private static final int fieldNumberVersion = 1;
	private final int version;

	public static class Builder {
		
		/**
		 * Lets build tell an unset version from one explicitly set to 0.
		 */
		private boolean hasVersion = false;
		private int version;

		private Builder() {}

		public UpdateStringTable build() {
			return new UpdateStringTable(this);
		}

		public Builder setVersion(int version) {
			this.version = version;
			this.hasVersion = true;
			return this;
		}

	}

	public static Builder newBuilder() {
		return new Builder();
	}

	private UpdateStringTable(Builder builder) {
		// Example: newBuilder().build() throws with a message ending in version:false.
		if (!builder.hasVersion) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
					+ " version:" + builder.hasVersion
			);
		}

		version = builder.version;
	}

	public int getVersion() {
		return version;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "version = " + version + "   ";
		retValue += ")";

		return retValue;
	}

	public int computeSize() {
		int totalSize = 0;

		// The version is counted even when it is 0, matching writeFields, which always writes it.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberVersion, this.version);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	/**
	 * Returns 0, since there are no nested message fields.
	 */
	private int computeNestedMessageSize() {
		int messageSize = 0;
		return messageSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeInt(fieldNumberVersion, version);
		writer.writeData();
	}

	static UpdateStringTable parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		// The loop ends once the reader returns a field number of 0 or less; a repeated field 1
		// overwrites the earlier value, so the last one wins.
		while (nextFieldNumber > 0) {
			if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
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
			case fieldNumberVersion:
				builder.setVersion(reader.readInt(fieldNumber));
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
		UpdateStringTable.unknownTagHandler = unknownTagHandler;
	}

	public static UpdateStringTable parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static UpdateStringTable parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	public static UpdateStringTable parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The size prefix limits the reader to one message, so any data that follows on the stream
		// stays unread.
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}
}
