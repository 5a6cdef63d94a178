/*
 * Holds a response wrapping one required Item and encodes it as protobuf with the javame protobuf
 * library, nesting the Item as an embedded message under field 1. Its size and its output come
 * entirely from that nested part, since computeNestedMessageSize and writeFields call the Item's
 * computeSize and writeFields. Parsing gathers the raw bytes of field 1 and rebuilds each Item
 * with Item's builder and field dispatcher. It then requires that an item was set before build
 * succeeds.
 */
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

public final class GetItemInfoResponse extends AbstractOutputWriter {
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	private final Item item;
	private static final int fieldNumberItem = 1;
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	private GetItemInfoResponse(Builder builder) {
		if(!builder.hasItem)
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " 
				+ " item:" + builder.hasItem
			);
			
		this.item = builder.item;
	}
	
	public Item getItem() {
		return item;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "item = " + item + "   ";
		retValue += ")";
		return retValue;
	}
	
	/**
	 * There are no scalar fields, so the total is just the nested message size.
	 */
	public int computeSize() {
		int totalSize = 0;
		
		totalSize += computeNestedMessageSize();	
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int messageSize = 0;
		
		// computeMessageSize is given the Item's own size so that the total covers the embedded
		// Item together with its field framing.
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberItem, item.computeSize());
		return messageSize;
	}
	
	public void writeFields(OutputWriter writer) throws IOException {
		// The length header must come before the Item's fields and must equal what
		// item.computeSize() produces, because the reader uses it to find where the nested message
		// ends.
		writer.writeMessage(fieldNumberItem, item.computeSize());
		item.writeFields(writer);
		
		writer.writeData();
	}
	
	static GetItemInfoResponse parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		
		while (nextFieldNumber > 0) {
			boolean found = populateBuilderWithField(reader, builder, nextFieldNumber);
			
			if(!found) {  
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
			case fieldNumberItem:
				// readMessages gives the raw bytes of each occurrence of this field as one byte[]
				// element.
				Vector vcItem = reader.readMessages(nextFieldNumber);
				
				for(int i = 0; i < vcItem.size(); i++) {
					byte[] binData = (byte[]) vcItem.elementAt(i);
					Item.Builder builderItem = Item.newBuilder();
					// Each nested message gets its own reader over its own bytes, using the
					// handler shared by this class.
					InputReader innerInputReader = new InputReader(binData, unknownTagHandler);
					
					boolean boolItem = true;
					// Field numbers are fed to Item's populateBuilderWithField until it returns
					// false for one it does not handle.
					while(boolItem) {
						int innerFieldNumber = getNextFieldNumber(innerInputReader);
						boolItem = Item.populateBuilderWithField(innerInputReader, builderItem, innerFieldNumber);
					}
					
					// When the field occurs several times, each built Item replaces the previous
					// one, so the last wins.
					builder.setItem(builderItem.build());
				}
				break;
			default:
				found = false;
				break;
		}
		
		return found;
	}
	
	public static void setUnknownTagHandler(UnknownTagHandler tagHandler) {
		GetItemInfoResponse.unknownTagHandler = tagHandler;
	}
	
	public static GetItemInfoResponse parseFrom(byte[] inputByteArray) throws IOException {
		return parseFields(new InputReader(inputByteArray, unknownTagHandler));
	}
	
	public static GetItemInfoResponse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	public static GetItemInfoResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		int dataSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
		
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, dataSize), unknownTagHandler));
	}
	
	
	public static class Builder {
		private Item item;
		private boolean hasItem = false;
		
		private Builder() {
		}
		
		public Builder setItem(Item item) {
			this.item = item;
			hasItem = true;
			return this;
		}
		
		public GetItemInfoResponse build() {
			return new GetItemInfoResponse(this);
		}
	}
}
