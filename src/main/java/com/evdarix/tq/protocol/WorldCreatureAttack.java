/*
 * Holds one attack record as an immutable protocol-buffer message with seventeen numbered fields:
 * eight required, and nine optional fields that each have a presence flag. Senders fill a Builder,
 * whose build() passes through the private constructor, which rejects any record missing a
 * required field; computeSize and writeFields then encode it. Receivers enter through parseFrom or
 * parseDelimitedFrom, which feed parseFields; that loops over populateBuilderWithField and ends in
 * the same build() check. Two fields are nested ResponseAttackTarget messages, which are sized,
 * written and parsed through that type's own methods. All parsing, including the parsing of nested
 * messages, uses one static unknownTagHandler.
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
 * Instances are read-only once built; the only way to create one is newBuilder() followed by the
 * builder's build(), or a parse method that goes through the same builder.
 */
public final class WorldCreatureAttack extends AbstractOutputWriter {
	/**
	 * These numbers are the tags written on the wire, and each one is matched in
	 * populateBuilderWithField, so changing one breaks decoding of data exchanged with any peer
	 * that uses the old number.
	 */
	private static final int fieldNumberWorldCreatureId = 1;
	private static final int fieldNumberLatitude = 2;
	private static final int fieldNumberLongitude = 3;
	private static final int fieldNumberAttackeeId = 4;
	private static final int fieldNumberDamage = 5;
	private static final int fieldNumberRemainHp = 6;
	private static final int fieldNumberIsAttackBlocked = 7;
	private static final int fieldNumberAttackTarget = 8;
	private static final int fieldNumberAttackeeLatitude = 9;
	private static final int fieldNumberAttackeeLongitude = 10;
	private static final int fieldNumberCreatureId = 11;
	private static final int fieldNumberName = 12;
	private static final int fieldNumberImageId = 13;
	private static final int fieldNumberColorOverlay = 14;
	private static final int fieldNumberHslModifier = 15;
	private static final int fieldNumberDefenseTarget = 16;
	private static final int fieldNumberCriticalHit = 17;

	/**
	 * Static and replaceable through setUnknownTagHandler, so a replacement affects every later
	 * parse in the process, including the inner readers created for nested messages.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	private final long worldCreatureId;
	private final double latitude;
	private final double longitude;
	private final int attackeeId;
	private final int damage;
	private final int remainHp;
	private final boolean isAttackBlocked;
	private final ResponseAttackTarget attackTarget;
	private final double attackeeLatitude;
	/**
	 * Each has-flag records whether its optional value was set on the builder; when it is false,
	 * the paired value holds the Java default (0, 0.0, false or null) and is neither printed nor
	 * encoded.
	 */
	private final boolean hasAttackeeLatitude;
	private final double attackeeLongitude;
	private final boolean hasAttackeeLongitude;
	private final int creatureId;
	private final boolean hasCreatureId;
	private final String name;
	private final boolean hasName;
	private final int imageId;
	private final boolean hasImageId;
	private final long colorOverlay;
	private final boolean hasColorOverlay;
	private final int hslModifier;
	private final boolean hasHslModifier;
	private final ResponseAttackTarget defenseTarget;
	private final boolean hasDefenseTarget;
	private final boolean criticalHit;
	private final boolean hasCriticalHit;

	private WorldCreatureAttack(Builder builder) {
		// Only the eight required flags are checked; the exception text prints each flag so a
		// caller can see which fields were absent, e.g. "damage:false" when setDamage was never
		// called.
		if (!builder.hasWorldCreatureId || !builder.hasLatitude || !builder.hasLongitude || !builder.hasAttackeeId || !builder.hasDamage || !builder.hasRemainHp || !builder.hasIsAttackBlocked || !builder.hasAttackTarget) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " worldCreatureId:" + builder.hasWorldCreatureId + " latitude:" + builder.hasLatitude + " longitude:" + builder.hasLongitude + " attackeeId:" + builder.hasAttackeeId + " damage:" + builder.hasDamage + " remainHp:" + builder.hasRemainHp + " isAttackBlocked:" + builder.hasIsAttackBlocked + " attackTarget:" + builder.hasAttackTarget);
		}
		// Values are copied out of the builder, so setters called on the builder after build() do
		// not change this instance's fields.
		worldCreatureId = builder.worldCreatureId;
		latitude = builder.latitude;
		longitude = builder.longitude;
		attackeeId = builder.attackeeId;
		damage = builder.damage;
		remainHp = builder.remainHp;
		isAttackBlocked = builder.isAttackBlocked;
		attackTarget = builder.attackTarget;
		attackeeLatitude = builder.attackeeLatitude;
		hasAttackeeLatitude = builder.hasAttackeeLatitude;
		attackeeLongitude = builder.attackeeLongitude;
		hasAttackeeLongitude = builder.hasAttackeeLongitude;
		creatureId = builder.creatureId;
		hasCreatureId = builder.hasCreatureId;
		name = builder.name;
		hasName = builder.hasName;
		imageId = builder.imageId;
		hasImageId = builder.hasImageId;
		colorOverlay = builder.colorOverlay;
		hasColorOverlay = builder.hasColorOverlay;
		hslModifier = builder.hslModifier;
		hasHslModifier = builder.hasHslModifier;
		defenseTarget = builder.defenseTarget;
		hasDefenseTarget = builder.hasDefenseTarget;
		criticalHit = builder.criticalHit;
		hasCriticalHit = builder.hasCriticalHit;
	}

	public long getWorldCreatureId() {
		return worldCreatureId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getAttackeeId() {
		return attackeeId;
	}

	public int getDamage() {
		return damage;
	}

	public int getRemainHp() {
		return remainHp;
	}

	public boolean getIsAttackBlocked() {
		return isAttackBlocked;
	}

	public ResponseAttackTarget getAttackTarget() {
		return attackTarget;
	}

	/**
	 * Returns 0.0 when the field was absent, which cannot be told apart from a real zero without
	 * hasAttackeeLatitude().
	 */
	public double getAttackeeLatitude() {
		return attackeeLatitude;
	}

	public boolean hasAttackeeLatitude() {
		return hasAttackeeLatitude;
	}

	public double getAttackeeLongitude() {
		return attackeeLongitude;
	}

	public boolean hasAttackeeLongitude() {
		return hasAttackeeLongitude;
	}

	public int getCreatureId() {
		return creatureId;
	}

	public boolean hasCreatureId() {
		return hasCreatureId;
	}

	/**
	 * Null when no name was set; check hasName() before using it.
	 */
	public String getName() {
		return name;
	}

	public boolean hasName() {
		return hasName;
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

	/**
	 * Null when absent, so callers must test hasDefenseTarget() before dereferencing the result.
	 */
	public ResponseAttackTarget getDefenseTarget() {
		return defenseTarget;
	}

	public boolean hasDefenseTarget() {
		return hasDefenseTarget;
	}

	public boolean getCriticalHit() {
		return criticalHit;
	}

	public boolean hasCriticalHit() {
		return hasCriticalHit;
	}

	/**
	 * Required fields are always printed; optional ones appear only when their flag is set, so two
	 * instances can print differently while their required values are equal.
	 */
	public String toString() {
		String retValue = "";
		retValue = retValue + getClass().getName() + "(";
		retValue = retValue + "worldCreatureId = " + worldCreatureId + "   ";
		retValue = retValue + "latitude = " + latitude + "   ";
		retValue = retValue + "longitude = " + longitude + "   ";
		retValue = retValue + "attackeeId = " + attackeeId + "   ";
		retValue = retValue + "damage = " + damage + "   ";
		retValue = retValue + "remainHp = " + remainHp + "   ";
		retValue = retValue + "isAttackBlocked = " + isAttackBlocked + "   ";
		retValue = retValue + "attackTarget = " + attackTarget + "   ";
		if (hasAttackeeLatitude) {
			retValue = retValue + "attackeeLatitude = " + attackeeLatitude + "   ";
		}
		if (hasAttackeeLongitude) {
			retValue = retValue + "attackeeLongitude = " + attackeeLongitude + "   ";
		}
		if (hasCreatureId) {
			retValue = retValue + "creatureId = " + creatureId + "   ";
		}
		if (hasName) {
			retValue = retValue + "name = " + name + "   ";
		}
		if (hasImageId) {
			retValue = retValue + "imageId = " + imageId + "   ";
		}
		if (hasColorOverlay) {
			retValue = retValue + "colorOverlay = " + colorOverlay + "   ";
		}
		if (hasHslModifier) {
			retValue = retValue + "hslModifier = " + hslModifier + "   ";
		}
		if (hasDefenseTarget) {
			retValue = retValue + "defenseTarget = " + defenseTarget + "   ";
		}
		if (hasCriticalHit) {
			retValue = retValue + "criticalHit = " + criticalHit + "   ";
		}
		return retValue + ")";
	}

	/**
	 * The total must equal the number of bytes writeFields emits, because callers use it as a
	 * length prefix; any field added to one method has to be added to the other. As a worked
	 * example under protocol-buffer encoding, latitude on field 2 costs 9 bytes, a one-byte tag
	 * plus 8 bytes for the double, and isAttackBlocked on field 7 costs 2.
	 */
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberWorldCreatureId, worldCreatureId);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberAttackeeId, attackeeId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberDamage, damage);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberRemainHp, remainHp);
		totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberIsAttackBlocked, isAttackBlocked);
		// Optional fields count only when flagged, which matches the conditions in writeFields.
		if (hasAttackeeLatitude) {
			totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberAttackeeLatitude, attackeeLatitude);
		}

		if (hasAttackeeLongitude) {
			totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberAttackeeLongitude, attackeeLongitude);
		}

		if (hasCreatureId) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberCreatureId, creatureId);
		}

		if (hasName) {
			totalSize += ComputeSizeUtil.computeStringSize(fieldNumberName, name);
		}

		if (hasImageId) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberImageId, imageId);
		}

		if (hasColorOverlay) {
			totalSize += ComputeSizeUtil.computeLongSize(fieldNumberColorOverlay, colorOverlay);
		}

		if (hasHslModifier) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHslModifier, hslModifier);
		}

		if (hasCriticalHit) {
			totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberCriticalHit, criticalHit);
		}

		// Nested messages are summed separately; the order of addition does not affect the total,
		// even though the fields are written in field-number order.
		totalSize += computeNestedMessageSize();

		return totalSize;
	}

	/**
	 * Each nested message costs its tag, a length prefix and its own computeSize(). attackTarget
	 * is used without a flag check because the constructor has already required it. defenseTarget
	 * uses field 16, whose tag takes two bytes rather than one, because field numbers of 16 and
	 * above no longer fit in a single tag byte.
	 */
	private int computeNestedMessageSize() {
		int messageSize = 0;
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberAttackTarget, attackTarget.computeSize());
		if (hasDefenseTarget) {
			messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberDefenseTarget, defenseTarget.computeSize());
		}
		return messageSize;
	}

	/**
	 * Writes the required fields first, then the optional ones, each guarded by the same flag that
	 * computeSize uses.
	 */
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeLong(fieldNumberWorldCreatureId, worldCreatureId);
		writer.writeDouble(fieldNumberLatitude, latitude);
		writer.writeDouble(fieldNumberLongitude, longitude);
		writer.writeInt(fieldNumberAttackeeId, attackeeId);
		writer.writeInt(fieldNumberDamage, damage);
		writer.writeInt(fieldNumberRemainHp, remainHp);
		writer.writeBoolean(fieldNumberIsAttackBlocked, isAttackBlocked);
		// The length prefix is taken from the nested message's computeSize(); its fields are then
		// written straight into the same writer, so that size must match what its writeFields
		// produces.
		writer.writeMessage(fieldNumberAttackTarget, attackTarget.computeSize());
		attackTarget.writeFields(writer);
		if (hasAttackeeLatitude) {
			writer.writeDouble(fieldNumberAttackeeLatitude, attackeeLatitude);
		}
		if (hasAttackeeLongitude) {
			writer.writeDouble(fieldNumberAttackeeLongitude, attackeeLongitude);
		}
		if (hasCreatureId) {
			writer.writeInt(fieldNumberCreatureId, creatureId);
		}
		if (hasName) {
			writer.writeString(fieldNumberName, name);
		}
		if (hasImageId) {
			writer.writeInt(fieldNumberImageId, imageId);
		}
		if (hasColorOverlay) {
			writer.writeLong(fieldNumberColorOverlay, colorOverlay);
		}
		if (hasHslModifier) {
			writer.writeInt(fieldNumberHslModifier, hslModifier);
		}
		if (hasDefenseTarget) {
			writer.writeMessage(fieldNumberDefenseTarget, defenseTarget.computeSize());
			defenseTarget.writeFields(writer);
		}
		if (hasCriticalHit) {
			writer.writeBoolean(fieldNumberCriticalHit, criticalHit);
		}
		// Called last, after every field has been handed to the writer.
		writer.writeData();
	}

	/**
	 * Reads until getNextFieldNumber returns zero or less. Numbers this class does not know are
	 * skipped by reading their content, so newer senders can add fields. If a field number
	 * repeats, the later value replaces the earlier one, because each setter overwrites. build()
	 * throws if a required field never arrived.
	 */
	static WorldCreatureAttack parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		while (nextFieldNumber > 0) {
			// When the number is not one of ours, the tag has already been consumed, so its
			// payload must still be read here to keep the reader aligned on the next tag.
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

	/**
	 * Returns true when the number matched a field and its value was stored, and false otherwise,
	 * leaving the skipping to the caller.
	 */
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
			case fieldNumberWorldCreatureId: {
				builder.setWorldCreatureId(reader.readLong(fieldNumber));
				break;
			}
			case fieldNumberLatitude: {
				builder.setLatitude(reader.readDouble(fieldNumber));
				break;
			}
			case fieldNumberLongitude: {
				builder.setLongitude(reader.readDouble(fieldNumber));
				break;
			}
			case fieldNumberAttackeeId: {
				builder.setAttackeeId(reader.readInt(fieldNumber));
				break;
			}
			case fieldNumberDamage: {
				builder.setDamage(reader.readInt(fieldNumber));
				break;
			}
			case fieldNumberRemainHp: {
				builder.setRemainHp(reader.readInt(fieldNumber));
				break;
			}
			case fieldNumberIsAttackBlocked: {
				builder.setIsAttackBlocked(reader.readBoolean(fieldNumber));
				break;
			}
			case fieldNumberAttackTarget: {
				boolean boolAttackTarget;
				int nestedFieldAttackTarget;
				ResponseAttackTarget.Builder builderAttackTarget;
				// readMessages returns the raw bytes of each occurrence of field 8. Each one is
				// decoded with a fresh InputReader that shares this class's unknownTagHandler.
				// With several occurrences, each is built and set in turn, so the last one wins.
				Vector vcAttackTarget = reader.readMessages(fieldNumberAttackTarget);
				for (int i = 0; i < vcAttackTarget.size(); i++) {
					byte[] eachBinData = (byte[]) vcAttackTarget.elementAt(i);
					builderAttackTarget = ResponseAttackTarget.newBuilder();
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
					// The body reads the next nested field number first, and the update step then
					// hands it to ResponseAttackTarget.populateBuilderWithField. The loop ends as
					// soon as that call returns false.
					for (boolAttackTarget = true; boolAttackTarget; boolAttackTarget = ResponseAttackTarget.populateBuilderWithField(innerInputReader, builderAttackTarget, nestedFieldAttackTarget)) {
						nestedFieldAttackTarget = getNextFieldNumber(innerInputReader);
					}
					eachBinData = null;
					builder.setAttackTarget(builderAttackTarget.build());
				}
				break;
			}
			case fieldNumberAttackeeLatitude: {
				builder.setAttackeeLatitude(reader.readDouble(fieldNumber));
				break;
			}
			case fieldNumberAttackeeLongitude: {
				builder.setAttackeeLongitude(reader.readDouble(fieldNumber));
				break;
			}
			case fieldNumberCreatureId: {
				builder.setCreatureId(reader.readInt(fieldNumber));
				break;
			}
			case fieldNumberName: {
				builder.setName(reader.readString(fieldNumber));
				break;
			}
			case fieldNumberImageId: {
				builder.setImageId(reader.readInt(fieldNumber));
				break;
			}
			case fieldNumberColorOverlay: {
				builder.setColorOverlay(reader.readLong(fieldNumber));
				break;
			}
			case fieldNumberHslModifier: {
				builder.setHslModifier(reader.readInt(fieldNumber));
				break;
			}
			// Parsed in the same way as attackTarget above, but through field 16 and into
			// setDefenseTarget.
			case fieldNumberDefenseTarget: {
				boolean boolDefenseTarget;
				int nestedFieldDefenseTarget;
				ResponseAttackTarget.Builder builderDefenseTarget;
				Vector vcDefenseTarget = reader.readMessages(fieldNumberDefenseTarget);
				for (int i = 0; i < vcDefenseTarget.size(); i++) {
					byte[] eachBinData = (byte[]) vcDefenseTarget.elementAt(i);
					builderDefenseTarget = ResponseAttackTarget.newBuilder();
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
					for (boolDefenseTarget = true; boolDefenseTarget; boolDefenseTarget = ResponseAttackTarget.populateBuilderWithField(innerInputReader, builderDefenseTarget, nestedFieldDefenseTarget)) {
						nestedFieldDefenseTarget = getNextFieldNumber(innerInputReader);
					}
					eachBinData = null;
					builder.setDefenseTarget(builderDefenseTarget.build());
				}
				break;
			}
			case fieldNumberCriticalHit: {
				builder.setCriticalHit(reader.readBoolean(fieldNumber));
				break;
			}
			// Returning false here is what makes parseFields skip the unknown field's content.
			default: {
				fieldFound = false;
			}
		}

		return fieldFound;
	}

	/**
	 * Affects all later parses on every thread, because the handler is held in a static field.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		WorldCreatureAttack.unknownTagHandler = unknownTagHandler;
	}

	public static WorldCreatureAttack parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	/**
	 * Reads fields until the reader reports that none are left, so the stream is expected to hold
	 * just this one message; use parseDelimitedFrom when several messages follow each other.
	 */
	public static WorldCreatureAttack parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Reads the length prefix first, then limits the stream to that many bytes, so parsing stops
	 * at the end of this message and leaves the following bytes in the stream for the next read.
	 */
	public static WorldCreatureAttack parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Every flag starts false, and each setter stores its value, raises the matching flag and
	 * returns the builder so calls can be chained; calling a setter twice keeps the second value.
	 */
	public static class Builder {
		private long worldCreatureId;
		private double latitude;
		private double longitude;
		private int attackeeId;
		private int damage;
		private int remainHp;
		private boolean isAttackBlocked;
		private ResponseAttackTarget attackTarget;
		private double attackeeLatitude;
		private double attackeeLongitude;
		private int creatureId;
		private String name;
		private int imageId;
		private long colorOverlay;
		private int hslModifier;
		private ResponseAttackTarget defenseTarget;
		private boolean criticalHit;
		private boolean hasWorldCreatureId = false;
		private boolean hasLatitude = false;
		private boolean hasLongitude = false;
		private boolean hasAttackeeId = false;
		private boolean hasDamage = false;
		private boolean hasRemainHp = false;
		private boolean hasIsAttackBlocked = false;
		private boolean hasAttackTarget = false;
		private boolean hasAttackeeLatitude = false;
		private boolean hasAttackeeLongitude = false;
		private boolean hasCreatureId = false;
		private boolean hasName = false;
		private boolean hasImageId = false;
		private boolean hasColorOverlay = false;
		private boolean hasHslModifier = false;
		private boolean hasDefenseTarget = false;
		private boolean hasCriticalHit = false;

		/**
		 * Private, so newBuilder() is the only way to get a builder.
		 */
		private Builder() {
		}

		public Builder setWorldCreatureId(long worldCreatureId) {
			this.worldCreatureId = worldCreatureId;
			hasWorldCreatureId = true;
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

		public Builder setAttackeeId(int attackeeId) {
			this.attackeeId = attackeeId;
			hasAttackeeId = true;
			return this;
		}

		public Builder setDamage(int damage) {
			this.damage = damage;
			hasDamage = true;
			return this;
		}

		public Builder setRemainHp(int remainHp) {
			this.remainHp = remainHp;
			hasRemainHp = true;
			return this;
		}

		public Builder setIsAttackBlocked(boolean isAttackBlocked) {
			this.isAttackBlocked = isAttackBlocked;
			hasIsAttackBlocked = true;
			return this;
		}

		/**
		 * Sets the flag even when the argument is null, so the required-field check in the
		 * constructor passes for a null target.
		 */
		public Builder setAttackTarget(ResponseAttackTarget attackTarget) {
			this.attackTarget = attackTarget;
			hasAttackTarget = true;
			return this;
		}

		public Builder setAttackeeLatitude(double attackeeLatitude) {
			this.attackeeLatitude = attackeeLatitude;
			hasAttackeeLatitude = true;
			return this;
		}

		public Builder setAttackeeLongitude(double attackeeLongitude) {
			this.attackeeLongitude = attackeeLongitude;
			hasAttackeeLongitude = true;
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

		public Builder setDefenseTarget(ResponseAttackTarget defenseTarget) {
			this.defenseTarget = defenseTarget;
			hasDefenseTarget = true;
			return this;
		}

		public Builder setCriticalHit(boolean criticalHit) {
			this.criticalHit = criticalHit;
			hasCriticalHit = true;
			return this;
		}

		/**
		 * Throws UninitializedMessageException from the constructor unless all eight required
		 * setters have been called.
		 */
		public WorldCreatureAttack build() {
			return new WorldCreatureAttack(this);
		}
	}
}
