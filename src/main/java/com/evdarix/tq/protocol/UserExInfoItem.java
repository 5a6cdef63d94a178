/*
 * Immutable protocol-buffer message, built on the JavaME protobuf library, that carries a required
 * item id, a required nested ItemSlot message, and three optional numeric fields. Instances come
 * only from Builder.build(), which throws UninitializedMessageException unless itemId and itemSlot
 * were both set. Serialization uses computeSize, which includes the length-prefixed nested slot,
 * and then writeFields, which emits fields in the order 1, 2, 3, 4, 5. Parsing goes through
 * parseFrom or parseDelimitedFrom into parseFields, which feeds each field number to
 * populateBuilderWithField. Every parse, including the inner ItemSlot readers, shares the static
 * unknownTagHandler.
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

public final class UserExInfoItem extends AbstractOutputWriter {
    private static final int fieldNumberItemId = 1;
    private static final int fieldNumberItemSlot = 2;
    private static final int fieldNumberImageId = 3;
    private static final int fieldNumberColorOverlay = 4;
    private static final int fieldNumberHslModifier = 5;
    /**
     * Static and shared by every InputReader this class creates, including the nested ItemSlot
     * readers, so setUnknownTagHandler changes the behaviour of all later parses.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    private final int itemId;
    private final ItemSlot itemSlot;
    private final int imageId;
    /**
     * The has-flags separate "unset" from a real zero. When a flag is false, the getter returns 0
     * and the field is left out of toString, computeSize and writeFields.
     */
    private final boolean hasImageId;
    private final long colorOverlay;
    private final boolean hasColorOverlay;
    private final int hslModifier;
    private final boolean hasHslModifier;

    public static Builder newBuilder() {
        return new Builder();
    }

    private UserExInfoItem(Builder builder) {
        // Only itemId and itemSlot are required. For example, a builder with just itemId set fails
        // with a message ending "itemId:true itemSlot:false".
        if (builder.hasItemId && builder.hasItemSlot) {
            this.itemId = builder.itemId;
            this.itemSlot = builder.itemSlot;
            this.imageId = builder.imageId;
            this.hasImageId = builder.hasImageId;
            this.colorOverlay = builder.colorOverlay;
            this.hasColorOverlay = builder.hasColorOverlay;
            this.hslModifier = builder.hslModifier;
            this.hasHslModifier = builder.hasHslModifier;
        } else {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  itemId:" + builder.hasItemId + " itemSlot:" + builder.hasItemSlot);
        }
    }

    public int getItemId() {
        return this.itemId;
    }

    public ItemSlot getItemSlot() {
        return this.itemSlot;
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
     * Optional fields appear only when their flag is set, and itemSlot is printed through its own
     * toString.
     */
    public String toString() {
        String retValue = "";
        retValue = retValue + this.getClass().getName() + "(";
        retValue = retValue + "itemId = " + this.itemId + "   ";
        retValue = retValue + "itemSlot = " + this.itemSlot + "   ";
        if (this.hasImageId) {
            retValue = retValue + "imageId = " + this.imageId + "   ";
        }

        if (this.hasColorOverlay) {
            retValue = retValue + "colorOverlay = " + this.colorOverlay + "   ";
        }

        if (this.hasHslModifier) {
            retValue = retValue + "hslModifier = " + this.hslModifier + "   ";
        }

        retValue = retValue + ")";
        return retValue;
    }

    public int computeSize() {
        int totalSize = 0;
        // itemId is counted unconditionally because build() guarantees it was set. The literal
        // field numbers match the fieldNumber constants above.
        totalSize += ComputeSizeUtil.computeIntSize(1, this.itemId);
        if (this.hasImageId) {
            totalSize += ComputeSizeUtil.computeIntSize(3, this.imageId);
        }

        if (this.hasColorOverlay) {
            totalSize += ComputeSizeUtil.computeLongSize(4, this.colorOverlay);
        }

        if (this.hasHslModifier) {
            totalSize += ComputeSizeUtil.computeIntSize(5, this.hslModifier);
        }

        // The nested slot is sized separately because its entry needs a tag and a length prefix in
        // addition to the slot's own encoded bytes.
        totalSize += this.computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int messageSize = 0;
        // computeMessageSize receives the slot's body size n and accounts for field 2's tag, the
        // length varint and the n bytes.
        messageSize += ComputeSizeUtil.computeMessageSize(2, this.itemSlot.computeSize());
        return messageSize;
    }

    public void writeFields(OutputWriter writer) throws IOException {
        writer.writeInt(1, this.itemId);
        // The header written here declares a length of itemSlot.computeSize(), and the next call
        // writes that body. The two must describe the same bytes, or a reader would split the
        // stream in the wrong place.
        writer.writeMessage(2, this.itemSlot.computeSize());
        this.itemSlot.writeFields(writer);
        if (this.hasImageId) {
            writer.writeInt(3, this.imageId);
        }

        if (this.hasColorOverlay) {
            writer.writeLong(4, this.colorOverlay);
        }

        if (this.hasHslModifier) {
            writer.writeInt(5, this.hslModifier);
        }

        writer.writeData();
    }

    /**
     * Reads field numbers until a non-positive one signals the end, handing each to
     * populateBuilderWithField. A repeated scalar field simply overwrites the earlier value. The
     * final build() throws if field 1 or field 2 never appeared.
     */
    static UserExInfoItem parseFields(InputReader reader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(reader);
        Builder builder = newBuilder();

        for(; nextFieldNumber > 0; nextFieldNumber = getNextFieldNumber(reader)) {
            boolean found = populateBuilderWithField(reader, builder, nextFieldNumber);
            if (!found) {
                // For an unrecognised field number, this call consumes that field's content so
                // that the next getNextFieldNumber starts at the following tag.
                reader.getPreviousTagDataTypeAndReadContent();
            }
        }

        return builder.build();
    }

    static int getNextFieldNumber(InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }

    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
        boolean fieldFound = true;
        Vector itemSlotBytes;
        switch(fieldNumber) {
            case 1:
                builder.setItemId(reader.readInt(fieldNumber));
                break;
            case 2:
                // Returns the raw bytes of each embedded field-2 message as byte arrays in a
                // Vector.
                itemSlotBytes = reader.readMessages(2);

                // Each embedded ItemSlot is parsed from its raw bytes; the last one is kept.
                for(int i = 0; i < itemSlotBytes.size(); ++i) {
                    byte[] itemData = (byte[])itemSlotBytes.elementAt(i);
                    ItemSlot.Builder builderItemSlot = ItemSlot.newBuilder();
                    InputReader innerInputReader = new InputReader(itemData, unknownTagHandler);
                    int nestedFieldItemSlot;

                    // Fetches a field number and passes it to ItemSlot.populateBuilderWithField,
                    // repeating until that method first returns false for the number it was given.
                    for(boolean boolItemSlot = true; boolItemSlot; boolItemSlot = ItemSlot.populateBuilderWithField(innerInputReader, builderItemSlot, nestedFieldItemSlot)) {
                        nestedFieldItemSlot = getNextFieldNumber(innerInputReader);
                    }
                    itemData = null;

                    // Each element is turned into a complete ItemSlot with its own build(), so any
                    // requirement ItemSlot enforces applies per element.
                    builder.setItemSlot(builderItemSlot.build());
                }
                break;
            case 3:
                builder.setImageId(reader.readInt(fieldNumber));
                break;
            case 4:
                builder.setColorOverlay(reader.readLong(fieldNumber));
                break;
            case 5:
                builder.setHslModifier(reader.readInt(fieldNumber));
                break;
            default:
                // Returning false tells parseFields to skip this field's content instead of
                // failing.
                fieldFound = false;
        }

        return fieldFound;
    }

    /**
     * Replaces the shared static handler for every later parse started from this class; parses
     * already in progress keep the reader they were given.
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        UserExInfoItem.unknownTagHandler = unknownTagHandler;
    }

    public static UserExInfoItem parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    public static UserExInfoItem parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /**
     * The leading size prefix is read first, and DelimitedInputStream limits parsing to that many
     * bytes. This lets several messages be read back to back from one stream.
     */
    public static UserExInfoItem parseDelimitedFrom(InputStream inputStream) throws IOException {
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedSize), unknownTagHandler));
    }

    /**
     * Collects field values together with their presence flags. Setters return this for chaining,
     * and calling a setter again keeps only the latest value.
     */
    public static class Builder {
        private int itemId;
        private ItemSlot itemSlot;
        private int imageId;
        private long colorOverlay;
        private int hslModifier;
        private boolean hasItemId = false;
        private boolean hasItemSlot = false;
        private boolean hasImageId = false;
        private boolean hasColorOverlay = false;
        private boolean hasHslModifier = false;

        private Builder() {
        }

        public Builder setItemId(int itemId) {
            this.itemId = itemId;
            this.hasItemId = true;
            return this;
        }

        public Builder setItemSlot(ItemSlot itemSlot) {
            this.itemSlot = itemSlot;
            this.hasItemSlot = true;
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
         * The constructor copies the builder's values into final fields, so later setter calls on
         * this builder do not change an already built message. The ItemSlot object itself is
         * shared by reference.
         */
        public UserExInfoItem build() {
            return new UserExInfoItem(this);
        }
    }
}
