/*
 * Holds an immutable request with a required long sessionId and a required int userId, and
 * converts it to and from protobuf wire bytes. Its fields, numbers and encoding match
 * GetUserExInfoRequest exactly, so the bytes do not show which of the two types produced them. A
 * Builder collects values with presence flags, and the private constructor throws
 * UninitializedMessageException unless both are set. Parsing goes from parseFrom or
 * parseDelimitedFrom into parseFields, which reads tags until the field number drops to 0 or
 * below, then calls build().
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

// 参数有 索引用户id

public final class GetUserExInfoWithItemsRequest extends AbstractOutputWriter {
	//Fields
	private final long sessionId;
	/**
	 * populateBuilderWithField switches on these numbers, while computeSize and writeFields
	 * hard-code 1 and 2, so changing one without the other breaks round-tripping.
	 */
	private final static int fieldNumberSessionId = 1;
	private final int userId;
	private final static int fieldNumberUserId = 2;
	
	
	//Builder
	public static class Builder {
		//Fields and default initialization
		private long sessionId;
		/**
		 * The flags, not the values, decide completeness, because setSessionId(0) or setUserId(0)
		 * are valid and look the same as the defaults.
		 */
		private boolean hasSessionId = false;
		private int userId;
		private boolean hasUserId = false;
		
		
		
		
		private Builder() {
			//Private constructor to hide the default constructor
		}
		
		/**
		 * A later call replaces the earlier value, so a decoded message that repeats a field keeps
		 * its last one.
		 */
		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			this.hasSessionId = true;
			return this;
		}
		
		public Builder setUserId(int userId) {
			this.userId = userId;
			this.hasUserId = true;
			return this;
		}
		
		
		
		public GetUserExInfoWithItemsRequest build() {
			return new GetUserExInfoWithItemsRequest(this); 
		}
	}
	
	public static Builder newBuilder() {
		return new Builder();
	}


	/*
	 * Constructor taking a Builder as parameter and initializing fields.
	 */
	 private GetUserExInfoWithItemsRequest(Builder builder) {
		// Both flags must be true. For example, parsing bytes that carry only field 1 fails here
		// with "sessionId:true userId:false" instead of returning a request with userId 0.
		if (builder.hasSessionId && builder.hasUserId) {
			this.sessionId = builder.sessionId;
			this.userId = builder.userId;
			
		}
		else {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  sessionId:" + builder.hasSessionId + " userId:" + builder.hasUserId);
		}
	}

	public long getSessionId() {
		return sessionId;
	}
	
	public int getUserId() {
		return userId;
	}
	

	public String toString() {
		String retValue = "";
		retValue += getClass().getName() + "(";
		retValue += "sessionId = " + sessionId + "   ";
		retValue += "userId = " + userId + "   ";
		
		
		retValue += ")"; 
		return retValue;
	}

	/**
	 * The sum must match exactly what writeFields emits, a long under tag 1 and an int under tag
	 * 2, because a length prefix written from it would otherwise be wrong.
	 */
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeLongSize(1, sessionId);
		totalSize += ComputeSizeUtil.computeIntSize(2, userId);
		
		
		//Nested message size
		totalSize += computeNestedMessageSize();
		
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;
		return totalSize;
	}

	/**
	 * Writes the same fields in the same order that computeSize measured, then calls writeData
	 * once at the end.
	 */
	public void writeFields(OutputWriter output) throws IOException {
		output.writeLong(1, sessionId);
		output.writeInt(2, userId);
		
		
		output.writeData();
	}


	/*
	 * Parses the bytes from the InputReader into an instance of GetUserExInfoWithItemsRequest
	 */
	 static GetUserExInfoWithItemsRequest parseFields(InputReader inputReader) throws IOException {
		// The loop ends on a field number of 0 or less, and since there are no defaults, input
		// missing either field throws from build().
		int fieldNumber = getNextFieldNumber(inputReader);
		Builder builder = newBuilder();

		while (fieldNumber > 0) {
			boolean found = populateBuilderWithField(inputReader, builder, fieldNumber);
			if (!found) {
				// A field number not handled by populateBuilderWithField still has its value on
				// the stream, so reading it here keeps later tags aligned.
				inputReader.getPreviousTagDataTypeAndReadContent();
			}
			
			fieldNumber = getNextFieldNumber(inputReader);
		}
		
		GetUserExInfoWithItemsRequest message = builder.build();
		
		return message;
	}

	static int getNextFieldNumber(InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}

	/**
	 * Unknown numbers return false and leave the value unread for parseFields to consume.
	 */
	static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
		boolean found = true;
		switch (fieldNumber) {
			case fieldNumberSessionId : 
				builder.setSessionId(inputReader.readLong(fieldNumber));
				 break; 
			case fieldNumberUserId : 
				builder.setUserId(inputReader.readInt(fieldNumber));
				 break; 
			
			default:
				found = false;
				break;
		}
		
		return found;
	}


	/**
	 * This static handler is shared across threads and calls, and replacing it changes only
	 * InputReaders built afterwards.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	public static void setUnknownTagHandler(UnknownTagHandler newUnknownTagHandler) {
		unknownTagHandler = newUnknownTagHandler;
	}
	
	
	
	/*
	 * Public method to parse a byte array to an instance of GetUserExInfoWithItemsRequest
	 */
	public static GetUserExInfoWithItemsRequest parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}
	
	/*
	 * Public method to parse an InputStream to an instance of GetUserExInfoWithItemsRequest
	 */
	public static GetUserExInfoWithItemsRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	/*
	 * Public method to parse a length-delimited InputStream to an instance of GetUserExInfoWithItemsRequest
	 */
	public static GetUserExInfoWithItemsRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The length prefix is read first and caps the wrapped stream, so parsing stops at this
		// message and following bytes remain in inputStream.
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		InputReader inputReader = new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler);
		
		return parseFields(inputReader);
	}

}
