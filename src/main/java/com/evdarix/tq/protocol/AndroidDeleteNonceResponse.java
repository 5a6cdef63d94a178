/*
 * Carries a single required boolean, success, as an immutable protobuf message, using the same
 * build, write and parse path as the other messages here. The private constructor refuses a
 * builder whose setSuccess was never called, so false must still be set explicitly. Decoding input
 * that lacks field 1 throws UninitializedMessageException. The parse methods pass the static
 * unknownTagHandler to each InputReader they create.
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

public final class AndroidDeleteNonceResponse extends AbstractOutputWriter {

    private static final int fieldNumberSuccess = 1;

    /**
     * One handler for all parses of this class, replaceable through setUnknownTagHandler for
     * readers created later.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();


    private final boolean success;

    public static Builder newBuilder() {
        return new Builder();
    }

    private AndroidDeleteNonceResponse(Builder builder) {
        // Presence is checked, not the value: a builder set to false passes, and an untouched one
        // throws.
        if (!builder.hasSuccess) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
                    " success:" + builder.hasSuccess);
        }
        success = builder.success;
    }

    public boolean getSuccess() {
        return success;
    }

    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "success = " + success + "   ";
        retValue += ")";
        return retValue;
    }

    /**
     * Field 1 as a boolean takes 2 bytes, one for the tag and one for the value, whether true or
     * false.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberSuccess, success);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int totalSize = 0;

        return totalSize;
    }

    public void writeFields(OutputWriter writer) throws IOException {
        writer.writeBoolean(fieldNumberSuccess, success);

        writer.writeData();
    }

    /**
     * Reads until the reader returns a non-positive field number. A repeated field 1 overwrites,
     * so its last value wins. An empty input throws from build.
     */
    static AndroidDeleteNonceResponse parseFields(InputReader reader) throws IOException {
        int fieldNumber = getNextFieldNumber(reader);
        Builder builder = AndroidDeleteNonceResponse.newBuilder();
        while (fieldNumber > 0) {
            boolean populatedBuilder = populateBuilderWithField(reader, builder, fieldNumber);
            if (!populatedBuilder) {
                // Field other than 1: its content is read here so parsing continues at the next
                // tag.
                reader.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(reader);
        }
        return builder.build();
    }

    static int getNextFieldNumber(InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }

    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
        // This local only tells whether the field number was recognised, and is unrelated to the
        // message's own success value.
        boolean success = true;
        switch (fieldNumber) {
            case fieldNumberSuccess:
                builder.setSuccess(reader.readBoolean(fieldNumber));
                break;
            default:
                success = false;
        }
        return success;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        AndroidDeleteNonceResponse.unknownTagHandler = unknownTagHandler;
    }

    public static AndroidDeleteNonceResponse parseFrom(byte[] byteArray) throws IOException {
        return parseFields(new InputReader(byteArray, unknownTagHandler));
    }

    public static AndroidDeleteNonceResponse parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /**
     * The length prefix is read first and bounds how much of the stream this parse uses.
     */
    public static AndroidDeleteNonceResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
        return parseFields(new InputReader(delimitedInputStream, unknownTagHandler));
    }

    public static class Builder {

        private boolean success;

        /**
         * Starts false so build can tell an unset value from an explicit false.
         */
        private boolean hasSuccess = false;

        private Builder() {
        }

        public Builder setSuccess(boolean success) {
            this.success = success;
            this.hasSuccess = true;
            return this;
        }

        public AndroidDeleteNonceResponse build() {
            return new AndroidDeleteNonceResponse(this);
        }

    }
}
