/*
 * Holds an immutable protobuf message of three required values: a long sessionId, an int userId
 * and a long nonce. It converts that message to and from bytes. Builder gathers the values with a
 * presence flag each, and build passes them to the private constructor, which throws
 * UninitializedMessageException unless all three flags are set. parseFields drives the same
 * builder from an InputReader, so decoding needs all three fields too. computeSize and writeFields
 * always emit all three in field-number order. The parse overloads pass the static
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

public final class AndroidDeleteNonceRequest extends AbstractOutputWriter {

    private static final int fieldNumberSessionId = 1;
    private static final int fieldNumberUserId = 2;
    private static final int fieldNumberNonce = 3;

    /**
     * Shared by every parse of this class; setUnknownTagHandler changes it only for readers
     * created afterwards.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();


    private final long sessionId;
    private final int userId;
    private final long nonce;

    public static Builder newBuilder() {
        return new Builder();
    }

    private AndroidDeleteNonceRequest(Builder builder) {
        // Any missing flag rejects the builder; with only setSessionId called, the message reads
        // sessionId:true userId:false nonce:false.
        if (!builder.hasSessionId || !builder.hasUserId || !builder.hasNonce) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
                    " sessionId:" + builder.hasSessionId + " userId:" + builder.hasUserId + " nonce:" + builder.hasNonce);
        }
        sessionId = builder.sessionId;
        userId = builder.userId;
        nonce = builder.nonce;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getUserId() {
        return userId;
    }

    public long getNonce() {
        return nonce;
    }

    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "sessionId = " + sessionId + "   ";
        retValue += "userId = " + userId + "   ";
        retValue += "nonce = " + nonce + "   ";
        retValue += ")";
        return retValue;
    }

    /**
     * Every field is counted unconditionally: sessionId 300 costs a tag byte plus a two-byte
     * varint for 3, userId 7 costs 2, and nonce 1 costs 2, totalling 7.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberNonce, nonce);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int totalSize = 0;

        return totalSize;
    }

    /**
     * Writes the same fields with the same types and order that computeSize measures, then calls
     * writeData once after the last field.
     */
    public void writeFields(OutputWriter writer) throws IOException {
        writer.writeLong(fieldNumberSessionId, sessionId);
        writer.writeInt(fieldNumberUserId, userId);
        writer.writeLong(fieldNumberNonce, nonce);

        writer.writeData();
    }

    /**
     * Loops while the reader reports a positive field number. A field that appears twice is
     * overwritten, so the last value wins. Input lacking any of the three fields throws from
     * build.
     */
    static AndroidDeleteNonceRequest parseFields(InputReader reader) throws IOException {
        int fieldNumber = getNextFieldNumber(reader);
        Builder builder = AndroidDeleteNonceRequest.newBuilder();
        while (fieldNumber > 0) {
            boolean populatedBuilder = populateBuilderWithField(reader, builder, fieldNumber);
            if (!populatedBuilder) {
                // Unknown field number: its content is read so the loop resumes at the next tag
                // instead of misreading the leftover bytes.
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
     * Fields 1 and 3 are read as long and field 2 as int; any other number returns false, and the
     * caller then consumes that field.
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
            case fieldNumberNonce:
                builder.setNonce(reader.readLong(fieldNumber));
                break;
            default:
                success = false;
        }
        return success;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        AndroidDeleteNonceRequest.unknownTagHandler = unknownTagHandler;
    }

    public static AndroidDeleteNonceRequest parseFrom(byte[] byteArray) throws IOException {
        return parseFields(new InputReader(byteArray, unknownTagHandler));
    }

    public static AndroidDeleteNonceRequest parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /**
     * Reads the length prefix, then limits the parse to that size rather than to the end of the
     * stream.
     */
    public static AndroidDeleteNonceRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
        return parseFields(new InputReader(delimitedInputStream, unknownTagHandler));
    }

    public static class Builder {

        private long sessionId;
        private int userId;
        private long nonce;

        private boolean hasSessionId = false;
        private boolean hasUserId = false;
        private boolean hasNonce = false;

        private Builder() {
        }

        /**
         * Setters may be called repeatedly; only the latest value reaches build.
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

        public Builder setNonce(long nonce) {
            this.nonce = nonce;
            this.hasNonce = true;
            return this;
        }

        public AndroidDeleteNonceRequest build() {
            return new AndroidDeleteNonceRequest(this);
        }

    }
}
