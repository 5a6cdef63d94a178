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
 * Immutable message for one arena with seven required fields: an id, a name, a description and a
 * latitude/longitude box. Instances come only from Builder.build(), which rejects any unset field.
 */
public final class Arena extends AbstractOutputWriter {
	private final int arenaId;
	private final String name;
	private final String desc;
	private final double minLat;
	private final double minLon;
	private final double maxLat;
	private final double maxLon;

	/**
	 * Get a new Builder for Arena
	 * @return builder
	 */
	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Private constructor
	 * @param builder builder object
	 */
	private Arena(Builder builder) {
		// Every field is required. A missing one aborts construction, and the message lists each
		// field's has-flag, so a parse that lacked the name would report name:false.
		if(!builder.hasArenaId || !builder.hasName || !builder.hasDesc || !builder.hasMinLat || !builder.hasMinLon || !builder.hasMaxLat || !builder.hasMaxLon) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
				+ " arenaId:"+builder.hasArenaId
				+ " name:"+builder.hasName
				+ " desc:"+builder.hasDesc
				+ " minLat:"+builder.hasMinLat
				+ " minLon:"+builder.hasMinLon
				+ " maxLat:"+builder.hasMaxLat
				+ " maxLon:"+builder.hasMaxLon
			);
		}

		arenaId = builder.arenaId;
		name = builder.name;
		desc = builder.desc;
		minLat = builder.minLat;
		minLon = builder.minLon;
		maxLat = builder.maxLat;
		maxLon = builder.maxLon;
	}

	/**
	 * Getter for ArenaId, required
	 * @return field value
	 */
	public int getArenaId() {
		return arenaId;
	}

	/**
	 * Getter for Name, required
	 * @return field value
	 */
	public String getName() {
		return name;
	}

	/**
	 * Getter for Desc, required
	 * @return field value
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * Getter for MinLat, required
	 * @return field value
	 */
	public double getMinLat() {
		return minLat;
	}

	/**
	 * Getter for MinLon, required
	 * @return field value
	 */
	public double getMinLon() {
		return minLon;
	}

	/**
	 * Getter for MaxLat, required
	 * @return field value
	 */
	public double getMaxLat() {
		return maxLat;
	}

	/**
	 * Getter for MaxLon, required
	 * @return field value
	 */
	public double getMaxLon() {
		return maxLon;
	}

	/**
	 * Creates a string representation of the object, includes the class name and all fields with values
	 * @return string the string representation of the object
	 */
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "arenaId = " + arenaId + "   ";
		retValue += "name = " + name + "   ";
		retValue += "desc = " + desc + "   ";
		retValue += "minLat = " + minLat + "   ";
		retValue += "minLon = " + minLon + "   ";
		retValue += "maxLat = " + maxLat + "   ";
		retValue += "maxLon = " + maxLon + "   ";
		retValue += ")";
		return retValue;
	}

	/**
	 * Compute the size
	 * @return size
	 */
	public int computeSize() {
		int totalSize = 0;
		// Counts the same seven fields that writeFields emits. ArenaInfo writes this total as the
		// length prefix in front of the nested bytes, so the two methods must change together or
		// readers will misframe the stream.
		totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_ARENA_ID, arenaId);
		totalSize += ComputeSizeUtil.computeStringSize(FIELD_NUMBER_NAME, name);
		totalSize += ComputeSizeUtil.computeStringSize(FIELD_NUMBER_DESC, desc);
		totalSize += ComputeSizeUtil.computeDoubleSize(FIELD_NUMBER_MIN_LAT, minLat);
		totalSize += ComputeSizeUtil.computeDoubleSize(FIELD_NUMBER_MIN_LON, minLon);
		totalSize += ComputeSizeUtil.computeDoubleSize(FIELD_NUMBER_MAX_LAT, maxLat);
		totalSize += ComputeSizeUtil.computeDoubleSize(FIELD_NUMBER_MAX_LON, maxLon);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	/**
	 * Arena holds no nested messages, so this always contributes zero.
	 */
	private int computeNestedMessageSize() {
		int messageSize = 0;
		return messageSize;
	}

	/**
	 * Write fields and send to OutputStream
	 * @param outputData represents the OutputWriter that will present the fields and data to the receiver
	 * @throws IOException
	 */
	public void writeFields(OutputWriter outputData) throws IOException {
		// Fields go out in field-number order, all unconditionally since none is optional.
		outputData.writeInt(FIELD_NUMBER_ARENA_ID, arenaId);
		outputData.writeString(FIELD_NUMBER_NAME, name);
		outputData.writeString(FIELD_NUMBER_DESC, desc);
		outputData.writeDouble(FIELD_NUMBER_MIN_LAT, minLat);
		outputData.writeDouble(FIELD_NUMBER_MIN_LON, minLon);
		outputData.writeDouble(FIELD_NUMBER_MAX_LAT, maxLat);
		outputData.writeDouble(FIELD_NUMBER_MAX_LON, maxLon);
		outputData.writeData();
	}

	/**
	 * Reads tags until getNextFieldNumber returns zero or less. A repeated field number overwrites
	 * the earlier value because each setter replaces it. build() throws
	 * UninitializedMessageException if any required field never appeared.
	 */
	static Arena parseFields(InputReader inputReader) throws IOException {
		int fieldNumber = getNextFieldNumber(inputReader);
		Builder builder = Arena.newBuilder();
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

	/**
	 * Returns false without consuming anything for a field number it does not know, and
	 * parseFields then skips that content. ArenaInfo also reads nested arenas with this method and
	 * treats false as the end of the nested message, so an unknown field there ends the nested
	 * read.
	 */
	static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch(fieldNumber) {
			case FIELD_NUMBER_ARENA_ID:
				builder.setArenaId(inputReader.readInt(fieldNumber));
				break;
			case FIELD_NUMBER_NAME:
				builder.setName(inputReader.readString(fieldNumber));
				break;
			case FIELD_NUMBER_DESC:
				builder.setDesc(inputReader.readString(fieldNumber));
				break;
			case FIELD_NUMBER_MIN_LAT:
				builder.setMinLat(inputReader.readDouble(fieldNumber));
				break;
			case FIELD_NUMBER_MIN_LON:
				builder.setMinLon(inputReader.readDouble(fieldNumber));
				break;
			case FIELD_NUMBER_MAX_LAT:
				builder.setMaxLat(inputReader.readDouble(fieldNumber));
				break;
			case FIELD_NUMBER_MAX_LON:
				builder.setMaxLon(inputReader.readDouble(fieldNumber));
				break;
			default:
				fieldFound = false;
		}

		return fieldFound;
	}

	// Builder class

	public static class Builder {
		/**
		 * The has-flags tell an unset field from one set to 0, 0.0 or null. Any setter call,
		 * including one passing null, marks the field present.
		 */
		private int arenaId;
		private String name;
		private String desc;
		private double minLat;
		private double minLon;
		private double maxLat;
		private double maxLon;
		private boolean hasArenaId = false;
		private boolean hasName = false;
		private boolean hasDesc = false;
		private boolean hasMinLat = false;
		private boolean hasMinLon = false;
		private boolean hasMaxLat = false;
		private boolean hasMaxLon = false;

		private Builder() {
		}

		/**
		 * Setter for ArenaId, required
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setArenaId(int fieldValue) {
			arenaId = fieldValue;
			hasArenaId = true;
			return this;
		}

		/**
		 * Setter for Name, required
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setName(String fieldValue) {
			name = fieldValue;
			hasName = true;
			return this;
		}

		/**
		 * Setter for Desc, required
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setDesc(String fieldValue) {
			desc = fieldValue;
			hasDesc = true;
			return this;
		}

		/**
		 * Setter for MinLat, required
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setMinLat(double fieldValue) {
			minLat = fieldValue;
			hasMinLat = true;
			return this;
		}

		/**
		 * Setter for MinLon, required
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setMinLon(double fieldValue) {
			minLon = fieldValue;
			hasMinLon = true;
			return this;
		}

		/**
		 * Setter for MaxLat, required
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setMaxLat(double fieldValue) {
			maxLat = fieldValue;
			hasMaxLat = true;
			return this;
		}

		/**
		 * Setter for MaxLon, required
		 * @param fieldValue field value
		 * @return Builder
		 */
		public Builder setMaxLon(double fieldValue) {
			maxLon = fieldValue;
			hasMaxLon = true;
			return this;
		}

		/**
		 * Build the object
		 * @return object constructed from builder
		 */
		public Arena build() {
			return new Arena(this);
		}
	}



	/**
	 * Protobuf field numbers on the wire. Peers encoding Arena must use the same numbers, so
	 * changing one breaks compatibility with existing data.
	 */
	private static final int FIELD_NUMBER_ARENA_ID = 1;
	private static final int FIELD_NUMBER_NAME = 2;
	private static final int FIELD_NUMBER_DESC = 3;
	private static final int FIELD_NUMBER_MIN_LAT = 4;
	private static final int FIELD_NUMBER_MIN_LON = 5;
	private static final int FIELD_NUMBER_MAX_LAT = 6;
	private static final int FIELD_NUMBER_MAX_LON = 7;

	/**
	 * Shared by every Arena parse in the process; setUnknownTagHandler replaces it for all later
	 * parses.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Change the unknown tag handler
	 * @param unknownTagHandler tag handler
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler)
	{
		Arena.unknownTagHandler = unknownTagHandler;
	}

	/**
	 * Parse a byte array
	 * @param data bytes
	 * @return object parsed from bytes
	 * @throws IOException
	 */
	public static Arena parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	/**
	 * Parse data from an InputStream
	 * @param inputStream inputstream
	 * @return object parsed from stream
	 * @throws IOException
	 */
	public static Arena parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Parse data from a delimited InputStream
	 * @param inputStream inputstream
	 * @return object parsed from stream
	 * @throws IOException
	 */
	public static Arena parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The size prefix is read first and the stream is wrapped to that many bytes, so parsing
		// stops at this message's end and any following messages stay on the stream.
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}
}
