/*
 * Carries a single required text value and converts it to and from the javame protocol-buffer wire
 * format, where it travels as field 1. Instances come only from Builder: setUserName records the
 * value and a presence flag, and the private constructor rejects a builder without that flag.
 * Reading goes through parseFrom or parseDelimitedFrom into parseFields, which loops over field
 * numbers, hands each to populateBuilderWithField, and then calls build. Writing pairs computeSize
 * with writeFields, and the two must encode the same fields for the size to match. Every reader
 * built here shares the static unknownTagHandler.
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

public final class CheckPublicUserNameExistRequest extends AbstractOutputWriter {
	private final String userName;
	// userName Field Number = 1
	private static final int fieldNumberUserName = 1;
	
	// UnknownTagHandler responsible for unknown fields
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	/**
	 * Only the presence flag is checked, so setUserName(null) passes. Parsed input that lacks
	 * field 1 fails here when parseFields calls build.
	 */
	private CheckPublicUserNameExistRequest(Builder builder) {
		// Required fields
		if (!builder.hasUserName ) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  userName:"+builder.hasUserName );
		}
		
		this.userName = builder.userName;
	}
	
	
	
	
		
	public String getUserName() {
		return userName;
	}
	
	
	/**
	 * For userName "ann" the result is the class name followed by "(userName = ann   )".
	 */
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "userName = " + this.userName + "   "; 
		
		
		retValue += ")";
		
		return retValue;
	}

	// Pre compute the memorysize of this message.
	public int computeSize() {
		int totalSize = 0;
		
		// The literal 1 must stay equal to fieldNumberUserName, or the computed size will not
		// match what writeFields emits.
		totalSize = totalSize + ComputeSizeUtil.computeStringSize(1, this.userName);
		
		
		totalSize = totalSize + computeNestedMessageSize();
		
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int messageSize = 0;
		
		return messageSize;
	}
	
	
	public void writeFields(OutputWriter outputWriter) throws IOException {
		outputWriter.writeString(fieldNumberUserName, userName);
		
		outputWriter.writeData();
	}
	
	
	static CheckPublicUserNameExistRequest parseFields(InputReader inputReader) throws IOException {
		// Get the first fieldnumber
		int nextFieldNumber = getNextFieldNumber(inputReader);
		
		Builder builder = CheckPublicUserNameExistRequest.newBuilder();
		// When nextFieldNumber == 0, there are no more fields to read
		while (nextFieldNumber > 0) {
		
			// Reading the unmatched field's content moves the reader past it, so the next
			// getNextFieldNumber sees the following tag instead of the same one again.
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
			
			case fieldNumberUserName:
				// If field 1 appears more than once, each read overwrites the builder, so the last
				// value wins.
				builder.setUserName( inputReader.readString(fieldNumber) );
				break;
		
			default:
				fieldFound = false;
				break;
		}
		
		return fieldFound;
	}
	
	/**
	 * The handler is static, so the change applies to every reader this class creates afterwards.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		CheckPublicUserNameExistRequest.unknownTagHandler = unknownTagHandler;
	}
	
	public static CheckPublicUserNameExistRequest parseFrom(byte[] bytes) throws IOException {
		return parseFields(new InputReader(bytes, unknownTagHandler));
	}
	
	public static CheckPublicUserNameExistRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	// Reads one size-prefixed CheckPublicUserNameExistRequest from the input stream.
	public static CheckPublicUserNameExistRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		// Read the size
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		
		// The DelimitedInputStream is given the prefixed size so that field reading ends at this
		// message's boundary rather than at the end of inputStream.
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}
	
	
	public static class Builder {
		private String userName;
		
		/**
		 * The flag, not the value, records presence, because a null userName is otherwise
		 * indistinguishable from one that was never set.
		 */
		private boolean hasUserName = false;
	
		private Builder() {}
		
		public Builder setUserName(String userName) {
			this.userName = userName;
			this.hasUserName = true;
			
			return this;
		}
		
		
		public CheckPublicUserNameExistRequest build() {
			return new CheckPublicUserNameExistRequest(this);
		}
	}
}
