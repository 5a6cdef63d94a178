/*
 * Represents a required int itemSlot with optional slotX and slotY values, serialized to and from
 * the protobuf wire format through the javame protobuf library. The Builder tracks which values
 * were set, and the constructor refuses a builder without itemSlot. computeSize and writeFields
 * both include slotX and slotY only under their has-flags. parseFields reads tags through
 * populateBuilderWithField using a class-wide unknownTagHandler. ItemSlotEnum holds named int
 * codes from 1 to 17 and a lookup from code to name.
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

public final class ItemSlot extends AbstractOutputWriter {
	private static final int fieldNumberItemSlot = 1;
	private static final int fieldNumberSlotX = 2;
	private static final int fieldNumberSlotY = 3;
	/**
	 * Every reader this class creates uses this handler; setUnknownTagHandler swaps it for later
	 * parses only.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	private final int itemSlot;
	private final int slotX;
	/**
	 * Tells an unset slotX, which reads as 0, from a sent 0; hasSlotY does the same for slotY.
	 */
	private final boolean hasSlotX;
	private final int slotY;
	private final boolean hasSlotY;

	private ItemSlot(Builder builder) {
		// Only itemSlot is required. A builder given just slotX and slotY fails here with
		// itemSlot:false in the message.
		if (!builder.hasItemSlot) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " itemSlot:" + builder.hasItemSlot);
		}

		itemSlot = builder.itemSlot;
		slotX = builder.slotX;
		hasSlotX = builder.hasSlotX;
		slotY = builder.slotY;
		hasSlotY = builder.hasSlotY;
	}

	public int getItemSlot() {
		return itemSlot;
	}

	public int getSlotX() {
		return slotX;
	}

	public boolean hasSlotX() {
		return hasSlotX;
	}

	public int getSlotY() {
		return slotY;
	}

	public boolean hasSlotY() {
		return hasSlotY;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "itemSlot = " + this.itemSlot + "   ";
		if (hasSlotX) {
			retValue += "slotX = " + this.slotX + "   ";
		}
		if (hasSlotY) {
			retValue += "slotY = " + this.slotY + "   ";
		}
		retValue += ")";
		return retValue;
	}

	/**
	 * Sums the encoded size of itemSlot and of whichever coordinates are flagged, mirroring
	 * writeFields. For example, a message with only itemSlot set counts one field.
	 */
	public int computeSize() {
		int totalSize = 0;

		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberItemSlot, itemSlot);

		if (hasSlotX) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberSlotX, slotX);
		}

		if (hasSlotY) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberSlotY, slotY);
		}

		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;

		return messageSize;
	}

	/**
	 * Writes fields 1, 2 and 3 in that order, omits unset coordinates, then calls writeData.
	 */
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeInt(fieldNumberItemSlot, itemSlot);

		if (hasSlotX) {
			writer.writeInt(fieldNumberSlotX, slotX);
		}

		if (hasSlotY) {
			writer.writeInt(fieldNumberSlotY, slotY);
		}

		writer.writeData();
	}

	/**
	 * Loops while getNextFieldNumber gives a positive number. Unknown fields are read past, and a
	 * repeated field overwrites its earlier value.
	 */
	static ItemSlot parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		while (nextFieldNumber > 0) {
			if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}
		// Throws UninitializedMessageException when no itemSlot field was read.
		return builder.build();
	}

	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	/**
	 * Returns false for field numbers other than 1, 2 and 3.
	 */
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
			case fieldNumberItemSlot:
				builder.setItemSlot(reader.readInt(fieldNumber));
				break;
			case fieldNumberSlotX:
				builder.setSlotX(reader.readInt(fieldNumber));
				break;
			case fieldNumberSlotY:
				builder.setSlotY(reader.readInt(fieldNumber));
				break;
			default:
				fieldFound = false;
				break;
		}
		return fieldFound;
	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		ItemSlot.unknownTagHandler = unknownTagHandler;
	}

	public static ItemSlot parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static ItemSlot parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * The length prefix bounds parsing to one message's bytes on a shared stream.
	 */
	public static ItemSlot parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}

	/**
	 * Each setter stores its value and marks it present; build passes everything to the checking
	 * constructor.
	 */
	public static class Builder {
		private int itemSlot;
		private int slotX;
		private int slotY;
		private boolean hasItemSlot = false;
		private boolean hasSlotX = false;
		private boolean hasSlotY = false;

		private Builder() {
		}

		public Builder setItemSlot(int itemSlot) {
			this.itemSlot = itemSlot;
			this.hasItemSlot = true;
			return this;
		}

		public Builder setSlotX(int slotX) {
			this.slotX = slotX;
			this.hasSlotX = true;
			return this;
		}

		public Builder setSlotY(int slotY) {
			this.slotY = slotY;
			this.hasSlotY = true;
			return this;
		}

		public ItemSlot build() {
			return new ItemSlot(this);
		}
	}

	/**
	 * Named int codes. The fields are static but not final, so they can be reassigned, while
	 * getStringValue matches fixed literals and keeps returning the original names.
	 */
	public static class ItemSlotEnum {
		public static int EMPTY_SPOT = 1;
		public static int CHEST = 2;
		public static int FEET = 3;
		public static int LEGS = 4;
		public static int CAPE = 5;
		public static int NECK = 6;
		public static int HEAD = 7;
		public static int ARMS = 8;
		public static int LEFT_WRIST = 9;
		public static int LEFT_RING = 10;
		public static int LEFT_HAND = 11;
		public static int RIGHT_HAND = 12;
		public static int BOTH_HANDS = 13;
		public static int RIGHT_WRIST = 14;
		public static int RIGHT_RING = 15;
		/**
		 * Declared ahead of STORAGE although its code is higher; lookups go by value, not
		 * declaration order.
		 */
		public static int ONLINE_STORAGE = 17;
		public static int STORAGE = 16;

		/**
		 * Looks up the name for a code: 16 gives "STORAGE" and 13 gives "BOTH_HANDS", while any
		 * code outside 1 to 17, such as 0, gives an empty string.
		 */
		public static String getStringValue(int value) {
			String retValue;
			switch (value) {
				case 1:
					retValue = "EMPTY_SPOT";
					break;
				case 2:
					retValue = "CHEST";
					break;
				case 3:
					retValue = "FEET";
					break;
				case 4:
					retValue = "LEGS";
					break;
				case 5:
					retValue = "CAPE";
					break;
				case 6:
					retValue = "NECK";
					break;
				case 7:
					retValue = "HEAD";
					break;
				case 8:
					retValue = "ARMS";
					break;
				case 9:
					retValue = "LEFT_WRIST";
					break;
				case 10:
					retValue = "LEFT_RING";
					break;
				case 11:
					retValue = "LEFT_HAND";
					break;
				case 12:
					retValue = "RIGHT_HAND";
					break;
				case 13:
					retValue = "BOTH_HANDS";
					break;
				case 14:
					retValue = "RIGHT_WRIST";
					break;
				case 15:
					retValue = "RIGHT_RING";
					break;
				case 16:
					retValue = "STORAGE";
					break;
				case 17:
					retValue = "ONLINE_STORAGE";
					break;
				default:
					retValue = "";
					break;
			}
			return retValue;
		}
	}
}
