/*
 * Holds an immutable protobuf message of two required values, a long sessionId and an int userId,
 * and converts it to and from bytes. Builder collects each value with a presence flag. The private
 * constructor, reached only through build, throws UninitializedMessageException if either flag is
 * unset, and parseFields reaches the same check after decoding. computeSize and writeFields always
 * include both fields, in field-number order. Each parse overload builds an InputReader with the
 * static unknownTagHandler.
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

public final class AndroidGetNonceRequest extends AbstractOutputWriter {

    private static final int fieldNumberSessionId = 1;
    private static final int fieldNumberUserId = 2;

    /**
     * Shared across every parse of this class; setUnknownTagHandler affects only readers created
     * after the call.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();


    private final long sessionId;
    private final int userId;

    public static Builder newBuilder() {
        return new Builder();
    }

    private AndroidGetNonceRequest(Builder builder) {
        // Checked before copying, so a builder lacking either value never yields an instance; the
        // message reports each flag, e.g. sessionId:false userId:true.
        if (!builder.hasSessionId || !builder.hasUserId) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
                    " sessionId:" + builder.hasSessionId + " userId:" + builder.hasUserId);
        }
        sessionId = builder.sessionId;
        userId = builder.userId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getUserId() {
        return userId;
    }

    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "sessionId = " + sessionId + "   ";
        retValue += "userId = " + userId + "   ";
        retValue += ")";
        return retValue;
    }

    /**
     * Both fields are always counted: sessionId 300 needs a tag byte plus a two-byte varint for 3,
     * and userId 7 needs 2, totalling 5.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int totalSize = 0;

        return totalSize;
    }

    /**
     * Writes exactly the fields computeSize measures, in the same order, and calls writeData after
     * the last one.
     */
    public void writeFields(OutputWriter writer) throws IOException {
        writer.writeLong(fieldNumberSessionId, sessionId);
        writer.writeInt(fieldNumberUserId, userId);

        writer.writeData();
    }

    /**
     * Loops while the reader reports a positive field number. A repeated field overwrites the
     * earlier value, so the last wins. Missing fields surface as UninitializedMessageException
     * from build.
     */
    static AndroidGetNonceRequest parseFields(InputReader reader) throws IOException {
        int fieldNumber = getNextFieldNumber(reader);
        Builder builder = AndroidGetNonceRequest.newBuilder();
        while (fieldNumber > 0) {
            boolean populatedBuilder = populateBuilderWithField(reader, builder, fieldNumber);
            if (!populatedBuilder) {
                // Unrecognised field: its content is read so the next tag is found correctly.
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
     * Field 1 is read as long and field 2 as int; anything else returns false so the caller
     * consumes that field.
     */
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
        boolean success = true;
        switch (fieldNumber) {
            case fieldNumberSessionId:
                builder.setSessionId(reader.readLong(fieldNumber));
                break;
            case fieldNumberUserId:
                builder.setUserId(reader.readInt(fieldNumber));
                break;
            default:
                success = false;
        }
        return success;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        AndroidGetNonceRequest.unknownTagHandler = unknownTagHandler;
    }

    public static AndroidGetNonceRequest parseFrom(byte[] byteArray) throws IOException {
        return parseFields(new InputReader(byteArray, unknownTagHandler));
    }

    public static AndroidGetNonceRequest parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /**
     * Reads the size prefix and bounds the parse by it, not by the end of the stream.
     */
    public static AndroidGetNonceRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
        return parseFields(new InputReader(delimitedInputStream, unknownTagHandler));
    }

    public static class Builder {

        private long sessionId;
        private int userId;

        private boolean hasSessionId = false;
        private boolean hasUserId = false;

        private Builder() {
        }

        /**
         * Setters may be repeated; build uses the latest values and can be called more than once.
         */
        public Builder setSessionId(long sessionId) {
            this.sessionId = sessionId;
            this.hasSessionId = true;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            this.hasUserId = true;
            return this;
        }

        public AndroidGetNonceRequest build() {
            return new AndroidGetNonceRequest(this);
        }

    }
}
