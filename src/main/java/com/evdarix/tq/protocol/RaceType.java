/*
 * Wraps one required int code in an immutable message and converts it to and from the protocol
 * buffers wire format with the javame protobuf library. The Builder records the code and a
 * presence flag. build throws UninitializedMessageException if the code was never set, so input
 * without field 1 fails instead of yielding 0. The nested RaceTypeEnum names the codes 1 to 3.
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

public final class RaceType extends AbstractOutputWriter {
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    private static final int fieldNumberRaceType = 1;
    private final int raceType;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    /**
     * Plain int constants; raceType is not checked against them, so getRaceType may return any int
     * read from the wire.
     */
    public static class RaceTypeEnum {
        public static int DAY = 1;
        public static int NIGHT = 2;
        public static int ALL_RACES = 3;
        
        /**
         * The cases are literals matching the constants above; 2 gives "NIGHT", and any code
         * outside 1 to 3 gives an empty string.
         */
        public static String getStringValue(int enumValue) {
            String enumStringValue = "";
            switch (enumValue) {
            case 1:
                enumStringValue = "DAY";
                break;
            case 2:
                enumStringValue = "NIGHT";
                break;
            case 3:
                enumStringValue = "ALL_RACES";
                break;
            }
            return enumStringValue;
        }
    }
    
    private RaceType(Builder builder) {
        // If setRaceType was never called, construction fails, and the exception text ends "
        // raceType:false".
        if (!builder.hasRaceType) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " raceType:" + builder.hasRaceType);
        }
        this.raceType = builder.raceType;
    }
    
    public int getRaceType() {
        return raceType;
    }
    
    public String toString() {
        String retValue = "";
        retValue += (this.getClass().getName() + "(");
        // For code 3 this gives "com.evdarix.tq.protocol.RaceType(raceType = 3   )".
        retValue += "raceType = " + this.raceType + "   ";
        return retValue + ")";
    }
    
    /**
     * For codes 1 to 3 this is 2 bytes, one tag byte and one varint byte, and the field counts
     * even when its value is 0.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeIntSize(1, raceType);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }
    
    private int computeNestedMessageSize() {
        int messageSize = 0;
        
        return messageSize;
    }
    
    /**
     * Written without a presence test, because the constructor guarantees the field is set.
     */
    public void writeFields(OutputWriter output) throws IOException {
        output.writeInt(1, raceType);
        output.writeData();
    }
    
    /**
     * Reads field numbers until a non-positive one, and build throws if field 1 never came, so
     * empty input ends in an exception.
     */
    static RaceType parseFields(InputReader inputReader) throws IOException {
        int fieldNumber = getNextFieldNumber(inputReader);
        Builder builder = RaceType.newBuilder();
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
    
    static boolean populateBuilderWithField(InputReader inputReader, RaceType.Builder builder, int fieldNumber) throws IOException {
        switch (fieldNumber) {
        case 1:
            builder.setRaceType(inputReader.readInt(fieldNumber));
            return true;
        }
        // false makes parseFields skip the field's content.
        return false;
    }
    
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        RaceType.unknownTagHandler = unknownTagHandler;
    }
    
    public static class Builder {
        private int raceType;
        private boolean hasRaceType = false;
        
        private Builder() {
        }
        
        public Builder setRaceType(int raceType) {
            this.raceType = raceType;
            hasRaceType = true;
            return this;
        }
        
        public RaceType build() {
            return new RaceType(this);
        }
    }
    
    public static RaceType parseFrom(byte[] bytes) throws IOException {
        return RaceType.parseFields(new InputReader(bytes, RaceType.unknownTagHandler));
    }
    
    public static RaceType parseFrom(InputStream inputStream) throws IOException {
        return RaceType.parseFields(new InputReader(inputStream, RaceType.unknownTagHandler));
    }
    
    /**
     * Reads a length prefix and caps the reader at that many bytes, so the parse stops at this
     * message's end even when more data follows on the stream.
     */
    public static RaceType parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
        return RaceType.parseFields(new InputReader(delimitedInputStream, RaceType.unknownTagHandler));
    }
}
