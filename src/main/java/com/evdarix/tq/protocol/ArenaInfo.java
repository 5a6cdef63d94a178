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

/**
 * Message describing an arena's current population. The nested Arena and the user, creature and
 * item counts are required, while minLevel, maxLevel and maxUsersCount are optional and carry
 * their own has-flags.
 */
public final class ArenaInfo extends AbstractOutputWriter {
	private final Arena arena;
	private final int usersCount;
	private final int creaturesCount;
	private final int itemsCount;
	private final int minLevel;
	private final boolean hasMinLevel;
	private final int maxLevel;
	private final boolean hasMaxLevel;
	private final int maxUsersCount;
	private final boolean hasMaxUsersCount;

	/**
	 * Get a new Builder for ArenaInfo
	 * @return builder
	 */
	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Private constructor
	 * @param builder builder object
	 */
	private ArenaInfo(Builder builder) {
		// Only the four required fields are checked; optional ones may be absent.
		if(!builder.hasArena || !builder.hasUsersCount || !builder.hasCreaturesCount || !builder.hasItemsCount) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
				+ " arena:"+builder.hasArena
				+ " usersCount:"+builder.hasUsersCount
				+ " creaturesCount:"+builder.hasCreaturesCount
				+ " itemsCount:"+builder.hasItemsCount
			);
		}

		arena = builder.arena;
		usersCount = builder.usersCount;
		creaturesCount = builder.creaturesCount;
		itemsCount = builder.itemsCount;
		// Optional values are copied along with their flags. An absent one keeps the Builder's int
		// default of 0, which its getter then returns, so use the has-method to tell absent from
		// 0.
		minLevel = builder.minLevel;
		hasMinLevel = builder.hasMinLevel;
		maxLevel = builder.maxLevel;
		hasMaxLevel = builder.hasMaxLevel;
		maxUsersCount = builder.maxUsersCount;
		hasMaxUsersCount = builder.hasMaxUsersCount;
	}

	/**
	 * Getter for Arena, required
	 * @return field value
	 */
	public Arena getArena() {
		return arena;
	}

	/**
	 * Getter for UsersCount, required
	 * @return field value
	 */
	public int getUsersCount() {
		return usersCount;
	}

	/**
	 * Getter for CreaturesCount, required
	 * @return field value
	 */
	public int getCreaturesCount() {
		return creaturesCount;
	}

	/**
	 * Getter for ItemsCount, required
	 * @return field value
	 */
	public int getItemsCount() {
		return itemsCount;
	}

	/**
	 * Getter for MinLevel, optional
	 * @return field value or default value
	 */
	public int getMinLevel() {
		return minLevel;
	}

	/**
	 * Mark if field value is set or not (optional field)
	 * @return true if field value is present in the object, false if not
	 */
	public boolean hasMinLevel() {
		return hasMinLevel;
	}

	/**
	 * Getter for MaxLevel, optional
	 * @return field value or default value
	 */
	public int getMaxLevel() {
		return maxLevel;
	}

	/**
	 * Mark if field value is set or not (optional field)
	 * @return true if field value is present in the object, false if not
	 */
	public boolean hasMaxLevel() {
		return hasMaxLevel;
	}

	/**
	 * Getter for MaxUsersCount, optional
	 * @return field value or default value
	 */
	public int getMaxUsersCount() {
		return maxUsersCount;
	}

	/**
	 * Mark if field value is set or not (optional field)
	 * @return true if field value is present in the object, false if not
	 */
	public boolean hasMaxUsersCount() {
		return hasMaxUsersCount;
	}

	/**
	 * Creates a string representation of the object, includes the class name and all fields with values
	 * @return string the string representation of the object
	 */
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "arena = " + arena + "   ";
		retValue += "usersCount = " + usersCount + "   ";
		retValue += "creaturesCount = " + creaturesCount + "   ";
		retValue += "itemsCount = " + itemsCount + "   ";
		// Absent optional fields are left out of the text rather than shown as 0.
		if(hasMinLevel) retValue += "minLevel = " + minLevel + "   ";
		if(hasMaxLevel) retValue += "maxLevel = " + maxLevel + "   ";
		if(hasMaxUsersCount) retValue += "maxUsersCount = " + maxUsersCount + "   ";
		retValue += ")";
		return retValue;
	}

	/**
	 * Compute the size
	 * @return size
	 */
	public int computeSize() {
		// Optional fields add to the size only when flagged, mirroring the conditions in
		// writeFields. The nested Arena is counted in computeNestedMessageSize.
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_USERS_COUNT, usersCount);
		totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_CREATURES_COUNT, creaturesCount);
		totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_ITEMS_COUNT, itemsCount);
		if(hasMinLevel) totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_MIN_LEVEL, minLevel);
		if(hasMaxLevel) totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_MAX_LEVEL, maxLevel);
		if(hasMaxUsersCount) totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_MAX_USERS_COUNT, maxUsersCount);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;
		// Per the protobuf encoding of an embedded message, this is tag plus varint length plus
		// body. An Arena whose fields take 50 bytes adds 1 byte for tag 1, 1 byte for the length
		// and 50 for the body, giving 52.
		messageSize += ComputeSizeUtil.computeMessageSize(FIELD_NUMBER_ARENA, arena.computeSize());
		return messageSize;
	}

	/**
	 * Write fields and send to OutputStream
	 * @param outputData represents the OutputWriter that will present the fields and data to the receiver
	 * @throws IOException
	 */
	public void writeFields(OutputWriter outputData) throws IOException {
		// The tag and length go first, and Arena's fields then follow inline in the same writer.
		// The length comes from arena.computeSize(), so it must equal what arena.writeFields
		// emits.
		outputData.writeMessage(FIELD_NUMBER_ARENA, arena.computeSize());
		arena.writeFields(outputData);
		outputData.writeInt(FIELD_NUMBER_USERS_COUNT, usersCount);
		outputData.writeInt(FIELD_NUMBER_CREATURES_COUNT, creaturesCount);
		outputData.writeInt(FIELD_NUMBER_ITEMS_COUNT, itemsCount);
		if(hasMinLevel) outputData.writeInt(FIELD_NUMBER_MIN_LEVEL, minLevel);
		if(hasMaxLevel) outputData.writeInt(FIELD_NUMBER_MAX_LEVEL, maxLevel);
		if(hasMaxUsersCount) outputData.writeInt(FIELD_NUMBER_MAX_USERS_COUNT, maxUsersCount);
		outputData.writeData();
	}

	/**
	 * Same loop as Arena.parseFields. It stops at a field number of zero or less, skips unknown
	 * fields, and lets a repeated field overwrite the earlier value.
	 */
	static ArenaInfo parseFields(InputReader inputReader) throws IOException {
		int fieldNumber = getNextFieldNumber(inputReader);
		Builder builder = ArenaInfo.newBuilder();
		while(fieldNumber > 0) {
			if(!populateBuilderWithField(inputReader, builder, fieldNumber)) {
				// Unknown field, skip its content
				inputReader.getPreviousTagDataTypeAndReadContent();
			}

			fieldNumber = getNextFieldNumber(inputReader);
		}

		return builder.build();
	}

	static int getNextFieldNumber(InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch(fieldNumber) {
			case FIELD_NUMBER_ARENA:
				// readMessages returns the raw bytes of each embedded Arena under this tag. Each
				// is parsed with its own reader, and setArena overwrites, so if several arrive
				// only the last one is kept.
				Vector arenaObjects = inputReader.readMessages(fieldNumber);
				for(int i = 0; i < arenaObjects.size(); i++) {
					byte[] data = (byte[])arenaObjects.elementAt(i);
					Arena.Builder nestedBuilder = Arena.newBuilder();
					InputReader nestedInputReader = new InputReader(data, unknownTagHandler);

					boolean parsingNested = true;
					// Reads nested fields until populateBuilderWithField returns false. That
					// happens at the end of the bytes and also at the first field number Arena
					// does not know, and no fields after that point are read.
					while(parsingNested) {
						int fieldNmb = getNextFieldNumber(nestedInputReader);
						parsingNested = Arena.populateBuilderWithField(nestedInputReader, nestedBuilder, fieldNmb);
					}

					data = null;

					// build() throws UninitializedMessageException if the nested bytes lacked any
					// of Arena's seven required fields.
					builder.setArena(nestedBuilder.build());
				}

				break;
			case FIELD_NUMBER_USERS_COUNT:
				builder.setUsersCount(inputReader.readInt(fieldNumber));
				break;
			case FIELD_NUMBER_CREATURES_COUNT:
				builder.setCreaturesCount(inputReader.readInt(fieldNumber));
				break;
			case FIELD_NUMBER_ITEMS_COUNT:
				builder.setItemsCount(inputReader.readInt(fieldNumber));
				break;
			case FIELD_NUMBER_MIN_LEVEL:
				builder.setMinLevel(inputReader.readInt(fieldNumber));
				break;
			case FIELD_NUMBER_MAX_LEVEL:
				builder.setMaxLevel(inputReader.readInt(fieldNumber));
				break;
			case FIELD_NUMBER_MAX_USERS_COUNT:
				builder.setMaxUsersCount(inputReader.readInt(fieldNumber));
				break;
			default:
				fieldFound = false;
		}

		return fieldFound;
	}

	// Builder class

	public static class Builder {
		private Arena arena;
		private int usersCount;
		private int creaturesCount;
		private int itemsCount;
		private int minLevel;
		private int maxLevel;
		private int maxUsersCount;
		/**
		 * setArena marks the arena present even when given null, since the constructor checks only
		 * this flag.
		 */
		private boolean hasArena = false;
		private boolean hasUsersCount = false;
		private boolean hasCreaturesCount = false;
		private boolean hasItemsCount = false;
		private boolean hasMinLevel = false;
		private boolean hasMaxLevel = false;
		private boolean hasMaxUsersCount = false;

		private Builder() {
		}

		/**
		 * Setter for Arena, required
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setArena(Arena fieldValue) {
			arena = fieldValue;
			hasArena = true;
			return this;
		}

		/**
		 * Setter for UsersCount, required
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setUsersCount(int fieldValue) {
			usersCount = fieldValue;
			hasUsersCount = true;
			return this;
		}

		/**
		 * Setter for CreaturesCount, required
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setCreaturesCount(int fieldValue) {
			creaturesCount = fieldValue;
			hasCreaturesCount = true;
			return this;
		}

		/**
		 * Setter for ItemsCount, required
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setItemsCount(int fieldValue) {
			itemsCount = fieldValue;
			hasItemsCount = true;
			return this;
		}

		/**
		 * Setter for MinLevel, optional
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setMinLevel(int fieldValue) {
			minLevel = fieldValue;
			hasMinLevel = true;
			return this;
		}

		/**
		 * Setter for MaxLevel, optional
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setMaxLevel(int fieldValue) {
			maxLevel = fieldValue;
			hasMaxLevel = true;
			return this;
		}

		/**
		 * Setter for MaxUsersCount, optional
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setMaxUsersCount(int fieldValue) {
			maxUsersCount = fieldValue;
			hasMaxUsersCount = true;
			return this;
		}

		/**
		 * Build the object
		 * @return object constructed from builder
		 */
		public ArenaInfo build() {
			return new ArenaInfo(this);
		}
	}



	/**
	 * Wire field numbers; they must match what peers use for ArenaInfo.
	 */
	private static final int FIELD_NUMBER_ARENA = 1;
	private static final int FIELD_NUMBER_USERS_COUNT = 2;
	private static final int FIELD_NUMBER_CREATURES_COUNT = 3;
	private static final int FIELD_NUMBER_ITEMS_COUNT = 4;
	private static final int FIELD_NUMBER_MIN_LEVEL = 5;
	private static final int FIELD_NUMBER_MAX_LEVEL = 6;
	private static final int FIELD_NUMBER_MAX_USERS_COUNT = 7;

	/**
	 * Separate from Arena's handler and shared by every ArenaInfo parse, including the nested
	 * Arena readers built in populateBuilderWithField. Arena.setUnknownTagHandler therefore does
	 * not reach arenas read here.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Change the unknown tag handler
	 * @param unknownTagHandler tag handler
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler)
	{
		ArenaInfo.unknownTagHandler = unknownTagHandler;
	}

	/**
	 * Parse a byte array
	 * @param data bytes
	 * @return object parsed from bytes
	 * @throws IOException
	 */
	public static ArenaInfo parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	/**
	 * Parse data from an InputStream
	 * @param inputStream inputstream
	 * @return object parsed from stream
	 * @throws IOException
	 */
	public static ArenaInfo parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Parse data from a delimited InputStream
	 * @param inputStream inputstream
	 * @return object parsed from stream
	 * @throws IOException
	 */
	public static ArenaInfo parseDelimitedFrom(InputStream inputStream) throws IOException {
		// Reads the length prefix, then bounds parsing to that many bytes as
		// Arena.parseDelimitedFrom does.
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}
}
