/*
 * Carries two required numbers, a long under field 1 and an int under field 2, and converts them
 * to and from the javame protocol-buffer wire format. Builder sets each value along with a
 * presence flag, and the private constructor refuses to build until both flags are true. parseFrom
 * and parseDelimitedFrom wrap the input in an InputReader that uses the shared static
 * unknownTagHandler. parseFields then feeds each field number to populateBuilderWithField until
 * the reader returns 0, skipping unmatched fields. writeFields emits field 1 then field 2, and
 * computeSize must add up the same two encodings.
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

public final class CollectDailyBonusRequest extends AbstractOutputWriter {
	private final long sessionId;
	// sessionId Field Number = 1
	private static final int fieldNumberSessionId = 1;
	private final int userId;
	// userId Field Number = 2
	private static final int fieldNumberUserId = 2;
	
	// UnknownTagHandler responsible for unknown fields
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	/**
	 * If only setSessionId was called, the exception text ends with "sessionId:true userId:false",
	 * which shows which field is missing.
	 */
	private CollectDailyBonusRequest(Builder builder) {
		// Required fields
		if (!builder.hasSessionId || !builder.hasUserId ) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  sessionId:"+builder.hasSessionId + " userId:"+builder.hasUserId );
		}
		
		this.sessionId = builder.sessionId;
		this.userId = builder.userId;
	}
	
	
	
	
		
	public long getSessionId() {
		return sessionId;
	}
	
	
		
	public int getUserId() {
		return userId;
	}
	
	
	/**
	 * With sessionId 42 and userId 7 this yields the class name plus "(sessionId = 42   userId = 7
	 * )".
	 */
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "sessionId = " + this.sessionId + "   "; 
		retValue += "userId = " + this.userId + "   "; 
		
		
		retValue += ")";
		
		return retValue;
	}

	// Pre compute the memorysize of this message.
	public int computeSize() {
		int totalSize = 0;
		
		// The literals 1 and 2 here mirror fieldNumberSessionId and fieldNumberUserId. Changing
		// one without the other breaks the match with writeFields.
		totalSize = totalSize + ComputeSizeUtil.computeLongSize(1, this.sessionId);
		
		totalSize = totalSize + ComputeSizeUtil.computeIntSize(2, this.userId);
		
		
		// No field of this message is nested, so this adds 0.
		totalSize = totalSize + computeNestedMessageSize();
		
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int messageSize = 0;
		
		return messageSize;
	}
	
	
	/**
	 * Fields are written in the order 1 then 2, but parseFields accepts them in any order because
	 * it dispatches on each tag's number.
	 */
	public void writeFields(OutputWriter outputWriter) throws IOException {
		outputWriter.writeLong(fieldNumberSessionId, sessionId);
		
		outputWriter.writeInt(fieldNumberUserId, userId);
		
		outputWriter.writeData();
	}
	
	
	static CollectDailyBonusRequest parseFields(InputReader inputReader) throws IOException {
		// Get the first fieldnumber
		int nextFieldNumber = getNextFieldNumber(inputReader);
		
		Builder builder = CollectDailyBonusRequest.newBuilder();
		// When nextFieldNumber == 0, there are no more fields to read
		while (nextFieldNumber > 0) {
		
			// An unmatched field number still has its content read, so the reader advances past
			// it.
			if ( !populateBuilderWithField(inputReader, builder, nextFieldNumber) ) {
				// The fieldnumber was not handled, therefor the field is unknown. Use the UnknownTagHandler for this field.
				inputReader.getPreviousTagDataTypeAndReadContent();
			}
			
			// Get the next fieldnumber
			nextFieldNumber = getNextFieldNumber(inputReader);
		}
		
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}
	
	// Method will return false if the fieldNumber has no match.
	// Since this method is called from a nested message it does not need to be private
	static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
	
		// Repeated occurrences of a field overwrite the builder, so the last value read wins. A
		// field that never appears leaves its flag false, and build then throws.
		switch ( fieldNumber ) {
			
			case fieldNumberSessionId:
				builder.setSessionId( inputReader.readLong(fieldNumber) );
				break;
			
			case fieldNumberUserId:
				builder.setUserId( inputReader.readInt(fieldNumber) );
				break;
		
			default:
				fieldFound = false;
				break;
		}
		
		return fieldFound;
	}
	
	/**
	 * The handler is static, so every reader this class creates after the call uses the new
	 * handler.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		CollectDailyBonusRequest.unknownTagHandler = unknownTagHandler;
	}
	
	public static CollectDailyBonusRequest parseFrom(byte[] bytes) throws IOException {
		return parseFields(new InputReader(bytes, unknownTagHandler));
	}
	
	public static CollectDailyBonusRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	// Reads one size-prefixed CollectDailyBonusRequest from the input stream.
	public static CollectDailyBonusRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		// Read the size
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}
	
	
	public static class Builder {
		private long sessionId;
		private int userId;
		
		/**
		 * The primitive default of 0 cannot tell an unset value from a real 0, so the constructor
		 * checks these flags instead.
		 */
		private boolean hasSessionId = false;
		private boolean hasUserId = false;
	
		private Builder() {}
		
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
		
		
		public CollectDailyBonusRequest build() {
			return new CollectDailyBonusRequest(this);
		}
	}
}
