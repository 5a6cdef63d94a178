/*
 * Holds an immutable message with two required fields, an int type code and a double value, and
 * converts it to and from the protocol buffers wire format with the javame protobuf library. The
 * nested PowerUpTypeEnum names the codes 1 to 12. The Builder collects values and presence flags,
 * and the private constructor it calls checks that both are present. So parsing input that lacks
 * either field fails there with UninitializedMessageException. Since every built instance has both
 * fields, computeSize, writeFields and toString use them without checks.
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

public final class PowerUp extends AbstractOutputWriter {
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    private static final int fieldNumberPowerUpType = 1;
    private final int powerUpType;
    private static final int fieldNumberValue = 2;
    private final double value;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    /**
     * Plain int constants rather than a Java enum; powerUpType is not checked against this set, so
     * any int read from the wire is kept.
     */
    public static class PowerUpTypeEnum {
        public static int HP_INC = 1;
        public static int HP_GEN = 2;
        public static int ENERGY_BONUS = 3;
        public static int ENERGY_GEN = 4;
        public static int STAMINA_INC = 5;
        public static int STAMINA_GEN = 6;
        public static int STRENGTH_INC = 7;
        public static int AGILITY_INC = 8;
        public static int SECRECY_INC = 9;
        public static int SPELLS_DMG_INC = 10;
        public static int ATTACK_DMG_INC = 11;
        public static int STORAGE_INC = 12;
        
        /**
         * The cases are number literals, not the constants above, so a constant and its case have
         * to change together; 7 gives "STRENGTH_INC", while 0, 13 or a negative code gives an
         * empty string.
         */
        public static String getStringValue(int enumValue) {
            String enumStringValue = "";
            switch (enumValue) {
            case 1:
                enumStringValue = "HP_INC";
                break;
            case 2:
                enumStringValue = "HP_GEN";
                break;
            case 3:
                enumStringValue = "ENERGY_BONUS";
                break;
            case 4:
                enumStringValue = "ENERGY_GEN";
                break;
            case 5:
                enumStringValue = "STAMINA_INC";
                break;
            case 6:
                enumStringValue = "STAMINA_GEN";
                break;
            case 7:
                enumStringValue = "STRENGTH_INC";
                break;
            case 8:
                enumStringValue = "AGILITY_INC";
                break;
            case 9:
                enumStringValue = "SECRECY_INC";
                break;
            case 10:
                enumStringValue = "SPELLS_DMG_INC";
                break;
            case 11:
                enumStringValue = "ATTACK_DMG_INC";
                break;
            case 12:
                enumStringValue = "STORAGE_INC";
                break;
            }
            return enumStringValue;
        }
    }
    
    private PowerUp(Builder builder) {
        // A missing field aborts construction, and the message shows each flag; with only the type
        // set it ends " powerUpType:true value:false".
        if (!builder.hasPowerUpType || !builder.hasValue) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " powerUpType:" + builder.hasPowerUpType + " value:" + builder.hasValue);
        }
        this.powerUpType = builder.powerUpType;
        this.value = builder.value;
    }
    
    public int getPowerUpType() {
        return powerUpType;
    }
    
    public double getValue() {
        return value;
    }
    
    /**
     * With type 7 and value 1.5 this gives "com.evdarix.tq.protocol.PowerUp(powerUpType = 7
     * value = 1.5   )".
     */
    public String toString() {
        String retValue = "";
        retValue += (this.getClass().getName() + "(");
        retValue += "powerUpType = " + this.powerUpType + "   ";
        retValue += "value = " + this.value + "   ";
        return retValue + ")";
    }
    
    /**
     * Both fields always count, even when zero; the double is stored as 8 fixed bytes plus a
     * one-byte tag, 9 for any value, and powerUpType adds a tag and a varint, 2 bytes for codes 1
     * to 12.
     */
    public int computeSize() {
        int totalSize = 0;
        
        totalSize += ComputeSizeUtil.computeIntSize(1, powerUpType);
        totalSize += ComputeSizeUtil.computeDoubleSize(2, value);
        totalSize += computeNestedMessageSize();
        
        return totalSize;
    }
    
    /**
     * There are no nested message fields, so this is always 0.
     */
    private int computeNestedMessageSize() {
        int messageSize = 0;
        
        return messageSize;
    }
    
    /**
     * Writes both fields with no presence test, which is valid because the constructor has already
     * required both.
     */
    public void writeFields(OutputWriter output) throws IOException {
        output.writeInt(1, powerUpType);
        output.writeDouble(2, value);
        output.writeData();
    }
    
    /**
     * Reads field numbers until a non-positive one; if either field never arrives, build throws,
     * so empty or partial input gives an exception rather than an object with default values.
     */
    static PowerUp parseFields(InputReader inputReader) throws IOException {
        int fieldNumber = getNextFieldNumber(inputReader);
        Builder builder = PowerUp.newBuilder();
        while (fieldNumber > 0) {
            boolean isFilled = populateBuilderWithField(inputReader, builder, fieldNumber);
            if (!isFilled) {
                // The field number is not handled here, so its content is read off the stream and
                // the next tag read stays aligned.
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
     * Returns true after reading field 1 or 2 and false for any other number; a field sent twice
     * keeps its last value.
     */
    static boolean populateBuilderWithField(InputReader inputReader, PowerUp.Builder builder, int fieldNumber) throws IOException {
        switch (fieldNumber) {
        case 1:
            builder.setPowerUpType(inputReader.readInt(fieldNumber));
            return true;
        case 2:
            builder.setValue(inputReader.readDouble(fieldNumber));
            return true;
        }
        return false;
    }
    
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        PowerUp.unknownTagHandler = unknownTagHandler;
    }
    
    public static class Builder {
        private int powerUpType;
        /**
         * The flags start false so the constructor can detect unset fields; after a failed build,
         * the same Builder can be completed and built again.
         */
        private boolean hasPowerUpType = false;
        private double value;
        private boolean hasValue = false;
        
        private Builder() {
        }
        
        public Builder setPowerUpType(int powerUpType) {
            this.powerUpType = powerUpType;
            hasPowerUpType = true;
            return this;
        }
        
        public Builder setValue(double value) {
            this.value = value;
            hasValue = true;
            return this;
        }
        
        public PowerUp build() {
            return new PowerUp(this);
        }
    }
    
    public static PowerUp parseFrom(byte[] bytes) throws IOException {
        return PowerUp.parseFields(new InputReader(bytes, PowerUp.unknownTagHandler));
    }
    
    public static PowerUp parseFrom(InputStream inputStream) throws IOException {
        return PowerUp.parseFields(new InputReader(inputStream, PowerUp.unknownTagHandler));
    }
    
    /**
     * Reads a length prefix and caps the reader at that many bytes, so the parse stops at this
     * message's end even when more data follows on the stream.
     */
    public static PowerUp parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
        return PowerUp.parseFields(new InputReader(delimitedInputStream, PowerUp.unknownTagHandler));
    }
}
