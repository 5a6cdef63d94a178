/*
 * Describes a purchasable item with its gold and gem prices as a protocol-buffer message whose
 * field 1 is an embedded Item message. Encoding writes the item as a length-prefixed sub-message
 * before the two integer prices, and computeSize adds the item's size through
 * computeNestedMessageSize. Decoding goes through parseFields as in the other messages, but field
 * 1 arrives as raw bytes, which a fresh InputReader parses with Item's own builder and field
 * dispatcher. All three fields must be set before build succeeds.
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

public final class StoreItem extends AbstractOutputWriter {
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Tag numbers: the embedded item is field 1, the gold price field 2 and the gem price field 3.
	 */
	private static final int fieldNumberItem = 1;
	private static final int fieldNumberGoldPrice = 2;
	private static final int fieldNumberGemsPrice = 3;

	private final Item item;
	private final int goldPrice;
	private final int gemsPrice;

	public static Builder newBuilder() { return new Builder(); }

	private StoreItem(Builder builder) {
		// All three fields are required; if either price is missing from the input, the item alone
		// does not make a valid message.
		if(!builder.hasItem || !builder.hasGoldPrice || !builder.hasGemsPrice) 
			throw new UninitializedMessageException("Not all required fields were included" +
		" (false = not included in message), " + " item:" + builder.hasItem + " goldPrice:" + builder.hasGoldPrice + " gemsPrice:" + builder.hasGemsPrice);
		item = builder.item;
		goldPrice = builder.goldPrice;
		gemsPrice = builder.gemsPrice;
	}

	public Item getItem() {return item;}
	public int getGoldPrice() {return goldPrice;}
	public int getGemsPrice() {return gemsPrice;}


	public String toString(){
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "item = " + item + "   ";
		retValue += "goldPrice = " + goldPrice + "   ";
		retValue += "gemsPrice = " + gemsPrice + "   ";
		retValue += ")";
		return retValue;
	}

	public int computeSize() {
		int totalSize = 0;
		// Only the two prices are counted here, because the embedded item is added by
		// computeNestedMessageSize.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGoldPrice,  goldPrice);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGemsPrice,  gemsPrice);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;
		// item.computeSize gives the body length, and computeMessageSize adds the tag and length
		// prefix on top, matching the header that writeFields writes before the body.
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberItem, item.computeSize());
		return messageSize;
	}

	public void writeFields(OutputWriter output) throws IOException {
		// The header is written with item.computeSize as its length, and item.writeFields then
		// writes that many bytes, so both must come from the same item state.
		output.writeMessage(fieldNumberItem, item.computeSize());
		item.writeFields(output);
		output.writeInt(fieldNumberGoldPrice, goldPrice);
		output.writeInt(fieldNumberGemsPrice, gemsPrice);
		output.writeData();
	}

	static StoreItem parseFields(InputReader reader) throws IOException {
		int fieldNumber = getNextFieldNumber(reader);
		StoreItem.Builder builder = StoreItem.newBuilder();
		while (fieldNumber > 0) {
			if(!populateBuilderWithField(reader,  builder,  fieldNumber)) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
			fieldNumber = getNextFieldNumber(reader);
		}

		return builder.build();
	}


	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader reader, StoreItem.Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
		case StoreItem.fieldNumberItem:
			// Each element is a byte array holding one occurrence of field 1, which is decoded on
			// its own below.
			Vector itemDataList = reader.readMessages(fieldNumber);
			for (int i=0 ; i<itemDataList.size() ; i++) {
				byte[] itemData = (byte[])itemDataList.elementAt(i);
				Item.Builder itemBuilder = Item.newBuilder();
				boolean continueMessageLoop = true;
				// The inner reader uses StoreItem's handler, not Item's, so unknown tags inside
				// the item go through this class's handler.
				InputReader innerInputReader = new InputReader(itemData, StoreItem.unknownTagHandler);
				// Stops at the first Item.populateBuilderWithField call that returns false, and
				// this loop has no skip step, so decoding of that item ends there.
				while (continueMessageLoop) {
					int messageFieldNumber = StoreItem.getNextFieldNumber(innerInputReader);
					continueMessageLoop = Item.populateBuilderWithField(innerInputReader, itemBuilder, messageFieldNumber);
				}
				itemData = null;
				// Called once per occurrence of field 1, so with repeated items the last one read
				// replaces the earlier ones.
				builder.setItem(itemBuilder.build());
			}
			break;
		case StoreItem.fieldNumberGoldPrice:
			builder.setGoldPrice(reader.readInt(fieldNumber));
			break;
		case StoreItem.fieldNumberGemsPrice:
			builder.setGemsPrice(reader.readInt(fieldNumber));
			break;
		default:
			fieldFound = false;
			break;
		}

		return fieldFound;
	}

	/**
	 * Also governs the inner readers that decode embedded items in populateBuilderWithField.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {StoreItem.unknownTagHandler = unknownTagHandler;}

	public static StoreItem parseFrom(byte[] data) throws IOException {
		InputReader reader = new InputReader(data, StoreItem.unknownTagHandler);
		return StoreItem.parseFields(reader);
	}

	public static StoreItem parseFrom(InputStream inputStream) throws IOException {
		InputReader reader = new InputReader(inputStream, StoreItem.unknownTagHandler);
		return StoreItem.parseFields(reader);
	}

	public static StoreItem parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The prefix gives the byte count of the whole StoreItem, embedded item included.
		int totalBytesInMessage = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, totalBytesInMessage);
		InputReader reader = new InputReader(delimitedInputStream, StoreItem.unknownTagHandler);
		return StoreItem.parseFields(reader);
	}

	/**
	 * Builder pattern for construction of type StoreItem.
	 */
	static public class Builder{
		private Item item;
		private int goldPrice;
		private int gemsPrice;

		/**
		 * Each flag is set only by its setter, and the constructor checks all three together.
		 */
		private boolean hasItem = false;
		private boolean hasGoldPrice = false;
		private boolean hasGemsPrice = false;


		private Builder() {
		}

		public Builder setItem(Item value) {
			item = value;
			hasItem = true;
			return this;
		}

		public Builder setGoldPrice(int value) {
			goldPrice = value;
			hasGoldPrice = true;
			return this;
		}

		public Builder setGemsPrice(int value) {
			gemsPrice = value;
			hasGemsPrice = true;
			return this;
		}



		public StoreItem build() {
			return new StoreItem(this);
		}
	}

}
