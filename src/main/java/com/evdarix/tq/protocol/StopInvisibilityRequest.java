/*
 * Carries a required 64-bit session id and 32-bit user id as a protocol-buffer message, written as
 * field 1 then field 2 and read back through a Builder. Each parseFrom or parseDelimitedFrom call
 * sets up an InputReader with the class-wide unknown-tag handler and passes it to parseFields.
 * parseFields dispatches each tag through populateBuilderWithField and passes over tags it does
 * not know. The private constructor is reached only through Builder.build and refuses a builder
 * that lacks either field, so every instance has both.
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

public final class StopInvisibilityRequest extends AbstractOutputWriter {
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Tag numbers shared by encoder and decoder: the session id is field 1 and the user id is
	 * field 2.
	 */
	private static final int fieldNumberSessionId = 1;
	private static final int fieldNumberUserId = 2;

	private final long sessionId;
	private final int userId;

	public static Builder newBuilder() { return new Builder(); }

	private StopInvisibilityRequest(Builder builder) {
		// Both fields are required, and the exception text lists each flag, so when only the
		// session id arrived it reads "sessionId:true userId:false".
		if(!builder.hasSessionId || !builder.hasUserId) 
			throw new UninitializedMessageException("Not all required fields were included" +
		" (false = not included in message), " + " sessionId:" + builder.hasSessionId + " userId:" + builder.hasUserId);
		sessionId = builder.sessionId;
		userId = builder.userId;
	}

	public long getSessionId() {return sessionId;}
	public int getUserId() {return userId;}


	public String toString(){
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "sessionId = " + sessionId + "   ";
		retValue += "userId = " + userId + "   ";
		retValue += ")";
		return retValue;
	}

	public int computeSize() {
		int totalSize = 0;
		// The session id is sized as a varint under its tag, so a value of 300 takes two value
		// bytes plus one tag byte.
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId,  sessionId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId,  userId);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;
		return messageSize;
	}

	public void writeFields(OutputWriter output) throws IOException {
		// Fields are written in field-number order, and computeSize counts the same two fields, so
		// the size it reports matches what is written here.
		output.writeLong(fieldNumberSessionId, sessionId);
		output.writeInt(fieldNumberUserId, userId);
		output.writeData();
	}

	static StopInvisibilityRequest parseFields(InputReader reader) throws IOException {
		int fieldNumber = getNextFieldNumber(reader);
		StopInvisibilityRequest.Builder builder = StopInvisibilityRequest.newBuilder();
		// Reading stops at a field number of zero or less, and fields may arrive in any order
		// because each one is routed by number.
		while (fieldNumber > 0) {
			if(!populateBuilderWithField(reader,  builder,  fieldNumber)) {
				// Unknown tags are read past, so they do not stop the rest of the message from
				// parsing.
				reader.getPreviousTagDataTypeAndReadContent();
			}
			fieldNumber = getNextFieldNumber(reader);
		}

		return builder.build();
	}


	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader reader, StopInvisibilityRequest.Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
		case StopInvisibilityRequest.fieldNumberSessionId:
			// Field 1 is read with readLong to match the long it was written with.
			builder.setSessionId(reader.readLong(fieldNumber));
			break;
		case StopInvisibilityRequest.fieldNumberUserId:
			builder.setUserId(reader.readInt(fieldNumber));
			break;
		default:
			fieldFound = false;
			break;
		}

		return fieldFound;
	}

	/**
	 * Affects every parse of this class that starts after the call.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {StopInvisibilityRequest.unknownTagHandler = unknownTagHandler;}

	public static StopInvisibilityRequest parseFrom(byte[] data) throws IOException {
		InputReader reader = new InputReader(data, StopInvisibilityRequest.unknownTagHandler);
		return StopInvisibilityRequest.parseFields(reader);
	}

	public static StopInvisibilityRequest parseFrom(InputStream inputStream) throws IOException {
		InputReader reader = new InputReader(inputStream, StopInvisibilityRequest.unknownTagHandler);
		return StopInvisibilityRequest.parseFields(reader);
	}

	public static StopInvisibilityRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The length prefix bounds the reader, so a stream holding several messages one after
		// another can be read one message per call.
		int totalBytesInMessage = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, totalBytesInMessage);
		InputReader reader = new InputReader(delimitedInputStream, StopInvisibilityRequest.unknownTagHandler);
		return StopInvisibilityRequest.parseFields(reader);
	}

	/**
	 * Builder pattern for construction of type StopInvisibilityRequest.
	 */
	static public class Builder{
		private long sessionId;
		private int userId;

		/**
		 * The flags, not the values, record whether a field was supplied, so an id of zero still
		 * counts as present.
		 */
		private boolean hasSessionId = false;
		private boolean hasUserId = false;


		private Builder() {
		}

		/**
		 * Each setter returns this so calls can be chained before build, and a second call
		 * overwrites the earlier value.
		 */
		public Builder setSessionId(long value) {
			sessionId = value;
			hasSessionId = true;
			return this;
		}

		public Builder setUserId(int value) {
			userId = value;
			hasUserId = true;
			return this;
		}



		public StopInvisibilityRequest build() {
			return new StopInvisibilityRequest(this);
		}
	}

}
