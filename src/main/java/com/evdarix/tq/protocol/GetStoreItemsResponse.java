/*
 * Defines a response message carrying a required nested item type message, a repeated list of
 * StoreItem messages and an optional item count. A Builder gathers the fields, and the private
 * constructor requires only the item type to be present. The count keeps a has-flag, so it is
 * written, sized and printed only when set. Parsing decodes the nested item type and each store
 * item from their own byte arrays through the nested classes' populateBuilderWithField. Writing
 * emits the item type as a length-prefixed nested message, followed by the list and the optional
 * count.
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

public final class GetStoreItemsResponse extends AbstractOutputWriter {
	private static final int fieldNumberItemsType = 1;
	private static final int fieldNumberItems = 2;
	private static final int fieldNumberItemsCount = 3;
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Holds the ItemType message type from this package, not the int constants nested in
	 * GetStoreItemsRequest.
	 */
	private final ItemType itemsType;
	private final Vector items;
	private final int itemsCount;
	private final boolean hasItemsCount;

	/**
	 * Only itemsType is checked: items may be empty, and itemsCount defaults to zero with
	 * hasItemsCount false. The items Vector is the builder's own, not a copy.
	 */
	private GetStoreItemsResponse(Builder builder) {
		if (!builder.hasItemsType) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
					+ " itemsType:" + builder.hasItemsType);
		}
		this.itemsType = builder.itemsType;
		this.items = builder.items;
		this.itemsCount = builder.itemsCount;
		this.hasItemsCount = builder.hasItemsCount;
	}

	/**
	 * <code>required .ItemType itemsType = 1;</code>
	 */
	public ItemType getItemsType() {
		return itemsType;
	}

	/**
	 * <code>repeated .StoreItem items = 2;</code>
	 */
	public Vector getItems() {
		return items;
	}

	/**
	 * <code>optional int32 itemsCount = 3;</code>
	 */
	public int getItemsCount() {
		return itemsCount;
	}

	/**
	 * Separates an unset count from an explicit zero, since getItemsCount returns 0 in both cases.
	 */
	public boolean hasItemsCount() {
		return hasItemsCount;
	}

	@Override
	public String toString() {
		String retValue = "";
		retValue = retValue + this.getClass().getName() + "(";
		retValue = retValue + "itemsType = " + this.itemsType + "   ";
		retValue = retValue + "items = " + this.items + "   ";
		if (hasItemsCount) {
			retValue = retValue + "itemsCount = " + this.itemsCount + "   ";
		}
		retValue += ")";
		return retValue;
	}

	@Override
	public int computeSize() {
		int totalSize = 0;
		if (hasItemsCount) {
			totalSize += ComputeSizeUtil.computeIntSize(3, itemsCount);
		}
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;
		// Sizes itemsType as a tagged, length-prefixed nested message whose body is its own
		// computeSize; writeFields writes that same length, so both must agree.
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberItemsType, this.itemsType.computeSize());
		// 8 is the library's data type code for nested messages
		messageSize += ComputeSizeUtil.computeListSize(2, 8, items);
		return messageSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		// The nested message is written as its tag and length, then its fields through its own
		// writeFields on the same writer; the order here must stay in step with computeSize.
		writer.writeMessage(fieldNumberItemsType, this.itemsType.computeSize());
		this.itemsType.writeFields(writer);
		writer.writeList(fieldNumberItems, 8, items);
		if (hasItemsCount) {
			writer.writeInt(fieldNumberItemsCount, itemsCount);
		}
		writer.writeData();
	}

	/**
	 * Reads fields until the reader yields zero or less, handing unrecognised numbers back to the
	 * reader to consume; build() throws if no itemsType arrived.
	 */
	static GetStoreItemsResponse parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);

		Builder builder = newBuilder();
		while (nextFieldNumber > 0) {
			if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}
		return builder.build();
	}

	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;

		switch (fieldNumber) {
			case fieldNumberItemsType:
				// Each itemsType entry is decoded and set in turn, so if the input holds more than
				// one, the last one read is kept.
				Vector vcItemsType = reader.readMessages(fieldNumberItemsType);
				for (int i = 0; i < vcItemsType.size(); i++) {
					byte[] eachBinData = (byte[]) vcItemsType.elementAt(i);
					ItemType.Builder builderItemsType = ItemType.newBuilder();
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
					int nestedFieldItemsType = 0;
					boolean boolItemsType = true;
					while (boolItemsType) {
						nestedFieldItemsType = getNextFieldNumber(innerInputReader);
						boolItemsType = ItemType.populateBuilderWithField(innerInputReader, builderItemsType,
								nestedFieldItemsType);
					}
					eachBinData = null;
					builder.setItemsType(builderItemsType.build());
				}
				break;
			case fieldNumberItems:
				// Each StoreItem is decoded from its own bytes with a fresh reader and builder.
				// The inner loop ends once StoreItem.populateBuilderWithField returns false, and
				// items are appended in input order.
				Vector vcItems = reader.readMessages(fieldNumberItems);
				for (int i = 0; i < vcItems.size(); i++) {
					byte[] eachBinData = (byte[]) vcItems.elementAt(i);
					StoreItem.Builder builderItems = StoreItem.newBuilder();
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
					int nestedFieldItems = 0;
					boolean boolItems = true;
					while (boolItems) {
						nestedFieldItems = getNextFieldNumber(innerInputReader);
						boolItems = StoreItem.populateBuilderWithField(innerInputReader, builderItems, nestedFieldItems);
					}
					eachBinData = null;
					builder.addElementItems(builderItems.build());
				}
				break;
			case fieldNumberItemsCount:
				builder.setItemsCount(reader.readInt(fieldNumber));
				break;
			default:
				fieldFound = false;
		}
		return fieldFound;
	}


	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		GetStoreItemsResponse.unknownTagHandler = unknownTagHandler;
	}

	public static GetStoreItemsResponse parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static GetStoreItemsResponse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Caps the stream at the length prefix so only this message's bytes are parsed.
	 */
	public static GetStoreItemsResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}

	public static class Builder {
		private ItemType itemsType;
		private boolean hasItemsType = false;
		private Vector items = new Vector();
		private boolean hasItems = false;
		private int itemsCount;
		private boolean hasItemsCount = false;

		private Builder() {
		}

		public Builder setItemsType(ItemType itemsType) {
			this.itemsType = itemsType;
			hasItemsType = true;
			return this;
		}

		/**
		 * Replaces the whole list, discarding elements added before.
		 */
		public Builder setItems(Vector items) {
			if (!hasItems) {
				hasItems = true;
			}
			this.items = items;
			return this;
		}

		public Builder addElementItems(StoreItem element) {
			if (!hasItems) {
				hasItems = true;
			}
			this.items.addElement(element);
			return this;
		}

		/**
		 * Sets the flag so computeSize, writeFields and toString include the count, even when the
		 * value is zero.
		 */
		public Builder setItemsCount(int itemsCount) {
			this.itemsCount = itemsCount;
			hasItemsCount = true;
			return this;
		}


		public GetStoreItemsResponse build() {
			return new GetStoreItemsResponse(this);
		}
	}
}
