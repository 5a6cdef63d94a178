/*
 * Holds an immutable request of two required fields, a long sessionId under field 1 and an int
 * userId under field 2, and converts it to and from protobuf wire form. The nested Builder records
 * each value with a has-flag, and build() throws UninitializedMessageException unless both were
 * set. parseFrom and parseDelimitedFrom wrap the input in an InputReader with the class's static
 * unknownTagHandler, parseFields hands each tag to populateBuilderWithField, and computeSize and
 * writeFields use the same field numbers and types so the computed size matches what is written.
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

public final class GetChatHistoryRequest extends AbstractOutputWriter {
    /**
     * Field 1 is read and written as a long and field 2 as an int; computeSize, writeFields and
     * populateBuilderWithField must all agree on these pairings.
     */
    private final static int fieldNumberSessionId = 1;
    private final static int fieldNumberUserId = 2;

    private final long sessionId;
    private final int userId;

    /**
     * Static and passed into each new InputReader, so setUnknownTagHandler affects only later
     * parses.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    public static Builder newBuilder() {
        return new Builder();
    }

    private GetChatHistoryRequest(Builder builder) {
        // Both flags must be true; a zero sessionId or userId is accepted as long as its setter
        // was called.
        if (!builder.hasSessionId || !builder.hasUserId) {
            // For example, parsing input that contains only field 1 reports sessionId:true
            // userId:false.
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
                    " sessionId:" + builder.hasSessionId + " userId:" + builder.hasUserId);
        }
        this.sessionId = builder.sessionId;
        this.userId = builder.userId;
    }

    public long getSessionId() {
        return this.sessionId;
    }

    public int getUserId() {
        return this.userId;
    }


    /**
     * Produces text such as com.evdarix.tq.protocol.GetChatHistoryRequest(sessionId = 42   userId
     * = 7   ).
     */
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "sessionId = " + sessionId + "   ";
        retValue += "userId = " + userId + "   ";
        retValue += ")";
        return retValue;
    }

    /**
    * Compute the sizes of all fields.
    */
    public int computeSize() {
        // Uses the long size routine for sessionId and the int one for userId, matching
        // writeFields; the nested size adds zero here.
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    /**
    * Precompute all nested messages sizes.
    */
    private int computeNestedMessageSize() {
        int nestedMessagesSize = 0;
        return nestedMessagesSize;
    }

    /**
    * Write all fields to the given OutputWriter.
    */
    public void writeFields(OutputWriter writer) throws IOException {
        // Writes both fields in field-number order, then calls writeData once both are handed
        // over.
        writer.writeLong(fieldNumberSessionId, sessionId);
        writer.writeInt(fieldNumberUserId, userId);
        writer.writeData();
    }

    /**
    * Parse all fields found in the given InputReader.
    */
    static GetChatHistoryRequest parseFields(InputReader reader) throws IOException {
        // Loops until the reader returns a non-positive field number; unknown numbers go to
        // getPreviousTagDataTypeAndReadContent so they do not stop the loop, and a repeated field
        // keeps its last value.
        int nextFieldNumber = getNextFieldNumber(reader);
        Builder builder = newBuilder();
        while (nextFieldNumber > 0) {
            boolean isValidTag = populateBuilderWithField(reader, builder, nextFieldNumber);
            if (!isValidTag) {
                reader.getPreviousTagDataTypeAndReadContent();
            }
            nextFieldNumber = getNextFieldNumber(reader);
        }
        return builder.build();
    }

    /**
    * Wrapper for InputReader.getNextFieldNumber().
    */
    static int getNextFieldNumber(InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }

    /**
    * Populate the Builder with the next field.
    */
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
        // Returns false, having read nothing, for any field number other than 1 or 2.
        boolean parsed = true;
        switch (fieldNumber) {
            case fieldNumberSessionId:
                builder.setSessionId(reader.readLong(fieldNumberSessionId));
                break;
            case fieldNumberUserId:
                builder.setUserId(reader.readInt(fieldNumberUserId));
                break;

            default:
                parsed = false;
        }
        return parsed;
    }

    /**
    * Set a different unknownTagHandler than the default one.
    * Can be used to handle received tags that's not specified in the .proto file.
    */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        GetChatHistoryRequest.unknownTagHandler = unknownTagHandler;
    }

    /**
    * Parse the given byte array and returns the resulting object.
    */
    public static GetChatHistoryRequest parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    /**
    * Parse the given InputStream and returns the resulting object.
    */
    public static GetChatHistoryRequest parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /**
    * Parse the next delimited Object from the given InputStream and return the resulting object.
    */
    public static GetChatHistoryRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
        // Reads the size prefix before building the reader, so the prefix itself is not parsed as
        // a field.
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedSize), unknownTagHandler));
    }

    /**
     * Setters record a value and mark it present; build() may be called repeatedly and yields a
     * new request each time.
     */
    public static class Builder {
        private long sessionId;
        private int userId;

        private boolean hasSessionId = false;
        private boolean hasUserId = false;

        private Builder() {
        }

        public Builder setSessionId(long sessionId) {
            this.sessionId = sessionId;
            hasSessionId = true;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            hasUserId = true;
            return this;
        }

        public GetChatHistoryRequest build() {
            return new GetChatHistoryRequest(this);
        }
    }

}
