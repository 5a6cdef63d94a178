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
 * Wire message with one required boolean, exist, sent as field 1. It can only be made through
 * Builder, and its value never changes after construction.
 */
public final class CheckUserNameExistResponse extends AbstractOutputWriter {
	private final boolean exist;
	// exist Field Number = 1
	private static final int fieldNumberExist = 1;
	
	// UnknownTagHandler responsible for unknown fields
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	/**
	 * Only a builder whose setExist was called gets past this check. Parsing empty input reaches
	 * here with the flag still false and throws UninitializedMessageException.
	 */
	private CheckUserNameExistResponse(Builder builder) {
		// Required fields
		if (!builder.hasExist ) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  exist:"+builder.hasExist );
		}
		
		this.exist = builder.exist;
	}
	
	
	
	
		
	public boolean getExist() {
		return exist;
	}
	
	
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "exist = " + this.exist + "   "; 
		
		
		retValue += ")";
		
		return retValue;
	}

	// Pre compute the memorysize of this message.
	public int computeSize() {
		int totalSize = 0;
		
		// The literal 1 must stay equal to fieldNumberExist. Example: 1 tag byte plus 1 varint
		// byte gives 2, the same for true and false.
		totalSize = totalSize + ComputeSizeUtil.computeBooleanSize(1, this.exist);
		
		
		totalSize = totalSize + computeNestedMessageSize();
		
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int messageSize = 0;
		
		return messageSize;
	}
	
	
	public void writeFields(OutputWriter outputWriter) throws IOException {
		outputWriter.writeBoolean(fieldNumberExist, exist);
		
		outputWriter.writeData();
	}
	
	
	static CheckUserNameExistResponse parseFields(InputReader inputReader) throws IOException {
		// Get the first fieldnumber
		int nextFieldNumber = getNextFieldNumber(inputReader);
		
		Builder builder = CheckUserNameExistResponse.newBuilder();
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
			
			// If field 1 appears more than once, the last value read wins.
			case fieldNumberExist:
				builder.setExist( inputReader.readBoolean(fieldNumber) );
				break;
		
			default:
				fieldFound = false;
				break;
		}
		
		return fieldFound;
	}
	
	/**
	 * Replaces the handler shared by every later parse of this class. A reader that already exists
	 * keeps the handler it was built with.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		CheckUserNameExistResponse.unknownTagHandler = unknownTagHandler;
	}
	
	public static CheckUserNameExistResponse parseFrom(byte[] bytes) throws IOException {
		return parseFields(new InputReader(bytes, unknownTagHandler));
	}
	
	public static CheckUserNameExistResponse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	// Reads one size-prefixed CheckUserNameExistResponse from the input stream.
	public static CheckUserNameExistResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		// Read the size
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		
		// DelimitedInputStream limits reading to size bytes, so parsing stops at this message's
		// end and leaves the following bytes on the stream.
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}
	
	
	public static class Builder {
		private boolean exist;
		
		private boolean hasExist = false;
	
		private Builder() {}
		
		/**
		 * Setting false still marks the field as present, so the flag, not the value, decides
		 * whether build succeeds.
		 */
		public Builder setExist(boolean exist) {
			this.exist = exist;
			this.hasExist = true;
			
			return this;
		}
		
		
		public CheckUserNameExistResponse build() {
			return new CheckUserNameExistResponse(this);
		}
	}
}
