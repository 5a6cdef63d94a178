/*
 * Represents one game item as an immutable protocol buffer message for the javame protobuf
 * runtime. A nested Builder collects values with one has-flag per field, and build() passes it to
 * the private constructor, which rejects the message if any of the thirteen required fields was
 * never set. Serialization pairs computeSize(), which sums the plain fields and
 * computeNestedMessageSize(), with writeFields(), which emits every field with its tag and writes
 * each nested message as a length header followed by that message's own fields. Parsing runs the
 * other way: parseFrom or parseDelimitedFrom wraps the input in an InputReader, parseFields pulls
 * field numbers until none remain, and populateBuilderWithField decodes each one into the builder,
 * handing sub-messages to the nested type's own populateBuilderWithField. Every reader created
 * here, the nested ones included, uses the single static unknownTagHandler.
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
 * Holds only final fields, so a built instance changes only through the shared powerUps Vector.
 * Each optional value carries a paired boolean because the primitive default of 0 cannot by itself
 * mark a field as absent.
 */
public final class Item extends AbstractOutputWriter {
	/**
	 * These are the wire tags. populateBuilderWithField switches on the same constants, so
	 * changing one number changes both reading and writing, and it must still match the number the
	 * peer uses for that field.
	 */
	private static final int fieldNumberId = 1;
	private static final int fieldNumberName = 2;
	private static final int fieldNumberDesc = 3;
	private static final int fieldNumberGoldValue = 4;
	private static final int fieldNumberGemsValue = 5;
	private static final int fieldNumberRaceType = 6;
	private static final int fieldNumberGender = 7;
	private static final int fieldNumberMinimumLevel = 8;
	private static final int fieldNumberWidth = 9;
	private static final int fieldNumberHeight = 10;
	private static final int fieldNumberWeight = 11;
	private static final int fieldNumberPowerUps = 12;
	private static final int fieldNumberItemType = 13;
	private static final int fieldNumberItemAllowedSlot = 14;
	private static final int fieldNumberRange = 15;
	private static final int fieldNumberArmorInfo = 16;
	private static final int fieldNumberWeaponInfo = 17;
	private static final int fieldNumberSpellInfo = 18;
	private static final int fieldNumberImageId = 19;
	private static final int fieldNumberColorOverlay = 20;
	private static final int fieldNumberHslModifier = 21;
	/**
	 * Shared by every parse in this class, including the per-occurrence InputReaders built for
	 * sub-messages; setUnknownTagHandler replaces it for all readers created afterwards.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	/**
	 * Required values. The constructor guarantees only that each setter ran, so a value can still
	 * be 0 or an empty string if that is what the setter received.
	 */
	private final int id;
	private final String name;
	private final String desc;
	private final int goldValue;
	private final int gemsValue;
	private final RaceType raceType;
	private final Gender gender;
	private final int minimumLevel;
	private final int width;
	private final int height;
	private final double weight;
	/**
	 * Holds the PowerUp elements added through the builder. It is the builder's own Vector object,
	 * not a copy, and getPowerUps hands it out directly.
	 */
	private final Vector powerUps;
	private final ItemType itemType;
	private final ItemSlot itemAllowedSlot;
	/**
	 * For each optional field the value means something only when its has-flag is true. Otherwise
	 * it holds 0, 0L or null from the builder, and computeSize, writeFields and toString all skip
	 * it.
	 */
	private final int range;
	private final boolean hasRange;
	private final ArmorInfo armorInfo;
	private final boolean hasArmorInfo;
	private final WeaponInfo weaponInfo;
	private final boolean hasWeaponInfo;
	private final SpellInfo spellInfo;
	private final boolean hasSpellInfo;
	private final int imageId;
	private final boolean hasImageId;
	private final long colorOverlay;
	private final boolean hasColorOverlay;
	private final int hslModifier;
	private final boolean hasHslModifier;
	
	/**
	 * A new builder starts with every has-flag false and an empty powerUps Vector.
	 */
	public static Builder newBuilder() {
		return new Builder();
	}
	
	/**
	 * Reachable only through Builder.build(). It copies the values and the optional has-flags, but
	 * the Item keeps no flag for powerUps; the Vector itself is passed to computeListSize and
	 * writeList.
	 */
	private Item(Builder builder) {
		// A required field counts as present once its setter has run, whatever value it got. For
		// example, a builder with every field set except weight fails here with weight:false in
		// the message, and no Item is created.
		if (!builder.hasId || !builder.hasName || !builder.hasDesc || !builder.hasGoldValue || !builder.hasGemsValue || !builder.hasRaceType || !builder.hasGender || !builder.hasMinimumLevel || !builder.hasWidth || !builder.hasHeight || !builder.hasWeight || !builder.hasItemType || !builder.hasItemAllowedSlot) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
					" id:" + builder.hasId + " name:" + builder.hasName + " desc:" + builder.hasDesc + " goldValue:" + builder.hasGoldValue + 
					" gemsValue:" + builder.hasGemsValue + " raceType:" + builder.hasRaceType + " gender:" + builder.hasGender + 
					" minimumLevel:" + builder.hasMinimumLevel + " width:" + builder.hasWidth + " height:" + builder.hasHeight + 
					" weight:" + builder.hasWeight + " itemType:" + builder.hasItemType + " itemAllowedSlot:" + builder.hasItemAllowedSlot);
		}
		
		this.id = builder.id;
		this.name = builder.name;
		this.desc = builder.desc;
		this.goldValue = builder.goldValue;
		this.gemsValue = builder.gemsValue;
		this.raceType = builder.raceType;
		this.gender = builder.gender;
		this.minimumLevel = builder.minimumLevel;
		this.width = builder.width;
		this.height = builder.height;
		this.weight = builder.weight;
		// Assigns the same Vector reference, so calling addElementPowerUps on this builder after
		// build() also grows this Item's list.
		this.powerUps = builder.powerUps;
		this.itemType = builder.itemType;
		this.itemAllowedSlot = builder.itemAllowedSlot;
		this.range = builder.range;
		this.hasRange = builder.hasRange;
		this.armorInfo = builder.armorInfo;
		this.hasArmorInfo = builder.hasArmorInfo;
		this.weaponInfo = builder.weaponInfo;
		this.hasWeaponInfo = builder.hasWeaponInfo;
		this.spellInfo = builder.spellInfo;
		this.hasSpellInfo = builder.hasSpellInfo;
		this.imageId = builder.imageId;
		this.hasImageId = builder.hasImageId;
		this.colorOverlay = builder.colorOverlay;
		this.hasColorOverlay = builder.hasColorOverlay;
		this.hslModifier = builder.hslModifier;
		this.hasHslModifier = builder.hasHslModifier;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getDesc() {
		return this.desc;
	}
	
	public int getGoldValue() {
		return this.goldValue;
	}
	
	public int getGemsValue() {
		return this.gemsValue;
	}
	
	public RaceType getRaceType() {
		return this.raceType;
	}
	
	public Gender getGender() {
		return this.gender;
	}
	
	public int getMinimumLevel() {
		return this.minimumLevel;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public double getWeight() {
		return this.weight;
	}

    /**
     * Returns the live Vector, so changes a caller makes to it show up in later computeSize and
     * writeFields output.
     */
    public Vector getPowerUps() {
        return powerUps;
    }
	
	public ItemType getItemType() {
		return this.itemType;
	}
	
	public ItemSlot getItemAllowedSlot() {
		return this.itemAllowedSlot;
	}
	
	/**
	 * Returns 0 when no range was set; hasRange() is the only way to tell that case apart from an
	 * explicit range of 0.
	 */
	public int getRange() {
		return this.range;
	}
	
	public boolean hasRange() {
		return this.hasRange;
	}
	
	/**
	 * Returns null whenever hasArmorInfo() is false, since the builder assigns this field only
	 * inside setArmorInfo; the same holds for weaponInfo and spellInfo.
	 */
	public ArmorInfo getArmorInfo() {
		return this.armorInfo;
	}
	
	public boolean hasArmorInfo() {
		return this.hasArmorInfo;
	}
	
	public WeaponInfo getWeaponInfo() {
		return this.weaponInfo;
	}
	
	public boolean hasWeaponInfo() {
		return this.hasWeaponInfo;
	}
	
	public SpellInfo getSpellInfo() {
		return this.spellInfo;
	}
	
	public boolean hasSpellInfo() {
		return this.hasSpellInfo;
	}
	
	public int getImageId() {
		return this.imageId;
	}
	
	public boolean hasImageId() {
		return this.hasImageId;
	}
	
	public long getColorOverlay() {
		return this.colorOverlay;
	}
	
	public boolean hasColorOverlay() {
		return this.hasColorOverlay;
	}
	
	public int getHslModifier() {
		return this.hslModifier;
	}
	
	public boolean hasHslModifier() {
		return this.hasHslModifier;
	}
	
	/**
	 * Prints every required field and powerUps, then only the optional fields whose has-flag is
	 * set, each followed by three spaces. For example, an item built with setRange(3) and nothing
	 * else optional shows range = 3 and no armorInfo entry.
	 */
	@Override
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "id = " + this.id + "   ";
		retValue += "name = " + this.name + "   ";
		retValue += "desc = " + this.desc + "   ";
		retValue += "goldValue = " + this.goldValue + "   ";
		retValue += "gemsValue = " + this.gemsValue + "   ";
		retValue += "raceType = " + this.raceType + "   ";
		retValue += "gender = " + this.gender + "   ";
		retValue += "minimumLevel = " + this.minimumLevel + "   ";
		retValue += "width = " + this.width + "   ";
		retValue += "height = " + this.height + "   ";
		retValue += "weight = " + this.weight + "   ";
		retValue += "powerUps = " + this.powerUps + "   ";
		retValue += "itemType = " + this.itemType + "   ";
		retValue += "itemAllowedSlot = " + this.itemAllowedSlot + "   ";
		if(this.hasRange){
			retValue += "range = " + this.range + "   ";
		}
		if(this.hasArmorInfo){
			retValue += "armorInfo = " + this.armorInfo + "   ";
		}
		if(this.hasWeaponInfo){
			retValue += "weaponInfo = " + this.weaponInfo + "   ";
		}
		if(this.hasSpellInfo){
			retValue += "spellInfo = " + this.spellInfo + "   ";
		}
		if(this.hasImageId){
			retValue += "imageId = " + this.imageId + "   ";
		}
		if(this.hasColorOverlay){
			retValue += "colorOverlay = " + this.colorOverlay + "   ";
		}
		if(this.hasHslModifier){
			retValue += "hslModifier = " + this.hslModifier + "   ";
		}
		retValue += ")";
		return retValue;
	}
	
	/**
	 * Must return exactly the number of bytes writeFields emits, because a caller writes this
	 * number as the length header before the body, just as writeFields below does with
	 * raceType.computeSize(). The order of summation does not matter, so scalar fields are grouped
	 * here and message fields in computeNestedMessageSize. Under the protocol buffer wire format,
	 * id = 5 costs 2 bytes (one tag byte for field 1 and one varint byte), and weight costs 9 (one
	 * tag byte plus eight for the double).
	 */
	@Override
	public int computeSize() {
		int totalSize = 0;
	
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberId, this.id); // required int32
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberName, this.name); // required string
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberDesc, this.desc); // required string
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGoldValue, this.goldValue); // required int32
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGemsValue, this.gemsValue); // required int32
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMinimumLevel, this.minimumLevel); // required int32
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberWidth, this.width); // required int32
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHeight, this.height); // required int32
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberWeight, this.weight); // required double
		
		// Optional scalars add bytes only when they are set.
		if(this.hasRange){
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberRange, this.range); // optional int32
		}
		
		// Tags for field numbers 16 and above take two bytes under the wire format, so imageId,
		// colorOverlay and hslModifier each cost one more tag byte than range does.
		if(this.hasImageId){
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberImageId, this.imageId); // optional int32
		}
		
		if(this.hasColorOverlay){
			totalSize += ComputeSizeUtil.computeLongSize(fieldNumberColorOverlay, this.colorOverlay); // optional int64
		}
		
		if(this.hasHslModifier){
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHslModifier, this.hslModifier); // optional int32
		}
		
		totalSize += computeNestedMessageSize();
		
		return totalSize;
	}
	
	/**
	 * Each nested message costs its tag, a varint holding its body length, and the body itself,
	 * which is why the nested type's computeSize() is passed in. For example, a RaceType body of 4
	 * bytes on field 6 adds 1 + 1 + 4 = 6. The required messages are called without any has-check.
	 */
	private int computeNestedMessageSize() {
		int messageSize = 0;
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberRaceType, this.raceType.computeSize()); // required message
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberGender, this.gender.computeSize()); // required message
		// The 8 passed here must match the one passed to writeList in writeFields, or the computed
		// size and the written bytes will disagree.
		messageSize += ComputeSizeUtil.computeListSize(fieldNumberPowerUps, 8, this.powerUps); // repeated message
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberItemType, this.itemType.computeSize()); // required message
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberItemAllowedSlot, this.itemAllowedSlot.computeSize()); // required message
		// Optional messages contribute nothing unless their has-flag is set, which matches the
		// guards in writeFields.
		if(this.hasArmorInfo){
			messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberArmorInfo, this.armorInfo.computeSize()); // optional message
		}
		if(this.hasWeaponInfo){
			messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberWeaponInfo, this.weaponInfo.computeSize()); // optional message
		}
		if(this.hasSpellInfo){
			messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberSpellInfo, this.spellInfo.computeSize()); // optional message
		}
		return messageSize;
	}
	
	/**
	 * Emits the fields in ascending field-number order, 1 through 21. Each nested message is
	 * written as a header carrying its computeSize() followed immediately by its own writeFields,
	 * so those two calls must stay adjacent and in that order.
	 */
	@Override
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeInt(fieldNumberId, this.id); // required int32
		writer.writeString(fieldNumberName, this.name); // required string
		writer.writeString(fieldNumberDesc, this.desc); // required string
		writer.writeInt(fieldNumberGoldValue, this.goldValue); // required int32
		writer.writeInt(fieldNumberGemsValue, this.gemsValue); // required int32
		
		// The header announces computeSize() bytes, so the bytes that follow must be exactly that
		// many; this is why raceType.writeFields comes next with nothing written in between.
		writer.writeMessage(fieldNumberRaceType, this.raceType.computeSize()); // required message
		this.raceType.writeFields(writer);
		
		writer.writeMessage(fieldNumberGender, this.gender.computeSize()); // required message
		this.gender.writeFields(writer);
		
		writer.writeInt(fieldNumberMinimumLevel, this.minimumLevel); // required int32
		writer.writeInt(fieldNumberWidth, this.width); // required int32
		writer.writeInt(fieldNumberHeight, this.height); // required int32
		writer.writeDouble(fieldNumberWeight, this.weight); // required double
		
		// Uses the same constant 8 as computeListSize in computeNestedMessageSize.
		writer.writeList(fieldNumberPowerUps, 8 , this.powerUps); // repeated message
		
		writer.writeMessage(fieldNumberItemType, this.itemType.computeSize()); // required message
		this.itemType.writeFields(writer);
		
		writer.writeMessage(fieldNumberItemAllowedSlot, this.itemAllowedSlot.computeSize()); // required message
		this.itemAllowedSlot.writeFields(writer);
		
		// Each optional block below is skipped entirely when its flag is false, leaving no tag in
		// the output; computeSize applies the same guards so the length stays consistent.
		if(this.hasRange){
			writer.writeInt(fieldNumberRange, this.range); // optional int32
		}
		
		if(this.hasArmorInfo){
			writer.writeMessage(fieldNumberArmorInfo, this.armorInfo.computeSize()); // optional message
			this.armorInfo.writeFields(writer);
		}
		
		if(this.hasWeaponInfo){
			writer.writeMessage(fieldNumberWeaponInfo, this.weaponInfo.computeSize()); // optional message
			this.weaponInfo.writeFields(writer);
		}
		
		if(this.hasSpellInfo){
			writer.writeMessage(fieldNumberSpellInfo, this.spellInfo.computeSize()); // optional message
			this.spellInfo.writeFields(writer);
		}
		
		if(this.hasImageId){
			writer.writeInt(fieldNumberImageId, this.imageId); // optional int32
		}
		
		if(this.hasColorOverlay){
			writer.writeLong(fieldNumberColorOverlay, this.colorOverlay); // optional int64
		}
		
		if(this.hasHslModifier){
			writer.writeInt(fieldNumberHslModifier, this.hslModifier); // optional int32
		}
		
		writer.writeData();
	}
	
	/**
	 * Reads tags until getNextFieldNumber returns zero or less, which the loop treats as the end
	 * of the message. Recognised fields go into the builder, and an unknown field has its content
	 * read and dropped so the reader lands on the next tag. build() at the end throws
	 * UninitializedMessageException if the input lacked any required field, so input missing, for
	 * example, desc yields no Item at all.
	 */
	static Item parseFields(InputReader reader) throws IOException {
		int fieldNumber = getNextFieldNumber(reader);
		
		Item.Builder builder = Item.newBuilder();
		while (fieldNumber > 0) {
			boolean numberFound = populateBuilderWithField(reader, builder, fieldNumber);

			if (!numberFound) {
				// Unknown field data in protocol buffer, skip this field 
				reader.getPreviousTagDataTypeAndReadContent();
			}
			
			fieldNumber = getNextFieldNumber(reader);
		}
		
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}
	
	/**
	 * Returns true when fieldNumber is one of this message's 21 constants and false otherwise,
	 * leaving the content of an unknown field unread for the caller to skip. A scalar field that
	 * appears twice is overwritten, so the last value on the wire is the one kept.
	 */
	static boolean populateBuilderWithField(InputReader reader, Item.Builder builder, int fieldNumber) throws IOException {
		boolean numberFound = true;
		switch (fieldNumber) {
			case fieldNumberId:
				builder.setId(reader.readInt(fieldNumber));
				break;
			case fieldNumberName:
				builder.setName(reader.readString(fieldNumber));
				break;
			case fieldNumberDesc:
				builder.setDesc(reader.readString(fieldNumber));
				break;
			case fieldNumberGoldValue:
				builder.setGoldValue(reader.readInt(fieldNumber));
				break;
			case fieldNumberGemsValue:
				builder.setGemsValue(reader.readInt(fieldNumber));
				break;
			case fieldNumberRaceType:
				// readMessages returns the raw bytes of each RaceType occurrence as a byte[]
				// element, and each element is parsed with its own InputReader.
				Vector vcRaceType = reader.readMessages(fieldNumber);
				
				// If RaceType appears more than once, each occurrence is built separately and
				// setRaceType keeps only the last; two occurrences leave the second one in the
				// Item.
				for (int i = 0; i < vcRaceType.size(); i++) {
					byte[] eachBinData = (byte[]) vcRaceType.elementAt(i);
					
					// Loop through fields in nested message
					RaceType.Builder builderRaceType = RaceType.newBuilder();
					
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

					int nestedFieldRaceType = 0;
					boolean boolRaceType = true;
					
					// The nested loop ends either at the end of the sub-message, when the field
					// number is 0 or less, or as soon as RaceType.populateBuilderWithField returns
					// false for a field it does not know; in the second case the remaining fields
					// of that sub-message are not read.
					while (boolRaceType) {
						nestedFieldRaceType = getNextFieldNumber(innerInputReader);

						if (nestedFieldRaceType > 0) {
							boolRaceType = RaceType.populateBuilderWithField(innerInputReader, builderRaceType, nestedFieldRaceType);
						} else {
							boolRaceType = false;
						}
					}
					// These are nulled only to drop the references before the next iteration;
					// nothing reads them afterwards.
					eachBinData = null;
					innerInputReader = null;
					
					// Create new message and populate the fields 
					builder.setRaceType(builderRaceType.build());
				}
				break;
			case fieldNumberGender:
				// Uses the same per-occurrence parsing as raceType, and the last Gender occurrence
				// is the one kept.
				Vector vcGender = reader.readMessages(fieldNumber);
				
				for (int i = 0; i < vcGender.size(); i++) {
					byte[] eachBinData = (byte[]) vcGender.elementAt(i);
					
					// Loop through fields in nested message
					Gender.Builder builderGender = Gender.newBuilder();
					
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

					int nestedFieldGender = 0;
					boolean boolGender = true;
					
					while (boolGender) {
						nestedFieldGender = getNextFieldNumber(innerInputReader);

						if (nestedFieldGender > 0) {
							boolGender = Gender.populateBuilderWithField(innerInputReader, builderGender, nestedFieldGender);
						} else {
							boolGender = false;
						}
					}
					eachBinData = null;
					innerInputReader = null;
					
					// Create new message and populate the fields 
					builder.setGender(builderGender.build());
				}
				break;
			case fieldNumberMinimumLevel:
				builder.setMinimumLevel(reader.readInt(fieldNumber));
				break;
			case fieldNumberWidth:
				builder.setWidth(reader.readInt(fieldNumber));
				break;
			case fieldNumberHeight:
				builder.setHeight(reader.readInt(fieldNumber));
				break;
			case fieldNumberWeight:
				builder.setWeight(reader.readDouble(fieldNumber));
				break;
			case fieldNumberPowerUps:
				// Unlike the singular message fields, every PowerUp occurrence is appended. Three
				// occurrences on the wire add three elements in wire order, after whatever the
				// builder's Vector already held.
				Vector vcPowerUps = reader.readMessages(fieldNumber);
				for (int i = 0; i < vcPowerUps.size(); i++) {
					byte[] eachBinData = (byte[]) vcPowerUps.elementAt(i);
					
					// Loop through fields in nested message
					PowerUp.Builder builderPowerUps = PowerUp.newBuilder();
					
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

					int nestedFieldPowerUps = 0;
					boolean boolPowerUps = true;
					
					while (boolPowerUps) {
						nestedFieldPowerUps = getNextFieldNumber(innerInputReader);

						if (nestedFieldPowerUps > 0) {
							boolPowerUps = PowerUp.populateBuilderWithField(innerInputReader, builderPowerUps, nestedFieldPowerUps);
						} else {
							boolPowerUps = false;
						}
					}
					eachBinData = null;
					innerInputReader = null;
					
					// Create new message and populate the fields 
					builder.addElementPowerUps(builderPowerUps.build());
				}
				break;
			case fieldNumberItemType:
				// Decoded the same way as raceType; when ItemType appears more than once, the last
				// occurrence wins.
				Vector vcItemType = reader.readMessages(fieldNumber);
				
				for (int i = 0; i < vcItemType.size(); i++) {
					byte[] eachBinData = (byte[]) vcItemType.elementAt(i);
					
					// Loop through fields in nested message
					ItemType.Builder builderItemType = ItemType.newBuilder();
					
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

					int nestedFieldItemType = 0;
					boolean boolItemType = true;
					
					while (boolItemType) {
						nestedFieldItemType = getNextFieldNumber(innerInputReader);

						if (nestedFieldItemType > 0) {
							boolItemType = ItemType.populateBuilderWithField(innerInputReader, builderItemType, nestedFieldItemType);
						} else {
							boolItemType = false;
						}
					}
					eachBinData = null;
					innerInputReader = null;
					
					// Create new message and populate the fields 
					builder.setItemType(builderItemType.build());
				}
				break;
			case fieldNumberItemAllowedSlot:
				// Same decoding as the other singular sub-messages, with the last ItemSlot
				// occurrence kept.
				Vector vcItemAllowedSlot = reader.readMessages(fieldNumber);
				
				for (int i = 0; i < vcItemAllowedSlot.size(); i++) {
					byte[] eachBinData = (byte[]) vcItemAllowedSlot.elementAt(i);
					
					// Loop through fields in nested message
					ItemSlot.Builder builderItemAllowedSlot = ItemSlot.newBuilder();
					
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

					int nestedFieldItemAllowedSlot = 0;
					boolean boolItemAllowedSlot = true;
					
					while (boolItemAllowedSlot) {
						nestedFieldItemAllowedSlot = getNextFieldNumber(innerInputReader);

						if (nestedFieldItemAllowedSlot > 0) {
							boolItemAllowedSlot = ItemSlot.populateBuilderWithField(innerInputReader, builderItemAllowedSlot, nestedFieldItemAllowedSlot);
						} else {
							boolItemAllowedSlot = false;
						}
					}
					eachBinData = null;
					innerInputReader = null;
					
					// Create new message and populate the fields 
					builder.setItemAllowedSlot(builderItemAllowedSlot.build());
				}
				break;
			case fieldNumberRange:
				builder.setRange(reader.readInt(fieldNumber));
				break;
			case fieldNumberArmorInfo:
				// Building any ArmorInfo occurrence also sets hasArmorInfo, so an ArmorInfo read
				// from the wire is written back out by writeFields.
				Vector vcArmorInfo = reader.readMessages(fieldNumber);
				
				for (int i = 0; i < vcArmorInfo.size(); i++) {
					byte[] eachBinData = (byte[]) vcArmorInfo.elementAt(i);
					
					// Loop through fields in nested message
					ArmorInfo.Builder builderArmorInfo = ArmorInfo.newBuilder();
					
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

					int nestedFieldArmorInfo = 0;
					boolean boolArmorInfo = true;
					
					while (boolArmorInfo) {
						nestedFieldArmorInfo = getNextFieldNumber(innerInputReader);

						if (nestedFieldArmorInfo > 0) {
							boolArmorInfo = ArmorInfo.populateBuilderWithField(innerInputReader, builderArmorInfo, nestedFieldArmorInfo);
						} else {
							boolArmorInfo = false;
						}
					}
					eachBinData = null;
					innerInputReader = null;
					
					// Create new message and populate the fields 
					builder.setArmorInfo(builderArmorInfo.build());
				}
				break;
			case fieldNumberWeaponInfo:
				// Same handling as armorInfo; setting weaponInfo turns on hasWeaponInfo.
				Vector vcWeaponInfo = reader.readMessages(fieldNumber);
				
				for (int i = 0; i < vcWeaponInfo.size(); i++) {
					byte[] eachBinData = (byte[]) vcWeaponInfo.elementAt(i);
					
					// Loop through fields in nested message
					WeaponInfo.Builder builderWeaponInfo = WeaponInfo.newBuilder();
					
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

					int nestedFieldWeaponInfo = 0;
					boolean boolWeaponInfo = true;
					
					while (boolWeaponInfo) {
						nestedFieldWeaponInfo = getNextFieldNumber(innerInputReader);

						if (nestedFieldWeaponInfo > 0) {
							boolWeaponInfo = WeaponInfo.populateBuilderWithField(innerInputReader, builderWeaponInfo, nestedFieldWeaponInfo);
						} else {
							boolWeaponInfo = false;
						}
					}
					eachBinData = null;
					innerInputReader = null;
					
					// Create new message and populate the fields 
					builder.setWeaponInfo(builderWeaponInfo.build());
				}
				break;
			case fieldNumberSpellInfo:
				// Same handling as armorInfo; setting spellInfo turns on hasSpellInfo.
				Vector vcSpellInfo = reader.readMessages(fieldNumber);
				
				for (int i = 0; i < vcSpellInfo.size(); i++) {
					byte[] eachBinData = (byte[]) vcSpellInfo.elementAt(i);
					
					// Loop through fields in nested message
					SpellInfo.Builder builderSpellInfo = SpellInfo.newBuilder();
					
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

					int nestedFieldSpellInfo = 0;
					boolean boolSpellInfo = true;
					
					while (boolSpellInfo) {
						nestedFieldSpellInfo = getNextFieldNumber(innerInputReader);

						if (nestedFieldSpellInfo > 0) {
							boolSpellInfo = SpellInfo.populateBuilderWithField(innerInputReader, builderSpellInfo, nestedFieldSpellInfo);
						} else {
							boolSpellInfo = false;
						}
					}
					eachBinData = null;
					innerInputReader = null;
					
					// Create new message and populate the fields 
					builder.setSpellInfo(builderSpellInfo.build());
				}
				break;
			case fieldNumberImageId:
				builder.setImageId(reader.readInt(fieldNumber));
				break;
			case fieldNumberColorOverlay:
				// colorOverlay is the only int64 field, read as a long to match writeLong and
				// computeLongSize.
				builder.setColorOverlay(reader.readLong(fieldNumber));
				break;
			case fieldNumberHslModifier:
				builder.setHslModifier(reader.readInt(fieldNumber));
				break;
			// An unknown number is left unread here; parseFields consumes its content and moves
			// on.
			default:
				numberFound = false;
				break;
		}
		return numberFound;
	}
	
	/**
	 * Affects every InputReader created after the call, including the nested readers inside
	 * populateBuilderWithField. A parse already running keeps its outer reader's handler but uses
	 * the new one for any sub-message it reaches after the call.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		Item.unknownTagHandler = unknownTagHandler;
	}
	
	/**
	 * @param byteArrayInput Contains a valid protocol buffer message
	 * @return New populated protocol buffer object
	 * @throws IOException
	 */
	public static Item parseFrom(byte[] byteArrayInput) throws IOException {
		// Treats the whole array as a single message with no length prefix, reading until the
		// reader reports no further field.
		InputReader inputReader = new InputReader(byteArrayInput, unknownTagHandler);
		return parseFields(inputReader);
	}
	
	/**
	 * @param inputStream Contains a valid protocol buffer message
	 * @return New populated protocol buffer object
	 * @throws IOException
	 */
	public static Item parseFrom(InputStream inputStream) throws IOException {
		// Reads until the stream yields no further field, so any bytes after this message would be
		// parsed as more Item fields.
		InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
		return parseFields(inputReader);
	}
	
	/**
	 * Parse DELIMITED protocol buffer message from the InputStream
	 * @param inputStream Contains a valid protocol buffer message
	 * @return New populated protocol buffer object
	 * @throws IOException
	 */
	public static Item parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The size prefix is read first, and DelimitedInputStream then limits reading to that many
		// bytes. This makes the loop in parseFields end at this message's end rather than the
		// stream's, so messages written back to back can be read one per call.
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
		InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
		return parseFields(inputReader);
	}
	
	/**
	 * Each setter stores its value, sets the matching has-flag and returns the builder for
	 * chaining. build() can be called more than once; each call makes a new Item from the current
	 * values, and every such Item shares the same powerUps Vector.
	 */
	public static class Builder {
		private boolean hasId = false;
		private int id;
		private boolean hasName = false;
		private String name;
		private boolean hasDesc = false;
		private String desc;
		private boolean hasGoldValue = false;
		private int goldValue;
		private boolean hasGemsValue = false;
		private int gemsValue;
		private boolean hasRaceType = false;
		private RaceType raceType;
		private boolean hasGender = false;
		private Gender gender;
		private boolean hasMinimumLevel = false;
		private int minimumLevel;
		private boolean hasWidth = false;
		private int width;
		private boolean hasHeight = false;
		private int height;
		private boolean hasWeight = false;
		private double weight;
		/**
		 * powerUps starts as an empty Vector, so addElementPowerUps works without a prior
		 * setPowerUps.
		 */
		private Vector powerUps;
		private boolean hasPowerUps;
		private boolean hasItemType = false;
		private ItemType itemType;
		private boolean hasItemAllowedSlot = false;
		private ItemSlot itemAllowedSlot;
		private boolean hasRange = false;
		private int range;
		private boolean hasArmorInfo = false;
		private ArmorInfo armorInfo;
		private boolean hasWeaponInfo = false;
		private WeaponInfo weaponInfo;
		private boolean hasSpellInfo = false;
		private SpellInfo spellInfo;
		private boolean hasImageId = false;
		private int imageId;
		private boolean hasColorOverlay = false;
		private long colorOverlay;
		private boolean hasHslModifier = false;
		private int hslModifier;
		
		private Builder() {
			powerUps = new Vector();
			hasPowerUps = false;
		}
		
		public Builder setId(int id) {
			this.id = id;
			this.hasId = true;
			return this;
		}
		
		public Builder setName(String name) {
			this.name = name;
			this.hasName = true;
			return this;
		}
		
		public Builder setDesc(String desc) {
			this.desc = desc;
			this.hasDesc = true;
			return this;
		}
		
		public Builder setGoldValue(int goldValue) {
			this.goldValue = goldValue;
			this.hasGoldValue = true;
			return this;
		}
		
		public Builder setGemsValue(int gemsValue) {
			this.gemsValue = gemsValue;
			this.hasGemsValue = true;
			return this;
		}
		
		public Builder setRaceType(RaceType raceType) {
			this.raceType = raceType;
			this.hasRaceType = true;
			return this;
		}
		
		public Builder setGender(Gender gender) {
			this.gender = gender;
			this.hasGender = true;
			return this;
		}
		
		public Builder setMinimumLevel(int minimumLevel) {
			this.minimumLevel = minimumLevel;
			this.hasMinimumLevel = true;
			return this;
		}
		
		public Builder setWidth(int width) {
			this.width = width;
			this.hasWidth = true;
			return this;
		}
		
		public Builder setHeight(int height) {
			this.height = height;
			this.hasHeight = true;
			return this;
		}
		
		public Builder setWeight(double weight) {
			this.weight = weight;
			this.hasWeight = true;
			return this;
		}
		
		/**
		 * Replaces the Vector as a whole and discards elements added earlier. Later
		 * addElementPowerUps calls append to the caller's Vector, which the built Item then
		 * shares.
		 */
		public Builder setPowerUps(Vector powerUps) {
			if (!hasPowerUps) hasPowerUps = true;
			this.powerUps = powerUps;
			return this;
		}
		
		/**
		 * Appends in call order; parseFields relies on this to keep PowerUp elements in wire
		 * order.
		 */
		public Builder addElementPowerUps(PowerUp element) {
			if (!hasPowerUps) hasPowerUps = true;
			this.powerUps.addElement(element);
			return this;
		}
		
		public Builder setItemType(ItemType itemType) {
			this.itemType = itemType;
			this.hasItemType = true;
			return this;
		}
		
		public Builder setItemAllowedSlot(ItemSlot itemAllowedSlot) {
			this.itemAllowedSlot = itemAllowedSlot;
			this.hasItemAllowedSlot = true;
			return this;
		}
		
		/**
		 * Passing 0 still counts as set, so a range of 0 is written and printed, unlike a range
		 * that was never set.
		 */
		public Builder setRange(int range) {
			this.range = range;
			this.hasRange = true;
			return this;
		}
		
		public Builder setArmorInfo(ArmorInfo armorInfo) {
			this.armorInfo = armorInfo;
			this.hasArmorInfo = true;
			return this;
		}
		
		public Builder setWeaponInfo(WeaponInfo weaponInfo) {
			this.weaponInfo = weaponInfo;
			this.hasWeaponInfo = true;
			return this;
		}
		
		public Builder setSpellInfo(SpellInfo spellInfo) {
			this.spellInfo = spellInfo;
			this.hasSpellInfo = true;
			return this;
		}
		
		public Builder setImageId(int imageId) {
			this.imageId = imageId;
			this.hasImageId = true;
			return this;
		}
		
		public Builder setColorOverlay(long colorOverlay) {
			this.colorOverlay = colorOverlay;
			this.hasColorOverlay = true;
			return this;
		}
		
		public Builder setHslModifier(int hslModifier) {
			this.hslModifier = hslModifier;
			this.hasHslModifier = true;
			return this;
		}
		
		/**
		 * Throws UninitializedMessageException from the Item constructor if any of the required
		 * setters was never called.
		 */
		public Item build() {
			return new Item(this);
		}
	}
}
