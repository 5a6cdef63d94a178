/*
 * Carries a session id and a user id, both required, and converts them to and from the javame
 * protobuf wire format. Instances come only from Builder.build(). Its private constructor throws
 * UninitializedMessageException unless both setters were called. The parse methods pass bytes or a
 * stream to parseFields, which fills a Builder tag by tag and ends with that same build(), so
 * incomplete input also throws. computeSize and writeFields handle the same two fields: sessionId
 * as a long under number 1 and userId as an int under number 2.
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

public final class GetArenasRequest extends AbstractOutputWriter {
    private final static int fieldNumberSessionId = 1;
    private final static int fieldNumberUserId = 2;
    /**
     * One handler for every parse of this class; setUnknownTagHandler replaces it for all later
     * parses.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final long sessionId;
    private final int userId;

    public static Builder newBuilder() {
        return new Builder();
    }

    private GetArenasRequest(Builder builder) {
        // With only sessionId set, the exception text ends " sessionId:true userId:false", which
        // shows which flag was missing.
        if (builder.hasSessionId == false
                || builder.hasUserId == false) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                + " sessionId:" + builder.hasSessionId
                + " userId:" + builder.hasUserId);
        }

        this.sessionId = builder.sessionId;
        this.userId = builder.userId;
    }

    

    public long getSessionId() {
        return sessionId;
    }

    

    public int getUserId() {
        return userId;
    }

    public String toString() {
        String retValue = "";
        retValue = retValue + getClass().getName() + "(";
        retValue = retValue + "sessionId = " + sessionId+ "   ";
        retValue = retValue + "userId = " + userId+ "   ";
        retValue = retValue + ")";
        return retValue;
    }

    /**
     * Sums the long field and the int field; computeNestedMessageSize adds 0 because this message
     * holds no embedded messages or lists.
     */
    public int computeSize() {
        int totalSize = 0;

        totalSize = totalSize + ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
        totalSize = totalSize + ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);

        totalSize = totalSize + computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int messageSize = 0;
        return messageSize;
    }

    /**
     * Writes sessionId, then userId, then calls writeData once both fields have been handed to the
     * writer.
     */
    public void writeFields(OutputWriter outputWriter) throws IOException {
        outputWriter.writeLong(fieldNumberSessionId, sessionId);
        outputWriter.writeInt(fieldNumberUserId, userId);

        outputWriter.writeData();
    }

    static GetArenasRequest parseFields(InputReader inputReader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(inputReader);
        Builder builder = newBuilder();
        // A field number of zero or less ends the loop; a field that repeats overwrites the
        // earlier value, because each setter simply assigns.
        while (nextFieldNumber > 0) {
            boolean isFieldNumberSet = populateBuilderWithField(inputReader, builder, nextFieldNumber);
            if (isFieldNumberSet == false) {
                // Unhandled field: its content is consumed so that the next getNextFieldNumber
                // starts at the following tag.
                inputReader.getPreviousTagDataTypeAndReadContent();
            }
            nextFieldNumber = getNextFieldNumber(inputReader);
        }
        return builder.build();
    }

    static int getNextFieldNumber(InputReader inputReader) throws IOException {
        return inputReader.getNextFieldNumber();
    }

    /**
     * Reads sessionId as a long and userId as an int, matching writeFields; any other number
     * returns false so that parseFields steps past it.
     */
    static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int nextFieldNumber) throws IOException {
        boolean isFieldNumberSet;
        switch (nextFieldNumber) {
            case fieldNumberSessionId:
                builder.setSessionId(inputReader.readLong(nextFieldNumber));
                isFieldNumberSet = true;
                break;
            case fieldNumberUserId:
                builder.setUserId(inputReader.readInt(nextFieldNumber));
                isFieldNumberSet = true;
                break;
            default:
                isFieldNumberSet = false;
        }
        return isFieldNumberSet;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        GetArenasRequest.unknownTagHandler = unknownTagHandler;
    }

    public static GetArenasRequest parseFrom(byte[] data) throws IOException {
        InputReader inputReader = new InputReader(data, unknownTagHandler);
        return parseFields(inputReader);
    }

    public static GetArenasRequest parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(inputReader);
    }

    /**
     * Reads a size prefix, then limits the reader to that message with DelimitedInputStream, so
     * several messages can follow each other in one stream.
     */
    public static GetArenasRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, delimitedSize);
        InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
        return parseFields(inputReader);
    }

    public static class Builder {
        private boolean hasSessionId = false;
        private long sessionId;
        private boolean hasUserId = false;
        private int userId;

        private Builder() {
        }

        

        /**
         * Each setter also raises the has flag that the message constructor checks, so a value of
         * 0 still counts as set.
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

        public GetArenasRequest build() {
            return new GetArenasRequest(this);
        }
    }

    

}
