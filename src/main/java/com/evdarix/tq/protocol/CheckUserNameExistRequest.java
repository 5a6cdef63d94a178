package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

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
 * Wire message with a required nested SNType as field 1 and a required string userName as field 2.
 * It can only be made through Builder, and its values never change after construction.
 */
public final class CheckUserNameExistRequest extends AbstractOutputWriter {
	private final SNType snType;
	// snType Field Number = 1
	private static final int fieldNumberSnType = 1;
	private final String userName;
	// userName Field Number = 2
	private static final int fieldNumberUserName = 2;
	
	// UnknownTagHandler responsible for unknown fields
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	/**
	 * Both setters must have run. The exception text lists each flag so the missing field can be
	 * seen. Empty input throws here.
	 */
	private CheckUserNameExistRequest(Builder builder) {
		// Required fields
		if (!builder.hasSnType || !builder.hasUserName ) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  snType:"+builder.hasSnType + " userName:"+builder.hasUserName );
		}
		
		this.snType = builder.snType;
		this.userName = builder.userName;
	}
	
	
	
	
		
	public SNType getSnType() {
		return snType;
	}
	
	
		
	public String getUserName() {
		return userName;
	}
	
	
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "snType = " + this.snType + "   "; 
		retValue += "userName = " + this.userName + "   "; 
		
		
		retValue += ")";
		
		return retValue;
	}

	// Pre compute the memorysize of this message.
	public int computeSize() {
		int totalSize = 0;
		
		// Only the string is summed here. The nested snType is counted in
		// computeNestedMessageSize, so adding it here as well would count it twice. Example: "ab"
		// as field 2 takes 1+1+2 = 4 bytes.
		totalSize = totalSize + ComputeSizeUtil.computeStringSize(2, this.userName);
		
		
		totalSize = totalSize + computeNestedMessageSize();
		
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int messageSize = 0;
		
		// This counts the tag, the length prefix and snType's own bytes. Example: an snType of 4
		// bytes gives 1+1+4 = 6.
		messageSize = messageSize + ComputeSizeUtil.computeMessageSize(1, this.snType.computeSize());
		return messageSize;
	}
	
	
	public void writeFields(OutputWriter outputWriter) throws IOException {
		// The length prefix comes from snType.computeSize() and is written before the nested
		// fields, so it has to equal what snType.writeFields then produces.
		outputWriter.writeMessage(fieldNumberSnType, snType.computeSize());
		snType.writeFields(outputWriter);
		
		outputWriter.writeString(fieldNumberUserName, userName);
		
		outputWriter.writeData();
	}
	
	
	static CheckUserNameExistRequest parseFields(InputReader inputReader) throws IOException {
		// Get the first fieldnumber
		int nextFieldNumber = getNextFieldNumber(inputReader);
		
		Builder builder = CheckUserNameExistRequest.newBuilder();
		// When nextFieldNumber == 0, there are no more fields to read
		while (nextFieldNumber > 0) {
		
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
	
		switch ( fieldNumber ) {
			
			case fieldNumberSnType:
				Vector vcSnType = inputReader.readMessages(fieldNumber);
				for (int i = 0; i < vcSnType.size(); i++ ) {
					byte[] eachBinData = (byte[])vcSnType.elementAt(i);
					
					// Need to create a message builder from the byte[].
					// Create a new builder
					SNType.Builder builderSnType = SNType.newBuilder();
					
					// Get the message content and check if all required fields were set
					
					// Create a new inputReader
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
					
					
					int nestedFieldSnType;
					boolean boolSnType = true;
					// Stops at the first field SNType does not handle
					while (boolSnType) {
						nestedFieldSnType = getNextFieldNumber(innerInputReader);
						boolSnType = SNType.populateBuilderWithField(innerInputReader, builderSnType, nestedFieldSnType);
					}
					
					// Build the message
					eachBinData = null;
					// Each decoded element replaces the previous value, so when field 1 holds
					// several messages only the last one is kept.
					builder.setSnType(builderSnType.build());
				}
				
				
				break;
			// If field 2 appears more than once, the last string read wins.
			case fieldNumberUserName:
				builder.setUserName( inputReader.readString(fieldNumber) );
				break;
		
			default:
				fieldFound = false;
				break;
		}
		
		return fieldFound;
	}
	
	/**
	 * Replaces the handler for later top-level and nested SNType parses of this class. A reader
	 * that already exists keeps the handler it was built with.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		CheckUserNameExistRequest.unknownTagHandler = unknownTagHandler;
	}
	
	public static CheckUserNameExistRequest parseFrom(byte[] bytes) throws IOException {
		return parseFields(new InputReader(bytes, unknownTagHandler));
	}
	
	public static CheckUserNameExistRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	// Reads one size-prefixed CheckUserNameExistRequest from the input stream.
	public static CheckUserNameExistRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		// Read the size
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		
		// DelimitedInputStream limits reading to size bytes, so parsing stops at this message's
		// end and leaves the following bytes on the stream.
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}
	
	
	public static class Builder {
		private SNType snType;
		private String userName;
		
		private boolean hasSnType = false;
		private boolean hasUserName = false;
	
		private Builder() {}
		
		/**
		 * The flag records that the setter ran, so null still counts as included.
		 */
		public Builder setSnType(SNType snType) {
			this.snType = snType;
			this.hasSnType = true;
			
			return this;
		}
		public Builder setUserName(String userName) {
			this.userName = userName;
			this.hasUserName = true;
			
			return this;
		}
		
		
		public CheckUserNameExistRequest build() {
			return new CheckUserNameExistRequest(this);
		}
	}
}
