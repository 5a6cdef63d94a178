/*
 * Represents a one-field message holding an int item type, with a builder, a size calculation, a
 * field writer and parsers. Parsing reads field numbers from an InputReader in a loop, sends each
 * one to populateBuilderWithField to fill a Builder, and finishes with build(), which rejects a
 * message whose field never arrived. The static unknown tag handler is shared by every parse call
 * and is handed to each new InputReader.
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

/**
 * Item type description.
 */
public final class ItemType extends AbstractOutputWriter {
	private static final int fieldNumberItemType = 1;
	private final int itemType;
	/**
	 * Read only when parseFrom creates a new InputReader, so replacing it through
	 * setUnknownTagHandler affects later parses, not readers already created.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance(); 

	/**
	 * This utility class contains enum values for ItemType.
	 */
	public static class ItemTypeEnum {
		public static int ITEM = 1;
		public static int ARMOR = 2;
		public static int WEAPON = 3;
		public static int SPELL = 4;

		/**
		 * Maps the codes above to their names, so 3 gives "WEAPON"; any value outside 1 to 4
		 * matches no case and returns the initial empty string.
		 */
		public static String getStringValue(int value) {
			String retValue = "";
			switch(value) {
				case 1: retValue = "ITEM"; break;
				case 2: retValue = "ARMOR"; break;
				case 3: retValue = "WEAPON"; break;
				case 4: retValue = "SPELL"; break;
			}
			return retValue;
		}
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	private ItemType(Builder builder) {
		// A builder whose setter was never called fails here instead of yielding a default of 0,
		// and that includes one filled by parsing input that contains no fields.
		if (builder.hasItemType == false) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
				" itemType:" + builder.hasItemType);
		}

		this.itemType = builder.itemType;
	}

	public int getItemType() {
		return this.itemType;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "itemType = " + this.itemType + "   ";
		retValue += ")";
		return retValue;
	}

	public int computeSize() {
		int totalSize = 0;
		// The literal 1 matches fieldNumberItemType, so the size counts the same field that
		// writeFields emits; the nested part added next is always 0 because there are no message
		// fields.
		totalSize += ComputeSizeUtil.computeIntSize(1, this.itemType);

		totalSize += this.computeNestedMessageSize();

		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;

		return totalSize;
	}

	public void writeFields(OutputWriter output) throws IOException {
		output.writeInt(fieldNumberItemType, itemType);

		output.writeData();
	}

	static ItemType parseFields(InputReader input) throws IOException {
		int fieldNumber = getNextFieldNumber(input);
		Builder builder = newBuilder();

		// The loop runs until the reader returns a field number of 0 or less; a field seen twice
		// calls the setter again, so the last value wins.
		while (fieldNumber > 0) {
			boolean found = populateBuilderWithField(input, builder, fieldNumber);
			if (found == false) {
				input.getPreviousTagDataTypeAndReadContent(); // Get previous tag and read content. Used if an unknown tag is found (which is not defined in the proto file).
			}

			fieldNumber = getNextFieldNumber(input);
		}

		return builder.build();
	}

	static int getNextFieldNumber(InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}

	/**
	 * Returns false for any field number other than 1 so the caller can skip that field's content,
	 * and in that case the builder is left untouched.
	 */
	static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;

		switch(fieldNumber) {
			case fieldNumberItemType:
				builder.setItemType(input.readInt(fieldNumber));
				break;

			default:
				fieldFound = false;
				break;
		}

		return fieldFound;

	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		ItemType.unknownTagHandler = unknownTagHandler;
	}

	public static ItemType parseFrom(final byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static ItemType parseFrom(final InputStream input) throws IOException {
		return parseFields(new InputReader(input, unknownTagHandler));
	}

    /**
     * Reads a length prefix first and parses only through a DelimitedInputStream built with that
     * size.
     */
    public static ItemType parseDelimitedFrom(final InputStream input) throws IOException {
        final int size = DelimitedSizeUtil.readDelimitedSize(input);
        final DelimitedInputStream delimitedInput = new DelimitedInputStream(input, size);
        return parseFrom(delimitedInput);
    }	
	
	public static class Builder {
		private boolean hasItemType = false; // indicates whether the builder property was set or not
		private int itemType;

		private Builder() {
		}

		public Builder setItemType(int itemType) {
			this.itemType = itemType;
			this.hasItemType = true;
			return this;
		}

		public ItemType build() {
			return new ItemType(this);
		}
	}
}
