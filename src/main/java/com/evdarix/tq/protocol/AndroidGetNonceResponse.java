/*
 * Holds one required long nonce as an immutable message that is built through Builder and encoded
 * or decoded with the protobuf javame classes. The parse methods wrap bytes or a stream in an
 * InputReader. parseFields then passes each tag to populateBuilderWithField and finishes with
 * Builder.build, whose constructor rejects input that lacked field 1. Writing goes the other way:
 * computeSize gives the encoded length, and writeFields emits field 1 and then calls writeData.
 * The static unknownTagHandler is shared by every parse of this class.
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

public final class AndroidGetNonceResponse extends AbstractOutputWriter {
	/**
	 * One handler for the whole class: after setUnknownTagHandler replaces it, every parse started
	 * afterwards gets the new handler.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	private final long nonce;
	private static final int fieldNumberNonce = 1;

	public static Builder newBuilder() {
		return new Builder();
	}


	private AndroidGetNonceResponse(Builder builder) {
		// Input that never contained field 1, or a builder on which setNonce was never called,
		// fails here instead of yielding a nonce of 0.
		if(!builder.hasNonce) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
							 " nonce:" + builder.hasNonce);
		}
		this.nonce = builder.nonce;
	}

	public long getNonce() {
		return nonce;
	}

	public String toString() {
		String retValue = "";

		retValue = retValue + getClass().getName() + "(";
		retValue = retValue + "nonce = " + nonce + "   ";


		return retValue + ")";
	}

	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberNonce, nonce);

		/* Nested messages */
		totalSize += computeNestedMessageSize();

		return totalSize;
	}

	/**
	 * Always 0 because this message has no nested messages; computeSize still adds it to its
	 * total.
	 */
	private int computeNestedMessageSize() {
		int totalSize = 0;

		return totalSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeLong(fieldNumberNonce, nonce);
		writer.writeData();
	}

	/**
	 * Reads tags until getNextFieldNumber returns 0 or less, which ends the message. A repeated
	 * field 1 calls setNonce again, so the last value wins.
	 */
	static AndroidGetNonceResponse parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);




		final Builder builder = newBuilder();
		while (nextFieldNumber > 0) {
			boolean builtIn = populateBuilderWithField(reader, builder, nextFieldNumber);
			if (!builtIn) {
				// For an unrecognized number such as 7, populateBuilderWithField returns false,
				// and the field's content is read off here so the next call starts at the
				// following tag.
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}

		return builder.build();
	}

	static int getNextFieldNumber(InputReader reader) throws IOException  {
		return reader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader reader, Builder builder, int nextFieldNumber) throws IOException {
		boolean builtIn = true;
		
		switch (nextFieldNumber) {
		case fieldNumberNonce:
			builder.setNonce(reader.readLong(nextFieldNumber));
			break;


		default:
			builtIn = false;
			break;
		}

		return builtIn;
	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		AndroidGetNonceResponse.unknownTagHandler = unknownTagHandler;
	}

	public static AndroidGetNonceResponse parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static AndroidGetNonceResponse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Reads a length prefix first and caps the stream at that many bytes, so several messages can
	 * be read one after another from the same stream.
	 */
	public static AndroidGetNonceResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}

public static class Builder {
		private long nonce;
		private boolean hasNonce = false;


		private Builder() {
		}

		public Builder setNonce(long nonce) {
			this.nonce = nonce;
			hasNonce = true;
			return this;
		}


		public AndroidGetNonceResponse build() {
			return new AndroidGetNonceResponse(this);
		}
	}

}
