/*
 * Carries a purchase request with four required fields: a long session id, an int user id, and two
 * strings, the signed data and its signature. Builder collects the values, and build hands them to
 * the private constructor, which throws UninitializedMessageException and reports which fields
 * were absent. computeSize and writeFields cover fields 1 to 4 in the same order, so the computed
 * size matches what is written. parseFields reads tags from an InputReader, sends each one through
 * populateBuilderWithField to the matching setter, and then builds. Every parse shares the static
 * unknownTagHandler.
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

public final class AndroidPurchaseRequest extends AbstractOutputWriter {
	/**
	 * Shared by all parses of this class; setUnknownTagHandler swaps it for every parse that
	 * starts afterwards.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	private final long sessionId;
	private final int userId;
	private final String signedData;
	private final String signature;
	/**
	 * Wire field numbers used by populateBuilderWithField, computeSize and writeFields. If one
	 * changes, data encoded with the old number falls into the default branch and is skipped, and
	 * build then reports that field missing.
	 */
	private static final int fieldNumberSessionId = 1;
	private static final int fieldNumberUserId = 2;
	private static final int fieldNumberSignedData = 3;
	private static final int fieldNumberSignature = 4;

	public static Builder newBuilder() {
		return new Builder();
	}


	private AndroidPurchaseRequest(Builder builder) {
		// All four flags must be true. For example, a parse that saw only fields 1, 2 and 3 throws
		// with signature:false in the text. A setter called with null still sets its flag, so this
		// check does not catch null strings.
		if(!builder.hasSessionId || !builder.hasUserId || !builder.hasSignedData || !builder.hasSignature) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
							 " sessionId:" + builder.hasSessionId + " userId:" + builder.hasUserId + " signedData:" + builder.hasSignedData + " signature:" + builder.hasSignature);
		}
		this.sessionId = builder.sessionId;
		this.userId = builder.userId;
		this.signedData = builder.signedData;
		this.signature = builder.signature;
	}

	public long getSessionId() {
		return sessionId;
	}

	public int getUserId() {
		return userId;
	}

	public String getSignedData() {
		return signedData;
	}

	public String getSignature() {
		return signature;
	}

	/**
	 * Prints all four fields without guards, since the constructor ensures each one was set.
	 */
	public String toString() {
		String retValue = "";

		retValue = retValue + getClass().getName() + "(";
		retValue = retValue + "sessionId = " + sessionId + "   ";
		retValue = retValue + "userId = " + userId + "   ";
		retValue = retValue + "signedData = " + signedData + "   ";
		retValue = retValue + "signature = " + signature + "   ";


		return retValue + ")";
	}

	public int computeSize() {
		int totalSize = 0;
		// Each term is the encoded size of one field including its tag. The sum must match what
		// writeFields emits for the same values.
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberSignedData, signedData);
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberSignature, signature);

		/* Nested messages */
		totalSize += computeNestedMessageSize();

		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;

		return totalSize;
	}

	/**
	 * Writes fields 1 to 4 in the order computeSize counts them, and calls writeData last, once
	 * every field has been passed to the writer.
	 */
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeLong(fieldNumberSessionId, sessionId);
		writer.writeInt(fieldNumberUserId, userId);
		writer.writeString(fieldNumberSignedData, signedData);
		writer.writeString(fieldNumberSignature, signature);
		writer.writeData();
	}

	/**
	 * Reads until the field number is 0 or less. Fields may arrive in any order. A repeated field
	 * overwrites the earlier value, and unknown fields are consumed and dropped. build at the end
	 * enforces that all four were seen.
	 */
	static AndroidPurchaseRequest parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);


				

		final Builder builder = newBuilder();
		while (nextFieldNumber > 0) {
			boolean builtIn = populateBuilderWithField(reader, builder, nextFieldNumber);
			if (!builtIn) {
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
		
		// Each known number reads its value with the matching reader type (long, int, string)
		// before storing it. The default branch only reports the field as unrecognized, so the
		// caller can skip its content.
		switch (nextFieldNumber) {
		case fieldNumberSessionId:
			builder.setSessionId(reader.readLong(nextFieldNumber));
			break;
		case fieldNumberUserId:
			builder.setUserId(reader.readInt(nextFieldNumber));
			break;
		case fieldNumberSignedData:
			builder.setSignedData(reader.readString(nextFieldNumber));
			break;
		case fieldNumberSignature:
			builder.setSignature(reader.readString(nextFieldNumber));
			break;


		default:
			builtIn = false;
			break;
		}

		return builtIn;
	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		AndroidPurchaseRequest.unknownTagHandler = unknownTagHandler;
	}

	public static AndroidPurchaseRequest parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static AndroidPurchaseRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Reads the length prefix first and limits the stream to that many bytes, so parsing stops at
	 * the end of this message rather than the end of the stream.
	 */
	public static AndroidPurchaseRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}

public static class Builder {
		private long sessionId;
		private boolean hasSessionId = false;
		private int userId;
		private boolean hasUserId = false;
		private String signedData;
		private boolean hasSignedData = false;
		private String signature;
		private boolean hasSignature = false;


		private Builder() {
		}

		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			hasSessionId = true;
			return this;
		}

		public Builder setUserId(int userId) {
			this.userId = userId;
			hasUserId = true;
			return this;
		}

		/**
		 * Accepts any String, null included, and marks the field present either way.
		 */
		public Builder setSignedData(String signedData) {
			this.signedData = signedData;
			hasSignedData = true;
			return this;
		}

		public Builder setSignature(String signature) {
			this.signature = signature;
			hasSignature = true;
			return this;
		}


		public AndroidPurchaseRequest build() {
			return new AndroidPurchaseRequest(this);
		}
	}

}
