/*
 * Holds one immutable record with ten required and six optional fields, and converts it to and
 * from the protocol buffer wire format using the J2ME protobuf runtime. Callers fill a Builder,
 * whose build() hands itself to the private constructor; the constructor rejects any record
 * missing a required field. Encoding runs computeSize, which sums scalar and nested sizes, and
 * then writeFields, which emits each nested message as a length header followed by its own fields.
 * Decoding enters through parseFrom or parseDelimitedFrom, then parseFields, which feeds each
 * field number to populateBuilderWithField until the reader reports no more fields. All parses
 * share one static unknown-tag handler.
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
 * Each optional field is paired with a boolean has-flag, because a primitive default such as 0
 * cannot tell an absent value from a sent zero. Required fields carry no flag here, since the
 * constructor guarantees they were set.
 */
@SuppressWarnings({"all"})
public final class UserItem extends AbstractOutputWriter {
    // The fieldNumber constants are the wire tags. They double as the case labels in
    // populateBuilderWithField, so a change here changes both reading and writing.
    private static final int fieldNumberUserItemId = 1;
    private final long userItemId;
    private static final int fieldNumberItemId = 2;
    private final int itemId;
    private static final int fieldNumberItemWidth = 3;
    private final int itemWidth;
    private static final int fieldNumberItemHeight = 4;
    private final int itemHeight;
    private static final int fieldNumberItemSlot = 5;
    private final ItemSlot itemSlot;
    private static final int fieldNumberAllowedItemSlot = 6;
    private final ItemSlot allowedItemSlot;
    private static final int fieldNumberRaceType = 7;
    private final RaceType raceType;
    private static final int fieldNumberGender = 8;
    private final Gender gender;
    private static final int fieldNumberMinimumLevel = 9;
    private final int minimumLevel;
    private static final int fieldNumberItemType = 10;
    private final ItemType itemType;
    private static final int fieldNumberRange = 11;
    private final int range;
    // Optional fields are written, sized and printed only when their flag is true. While a flag is
    // false, the matching getter returns the Java default: 0, 0L or null.
    private final boolean hasRange;
    private static final int fieldNumberSpellInfo = 12;
    private final SpellInfo spellInfo;
    private final boolean hasSpellInfo;
    private static final int fieldNumberImageId = 13;
    private final int imageId;
    private final boolean hasImageId;
    private static final int fieldNumberColorOverlay = 14;
    private final long colorOverlay;
    private final boolean hasColorOverlay;
    private static final int fieldNumberHslModifier = 15;
    private final int hslModifier;
    private final boolean hasHslModifier;
    private static final int fieldNumberName = 16;
    private final String name;
    private final boolean hasName;
    // Static and shared by every parse of this type, including the inner readers built for nested
    // messages. Replacing it through setUnknownTagHandler affects all later parses.
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    public static Builder newBuilder() {
        return new Builder();
    }

    // Takes every value from the builder. It is reachable only through Builder.build(), so no
    // instance can exist without the required-field check.
    private UserItem(Builder builder) {
        // All ten required flags must be true. For example, a builder that set everything except
        // gender throws, and the message shows "gender:false" next to "true" for the others.
        // Optional flags are not checked.
        if (!builder.hasUserItemId || !builder.hasItemId || !builder.hasItemWidth || !builder.hasItemHeight || !builder.hasItemSlot || !builder.hasAllowedItemSlot || !builder.hasRaceType || !builder.hasGender || !builder.hasMinimumLevel || !builder.hasItemType) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
                    " userItemId:" + builder.hasUserItemId +
                    " itemId:" + builder.hasItemId +
                    " itemWidth:" + builder.hasItemWidth +
                    " itemHeight:" + builder.hasItemHeight +
                    " itemSlot:" + builder.hasItemSlot +
                    " allowedItemSlot:" + builder.hasAllowedItemSlot +
                    " raceType:" + builder.hasRaceType +
                    " gender:" + builder.hasGender +
                    " minimumLevel:" + builder.hasMinimumLevel +
                    " itemType:" + builder.hasItemType +
                    "");
        }
        // The builder's values are copied by reference. Nested objects such as itemSlot are shared
        // with the builder, not duplicated.
        userItemId = builder.userItemId;
        itemId = builder.itemId;
        itemWidth = builder.itemWidth;
        itemHeight = builder.itemHeight;
        itemSlot = builder.itemSlot;
        allowedItemSlot = builder.allowedItemSlot;
        raceType = builder.raceType;
        gender = builder.gender;
        minimumLevel = builder.minimumLevel;
        itemType = builder.itemType;
        // Each optional value is copied together with its flag, so the has-methods report what the
        // builder actually received.
        range = builder.range;
        hasRange = builder.hasRange;
        spellInfo = builder.spellInfo;
        hasSpellInfo = builder.hasSpellInfo;
        imageId = builder.imageId;
        hasImageId = builder.hasImageId;
        colorOverlay = builder.colorOverlay;
        hasColorOverlay = builder.hasColorOverlay;
        hslModifier = builder.hslModifier;
        hasHslModifier = builder.hasHslModifier;
        name = builder.name;
        hasName = builder.hasName;
    }

    public long getUserItemId() {
        return userItemId;
    }

    public int getItemId() {
        return itemId;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public ItemSlot getItemSlot() {
        return itemSlot;
    }

    public ItemSlot getAllowedItemSlot() {
        return allowedItemSlot;
    }

    public RaceType getRaceType() {
        return raceType;
    }

    public Gender getGender() {
        return gender;
    }

    public int getMinimumLevel() {
        return minimumLevel;
    }

    public ItemType getItemType() {
        return itemType;
    }

    // Returns 0 when range was never set. Callers must check hasRange() to tell that case from an
    // explicit 0.
    public int getRange() {
        return range;
    }

    public boolean hasRange() {
        return hasRange;
    }

    // Returns null when no spell info was set; check hasSpellInfo() first.
    public SpellInfo getSpellInfo() {
        return spellInfo;
    }

    public boolean hasSpellInfo() {
        return hasSpellInfo;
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

    // Returns null when the name is absent; hasName() is the reliable test.
    public String getName() {
        return name;
    }

    public boolean hasName() {
        return hasName;
    }

    // Lists the required fields in field-number order and then only the optional fields whose
    // flags are set. Nested messages appear through their own toString.
    public String toString() {
        String retValue = "";
        retValue += getClass().getName() + "(";
        retValue += "userItemId = " + this.userItemId + "   ";
        retValue += "itemId = " + this.itemId + "   ";
        retValue += "itemWidth = " + this.itemWidth + "   ";
        retValue += "itemHeight = " + this.itemHeight + "   ";
        retValue += "itemSlot = " + this.itemSlot + "   ";
        retValue += "allowedItemSlot = " + this.allowedItemSlot + "   ";
        retValue += "raceType = " + this.raceType + "   ";
        retValue += "gender = " + this.gender + "   ";
        retValue += "minimumLevel = " + this.minimumLevel + "   ";
        retValue += "itemType = " + this.itemType + "   ";
        // These guards keep unset optional fields out of the text, so their default values are
        // never shown as if they had been received.
        if (hasRange) {
            retValue += "range = " + this.range + "   ";
        }
        if (hasSpellInfo) {
            retValue += "spellInfo = " + this.spellInfo + "   ";
        }
        if (hasImageId) {
            retValue += "imageId = " + this.imageId + "   ";
        }
        if (hasColorOverlay) {
            retValue += "colorOverlay = " + this.colorOverlay + "   ";
        }
        if (hasHslModifier) {
            retValue += "hslModifier = " + this.hslModifier + "   ";
        }
        if (hasName) {
            retValue += "name = " + this.name + "   ";
        }
        retValue += ")";
        return retValue;
    }

    // Gives the encoded byte count of this record's fields, excluding any outer length prefix. The
    // scalar terms come first and the nested terms come from computeNestedMessageSize. Because the
    // result is a plain sum, the order of terms need not match the write order.
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberUserItemId, userItemId);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberItemId, itemId);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberItemWidth, itemWidth);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberItemHeight, itemHeight);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMinimumLevel, minimumLevel);
        // An optional field adds bytes only when its flag is set, matching the guards in
        // writeFields. If the two sets of guards ever disagree, the declared size and the written
        // bytes will differ.
        if (hasRange) {
            totalSize += ComputeSizeUtil.computeIntSize(fieldNumberRange, range);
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
        if (hasName) {
            totalSize += ComputeSizeUtil.computeStringSize(fieldNumberName, name);
        }
        // Nested messages are counted separately because each term needs the child's own
        // computeSize to account for its length header.
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    // Sizes each nested message from its field tag and the child's own computeSize. The five
    // required children are always counted and dereferenced, so none of them may be null; setting
    // one to null through the builder fails here.
    private int computeNestedMessageSize() {
        int messageSize = 0;
        messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberItemSlot, itemSlot.computeSize());
        messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberAllowedItemSlot, allowedItemSlot.computeSize());
        messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberRaceType, raceType.computeSize());
        messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberGender, gender.computeSize());
        messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberItemType, itemType.computeSize());
        // spellInfo is the only optional nested field, so it is the only nested term behind a
        // flag.
        if (hasSpellInfo) {
            messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberSpellInfo, spellInfo.computeSize());
        }
        return messageSize;
    }

    // Writes the fields in ascending field-number order, then calls writeData to flush what was
    // queued. Each nested child is written as writeMessage with its size, followed by the child's
    // own writeFields. That pair must stay together and in this order, or the length header will
    // not describe the bytes that follow it.
    public void writeFields(OutputWriter writer) throws IOException {
        writer.writeLong(fieldNumberUserItemId, userItemId);
        writer.writeInt(fieldNumberItemId, itemId);
        writer.writeInt(fieldNumberItemWidth, itemWidth);
        writer.writeInt(fieldNumberItemHeight, itemHeight);
        // The header carries itemSlot.computeSize(), so the child's bytes that follow must match
        // that count exactly.
        writer.writeMessage(fieldNumberItemSlot, itemSlot.computeSize());
        itemSlot.writeFields(writer);
        writer.writeMessage(fieldNumberAllowedItemSlot, allowedItemSlot.computeSize());
        allowedItemSlot.writeFields(writer);
        writer.writeMessage(fieldNumberRaceType, raceType.computeSize());
        raceType.writeFields(writer);
        writer.writeMessage(fieldNumberGender, gender.computeSize());
        gender.writeFields(writer);
        // minimumLevel (9) sits between gender (8) and itemType (10) so the emitted tags keep
        // rising. The parser accepts any order, so this keeps the output in ascending tag order
        // rather than being needed for decoding.
        writer.writeInt(fieldNumberMinimumLevel, minimumLevel);
        writer.writeMessage(fieldNumberItemType, itemType.computeSize());
        itemType.writeFields(writer);
        // Optional scalars are written only when their flags are set, matching computeSize.
        if (hasRange) {
            writer.writeInt(fieldNumberRange, range);
        }
        if (hasSpellInfo) {
            writer.writeMessage(fieldNumberSpellInfo, spellInfo.computeSize());
            spellInfo.writeFields(writer);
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
        if (hasName) {
            writer.writeString(fieldNumberName, name);
        }
        // Runs once after every field has been queued. The nested writeFields calls above receive
        // the same writer.
        writer.writeData();
    }

    // Reads field numbers until getNextFieldNumber returns zero or less, then builds. Because
    // build() runs the required-field check, input missing any of the ten required tags throws
    // UninitializedMessageException rather than returning a partial record.
    static UserItem parseFields(InputReader reader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(reader);
        final UserItem.Builder builder = UserItem.newBuilder();
        // A field seen twice is simply applied twice. Each setter overwrites the previous value,
        // so the last occurrence wins.
        while (nextFieldNumber > 0) {
            if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
                // populateBuilderWithField returned false, meaning the tag is not one of this
                // type's sixteen. This call consumes that field's content according to its wire
                // type, so the next getNextFieldNumber starts at the following tag. For example,
                // for tags 1, 2, 17, 3, the call skips 17 and parsing continues at 3.
                reader.getPreviousTagDataTypeAndReadContent();
            }
            nextFieldNumber = getNextFieldNumber(reader);
        }
        return builder.build();
    }

    // Kept as a separate static method so nested parsing in populateBuilderWithField can call it
    // with an inner reader.
    static int getNextFieldNumber(InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }

    // Reads one field whose tag was already consumed and stores it in the builder. Returns true if
    // the number is known and false otherwise. The false result is the signal callers use to skip
    // a field or, for nested loops, to stop reading.
    static boolean populateBuilderWithField(InputReader reader, UserItem.Builder builder, int fieldNumber) throws IOException {
        switch (fieldNumber) {
            // Scalar fields are read with the matching reader method and stored through the
            // setter, which also sets the has-flag.
            case fieldNumberUserItemId:
                builder.setUserItemId(reader.readLong(fieldNumberUserItemId));
                return true;
            case fieldNumberItemId:
                builder.setItemId(reader.readInt(fieldNumberItemId));
                return true;
            case fieldNumberItemWidth:
                builder.setItemWidth(reader.readInt(fieldNumberItemWidth));
                return true;
            case fieldNumberItemHeight:
                builder.setItemHeight(reader.readInt(fieldNumberItemHeight));
                return true;
            case fieldNumberItemSlot:
                // readMessages returns a Vector of raw byte arrays, one for each embedded ItemSlot
                // found here. Each array is decoded on its own below.
                Vector vcItemSlot = reader.readMessages(fieldNumberItemSlot);
                for (int i = 0; i < vcItemSlot.size(); i++) {
                    byte[] eachBinData = (byte[]) vcItemSlot.elementAt(i);
                    ItemSlot.Builder builderItemSlot = ItemSlot.newBuilder();
                    // A separate reader over just this child's bytes keeps the nested parse from
                    // consuming fields that belong to the outer record. It uses the same shared
                    // unknown-tag handler.
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolItemSlot = true;
                    // Loops until ItemSlot.populateBuilderWithField returns false. Unlike
                    // parseFields, nothing is skipped here: the first field that ItemSlot does not
                    // recognize ends the child.
                    while (boolItemSlot) {
                        int nestedFieldItemSlot = getNextFieldNumber(innerInputReader);
                        boolItemSlot = ItemSlot.populateBuilderWithField(innerInputReader, builderItemSlot, nestedFieldItemSlot);
                    }
                    eachBinData = null;
                    // If the Vector holds several children, each is built and set in turn, so only
                    // the last one is kept. Building also applies ItemSlot's own checks.
                    builder.setItemSlot(builderItemSlot.build());
                }
                return true;
            case fieldNumberAllowedItemSlot:
                // Same decoding pattern as itemSlot, but stored as allowedItemSlot. Both use the
                // ItemSlot type and differ only by tag 6.
                Vector vcAllowedItemSlot = reader.readMessages(fieldNumberAllowedItemSlot);
                for (int i = 0; i < vcAllowedItemSlot.size(); i++) {
                    byte[] eachBinData = (byte[]) vcAllowedItemSlot.elementAt(i);
                    ItemSlot.Builder builderAllowedItemSlot = ItemSlot.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolAllowedItemSlot = true;
                    while (boolAllowedItemSlot) {
                        int nestedFieldAllowedItemSlot = getNextFieldNumber(innerInputReader);
                        boolAllowedItemSlot = ItemSlot.populateBuilderWithField(innerInputReader, builderAllowedItemSlot, nestedFieldAllowedItemSlot);
                    }
                    eachBinData = null;
                    builder.setAllowedItemSlot(builderAllowedItemSlot.build());
                }
                return true;
            case fieldNumberRaceType:
                // RaceType, Gender, ItemType and SpellInfo below repeat the same steps: split into
                // byte arrays, parse each with its own reader and the child's
                // populateBuilderWithField, and keep the last child built.
                Vector vcRaceType = reader.readMessages(fieldNumberRaceType);
                for (int i = 0; i < vcRaceType.size(); i++) {
                    byte[] eachBinData = (byte[]) vcRaceType.elementAt(i);
                    RaceType.Builder builderRaceType = RaceType.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolRaceType = true;
                    while (boolRaceType) {
                        int nestedFieldRaceType = getNextFieldNumber(innerInputReader);
                        boolRaceType = RaceType.populateBuilderWithField(innerInputReader, builderRaceType, nestedFieldRaceType);
                    }
                    eachBinData = null;
                    builder.setRaceType(builderRaceType.build());
                }
                return true;
            case fieldNumberGender:
                Vector vcGender = reader.readMessages(fieldNumberGender);
                for (int i = 0; i < vcGender.size(); i++) {
                    byte[] eachBinData = (byte[]) vcGender.elementAt(i);
                    Gender.Builder builderGender = Gender.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolGender = true;
                    while (boolGender) {
                        int nestedFieldGender = getNextFieldNumber(innerInputReader);
                        boolGender = Gender.populateBuilderWithField(innerInputReader, builderGender, nestedFieldGender);
                    }
                    eachBinData = null;
                    builder.setGender(builderGender.build());
                }
                return true;
            case fieldNumberMinimumLevel:
                builder.setMinimumLevel(reader.readInt(fieldNumberMinimumLevel));
                return true;
            case fieldNumberItemType:
                Vector vcItemType = reader.readMessages(fieldNumberItemType);
                for (int i = 0; i < vcItemType.size(); i++) {
                    byte[] eachBinData = (byte[]) vcItemType.elementAt(i);
                    ItemType.Builder builderItemType = ItemType.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolItemType = true;
                    while (boolItemType) {
                        int nestedFieldItemType = getNextFieldNumber(innerInputReader);
                        boolItemType = ItemType.populateBuilderWithField(innerInputReader, builderItemType, nestedFieldItemType);
                    }
                    eachBinData = null;
                    builder.setItemType(builderItemType.build());
                }
                return true;
            case fieldNumberRange:
                builder.setRange(reader.readInt(fieldNumberRange));
                return true;
            case fieldNumberSpellInfo:
                // Setting spellInfo here also sets hasSpellInfo, so a received spell info is
                // written back on re-encoding even though the field is optional.
                Vector vcSpellInfo = reader.readMessages(fieldNumberSpellInfo);
                for (int i = 0; i < vcSpellInfo.size(); i++) {
                    byte[] eachBinData = (byte[]) vcSpellInfo.elementAt(i);
                    SpellInfo.Builder builderSpellInfo = SpellInfo.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolSpellInfo = true;
                    while (boolSpellInfo) {
                        int nestedFieldSpellInfo = getNextFieldNumber(innerInputReader);
                        boolSpellInfo = SpellInfo.populateBuilderWithField(innerInputReader, builderSpellInfo, nestedFieldSpellInfo);
                    }
                    eachBinData = null;
                    builder.setSpellInfo(builderSpellInfo.build());
                }
                return true;
            case fieldNumberImageId:
                builder.setImageId(reader.readInt(fieldNumberImageId));
                return true;
            case fieldNumberColorOverlay:
                builder.setColorOverlay(reader.readLong(fieldNumberColorOverlay));
                return true;
            case fieldNumberHslModifier:
                builder.setHslModifier(reader.readInt(fieldNumberHslModifier));
                return true;
            case fieldNumberName:
                builder.setName(reader.readString(fieldNumberName));
                return true;
            default:
                // An unknown number, or the zero or negative value that marks the end, lands here.
                // The caller decides whether to skip the field or stop.
                return false;
        }
    }

    // Static setter: the new handler applies to every later parse of this type in the process, not
    // just to one call.
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        UserItem.unknownTagHandler = unknownTagHandler;
    }

    // Decodes a whole byte array as one record with no length prefix. Any required field missing
    // from the data throws at build time.
    public static UserItem parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    // Reads the stream until the reader reports no further field. It is suited to a stream that
    // holds exactly one record.
    public static UserItem parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    // For streams carrying several records back to back. It reads the size prefix first, then
    // limits the reader to that many bytes, so the next record's bytes remain in the stream.
    public static UserItem parseDelimitedFrom(InputStream inputStream) throws IOException {
        // The prefix must be read before the InputReader is created. Otherwise the size bytes
        // would be taken as a field tag.
        final int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
    }

    // Mutable collector that accepts values in any order and any number of times. Every setter
    // stores the value, raises its has-flag and returns this for chaining.
    public static class Builder {
        private long userItemId;
        /**
         * Every flag starts false, so build() on a fresh builder fails the required-field check
         * until all ten required setters have run.
         */
        private boolean hasUserItemId = false;
        private int itemId;
        private boolean hasItemId = false;
        private int itemWidth;
        private boolean hasItemWidth = false;
        private int itemHeight;
        private boolean hasItemHeight = false;
        private ItemSlot itemSlot;
        private boolean hasItemSlot = false;
        private ItemSlot allowedItemSlot;
        private boolean hasAllowedItemSlot = false;
        private RaceType raceType;
        private boolean hasRaceType = false;
        private Gender gender;
        private boolean hasGender = false;
        private int minimumLevel;
        private boolean hasMinimumLevel = false;
        private ItemType itemType;
        private boolean hasItemType = false;
        private int range;
        private boolean hasRange = false;
        private SpellInfo spellInfo;
        private boolean hasSpellInfo = false;
        private int imageId;
        private boolean hasImageId = false;
        private long colorOverlay;
        private boolean hasColorOverlay = false;
        private int hslModifier;
        private boolean hasHslModifier = false;
        private String name;
        private boolean hasName = false;

        /**
         * Private, so instances come only from UserItem.newBuilder().
         */
        private Builder() {
        }

        /**
         * Setting a value again overwrites the earlier one and leaves the flag true. No setter
         * ever clears a flag.
         */
        public Builder setUserItemId(long userItemId) {
            this.userItemId = userItemId;
            hasUserItemId = true;
            return this;
        }

        public Builder setItemId(int itemId) {
            this.itemId = itemId;
            hasItemId = true;
            return this;
        }

        public Builder setItemWidth(int itemWidth) {
            this.itemWidth = itemWidth;
            hasItemWidth = true;
            return this;
        }

        public Builder setItemHeight(int itemHeight) {
            this.itemHeight = itemHeight;
            hasItemHeight = true;
            return this;
        }

        /**
         * Accepts null and still marks the field present. The record then builds, but computeSize
         * and writeFields dereference it and fail, so pass a real ItemSlot.
         */
        public Builder setItemSlot(ItemSlot itemSlot) {
            this.itemSlot = itemSlot;
            hasItemSlot = true;
            return this;
        }

        public Builder setAllowedItemSlot(ItemSlot allowedItemSlot) {
            this.allowedItemSlot = allowedItemSlot;
            hasAllowedItemSlot = true;
            return this;
        }

        public Builder setRaceType(RaceType raceType) {
            this.raceType = raceType;
            hasRaceType = true;
            return this;
        }

        public Builder setGender(Gender gender) {
            this.gender = gender;
            hasGender = true;
            return this;
        }

        public Builder setMinimumLevel(int minimumLevel) {
            this.minimumLevel = minimumLevel;
            hasMinimumLevel = true;
            return this;
        }

        public Builder setItemType(ItemType itemType) {
            this.itemType = itemType;
            hasItemType = true;
            return this;
        }

        /**
         * Setting the value, even to 0, makes range present, so it will be written, sized and
         * shown by toString.
         */
        public Builder setRange(int range) {
            this.range = range;
            hasRange = true;
            return this;
        }

        public Builder setSpellInfo(SpellInfo spellInfo) {
            this.spellInfo = spellInfo;
            hasSpellInfo = true;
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

        /**
         * A null name still raises hasName. Whether computeSize and writeString accept null
         * depends on the runtime library, so avoid passing it.
         */
        public Builder setName(String name) {
            this.name = name;
            hasName = true;
            return this;
        }

        /**
         * Each call creates a new UserItem from the builder's current state. The builder stays
         * usable afterwards, and a later build reflects any values set since.
         */
        public UserItem build() {
            return new UserItem(this);
        }
    }
}
