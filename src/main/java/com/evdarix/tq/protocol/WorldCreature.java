/*
 * Holds one immutable record of ten required and eight optional values, and converts it to and
 * from the protobuf wire format through the Java ME protobuf library. Callers fill a Builder, and
 * build() passes it to the private constructor, which rejects the record unless every required
 * value was set. For output, computeSize reports the encoded length and writeFields emits each
 * field as a tag and value, with two fields written as length-prefixed nested messages. For input,
 * parseFrom and parseDelimitedFrom wrap the source in an InputReader and drive parseFields, which
 * feeds each tag to populateBuilderWithField and then calls build(). Every InputReader, nested
 * ones included, shares the static unknownTagHandler.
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

/**
 * Instances come only from Builder.build(), and every field is final, so a message does not change
 * after construction; AbstractOutputWriter supplies the output path that calls computeSize and
 * writeFields.
 */
public final class WorldCreature extends AbstractOutputWriter {

	/**
	 * These numbers are the wire tags, shared with whatever encodes or decodes this message
	 * elsewhere, so renumbering breaks compatibility; they must also stay compile-time constants
	 * because populateBuilderWithField uses them as switch case labels.
	 */
	private static final int fieldNumberWorldCreatureId = 1;
	private static final int fieldNumberCreatureId = 2;
	private static final int fieldNumberName = 3;
	private static final int fieldNumberLevel = 4;
	private static final int fieldNumberMaxHp = 5;
	private static final int fieldNumberSpeed = 6;
	private static final int fieldNumberLatitude = 7;
	private static final int fieldNumberLongitude = 8;
	private static final int fieldNumberHp = 9;
	private static final int fieldNumberCreatureState = 10;
	private static final int fieldNumberBearing = 11;
	private static final int fieldNumberWalkTime = 12;
	private static final int fieldNumberWalkTimeElapsed = 13;
	private static final int fieldNumberSecondsToDeletion = 14;
	private static final int fieldNumberImageId = 15;
	private static final int fieldNumberColorOverlay = 16;
	private static final int fieldNumberHslModifier = 17;
	private static final int fieldNumberEnemyId = 18;

	/**
	 * Static and shared by all parsing in this class, including the inner readers created for
	 * nested messages; setUnknownTagHandler swaps it for every later parse.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	private final long worldCreatureId;
	private final int creatureId;
	private final String name;
	private final int level;
	private final int maxHp;
	private final int speed;
	private final double latitude;
	private final double longitude;
	private final int hp;
	private final WorldCreatureState creatureState;
	private final Bearing bearing;
	/**
	 * Each has-flag pairs with the optional field above it; when the flag is false the value holds
	 * the Java default (0 or null) and is left out of computeSize, writeFields and toString.
	 */
	private final boolean hasBearing;
	private final int walkTime;
	private final boolean hasWalkTime;
	private final int walkTimeElapsed;
	private final boolean hasWalkTimeElapsed;
	private final long secondsToDeletion;
	private final boolean hasSecondsToDeletion;
	private final int imageId;
	private final boolean hasImageId;
	private final long colorOverlay;
	private final boolean hasColorOverlay;
	private final int hslModifier;
	private final boolean hasHslModifier;
	private final int enemyId;
	private final boolean hasEnemyId;

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Checks the builder's set-flags rather than the values themselves, and on failure puts each
	 * of the ten required flags into the exception message so the caller can see which were
	 * missing, e.g. "name:false".
	 */
	private WorldCreature(Builder builder) {
		if (!builder.hasWorldCreatureId || !builder.hasCreatureId || !builder.hasName || !builder.hasLevel
				|| !builder.hasMaxHp || !builder.hasSpeed || !builder.hasLatitude || !builder.hasLongitude
				|| !builder.hasHp || !builder.hasCreatureState)
			throw new UninitializedMessageException(
					"Not all required fields were included (false = not included in message), " + " worldCreatureId:"
							+ builder.hasWorldCreatureId + " creatureId:" + builder.hasCreatureId + " name:"
							+ builder.hasName + " level:" + builder.hasLevel + " maxHp:" + builder.hasMaxHp
							+ " speed:" + builder.hasSpeed + " latitude:" + builder.hasLatitude + " longitude:"
							+ builder.hasLongitude + " hp:" + builder.hasHp + " creatureState:"
							+ builder.hasCreatureState);
		// Object references such as name, creatureState and bearing are copied as references, so a
		// builder reused after build() shares them with the message already built.
		worldCreatureId = builder.worldCreatureId;
		creatureId = builder.creatureId;
		name = builder.name;
		level = builder.level;
		maxHp = builder.maxHp;
		speed = builder.speed;
		latitude = builder.latitude;
		longitude = builder.longitude;
		hp = builder.hp;
		creatureState = builder.creatureState;
		bearing = builder.bearing;
		hasBearing = builder.hasBearing;
		walkTime = builder.walkTime;
		hasWalkTime = builder.hasWalkTime;
		walkTimeElapsed = builder.walkTimeElapsed;
		hasWalkTimeElapsed = builder.hasWalkTimeElapsed;
		secondsToDeletion = builder.secondsToDeletion;
		hasSecondsToDeletion = builder.hasSecondsToDeletion;
		imageId = builder.imageId;
		hasImageId = builder.hasImageId;
		colorOverlay = builder.colorOverlay;
		hasColorOverlay = builder.hasColorOverlay;
		hslModifier = builder.hslModifier;
		hasHslModifier = builder.hasHslModifier;
		enemyId = builder.enemyId;
		hasEnemyId = builder.hasEnemyId;
	}

	public long getWorldCreatureId() {
		return worldCreatureId;
	}

	public int getCreatureId() {
		return creatureId;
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

	public int getSpeed() {
		return speed;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getHp() {
		return hp;
	}

	public WorldCreatureState getCreatureState() {
		return creatureState;
	}

	public Bearing getBearing() {
		return bearing;
	}

	public boolean hasBearing() {
		return hasBearing;
	}

	public int getWalkTime() {
		return walkTime;
	}

	public boolean hasWalkTime() {
		return hasWalkTime;
	}

	public int getWalkTimeElapsed() {
		return walkTimeElapsed;
	}

	public boolean hasWalkTimeElapsed() {
		return hasWalkTimeElapsed;
	}

	public long getSecondsToDeletion() {
		return secondsToDeletion;
	}

	public boolean hasSecondsToDeletion() {
		return hasSecondsToDeletion;
	}

	public int getImageId() {
		return imageId;
	}

	public boolean hasImageId() {
		return hasImageId;
	}

	public long getColorOverlay() {
		return colorOverlay;
	}

	public boolean hasColorOverlay() {
		return hasColorOverlay;
	}

	public int getHslModifier() {
		return hslModifier;
	}

	public boolean hasHslModifier() {
		return hasHslModifier;
	}

	public int getEnemyId() {
		return enemyId;
	}

	public boolean hasEnemyId() {
		return hasEnemyId;
	}

	/**
	 * Builds the text by repeated concatenation, starting with the runtime class name; required
	 * fields always appear, and optional fields appear only when flagged, so a record with just
	 * walkTime set prints the ten required entries plus "walkTime = ...".
	 */
	public String toString() {
		String retValue = "";
		retValue += getClass().getName() + "(";
		retValue += "worldCreatureId = " + worldCreatureId + "   ";
		retValue += "creatureId = " + creatureId + "   ";
		retValue += "name = " + name + "   ";
		retValue += "level = " + level + "   ";
		retValue += "maxHp = " + maxHp + "   ";
		retValue += "speed = " + speed + "   ";
		retValue += "latitude = " + latitude + "   ";
		retValue += "longitude = " + longitude + "   ";
		retValue += "hp = " + hp + "   ";
		retValue += "creatureState = " + creatureState + "   ";
		if (hasBearing)
			retValue += "bearing = " + bearing + "   ";
		if (hasWalkTime)
			retValue += "walkTime = " + walkTime + "   ";
		if (hasWalkTimeElapsed)
			retValue += "walkTimeElapsed = " + walkTimeElapsed + "   ";
		if (hasSecondsToDeletion)
			retValue += "secondsToDeletion = " + secondsToDeletion + "   ";
		if (hasImageId)
			retValue += "imageId = " + imageId + "   ";
		if (hasColorOverlay)
			retValue += "colorOverlay = " + colorOverlay + "   ";
		if (hasHslModifier)
			retValue += "hslModifier = " + hslModifier + "   ";
		if (hasEnemyId)
			retValue += "enemyId = " + enemyId + "   ";
		retValue += ")";
		return retValue;
	}

	/**
	 * Adds the tag-plus-value size of each field that writeFields emits, under the same
	 * conditions, so the total matches the bytes written; a parent message that embeds this one
	 * depends on that match for its length prefix.
	 */
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberWorldCreatureId, worldCreatureId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberCreatureId, creatureId);
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberName, name);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberLevel, level);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxHp, maxHp);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberSpeed, speed);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHp, hp);
		// Optional scalars are counted only when flagged, matching the guarded writes in
		// writeFields.
		if (hasWalkTime)
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberWalkTime, walkTime);
		if (hasWalkTimeElapsed)
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberWalkTimeElapsed, walkTimeElapsed);
		if (hasSecondsToDeletion)
			totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSecondsToDeletion, secondsToDeletion);
		if (hasImageId)
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberImageId, imageId);
		if (hasColorOverlay)
			totalSize += ComputeSizeUtil.computeLongSize(fieldNumberColorOverlay, colorOverlay);
		if (hasHslModifier)
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHslModifier, hslModifier);
		if (hasEnemyId)
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEnemyId, enemyId);
		// Nested messages are sized separately because each one carries its own length prefix on
		// top of its body.
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	/**
	 * computeMessageSize adds the tag and length-prefix overhead around the nested body size;
	 * creatureState is always counted because it is required, and bearing only when hasBearing is
	 * set.
	 */
	private int computeNestedMessageSize() {
		int messageSize = 0;
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberCreatureState, creatureState.computeSize());
		if (hasBearing)
			messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberBearing, bearing.computeSize());
		return messageSize;
	}

	/**
	 * Fields are emitted in ascending field-number order, from 1 through 18, with optional ones
	 * skipped when their flag is false.
	 */
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeLong(fieldNumberWorldCreatureId, worldCreatureId);
		writer.writeInt(fieldNumberCreatureId, creatureId);
		writer.writeString(fieldNumberName, name);
		writer.writeInt(fieldNumberLevel, level);
		writer.writeInt(fieldNumberMaxHp, maxHp);
		writer.writeInt(fieldNumberSpeed, speed);
		writer.writeDouble(fieldNumberLatitude, latitude);
		writer.writeDouble(fieldNumberLongitude, longitude);
		writer.writeInt(fieldNumberHp, hp);
		// The nested body follows a tag and a length taken from creatureState.computeSize(), so
		// that size must equal what creatureState.writeFields then writes.
		writer.writeMessage(fieldNumberCreatureState, creatureState.computeSize());
		creatureState.writeFields(writer);
		// bearing is null when hasBearing is false, so this guard keeps the write from touching
		// it.
		if (hasBearing) {
		writer.writeMessage(fieldNumberBearing, bearing.computeSize());
		bearing.writeFields(writer);
		}
		if (hasWalkTime)
			writer.writeInt(fieldNumberWalkTime, walkTime);
		if (hasWalkTimeElapsed)
			writer.writeInt(fieldNumberWalkTimeElapsed, walkTimeElapsed);
		if (hasSecondsToDeletion)
			writer.writeLong(fieldNumberSecondsToDeletion, secondsToDeletion);
		if (hasImageId)
			writer.writeInt(fieldNumberImageId, imageId);
		if (hasColorOverlay)
			writer.writeLong(fieldNumberColorOverlay, colorOverlay);
		if (hasHslModifier)
			writer.writeInt(fieldNumberHslModifier, hslModifier);
		if (hasEnemyId)
			writer.writeInt(fieldNumberEnemyId, enemyId);
		// Called once, after every field has been handed to the writer.
		writer.writeData();
	}

	/**
	 * Reads tags until getNextFieldNumber returns zero or less, then builds; unrecognised tags are
	 * skipped, and build() throws UninitializedMessageException if any required field never
	 * appeared. A field that appears twice is set twice, and the later value wins.
	 */
	static WorldCreature parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = WorldCreature.newBuilder();
		while (nextFieldNumber > 0) {
			// The value after an unrecognised tag has to be consumed, or the next read would take
			// that value's bytes as a tag.
			if (!populateBuilderWithField(reader, builder, nextFieldNumber))
				reader.getPreviousTagDataTypeAndReadContent();
			nextFieldNumber = getNextFieldNumber(reader);
		}
		return builder.build();
	}

	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	/**
	 * Returns false only from the default branch, i.e. for a field number this message does not
	 * define; parseFields uses that to skip the value, and nested-parse loops use it to stop.
	 */
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch(fieldNumber) {
		case fieldNumberWorldCreatureId:
			builder.setWorldCreatureId(reader.readLong(fieldNumber));
			break;
		case fieldNumberCreatureId:
			builder.setCreatureId(reader.readInt(fieldNumber));
			break;
		case fieldNumberName:
			builder.setName(reader.readString(fieldNumber));
			break;
		case fieldNumberLevel:
			builder.setLevel(reader.readInt(fieldNumber));
			break;
		case fieldNumberMaxHp:
			builder.setMaxHp(reader.readInt(fieldNumber));
			break;
		case fieldNumberSpeed:
			builder.setSpeed(reader.readInt(fieldNumber));
			break;
		case fieldNumberLatitude:
			builder.setLatitude(reader.readDouble(fieldNumber));
			break;
		case fieldNumberLongitude:
			builder.setLongitude(reader.readDouble(fieldNumber));
			break;
		case fieldNumberHp:
			builder.setHp(reader.readInt(fieldNumber));
			break;
		case fieldNumberCreatureState:
			// readMessages yields a Vector of raw byte arrays, each decoded with a fresh
			// InputReader that shares the static unknown-tag handler. If the tag occurs more than
			// once, each element is built in turn and setCreatureState replaces the previous one,
			// so the last one is kept.
			Vector vcCreatureState = reader.readMessages(fieldNumberCreatureState);
			for(int i = 0; i < vcCreatureState.size(); i++) {
				byte[] eachBinData = (byte[]) vcCreatureState.elementAt(i);
				WorldCreatureState.Builder buildereachBinData = WorldCreatureState.newBuilder();
				InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
				boolean booleachBinData = true;
				// Keeps reading nested fields for as long as
				// WorldCreatureState.populateBuilderWithField reports that it recognised the field
				// number it was given.
				while (booleachBinData) {
					int nestedFieldeachBinData = getNextFieldNumber(innerInputReader);
					booleachBinData = WorldCreatureState.populateBuilderWithField(innerInputReader, buildereachBinData, nestedFieldeachBinData);
				}
				// Drops the local reference to the raw nested bytes before the built message is
				// stored.
				eachBinData = null;
				builder.setCreatureState(buildereachBinData.build());
			}
			break;
		case fieldNumberBearing:
			// Same nested decoding as creatureState; storing the result through setBearing also
			// sets hasBearing, so the bearing is sized and written again when this message is
			// serialized.
			Vector vcBearing = reader.readMessages(fieldNumberBearing);
			for(int i = 0; i < vcBearing.size(); i++) {
				byte[] eachBinData = (byte[]) vcBearing.elementAt(i);
				Bearing.Builder buildereachBinData = Bearing.newBuilder();
				InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
				boolean booleachBinData = true;
				while (booleachBinData) {
					int nestedFieldeachBinData = getNextFieldNumber(innerInputReader);
					booleachBinData = Bearing.populateBuilderWithField(innerInputReader, buildereachBinData, nestedFieldeachBinData);
				}
				eachBinData = null;
				builder.setBearing(buildereachBinData.build());
			}
			break;
		case fieldNumberWalkTime:
			builder.setWalkTime(reader.readInt(fieldNumber));
			break;
		case fieldNumberWalkTimeElapsed:
			builder.setWalkTimeElapsed(reader.readInt(fieldNumber));
			break;
		case fieldNumberSecondsToDeletion:
			builder.setSecondsToDeletion(reader.readLong(fieldNumber));
			break;
		case fieldNumberImageId:
			builder.setImageId(reader.readInt(fieldNumber));
			break;
		case fieldNumberColorOverlay:
			builder.setColorOverlay(reader.readLong(fieldNumber));
			break;
		case fieldNumberHslModifier:
			builder.setHslModifier(reader.readInt(fieldNumber));
			break;
		case fieldNumberEnemyId:
			builder.setEnemyId(reader.readInt(fieldNumber));
			break;
		default:
			fieldFound = false;
			break;
	}
		return fieldFound;
	}

	/**
	 * Replaces the handler for all later parses of this class, including the inner readers created
	 * for nested fields; parses already in progress keep the reader they were given.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		WorldCreature.unknownTagHandler = unknownTagHandler;
	}

	/**
	 * Parses the entire array as one message, with no length prefix expected.
	 */
	public static WorldCreature parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	/**
	 * Reads the message from the stream through parseFields, with no length prefix expected.
	 */
	public static WorldCreature parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Reads the leading length prefix first, then wraps the stream so that parsing ends after
	 * exactly that many bytes, leaving any following message in the stream for the next call.
	 */
	public static WorldCreature parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}

	/**
	 * Mutable staging area for a WorldCreature; each setter stores a value, raises its flag, and
	 * returns the builder for chaining. No method lowers a flag, so once a field is set it stays
	 * set, and build() may be called repeatedly to produce separate messages with the values set
	 * so far.
	 */
	public static class Builder {

		private long worldCreatureId;
		private int creatureId;
		private String name;
		private int level;
		private int maxHp;
		private int speed;
		private double latitude;
		private double longitude;
		private int hp;
		private WorldCreatureState creatureState;
		private Bearing bearing;
		private int walkTime;
		private int walkTimeElapsed;
		private long secondsToDeletion;
		private int imageId;
		private long colorOverlay;
		private int hslModifier;
		private int enemyId;
		/**
		 * All flags start false; build() requires the ten from hasWorldCreatureId to
		 * hasCreatureState, and the rest only decide which optional fields are encoded.
		 */
		private boolean hasWorldCreatureId = false;
		private boolean hasCreatureId = false;
		private boolean hasName = false;
		private boolean hasLevel = false;
		private boolean hasMaxHp = false;
		private boolean hasSpeed = false;
		private boolean hasLatitude = false;
		private boolean hasLongitude = false;
		private boolean hasHp = false;
		private boolean hasCreatureState = false;
		private boolean hasBearing = false;
		private boolean hasWalkTime = false;
		private boolean hasWalkTimeElapsed = false;
		private boolean hasSecondsToDeletion = false;
		private boolean hasImageId = false;
		private boolean hasColorOverlay = false;
		private boolean hasHslModifier = false;
		private boolean hasEnemyId = false;

		/**
		 * Private, so builders come only from WorldCreature.newBuilder().
		 */
		private Builder() {
		}

		public Builder setWorldCreatureId(long worldCreatureId) {
			this.worldCreatureId = worldCreatureId;
			hasWorldCreatureId = true;
			return this;
		}

		public Builder setCreatureId(int creatureId) {
			this.creatureId = creatureId;
			hasCreatureId = true;
			return this;
		}

		public Builder setName(String name) {
			this.name = name;
			hasName = true;
			return this;
		}

		public Builder setLevel(int level) {
			this.level = level;
			hasLevel = true;
			return this;
		}

		public Builder setMaxHp(int maxHp) {
			this.maxHp = maxHp;
			hasMaxHp = true;
			return this;
		}

		public Builder setSpeed(int speed) {
			this.speed = speed;
			hasSpeed = true;
			return this;
		}

		public Builder setLatitude(double latitude) {
			this.latitude = latitude;
			hasLatitude = true;
			return this;
		}

		public Builder setLongitude(double longitude) {
			this.longitude = longitude;
			hasLongitude = true;
			return this;
		}

		public Builder setHp(int hp) {
			this.hp = hp;
			hasHp = true;
			return this;
		}

		/**
		 * The flag records that the setter was called, whatever the argument was.
		 */
		public Builder setCreatureState(WorldCreatureState creatureState) {
			this.creatureState = creatureState;
			hasCreatureState = true;
			return this;
		}

		/**
		 * Setting bearing here is what makes it count as present; calling this setter is the only
		 * way to set hasBearing.
		 */
		public Builder setBearing(Bearing bearing) {
			this.bearing = bearing;
			hasBearing = true;
			return this;
		}

		public Builder setWalkTime(int walkTime) {
			this.walkTime = walkTime;
			hasWalkTime = true;
			return this;
		}

		public Builder setWalkTimeElapsed(int walkTimeElapsed) {
			this.walkTimeElapsed = walkTimeElapsed;
			hasWalkTimeElapsed = true;
			return this;
		}

		public Builder setSecondsToDeletion(long secondsToDeletion) {
			this.secondsToDeletion = secondsToDeletion;
			hasSecondsToDeletion = true;
			return this;
		}

		public Builder setImageId(int imageId) {
			this.imageId = imageId;
			hasImageId = true;
			return this;
		}

		public Builder setColorOverlay(long colorOverlay) {
			this.colorOverlay = colorOverlay;
			hasColorOverlay = true;
			return this;
		}

		public Builder setHslModifier(int hslModifier) {
			this.hslModifier = hslModifier;
			hasHslModifier = true;
			return this;
		}

		public Builder setEnemyId(int enemyId) {
			this.enemyId = enemyId;
			hasEnemyId = true;
			return this;
		}

		/**
		 * All validation happens in the WorldCreature constructor, so this throws
		 * UninitializedMessageException when any of the ten required fields was never set.
		 */
		public WorldCreature build() {
			return new WorldCreature(this);
		}
	}
}
