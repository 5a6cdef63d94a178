/*
 * Holds an immutable armor record of three required integers (minimum armor, maximum armor and an
 * armor type code) and converts it to and from the protocol-buffer wire format through the javame
 * protobuf library. Values come in through the Builder or through the parse methods. The parse
 * methods read tagged fields one at a time into a Builder, and build then makes the private
 * constructor check the Builder's set flags. Going out, computeSize gives the encoded length and
 * writeFields emits the three fields in field-number order. One static UnknownTagHandler is shared
 * by every parse of this class.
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

public final class ArmorInfo extends AbstractOutputWriter {
    /**
     * Wire field numbers. The same constants drive sizing, writing and the parse switch, so they
     * must match the field numbers the peer uses for this message.
     */
    private final static int fieldNumberMinArmor = 1;
    private final static int fieldNumberMaxArmor = 2;
    private final static int fieldNumberArmorType = 3;
    private final int minArmor;
    private final int maxArmor;
    private final int armorType;
    /**
     * Shared by every InputReader this class creates; replacing it through setUnknownTagHandler
     * affects only readers created afterwards.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    public static class ArmorType {

        public static int HELMET = 1;
        public static int CUIRASS = 2;
        public static int GAUNTLETS = 3;
        public static int GREAVE = 4;
        public static int BOOTS = 5;
        public static int SHIELD = 6;
        public static int CAPE = 7;
        public static int DEFENSE_RING = 8;
        public static int DEFENCE_BRACELET = 9;

        /**
         * Matches on the literal codes 1 to 9, not on the fields above. Any other code, including
         * 0 or a negative, yields an empty string rather than null; for example 6 gives "SHIELD"
         * and 10 gives "".
         */
        public static String getStringValue(int value) {
            String retValue;
            switch (value) {
                case 1:
                    retValue = "HELMET";
                    break;
                case 2:
                    retValue = "CUIRASS";
                    break;
                case 3:
                    retValue = "GAUNTLETS";
                    break;
                case 4:
                    retValue = "GREAVE";
                    break;
                case 5:
                    retValue = "BOOTS";
                    break;
                case 6:
                    retValue = "SHIELD";
                    break;
                case 7:
                    retValue = "CAPE";
                    break;
                case 8:
                    retValue = "DEFENSE_RING";
                    break;
                case 9:
                    retValue = "DEFENCE_BRACELET";
                    break;
                default:
                    retValue = "";
                    break;
            }
            return retValue;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private ArmorInfo(Builder builder) {
        // All three fields are required. A Builder missing any of them, for example after parsing
        // input that lacked field 3, fails here, and the message shows which flags are false.
        if (builder.hasMinArmor == false || builder.hasMaxArmor == false || builder.hasArmorType == false) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " minArmor:" + builder.hasMinArmor + " maxArmor:" + builder.hasMaxArmor + " armorType:" + builder.hasArmorType);
        }
        this.minArmor = builder.minArmor;
        this.maxArmor = builder.maxArmor;
        this.armorType = builder.armorType;
    }

    public int getMinArmor() {
        return minArmor;
    }

    public int getMaxArmor() {
        return maxArmor;
    }

    public int getArmorType() {
        return armorType;
    }

    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "minArmor = " + minArmor + "   ";
        retValue += "maxArmor = " + maxArmor + "   ";
        retValue += "armorType = " + armorType + "   ";
        return retValue += ")";
    }

    /**
     * Under standard protobuf varint encoding, a field numbered below 16 with a value from 0 to
     * 127 costs one tag byte plus one value byte. So minArmor 3, maxArmor 7 and armorType 2 total
     * 6 bytes, while larger or negative values take more.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMinArmor, minArmor);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxArmor, maxArmor);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberArmorType, armorType);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    /**
     * Returns zero because no field of this message is itself a message.
     */
    private int computeNestedMessageSize() {
        int messageSize = 0;
        return messageSize;
    }

    /**
     * Writes fields in ascending field-number order and then calls writeData; when this message is
     * nested, the bytes written must add up to what computeSize reported for the length header.
     */
    public void writeFields(OutputWriter output) throws IOException {
        output.writeInt(fieldNumberMinArmor, minArmor);
        output.writeInt(fieldNumberMaxArmor, maxArmor);
        output.writeInt(fieldNumberArmorType, armorType);
        output.writeData();
    }

    /**
     * Reads tags until getNextFieldNumber returns a value that is not positive. A repeated tag
     * overwrites the earlier value, so the last one wins, and build then enforces the required
     * fields.
     */
    static ArmorInfo parseFields(InputReader calledClassInputReader) throws IOException {
        int nextId = getNextFieldNumber(calledClassInputReader);
        Builder calledClassBuilder = ArmorInfo.newBuilder();
        while (nextId > 0) {
            boolean boolIsComplexObject = populateBuilderWithField(calledClassInputReader, calledClassBuilder, nextId);
            if (boolIsComplexObject == false) {
                // The field was not handled here, so the reader consumes its content according to
                // the type of the tag just read, and the next call sees the following tag.
                calledClassInputReader.getPreviousTagDataTypeAndReadContent();
            }
            nextId = getNextFieldNumber(calledClassInputReader);
        }
        return calledClassBuilder.build();
    }

    static int getNextFieldNumber(InputReader calledClassInputReader) throws IOException {
        return calledClassInputReader.getNextFieldNumber();
    }

    /**
     * Returns true only when the field number is one of the three known fields and its value has
     * been read; false tells the caller the value is still unread.
     */
    static boolean populateBuilderWithField(InputReader calledClassInputReader, Builder calledClassBuilder, int nextFieldNumber) throws IOException {
        boolean isComplexObject = true;
        switch (nextFieldNumber) {
            case fieldNumberMinArmor:
                calledClassBuilder.setMinArmor(calledClassInputReader.readInt(fieldNumberMinArmor));
                break;
            case fieldNumberMaxArmor:
                calledClassBuilder.setMaxArmor(calledClassInputReader.readInt(fieldNumberMaxArmor));
                break;
            case fieldNumberArmorType:
                calledClassBuilder.setArmorType(calledClassInputReader.readInt(fieldNumberArmorType));
                break;
            default:
                isComplexObject = false;
                break;
        }
        return isComplexObject;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        ArmorInfo.unknownTagHandler = unknownTagHandler;
    }

    public static ArmorInfo parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    public static ArmorInfo parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /**
     * Reads a length prefix first and bounds the stream to that many bytes, so several messages
     * can follow one another on the same stream.
     */
    public static ArmorInfo parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
    }

    public static class Builder {

        /**
         * The flags tell an explicit zero apart from a field that was never set, since the int
         * fields also default to zero.
         */
        private boolean hasMinArmor = false;
        private boolean hasMaxArmor = false;
        private boolean hasArmorType = false;
        private int minArmor;
        private int maxArmor;
        private int armorType;

        private Builder() {
        }

        public Builder setMinArmor(int minArmor) {
            this.minArmor = minArmor;
            hasMinArmor = true;
            return this;
        }

        public Builder setMaxArmor(int maxArmor) {
            this.maxArmor = maxArmor;
            hasMaxArmor = true;
            return this;
        }

        public Builder setArmorType(int armorType) {
            this.armorType = armorType;
            hasArmorType = true;
            return this;
        }

        /**
         * Does not reset the Builder, so it can build again, and later setter calls do not change
         * an instance already built.
         */
        public ArmorInfo build() {
            return new ArmorInfo(this);
        }
    }
}
