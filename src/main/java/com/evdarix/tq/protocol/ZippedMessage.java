/*
 * ZippedMessage is an immutable protobuf message with three required fields: a byte-string payload
 * named message and two ints, originalSize and messageType. It follows the same pattern as
 * WorldItem: a Builder records values and presence flags, and the private constructor refuses to
 * build unless all three are set. Parsing loops over tags from an InputReader into the Builder,
 * skipping unknown ones, and serialization writes the three fields in field-number order. Its
 * unknown-tag handler is a separate static from WorldItem's, so each class is configured on its
 * own.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ByteString;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class ZippedMessage extends AbstractOutputWriter {

	//Field Numbers
	private final static int fieldNumberMessage = 1;
	/**
	 * Tags 1 to 3 are matched in populateBuilderWithField and written by writeFields; changing
	 * them changes the wire format.
	 */
	private final static int fieldNumberOriginalSize = 2;
	private final static int fieldNumberMessageType = 3;
	
	/**
	 * Shared by all parse calls on this class and replaced only through setUnknownTagHandler.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	private final ByteString message;
	private final int originalSize;
	private final int messageType;
	
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	/**
	 * All three fields are required, so there is no optional state and no has-flags kept on the
	 * built object.
	 */
	private ZippedMessage(Builder builder) {
		if (!builder.hasMessage || !builder.hasOriginalSize || !builder.hasMessageType) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " message:" + builder.hasMessage + " originalSize:" + builder.hasOriginalSize + " messageType:" + builder.hasMessageType);
		} 
		
		this.message = builder.message;
		this.originalSize = builder.originalSize;
		this.messageType = builder.messageType;
	}
	
	public ByteString getMessage() {
		return message;
	}
	
	public int getOriginalSize() {
		return originalSize;
	}
	
	public int getMessageType() {
		return messageType;
	}
	
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "message = " + this.message + "   ";
		retValue += "originalSize = " + this.originalSize + "   ";
		retValue += "messageType = " + this.messageType + "   ";
		retValue += ")";
		return retValue;
	}
	
	/**
	 * Every field is always counted because every field is required; the result must match what
	 * writeFields emits.
	 */
	public int computeSize() {
		int totalSize = 0;
		
		totalSize += ComputeSizeUtil.computeByteStringSize(fieldNumberMessage, message);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberOriginalSize, originalSize);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMessageType, messageType);
		
		totalSize += computeNestedMessageSize();
		return totalSize;
	}
	
	/**
	 * No nested messages exist here, so this adds nothing to the size.
	 */
	private int computeNestedMessageSize() {
		int totalSize = 0;
		return totalSize;

	}
	
	/**
	 * Writes all three fields unconditionally in ascending field-number order, then calls
	 * writeData last.
	 */
	public void writeFields(OutputWriter output) throws IOException {
		output.writeByteString(fieldNumberMessage, message);
		output.writeInt(fieldNumberOriginalSize, originalSize);
		output.writeInt(fieldNumberMessageType, messageType);
		output.writeData();
	}
	
	/**
	 * Empty input ends the loop at once and build() throws, since no required field was seen.
	 */
	static ZippedMessage parseFields(InputReader input) throws IOException {
		int fieldNumber = getNextFieldNumber(input);
		Builder builder = newBuilder();
		while (fieldNumber > 0) {
			boolean fieldFound = populateBuilderWithField(input, builder, fieldNumber);
			
			if (!fieldFound) {
				input.getPreviousTagDataTypeAndReadContent();
			}
			
			fieldNumber = getNextFieldNumber(input);
		}
		
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}
	
 	/**
 	 * A repeated field number overwrites the earlier value; unknown numbers return false so
 	 * parseFields can read past their content.
 	 */
 	static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
 		boolean fieldFound = true;
 		
 		switch (fieldNumber) {
 		case fieldNumberMessage:
 			builder.setMessage(input.readByteString(fieldNumber));
 			break;
 		case fieldNumberOriginalSize:
 			builder.setOriginalSize(input.readInt(fieldNumber));
 			break;
 		case fieldNumberMessageType:
 			builder.setMessageType(input.readInt(fieldNumber));
 			break;
		default:
			fieldFound = false;
			break;
 		}
 		
 		return fieldFound;
 	}
 	
	/**
	 * Affects every later parse of this class, not WorldItem's parsing.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler handler) {
		unknownTagHandler = handler;
	}
	
	public static ZippedMessage parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}
	
	public static ZippedMessage parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	/**
	 * The size prefix bounds the reader so that parsing stops at this message's end and later
	 * bytes stay on the stream.
	 */
	public static ZippedMessage parseDelimitedFrom(InputStream inputStream) throws IOException {
		int messageSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, messageSize), unknownTagHandler));
	}
 	
 	
	/**
	 * Setters chain and can be called in any order; only build() checks completeness.
	 */
	public static class Builder {
		private ByteString message;
		private int originalSize;
		private int messageType;
		
    	/**
    	 * Presence is tracked separately because 0 is a legal value for both int fields and would
    	 * otherwise look unset.
    	 */
    	private boolean hasMessage = false;
    	private boolean hasOriginalSize = false;
    	private boolean hasMessageType = false;
		
    	private Builder() {
    	}
    	
		public Builder setMessage(ByteString message) {
			this.message = message;
			this.hasMessage = true;
			return this;
		}
		
		public Builder setOriginalSize(int originalSize) {
			this.originalSize = originalSize;
			this.hasOriginalSize = true;
			return this;
		}
		
		public Builder setMessageType(int messageType) {
			this.messageType = messageType;
			this.hasMessageType = true;
			return this;
		}
		
		/**
		 * Throws UninitializedMessageException when any of the three fields was never set.
		 */
		public ZippedMessage build() {
			return new ZippedMessage(this);
		}
		
	}
	

}
