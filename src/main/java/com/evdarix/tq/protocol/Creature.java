/*
 * Holds one unchangeable record of fourteen required values (one string and thirteen ints) and
 * converts it to and from the protobuf-javame wire format. Values are gathered in the nested
 * Builder, whose setters also raise a per-field flag, and the private constructor refuses to build
 * unless every flag is raised. Output goes through computeSize and writeFields, which visit the
 * fields in the same order with the same field numbers. Input goes through parseFrom or
 * parseDelimitedFrom, which wrap the source in an InputReader and hand it to parseFields to fill a
 * Builder. Every parse shares one static unknown-tag handler.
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
 * Each field number constant ties a value to its tag on the wire, and computeSize, writeFields and
 * populateBuilderWithField must use the same constant for a given field, or written data would be
 * read back into the wrong field.
 */
public final class Creature extends AbstractOutputWriter {

	// Fields
	private static final int fieldNumberId = 1;
	private final int id;
	private static final int fieldNumberName = 2;
	private final String name;
	private static final int fieldNumberLevel = 3;
	private final int level;
	private static final int fieldNumberMaxHp = 4;
	private final int maxHp;
	private static final int fieldNumberEp = 5;
	private final int ep;
	private static final int fieldNumberXp = 6;
	private final int xp;
	private static final int fieldNumberMinDamage = 7;
	private final int minDamage;
	private static final int fieldNumberMaxDamage = 8;
	private final int maxDamage;
	private static final int fieldNumberAttackRange = 9;
	private final int attackRange;
	private static final int fieldNumberSenseRange = 10;
	private final int senseRange;
	private static final int fieldNumberSpeed = 11;
	private final int speed;
	private static final int fieldNumberFearFactor = 12;
	private final int fearFactor;
	private static final int fieldNumberHealingFactor = 13;
	private final int healingFactor;
	private static final int fieldNumberAggression = 14;
	private final int aggression;

	// Used for parsing
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Callers start here because the Builder constructor is private, and each call returns a fresh
	 * Builder with every required flag cleared.
	 */
	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Reached only through Builder.build. For example, a Builder with every setter called except
	 * setMinDamage fails the check, and the exception text shows minDamage:false while the other
	 * thirteen read true. Without this check, unset int fields would quietly become 0.
	 */
	private Creature(final Builder builder) {
		// Make sure that all required fields are set
		if (!builder.hasId || !builder.hasName || !builder.hasLevel || !builder.hasMaxHp || !builder.hasEp || !builder.hasXp || !builder.hasMinDamage || !builder.hasMaxDamage || !builder.hasAttackRange || !builder.hasSenseRange || !builder.hasSpeed || !builder.hasFearFactor || !builder.hasHealingFactor || !builder.hasAggression) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " id:" + builder.hasId + " name:" + builder.hasName + " level:" + builder.hasLevel + " maxHp:" + builder.hasMaxHp + " ep:" + builder.hasEp + " xp:" + builder.hasXp + " minDamage:" + builder.hasMinDamage + " maxDamage:" + builder.hasMaxDamage + " attackRange:" + builder.hasAttackRange + " senseRange:" + builder.hasSenseRange + " speed:" + builder.hasSpeed + " fearFactor:" + builder.hasFearFactor + " healingFactor:" + builder.hasHealingFactor + " aggression:" + builder.hasAggression);
		}
		// The fields are final and copied once here, so a built Creature never changes, and later
		// setter calls on the same Builder do not affect it.
		id = builder.id;
		name = builder.name;
		level = builder.level;
		maxHp = builder.maxHp;
		ep = builder.ep;
		xp = builder.xp;
		minDamage = builder.minDamage;
		maxDamage = builder.maxDamage;
		attackRange = builder.attackRange;
		senseRange = builder.senseRange;
		speed = builder.speed;
		fearFactor = builder.fearFactor;
		healingFactor = builder.healingFactor;
		aggression = builder.aggression;
	}

	// Getters
	
	public int getId() {
		return id;
	}

	
	public String getName() {
		return name;
	}

	
	public int getLevel() {
		return level;
	}

	
	public int getMaxHp() {
		return maxHp;
	}

	
	public int getEp() {
		return ep;
	}

	
	public int getXp() {
		return xp;
	}

	
	public int getMinDamage() {
		return minDamage;
	}

	
	public int getMaxDamage() {
		return maxDamage;
	}

	
	public int getAttackRange() {
		return attackRange;
	}

	
	public int getSenseRange() {
		return senseRange;
	}

	
	public int getSpeed() {
		return speed;
	}

	
	public int getFearFactor() {
		return fearFactor;
	}

	
	public int getHealingFactor() {
		return healingFactor;
	}

	
	public int getAggression() {
		return aggression;
	}

	
	// Override Object
	public String toString() {
		// Builds the text by repeated string concatenation, so a null name prints as the word null
		// rather than failing.
		String retValue = "";
		retValue += this.getClass().getName() + "(";

		retValue += "id = " + id + "   ";
		retValue += "name = " + name + "   ";
		retValue += "level = " + level + "   ";
		retValue += "maxHp = " + maxHp + "   ";
		retValue += "ep = " + ep + "   ";
		retValue += "xp = " + xp + "   ";
		retValue += "minDamage = " + minDamage + "   ";
		retValue += "maxDamage = " + maxDamage + "   ";
		retValue += "attackRange = " + attackRange + "   ";
		retValue += "senseRange = " + senseRange + "   ";
		retValue += "speed = " + speed + "   ";
		retValue += "fearFactor = " + fearFactor + "   ";
		retValue += "healingFactor = " + healingFactor + "   ";
		retValue += "aggression = " + aggression + "   ";
		retValue += ")";
		return retValue;
	}

	// Used by OutputWriter
	public int computeSize() {
		// Sums the encoded size of each field, tag plus value, in the same order writeFields emits
		// them. Adding, removing or retyping a field in one of the two methods needs the same
		// change in the other.
		int totalSize = 0;

		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberId, id);
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberName, name);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberLevel, level);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxHp, maxHp);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEp, ep);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberXp, xp);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMinDamage, minDamage);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxDamage, maxDamage);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberAttackRange, attackRange);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberSenseRange, senseRange);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberSpeed, speed);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberFearFactor, fearFactor);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHealingFactor, healingFactor);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberAggression, aggression);

		// No field of this class is itself a message, so this adds zero.
		totalSize += computeNestedMessageSize();
		return totalSize;
	}
	
	/**
	 * Returns 0 because none of the fourteen fields holds a nested message.
	 */
	private int computeNestedMessageSize() {
		int totalNestedMessageSize = 0;
		
		
		return totalNestedMessageSize;
	}

	// Used by OutputWriter
	public void writeFields(final OutputWriter outputWriter) throws IOException {
		// Fields go out in ascending field-number order, matching computeSize, and each uses the
		// write method for its type: writeString for name and writeInt for the rest.
		outputWriter.writeInt(fieldNumberId, id);
		outputWriter.writeString(fieldNumberName, name);
		outputWriter.writeInt(fieldNumberLevel, level);
		outputWriter.writeInt(fieldNumberMaxHp, maxHp);
		outputWriter.writeInt(fieldNumberEp, ep);
		outputWriter.writeInt(fieldNumberXp, xp);
		outputWriter.writeInt(fieldNumberMinDamage, minDamage);
		outputWriter.writeInt(fieldNumberMaxDamage, maxDamage);
		outputWriter.writeInt(fieldNumberAttackRange, attackRange);
		outputWriter.writeInt(fieldNumberSenseRange, senseRange);
		outputWriter.writeInt(fieldNumberSpeed, speed);
		outputWriter.writeInt(fieldNumberFearFactor, fearFactor);
		outputWriter.writeInt(fieldNumberHealingFactor, healingFactor);
		outputWriter.writeInt(fieldNumberAggression, aggression);

		// Comes last, after all fourteen fields have been handed to the writer.
		outputWriter.writeData();
	}

	// Used by InputReader
	static Creature parseFields(final InputReader inputReader) throws IOException {
		// Tags may arrive in any order, and the loop stops at the first field number that is zero
		// or less. A repeated field number calls its setter again, so the last value wins. Input
		// carrying, for example, field 15 makes populateBuilderWithField return false, and the
		// reader then consumes that field's content so the next call sees the following tag. If
		// any required field never appeared, build throws UninitializedMessageException.
		int nextFieldNumber = getNextFieldNumber(inputReader);
		final Builder objectToPopulate = Creature.newBuilder();

		while (nextFieldNumber > 0) {
			// Move back and run through all the field methods when parsing data
			if (!populateBuilderWithField(inputReader, objectToPopulate, nextFieldNumber)) {
				// Data for unknown field exists, skip and continue to the next field
				inputReader.getPreviousTagDataTypeAndReadContent();
			}

			// Fetched at the end of each pass so the while condition tests the tag after the one
			// just handled.
			nextFieldNumber = getNextFieldNumber(inputReader);
		}

		// Build and return the object
		return objectToPopulate.build();
	}
	
	/**
	 * Delegates straight to the reader; parseFields calls it once before the loop and once at the
	 * end of each pass.
	 */
	static int getNextFieldNumber(final InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}

	/**
	 * Returns true once a known field's value has been read into the Builder. For an unknown
	 * number it returns false without reading anything, so that parseFields can skip that field's
	 * content. Each case must use the read method matching the writeFields call: readString for
	 * name and readInt for the other thirteen.
	 */
	static boolean populateBuilderWithField(final InputReader inputReader, final Builder objectToPopulate, int fieldNumber) throws IOException {
		switch (fieldNumber) {
		case fieldNumberId:
			objectToPopulate.setId(inputReader.readInt(fieldNumber));
			return true;
		case fieldNumberName:
			objectToPopulate.setName(inputReader.readString(fieldNumber));
			return true;
		case fieldNumberLevel:
			objectToPopulate.setLevel(inputReader.readInt(fieldNumber));
			return true;
		case fieldNumberMaxHp:
			objectToPopulate.setMaxHp(inputReader.readInt(fieldNumber));
			return true;
		case fieldNumberEp:
			objectToPopulate.setEp(inputReader.readInt(fieldNumber));
			return true;
		case fieldNumberXp:
			objectToPopulate.setXp(inputReader.readInt(fieldNumber));
			return true;
		case fieldNumberMinDamage:
			objectToPopulate.setMinDamage(inputReader.readInt(fieldNumber));
			return true;
		case fieldNumberMaxDamage:
			objectToPopulate.setMaxDamage(inputReader.readInt(fieldNumber));
			return true;
		case fieldNumberAttackRange:
			objectToPopulate.setAttackRange(inputReader.readInt(fieldNumber));
			return true;
		case fieldNumberSenseRange:
			objectToPopulate.setSenseRange(inputReader.readInt(fieldNumber));
			return true;
		case fieldNumberSpeed:
			objectToPopulate.setSpeed(inputReader.readInt(fieldNumber));
			return true;
		case fieldNumberFearFactor:
			objectToPopulate.setFearFactor(inputReader.readInt(fieldNumber));
			return true;
		case fieldNumberHealingFactor:
			objectToPopulate.setHealingFactor(inputReader.readInt(fieldNumber));
			return true;
		case fieldNumberAggression:
			objectToPopulate.setAggression(inputReader.readInt(fieldNumber));
			return true;

		default:
			return false;
		}
	}

	/**
	 * Because the field is static, this changes the handler for every later parse of this class by
	 * any caller. Readers already created keep the handler they were given.
	 */
	public static void setUnknownTagHandler(final UnknownTagHandler unknownTagHandler) {
		Creature.unknownTagHandler = unknownTagHandler;
	}

	/**
	 * Treats the whole array as one message, with no length prefix expected, unlike
	 * parseDelimitedFrom.
	 */
	public static Creature parseFrom(final byte[] inputData) throws IOException {
		final InputReader inputReader = new InputReader(inputData, unknownTagHandler);
		return parseFields(inputReader);
	}

	/**
	 * Reads the stream as a single message without a length prefix, so parsing runs until the
	 * reader yields a field number of zero or less.
	 */
	public static Creature parseFrom(final InputStream inputStream) throws IOException {
		final InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
		return parseFields(inputReader);
	}
	
	public static Creature parseDelimitedFrom(final InputStream inputStream) throws IOException {
		// The leading size says how many bytes belong to this message. Wrapping the stream in a
		// DelimitedInputStream of that size keeps parseFields inside the message, so later
		// messages on the same stream stay unread.
		final int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
		final DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, delimitedSize);
		final InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
		return parseFields(inputReader);
	}

	/**
	 * Mutable and reusable: build may be called more than once, and each call captures the current
	 * values in a new Creature.
	 */
	public static class Builder {
		// Used to check that all required fields have been set
		private boolean hasId = false;
		private boolean hasName = false;
		private boolean hasLevel = false;
		private boolean hasMaxHp = false;
		private boolean hasEp = false;
		private boolean hasXp = false;
		private boolean hasMinDamage = false;
		private boolean hasMaxDamage = false;
		private boolean hasAttackRange = false;
		private boolean hasSenseRange = false;
		private boolean hasSpeed = false;
		private boolean hasFearFactor = false;
		private boolean hasHealingFactor = false;
		private boolean hasAggression = false;

		// Default values for the fields
		private int id;
		/**
		 * name starts as null and the ints as 0, but these defaults never reach a Creature because
		 * the constructor demands every flag.
		 */
		private String name;
		private int level;
		private int maxHp;
		private int ep;
		private int xp;
		private int minDamage;
		private int maxDamage;
		private int attackRange;
		private int senseRange;
		private int speed;
		private int fearFactor;
		private int healingFactor;
		private int aggression;

		

		// Builder
		private Builder() {
		}

		// Setters
		public Builder setId(final int id) {
			// Every setter stores its value, marks the field present and returns this for
			// chaining; calling one twice keeps only the second value.
			this.id = id;
			hasId = true;
			return this;
		}

		public Builder setName(final String name) {
			// A null name still counts as set, since only the flag is checked.
			this.name = name;
			hasName = true;
			return this;
		}

		public Builder setLevel(final int level) {
			this.level = level;
			hasLevel = true;
			return this;
		}

		public Builder setMaxHp(final int maxHp) {
			this.maxHp = maxHp;
			hasMaxHp = true;
			return this;
		}

		public Builder setEp(final int ep) {
			this.ep = ep;
			hasEp = true;
			return this;
		}

		public Builder setXp(final int xp) {
			this.xp = xp;
			hasXp = true;
			return this;
		}

		public Builder setMinDamage(final int minDamage) {
			this.minDamage = minDamage;
			hasMinDamage = true;
			return this;
		}

		public Builder setMaxDamage(final int maxDamage) {
			this.maxDamage = maxDamage;
			hasMaxDamage = true;
			return this;
		}

		public Builder setAttackRange(final int attackRange) {
			this.attackRange = attackRange;
			hasAttackRange = true;
			return this;
		}

		public Builder setSenseRange(final int senseRange) {
			this.senseRange = senseRange;
			hasSenseRange = true;
			return this;
		}

		public Builder setSpeed(final int speed) {
			this.speed = speed;
			hasSpeed = true;
			return this;
		}

		public Builder setFearFactor(final int fearFactor) {
			this.fearFactor = fearFactor;
			hasFearFactor = true;
			return this;
		}

		public Builder setHealingFactor(final int healingFactor) {
			this.healingFactor = healingFactor;
			hasHealingFactor = true;
			return this;
		}

		public Builder setAggression(final int aggression) {
			this.aggression = aggression;
			hasAggression = true;
			return this;
		}

		

		/**
		 * Throws UninitializedMessageException if any of the fourteen setters was never called.
		 */
		public Creature build() {
			return new Creature(this);
		}
	}
}
