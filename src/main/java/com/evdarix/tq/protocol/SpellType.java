/*
 * Holds one required integer spell kind as a protocol-buffer message, with a builder to create it,
 * methods to size and write it, and static parsers that read it back from a byte array, a stream
 * or a length-prefixed stream. Each parser wraps its input in an InputReader that uses the
 * class-wide tag handler, then calls parseFields. parseFields walks the tags and feeds the
 * recognised ones into a Builder, whose build rejects a message that never got its type field. The
 * nested SpellTypeEnum maps the numeric kinds 1 to 7 to their names.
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

public final class SpellType extends AbstractOutputWriter {
	/**
	 * Static, so one handler serves every parse of this class, and a call to setUnknownTagHandler
	 * changes it for all later parses.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Wire tag number of the type field, used by computeSize, writeFields and
	 * populateBuilderWithField alike, so all three must keep to the same value for encoded data to
	 * read back.
	 */
	private static final int fieldNumberType = 1;

	private final int type;

	public static Builder newBuilder() { return new Builder(); }

	private SpellType(Builder builder) {
		// Required-field check: a builder that never had setType called fails here instead of
		// giving a default of zero, including one filled from input that carried no field 1.
		if(!builder.hasType) 
			throw new UninitializedMessageException("Not all required fields were included" +
		" (false = not included in message), " + " type:" + builder.hasType);
		type = builder.type;
	}

	public int getType() {return type;}


	public String toString(){
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "type = " + type + "   ";
		retValue += ")";
		return retValue;
	}

	public int computeSize() {
		int totalSize = 0;
		// Under protobuf varint encoding, field 1 gets a one-byte tag, so a type of 3 costs two
		// bytes: one for the tag and one for the value.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberType,  type);
		// Adds nothing here because this message has no embedded messages.
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;
		return messageSize;
	}

	public void writeFields(OutputWriter output) throws IOException {
		output.writeInt(fieldNumberType, type);
		output.writeData();
	}

	static SpellType parseFields(InputReader reader) throws IOException {
		int fieldNumber = getNextFieldNumber(reader);
		SpellType.Builder builder = SpellType.newBuilder();
		// A field number of zero or less ends the loop, so empty input leaves the builder
		// untouched and build then throws.
		while (fieldNumber > 0) {
			if(!populateBuilderWithField(reader,  builder,  fieldNumber)) {
				// An unrecognised field's content is read and passed over, so the next
				// getNextFieldNumber call starts at a tag and not in the middle of a value.
				reader.getPreviousTagDataTypeAndReadContent();
			}
			fieldNumber = getNextFieldNumber(reader);
		}

		return builder.build();
	}


	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader reader, SpellType.Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
		case SpellType.fieldNumberType:
			// A repeated field 1 calls setType again, so the last value read wins.
			builder.setType(reader.readInt(fieldNumber));
			break;
		default:
			fieldFound = false;
			break;
		}

		return fieldFound;
	}

	/**
	 * Replaces the shared handler for every parse that starts after this call.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {SpellType.unknownTagHandler = unknownTagHandler;}

	public static SpellType parseFrom(byte[] data) throws IOException {
		InputReader reader = new InputReader(data, SpellType.unknownTagHandler);
		return SpellType.parseFields(reader);
	}

	public static SpellType parseFrom(InputStream inputStream) throws IOException {
		InputReader reader = new InputReader(inputStream, SpellType.unknownTagHandler);
		return SpellType.parseFields(reader);
	}

	public static SpellType parseDelimitedFrom(InputStream inputStream) throws IOException {
		int totalBytesInMessage = DelimitedSizeUtil.readDelimitedSize(inputStream);
		// Limits reading to the prefixed byte count, so parsing stops at this message's end and
		// any later bytes stay in the stream.
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, totalBytesInMessage);
		InputReader reader = new InputReader(delimitedInputStream, SpellType.unknownTagHandler);
		return SpellType.parseFields(reader);
	}

	/**
	 * Builder pattern for construction of type SpellType.
	 */
	static public class Builder{
		private int type;

		/**
		 * Set only by setType; the constructor reads it to enforce the required field.
		 */
		private boolean hasType = false;


		private Builder() {
		}

		public Builder setType(int value) {
			type = value;
			hasType = true;
			return this;
		}



		public SpellType build() {
			return new SpellType(this);
		}
	}

	static public class SpellTypeEnum {
		public static int ATTACK = 1;
		public static int DEFENSE = 2;
		public static int INVISIBILITY = 3;
		public static int HEALING = 4;
		public static int ENERGY_REFILL = 5;
		public static int RESUSCITATION = 6;
		public static int TELEPORTATION = 7;

		public static String getStringValue(int enumValue) {
			// Values outside 1 to 7, such as 0 or 8, match no case, so the empty string is
			// returned.
			String retValue = "";
			// the enum fields are not final, so the cases use their values
			switch(enumValue) {
				case 1: 
					retValue = "ATTACK";
					break;
				case 2: 
					retValue = "DEFENSE";
					break;
				case 3: 
					retValue = "INVISIBILITY";
					break;
				case 4: 
					retValue = "HEALING";
					break;
				case 5: 
					retValue = "ENERGY_REFILL";
					break;
				case 6: 
					retValue = "RESUSCITATION";
					break;
				case 7: 
					retValue = "TELEPORTATION";
					break;
			}
			return retValue;
		}
	}

}
