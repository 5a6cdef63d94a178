/*
 * Carries a session id and an arena id as an immutable protobuf message in which both fields are
 * required. The Builder gathers the two values, and build() fails unless both setters were called.
 * Parsing goes from parseFrom or parseDelimitedFrom through parseFields, which reads each tag and
 * dispatches fields 1 and 2 to the builder. computeSize and writeFields both cover the long at
 * field 1 and then the int at field 2, so the computed size matches the bytes written.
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

public final class TeleportToArenaRequest extends AbstractOutputWriter {

    private static final int fieldNumberSessionId = 1;
    private static final int fieldNumberArenaId = 2;

    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final long sessionId;
    private final int arenaId;

    public static Builder newBuilder() { 
        return new Builder(); 
    }

    private TeleportToArenaRequest(Builder builder) {
        // Both fields are primitives, so the flags are the only way to tell a missing field from
        // one set to zero. An arenaId of 0 passed to setArenaId is valid.
        if (!builder.hasSessionId || !builder.hasArenaId) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +  " sessionId:" + builder.hasSessionId + " arenaId:" + builder.hasArenaId);
        }
        this.sessionId = builder.sessionId;
        this.arenaId = builder.arenaId;
    }


    public long getSessionId() {
        return sessionId;
    }


    public int getArenaId() {
        return arenaId;
    }



    public String toString() {
        String retValue = "";
        retValue =  retValue + this.getClass().getName() + "(";
        retValue = retValue + "sessionId = " + this.sessionId + "   ";
        retValue = retValue + "arenaId = " + this.arenaId + "   ";
        return retValue + ")";
    }

    public int computeSize() {
        int totalSize = 0;
        // The size depends on the value. A sessionId of 300 takes one tag byte plus a two-byte
        // varint, 3 bytes in total, while a sessionId of 5 takes 2 bytes.
        totalSize = totalSize + ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
        totalSize = totalSize + ComputeSizeUtil.computeIntSize(fieldNumberArenaId, arenaId);
        totalSize = totalSize + computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        return 0;
    }

    public void writeFields(OutputWriter output) throws IOException {
        output.writeLong(fieldNumberSessionId, sessionId);
        output.writeInt(fieldNumberArenaId, arenaId);
        output.writeData();
    }

    static TeleportToArenaRequest parseFields(InputReader input) throws IOException {
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = TeleportToArenaRequest.newBuilder();

        // The loop ends when getNextFieldNumber returns zero or less. Each pass consumes exactly
        // one field, known or not.
        while (fieldNumber > 0) {
            // Unknown fields are skipped
            if (!populateBuilderWithField(input, builder, fieldNumber)) {
                input.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(input);
        }

        // A missing field makes build throw UninitializedMessageException. A repeated field keeps
        // its last value.
        return builder.build();
    }

    static int getNextFieldNumber(InputReader input) throws IOException {
        return input.getNextFieldNumber();
    }

    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
        switch (fieldNumber) {
            // Field 1 is read as a long and field 2 as an int, the same types writeFields uses. A
            // mismatch here would misread the bytes.
            case fieldNumberSessionId:
                builder.setSessionId(input.readLong(fieldNumber));
                break;
            case fieldNumberArenaId:
                builder.setArenaId(input.readInt(fieldNumber));
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * The new handler applies to parses of this class that start after the call. Each message
     * class keeps its own handler.
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        TeleportToArenaRequest.unknownTagHandler = unknownTagHandler;
    }

    public static TeleportToArenaRequest parseFrom(byte[] byteArray) throws IOException {
        InputReader inputReader = new InputReader(byteArray, unknownTagHandler);
        return TeleportToArenaRequest.parseFields(inputReader);
    }

    public static TeleportToArenaRequest parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return TeleportToArenaRequest.parseFields(inputReader);
    }

    public static TeleportToArenaRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
        // The length prefix is read first, then parsing is limited to that many bytes. Any later
        // message on the stream is left for the next call.
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, delimitedSize);
        InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
        return TeleportToArenaRequest.parseFields(inputReader);
    }

    public static class Builder {
        /**
         * These flags track which setters were called. The primitive fields below default to 0 and
         * cannot show on their own that a value is absent.
         */
        private boolean hasSessionId = false;
        private boolean hasArenaId = false;

        private long sessionId;
        private int arenaId;


        private Builder() { }

        public Builder setSessionId(long sessionId) {
            this.sessionId = sessionId;
            hasSessionId = true;
            return this;
        }


        public Builder setArenaId(int arenaId) {
            this.arenaId = arenaId;
            hasArenaId = true;
            return this;
        }

        public TeleportToArenaRequest build() {
            return new TeleportToArenaRequest(this);
        }
    }
}
