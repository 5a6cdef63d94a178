/*
 * Holds a request naming a long sessionId and an int itemId, both required, and moves it to and
 * from protobuf bytes with the javame protobuf library. The Builder's flags record which setters
 * ran, and build fails with UninitializedMessageException unless both did. Writers call
 * computeSize for the length and writeFields for the bytes. Readers enter through parseFrom or
 * parseDelimitedFrom, and parseFields sends tags 1 and 2 to the builder.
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

public final class GetItemInfoRequest extends AbstractOutputWriter {
	/**
	 * Static and mutable: every parse method reads it at call time when it builds its InputReader.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	private final long sessionId;
	private static final int fieldNumberSessionId = 1;
	private final int itemId;
	private static final int fieldNumberItemId = 2;
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	/**
	 * Checking flags instead of values accepts a sessionId of 0 or an itemId of 0 when they were
	 * set explicitly.
	 */
	private GetItemInfoRequest(Builder builder) {
		if(!builder.hasSessionId || !builder.hasItemId)
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " 
				+ " sessionId:" + builder.hasSessionId
				+ " itemId:" + builder.hasItemId
			);
			
		this.sessionId = builder.sessionId;
		this.itemId = builder.itemId;
	}
	
	public long getSessionId() {
		return sessionId;
	}
	
	public int getItemId() {
		return itemId;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "sessionId = " + sessionId + "   ";
		retValue += "itemId = " + itemId + "   ";
		retValue += ")";
		return retValue;
	}
	
	public int computeSize() {
		int totalSize = 0;
		// sessionId is sized as a 64-bit long and itemId as a 32-bit int, matching the readLong
		// and readInt calls used when parsing.
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberItemId, itemId);
		
		totalSize += computeNestedMessageSize();	
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int messageSize = 0;
		
		return messageSize;
	}
	
	public void writeFields(OutputWriter writer) throws IOException {
		// The write order follows the field numbers, and each writeLong or writeInt call must stay
		// paired with the matching readLong or readInt in populateBuilderWithField.
		writer.writeLong(fieldNumberSessionId, sessionId);
		writer.writeInt(fieldNumberItemId, itemId);
		
		writer.writeData();
	}
	
	static GetItemInfoRequest parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		
		// A tag of zero or less ends the message; each known tag is read into the builder, and a
		// second occurrence replaces the first.
		while (nextFieldNumber > 0) {
			boolean found = populateBuilderWithField(reader, builder, nextFieldNumber);
			
			if(!found) {  
				// Skipping the unknown field's content keeps the reader aligned on the next tag.
				reader.getPreviousTagDataTypeAndReadContent();
			}

			nextFieldNumber = getNextFieldNumber(reader);
		}
		
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}
	
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int nextFieldNumber) throws IOException {
		boolean found = true; 
		
		switch(nextFieldNumber) {
			// The case labels are the static final field numbers, which is why they can serve as
			// switch constants.
			case fieldNumberSessionId:
				builder.setSessionId(reader.readLong(nextFieldNumber));
				break;
			case fieldNumberItemId:
				builder.setItemId(reader.readInt(nextFieldNumber));
				break;
			default:
				found = false;
				break;
		}
		
		return found;
	}
	
	public static void setUnknownTagHandler(UnknownTagHandler tagHandler) {
		GetItemInfoRequest.unknownTagHandler = tagHandler;
	}
	
	public static GetItemInfoRequest parseFrom(byte[] inputByteArray) throws IOException {
		return parseFields(new InputReader(inputByteArray, unknownTagHandler));
	}
	
	public static GetItemInfoRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	public static GetItemInfoRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		int dataSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
		
		// dataSize comes from the length prefix read just before, so the inner reader sees only
		// this message's bytes.
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, dataSize), unknownTagHandler));
	}
	
	
	public static class Builder {
		private long sessionId;
		private boolean hasSessionId = false;
		private int itemId;
		private boolean hasItemId = false;
		
		private Builder() {
		}
		
		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			hasSessionId = true;
			return this;
		}
		
		public Builder setItemId(int itemId) {
			this.itemId = itemId;
			hasItemId = true;
			return this;
		}
		
		public GetItemInfoRequest build() {
			return new GetItemInfoRequest(this);
		}
	}
}
