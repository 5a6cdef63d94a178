/*
 * Carries one required nested WorldItem and an optional int pickerId, and encodes and decodes them
 * in the protobuf wire format through the javame protobuf library. A Builder collects the values,
 * and the private constructor rejects a missing item. computeSize and writeFields frame the item
 * as a nested message. parseFields pulls each tag through populateBuilderWithField, which decodes
 * the item bytes with WorldItem's own field parser. One static unknownTagHandler serves the outer
 * reader and each inner reader made for item bytes.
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

public final class ItemPickedResponse extends AbstractOutputWriter {
	private static final int fieldNumberItem = 1;
	private static final int fieldNumberPickerId = 2;
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Must be non-null, since computeSize and writeFields call into it without a check.
	 */
	private final WorldItem item;
	private final int pickerId;
	private final boolean hasPickerId;

	private ItemPickedResponse(Builder builder) {
		if (!builder.hasItem) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " item:" + builder.hasItem);
		}

		item = builder.item;
		pickerId = builder.pickerId;
		hasPickerId = builder.hasPickerId;
	}

	public WorldItem getItem() {
		return item;
	}

	public int getPickerId() {
		return pickerId;
	}

	public boolean hasPickerId() {
		return hasPickerId;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "item = " + this.item + "   ";
		if (hasPickerId) {
			retValue += "pickerId = " + this.pickerId + "   ";
		}
		retValue += ")";
		return retValue;
	}

	/**
	 * pickerId counts only when set; the item's bytes are added by computeNestedMessageSize.
	 */
	public int computeSize() {
		int totalSize = 0;

		if (hasPickerId) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberPickerId, pickerId);
		}

		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;

		// The size helper receives the item's own encoded size, so the result covers the nested
		// body plus its framing as field 1.
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberItem, item.computeSize());

		return messageSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		// The header carries the item's size, which must match what item.writeFields then emits
		// into the same writer.
		writer.writeMessage(fieldNumberItem, item.computeSize());
		item.writeFields(writer);

		if (hasPickerId) {
			writer.writeInt(fieldNumberPickerId, pickerId);
		}

		writer.writeData();
	}

	static ItemPickedResponse parseFields(InputReader reader) throws IOException {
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
			case fieldNumberItem:
				// Each occurrence of field 1 comes back as its own byte array and is decoded with
				// a fresh InputReader. setItem runs once per array, so when several arrive the
				// last one is kept.
				Vector vcItem = reader.readMessages(fieldNumberItem);
				for (int i = 0; i < vcItem.size(); i++) {
					byte[] eachBinData = (byte[])vcItem.elementAt(i);
					WorldItem.Builder builderItem = WorldItem.newBuilder();

					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
					int nestedFieldItem;
					boolean boolItem = true;
					// reads nested fields until one is not recognized
					while (boolItem) {
						nestedFieldItem = getNextFieldNumber(innerInputReader);
						// Fields after the first unrecognized one in the item bytes are not read.
						boolItem = WorldItem.populateBuilderWithField(innerInputReader, builderItem, nestedFieldItem);
					}
					eachBinData = null;

					builder.setItem(builderItem.build());
				}

				break;
			case fieldNumberPickerId:
				builder.setPickerId(reader.readInt(fieldNumber));
				break;
			default:
				fieldFound = false;
				break;
		}
		return fieldFound;
	}

	/**
	 * Affects outer and nested readers created after the call.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		ItemPickedResponse.unknownTagHandler = unknownTagHandler;
	}

	public static ItemPickedResponse parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static ItemPickedResponse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Reads a length prefix, then limits parsing to that many bytes of the stream.
	 */
	public static ItemPickedResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}

	/**
	 * Setters mark presence; build throws unless setItem was called.
	 */
	public static class Builder {
		private WorldItem item;
		private int pickerId;
		private boolean hasItem = false;
		private boolean hasPickerId = false;

		private Builder() {
		}

		public Builder setItem(WorldItem item) {
			this.item = item;
			this.hasItem = true;
			return this;
		}

		public Builder setPickerId(int pickerId) {
			this.pickerId = pickerId;
			this.hasPickerId = true;
			return this;
		}

		public ItemPickedResponse build() {
			return new ItemPickedResponse(this);
		}
	}
}
