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
 * Immutable reply carrying one required flag, created only through Builder.build.
 */
public final class UpdateHomeLocationResponse extends AbstractOutputWriter {

	/* Field numbers for this class */
	private static final int fieldNumberSuccess = 1;

	/* Required fields */
	private final boolean success;

	public static Builder newBuilder() {
		return new Builder();
	}

	/* The constructor of this non externally instantiable class */
	private UpdateHomeLocationResponse (Builder builder) {
		// Presence comes from hasSuccess, so setSuccess(false) still satisfies the requirement.
		// Only a builder that was never given a value is rejected.
		if (!builder.hasSuccess) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
					+" success:" + builder.hasSuccess);
		}

		success = builder.success;
	}

	public boolean getSuccess() {
		return success;
	}

	public String toString() {
		String retValue = "";
		retValue = retValue + getClass().getName() +"(";
		retValue = retValue + "success = " + this.success+"   ";
		retValue = retValue + ")";
		return retValue;
	}

	/**
	 * A one-byte tag plus one byte for the value, so the size is always 2 whatever success holds.
	 */
	public int computeSize() {
		int totalSize = 0;

		/* Compute the size of all required fields */
		totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberSuccess, success);

		/* Compute the size of all required nested messages */
		totalSize += computeNestedMessageSize();

		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;

		return totalSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeBoolean(fieldNumberSuccess, success);

		writer.writeData();
	}

	static UpdateHomeLocationResponse parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		// The loop ends at a field number of 0 or less, which marks the end of input.
		while (nextFieldNumber > 0) {
			// An unknown field's content is consumed here so the next tag read starts aligned. A
			// repeated success field overwrites the earlier one.
			if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}
		// Input without field 1, including empty input, throws UninitializedMessageException here.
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
			default:
				fieldFound = false;
		}
		return fieldFound;
	}

	/**
	 * Static, so setUnknownTagHandler changes the handling for every later parse of this class.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Registers an UnknownTagHandler implementation to handle unknown fields
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		UpdateHomeLocationResponse.unknownTagHandler = unknownTagHandler;
	}

	public static UpdateHomeLocationResponse parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static UpdateHomeLocationResponse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * To be used for parsing byte streams with the size of the message (message size) prepended to the stream.
	 * @param inputStream the stream containng the message size and message
	 * @return a instance of the class
	 * @throws IOException
	 */
	public static UpdateHomeLocationResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		// Reading is limited to the prefixed size, so bytes after this message stay in the stream
		// for the next read.
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}

	public static class Builder {

		/* Required */
		private boolean success;
		private boolean hasSuccess = false;

		private Builder() {}

		public Builder setSuccess(boolean success) {
			this.success = success;
			this.hasSuccess = true;
			return this;
		}

		/*
		 * @throws UninitializedMessageException if not all required fields have been set
		 */
		public UpdateHomeLocationResponse build() {
			return new UpdateHomeLocationResponse(this);
		}
	}
}
