/*
 * Holds a pair of strings, str and value, as an immutable protobuf message in which both fields
 * are required. A Builder collects the two fields, and build() rejects a pair that lacks either
 * one. parseFrom and parseDelimitedFrom wrap their input in an InputReader and pass it to
 * parseFields, which reads tags until the input ends and routes each known field number to its
 * setter. computeSize and writeFields cover the same two fields in the same order, so the computed
 * size matches the bytes written.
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

public final class StringTableValue extends AbstractOutputWriter {

    /**
     * These are the field numbers on the wire. The parser's switch and the writer both use them,
     * so changing one breaks compatibility with data already encoded.
     */
    private static final int fieldNumberStr = 1;
    private static final int fieldNumberValue = 2;

    /**
     * Every parse of this class shares this handler, and each parse passes it to the InputReader
     * it creates.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final String str;
    private final String value;

    public static Builder newBuilder() { 
        return new Builder(); 
    }

    private StringTableValue(Builder builder) {
        // The check tests the has-flags and not the strings, so setStr(null) still counts as set.
        if (!builder.hasStr || !builder.hasValue) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +  " str:" + builder.hasStr + " value:" + builder.hasValue);
        }
        this.str = builder.str;
        this.value = builder.value;
    }


    public String getStr() {
        return str;
    }


    public String getValue() {
        return value;
    }



    public String toString() {
        String retValue = "";
        retValue =  retValue + this.getClass().getName() + "(";
        retValue = retValue + "str = " + this.str + "   ";
        retValue = retValue + "value = " + this.value + "   ";
        return retValue + ")";
    }

    public int computeSize() {
        int totalSize = 0;
        totalSize = totalSize + ComputeSizeUtil.computeStringSize(fieldNumberStr, str);
        totalSize = totalSize + ComputeSizeUtil.computeStringSize(fieldNumberValue, value);
        // This always adds zero, because the message has no nested messages.
        totalSize = totalSize + computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        return 0;
    }

    public void writeFields(OutputWriter output) throws IOException {
        output.writeString(fieldNumberStr, str);
        output.writeString(fieldNumberValue, value);
        output.writeData();
    }

    static StringTableValue parseFields(InputReader input) throws IOException {
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = StringTableValue.newBuilder();

        // Each pass consumes one field, known or unknown. The loop ends when the reader reports a
        // field number of zero or less, which marks the end of the input.
        while (fieldNumber > 0) {
            // Unknown fields are skipped
            if (!populateBuilderWithField(input, builder, fieldNumber)) {
                input.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(input);
        }

        // If either field never arrived, build throws UninitializedMessageException and names the
        // flag that is false. If a field arrives twice, the later value wins because the setter
        // overwrites.
        return builder.build();
    }

    static int getNextFieldNumber(InputReader input) throws IOException {
        return input.getNextFieldNumber();
    }

    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
        switch (fieldNumber) {
            // Returning true tells parseFields that this field's content was read. Returning false
            // leaves the content for parseFields to skip.
            case fieldNumberStr:
                builder.setStr(input.readString(fieldNumber));
                break;
            case fieldNumberValue:
                builder.setValue(input.readString(fieldNumber));
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * This replaces the handler for all later parses of this class. Readers already built keep the
     * handler they were given.
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        StringTableValue.unknownTagHandler = unknownTagHandler;
    }

    public static StringTableValue parseFrom(byte[] byteArray) throws IOException {
        InputReader inputReader = new InputReader(byteArray, unknownTagHandler);
        return StringTableValue.parseFields(inputReader);
    }

    public static StringTableValue parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return StringTableValue.parseFields(inputReader);
    }

    public static StringTableValue parseDelimitedFrom(InputStream inputStream) throws IOException {
        // The length prefix is read first, then the reader is limited to that many bytes, so a
        // following message on the same stream is left unread.
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, delimitedSize);
        InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
        return StringTableValue.parseFields(inputReader);
    }

    public static class Builder {
        private boolean hasStr = false;
        private boolean hasValue = false;

        private String str;
        private String value;


        private Builder() { }

        public Builder setStr(String str) {
            this.str = str;
            hasStr = true;
            return this;
        }


        public Builder setValue(String value) {
            this.value = value;
            hasValue = true;
            return this;
        }

        public StringTableValue build() {
            return new StringTableValue(this);
        }
    }
}
