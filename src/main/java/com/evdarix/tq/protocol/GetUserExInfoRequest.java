/*
 * Holds an immutable request with two required fields, a long sessionId and an int userId, and
 * converts it to and from protobuf wire bytes. Instances come only from Builder.build(), whose
 * private constructor throws UninitializedMessageException unless both setters ran. computeSize
 * and writeFields encode, while parseFrom and parseDelimitedFrom wrap the input in an InputReader
 * and pass it to parseFields, which fills a Builder tag by tag and then builds.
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

//参数有 索引用户id

public final class GetUserExInfoRequest extends AbstractOutputWriter {
	//Fields
	private final long sessionId;
	/**
	 * Decoding matches on these numbers, but computeSize and writeFields use the literals 1 and 2,
	 * so a renumbering must change both places.
	 */
	private final static int fieldNumberSessionId = 1;
	private final int userId;
	private final static int fieldNumberUserId = 2;
	
	
	//Builder
	public static class Builder {
		//Fields and default initialization
		private long sessionId;
		/**
		 * Both values default to 0, so these flags are what let the constructor tell an unset
		 * field from one set to 0.
		 */
		private boolean hasSessionId = false;
		private int userId;
		private boolean hasUserId = false;
		
		
		
		
		private Builder() {
			//Private constructor to hide the default constructor
		}
		
		/**
		 * A setter overwrites any earlier value, so when a parsed message repeats a field the last
		 * occurrence wins.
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
		
		
		
		public GetUserExInfoRequest build() {
			return new GetUserExInfoRequest(this); 
		}
	}
	
	public static Builder newBuilder() {
		return new Builder();
	}


	/*
	 * Constructor taking a Builder as parameter and initializing fields.
	 */
	 private GetUserExInfoRequest(Builder builder) {
		// For example, a builder with only setUserId(7) called fails here with "sessionId:false
		// userId:true", so a half-filled request is never created.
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
	 * Adds the encoded size of each field under its tag number, with the nested term always 0; it
	 * has to count exactly what writeFields emits.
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

	public void writeFields(OutputWriter output) throws IOException {
		output.writeLong(1, sessionId);
		output.writeInt(2, userId);
		
		
		output.writeData();
	}


	/*
	 * Parses the bytes from the InputReader into an instance of GetUserExInfoRequest
	 */
	 static GetUserExInfoRequest parseFields(InputReader inputReader) throws IOException {
		// A field number of 0 or less ends the loop, so empty input reaches build() with no flags
		// set and throws.
		int fieldNumber = getNextFieldNumber(inputReader);
		Builder builder = newBuilder();

		while (fieldNumber > 0) {
			boolean found = populateBuilderWithField(inputReader, builder, fieldNumber);
			if (!found) {
				// An unrecognised field still has its value on the stream, and reading it here
				// keeps the next getNextFieldNumber on a tag boundary.
				inputReader.getPreviousTagDataTypeAndReadContent();
			}
			
			fieldNumber = getNextFieldNumber(inputReader);
		}
		
		GetUserExInfoRequest message = builder.build();
		
		return message;
	}

	static int getNextFieldNumber(InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}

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
	 * Shared by all parses of this class; setUnknownTagHandler affects only InputReaders created
	 * after the call.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	public static void setUnknownTagHandler(UnknownTagHandler newUnknownTagHandler) {
		unknownTagHandler = newUnknownTagHandler;
	}
	
	
	
	/*
	 * Public method to parse a byte array to an instance of GetUserExInfoRequest
	 */
	public static GetUserExInfoRequest parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}
	
	/*
	 * Public method to parse an InputStream to an instance of GetUserExInfoRequest
	 */
	public static GetUserExInfoRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	/*
	 * Public method to parse a length-delimited InputStream to an instance of GetUserExInfoRequest
	 */
	public static GetUserExInfoRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The length prefix bounds the stream, so parsing stops at this message's end and later
		// bytes stay unread.
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		InputReader inputReader = new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler);
		
		return parseFields(inputReader);
	}

}
