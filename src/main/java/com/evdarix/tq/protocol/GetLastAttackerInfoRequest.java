/*
 * Holds a request carrying a session id and a user id, both required, and converts it to and from
 * protobuf wire bytes. Callers fill a Builder and call build, whose private constructor checks the
 * presence flags, and the built object cannot be changed. Encoding runs through computeSize and
 * writeFields, which must agree on field numbers and order. Decoding runs through parseFrom or
 * parseDelimitedFrom into parseFields, which feeds populateBuilderWithField until the reader runs
 * out of fields. Every parse of this class uses one shared static unknown-tag handler.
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

public final class GetLastAttackerInfoRequest extends AbstractOutputWriter {

	private final static int fieldNumberSessionId = 1;
	private final long sessionId;

	private final static int fieldNumberUserId = 2;
	private final int userId;

	/**
	 * Shared by every later parse of this class, and setUnknownTagHandler replaces it for all of
	 * them, so this is process-wide state rather than per-message state.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static class Builder {
		private long sessionId;
		/**
		 * Presence flags are needed because a primitive's default 0 cannot be told apart from an
		 * explicit 0; calling a setter with 0 still counts as set.
		 */
		private boolean hasSessionId = false;
		private int userId;
		private boolean hasUserId = false;


		private Builder() {}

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


		public GetLastAttackerInfoRequest build() {
			return new GetLastAttackerInfoRequest(this);
		}
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	private GetLastAttackerInfoRequest(Builder builder) {
		// Both fields are required, so a builder missing either throws here, and so does a parse
		// whose input lacks field 1 or field 2.
		if (!(builder.hasSessionId && builder.hasUserId)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
			+ " sessionId:" +  builder.hasSessionId + " userId:" +  builder.hasUserId
			);
		}
		this.sessionId = builder.sessionId;
		this.userId = builder.userId;

	}


	public long getSessionId() {
		return this.sessionId;
	}
	public int getUserId() {
		return this.userId;
	}



	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "sessionId = " + this.sessionId + "   ";
		retValue += "userId = " + this.userId + "   ";

		return retValue + ")";
	}

	public int computeSize() {
		int totalSize = 0;

		// Worked size under standard varint encoding: sessionId 300 takes 1 tag byte plus 2 value
		// bytes and userId 5 takes 1 plus 1, so computeSize returns 5.
		totalSize += ComputeSizeUtil.computeLongSize(1, this.sessionId);
		totalSize += ComputeSizeUtil.computeIntSize(2, this.userId);


		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;

		return messageSize;
	}

	public void writeFields(OutputWriter outputWriter) throws IOException {
		//Field: long sessionId = 1
		outputWriter.writeLong(fieldNumberSessionId, sessionId);
		//Field: int userId = 2
		outputWriter.writeInt(fieldNumberUserId, userId);


		outputWriter.writeData();
	}

	static GetLastAttackerInfoRequest parseFields(InputReader inputReader) throws IOException {
		// A field number of zero or less ends the loop, so empty input goes straight to build and
		// fails the required-field check.
		int fieldNumber = getNextFieldNumber(inputReader);
		Builder builder = newBuilder();

		//read fields
		while (fieldNumber > 0) {
			// Dispatch uses the field number alone, so a repeated field overwrites the earlier
			// value through the setter and the last occurrence wins.
			boolean fieldFound = populateBuilderWithField(inputReader, builder, fieldNumber);
			if (!fieldFound) {
				// An unrecognised field's payload must be consumed here, or the next
				// getNextFieldNumber would read that payload as a tag.
				inputReader.getPreviousTagDataTypeAndReadContent(); //data is not recognized -> read forward
			}

			fieldNumber = getNextFieldNumber(inputReader);
		}
		return builder.build();
	}

	static int getNextFieldNumber(InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
			case fieldNumberSessionId:
				builder.setSessionId(inputReader.readLong(fieldNumber));
				break;
			case fieldNumberUserId:
				builder.setUserId(inputReader.readInt(fieldNumber));
				break;

			default:
				fieldFound = false;
		}
		return fieldFound;
	}


	/**
	 * Set all the unknown tags with a specified unknown tag handler
	 * Default unknown tag handler is DefaultUnknownTagHandlerImpl
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		GetLastAttackerInfoRequest.unknownTagHandler = unknownTagHandler;
	}


	public static GetLastAttackerInfoRequest parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static GetLastAttackerInfoRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	public static GetLastAttackerInfoRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The length prefix bounds the reader to exactly that many bytes, so several delimited
		// messages can follow one another on the same stream.
		final int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}
}
