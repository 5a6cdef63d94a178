/*
 * Carries one required session id as an immutable protobuf message. The Builder records whether
 * setSessionId was called, and build() fails if it was not. parseFrom and parseDelimitedFrom run
 * an InputReader through parseFields, which stores field 1 and skips any other field. computeSize
 * and writeFields both cover only the long at field 1.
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

public final class UnregisterViewportRequest extends AbstractOutputWriter {

    /**
     * This is the only field number the parser recognises. writeFields also tags the session id
     * with it.
     */
    private static final int fieldNumberSessionId = 1;

    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final long sessionId;

    public static Builder newBuilder() { 
        return new Builder(); 
    }

    private UnregisterViewportRequest(Builder builder) {
        // The check tests the flag and not the value, so a session id of 0 set explicitly is
        // accepted. Input that never carries field 1 fails here.
        if (!builder.hasSessionId) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +  " sessionId:" + builder.hasSessionId);
        }
        this.sessionId = builder.sessionId;
    }


    public long getSessionId() {
        return sessionId;
    }



    public String toString() {
        String retValue = "";
        retValue =  retValue + this.getClass().getName() + "(";
        retValue = retValue + "sessionId = " + this.sessionId + "   ";
        return retValue + ")";
    }

    public int computeSize() {
        int totalSize = 0;
        // For a sessionId of 1 this is 2 bytes, one tag byte and one varint byte. Larger ids take
        // more varint bytes.
        totalSize = totalSize + ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
        totalSize = totalSize + computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        return 0;
    }

    public void writeFields(OutputWriter output) throws IOException {
        output.writeLong(fieldNumberSessionId, sessionId);
        output.writeData();
    }

    static UnregisterViewportRequest parseFields(InputReader input) throws IOException {
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = UnregisterViewportRequest.newBuilder();

        // The loop ends when the reader returns a field number of zero or less. An empty input
        // therefore goes straight to build and fails there.
        while (fieldNumber > 0) {
            // Unknown fields are skipped
            if (!populateBuilderWithField(input, builder, fieldNumber)) {
                input.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(input);
        }

        return builder.build();
    }

    static int getNextFieldNumber(InputReader input) throws IOException {
        return input.getNextFieldNumber();
    }

    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
        switch (fieldNumber) {
            case fieldNumberSessionId:
                builder.setSessionId(input.readLong(fieldNumber));
                break;
            // Any field number other than 1 returns false, so parseFields skips it. Input that
            // carries only unknown fields still reaches build and throws there.
            default:
                return false;
        }

        return true;
    }

    /**
     * The handler is static, so the change affects every later parse of this class. Readers
     * created earlier keep their own handler.
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        UnregisterViewportRequest.unknownTagHandler = unknownTagHandler;
    }

    public static UnregisterViewportRequest parseFrom(byte[] byteArray) throws IOException {
        InputReader inputReader = new InputReader(byteArray, unknownTagHandler);
        return UnregisterViewportRequest.parseFields(inputReader);
    }

    public static UnregisterViewportRequest parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return UnregisterViewportRequest.parseFields(inputReader);
    }

    public static UnregisterViewportRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
        // The length prefix is read first, and the wrapped stream is bounded by it. Parsing then
        // stops at this message's end instead of the stream's end.
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, delimitedSize);
        InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
        return UnregisterViewportRequest.parseFields(inputReader);
    }

    public static class Builder {
        /**
         * This flag starts false and only setSessionId turns it on. The long below cannot show on
         * its own whether a value was set.
         */
        private boolean hasSessionId = false;

        private long sessionId;


        private Builder() { }

        public Builder setSessionId(long sessionId) {
            this.sessionId = sessionId;
            hasSessionId = true;
            return this;
        }

        public UnregisterViewportRequest build() {
            return new UnregisterViewportRequest(this);
        }
    }
}
