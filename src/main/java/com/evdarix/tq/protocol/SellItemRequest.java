/*
 * Holds three required integer fields (a long at field 1, an int at field 2 and a long at field 3)
 * and converts them to and from protobuf bytes. A Builder with has-flags collects the values, and
 * the private constructor refuses to create the object unless all three were set. computeSize and
 * writeFields encode the fields in field-number order. The parse entry points feed an InputReader
 * into parseFields, which dispatches each tag through populateBuilderWithField and skips tags it
 * does not recognise.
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

@SuppressWarnings({"UnusedDeclaration", "UnnecessaryBoxing", "UnnecessaryBoxedVariable", "unchecked", "ReuseOfLocalVariable"})
public final class SellItemRequest extends AbstractOutputWriter {

    // One static handler for every parse through this class; replacing it affects only readers
    // created afterwards.
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    // The wire tags used by the size, write and parse code alike. The peer must use the same
    // numbers.
    private static final int fieldNumberSessionId = 1;
    private final long sessionId;
    private static final int fieldNumberUserId = 2;
    private final int userId;
    private static final int fieldNumberUserItemId = 3;
    private final long userItemId;

    public static Builder newBuilder() {
        return new Builder();
    }

    // Setters mark each field present, so explicit zeros pass the check in build(); a repeated
    // setter call keeps the last value.
    public static class Builder {
        private long sessionId;
        private boolean hasSessionId = false;
        private int userId;
        private boolean hasUserId = false;
        private long userItemId;
        private boolean hasUserItemId = false;

        private Builder() {}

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

        public Builder setUserItemId(long userItemId) {
            this.userItemId = userItemId;
            this.hasUserItemId = true;
            return this;
        }

        public SellItemRequest build() {
            return new SellItemRequest(this);
        }

    }

    private SellItemRequest(Builder builder) {
        // The has-flags are checked rather than the values, so an id of 0 is accepted. Any unset
        // field makes the constructor throw UninitializedMessageException, listing which flags
        // were false.
        if (!builder.hasSessionId || !builder.hasUserId || !builder.hasUserItemId) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " sessionId:" + builder.hasSessionId + " userId:" + builder.hasUserId + " userItemId:" + builder.hasUserItemId);
        }
        this.sessionId = builder.sessionId;
        this.userId = builder.userId;
        this.userItemId = builder.userItemId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getUserId() {
        return userId;
    }

    public long getUserItemId() {
        return userItemId;
    }

    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "sessionId = " + this.sessionId + "   ";
        retValue += "userId = " + this.userId + "   ";
        retValue += "userItemId = " + this.userItemId + "   ";
        return retValue + ")";
    }

    // Under standard protobuf varint encoding, userId 5 takes a 1-byte tag plus 1 byte. A negative
    // int is sign-extended and takes 10 bytes plus the tag, and negative longs likewise take the
    // maximum width.
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, this.sessionId);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, this.userId);
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberUserItemId, this.userItemId);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    // Every field is scalar, so this always returns 0.
    private int computeNestedMessageSize() {
        int messageSize = 0;
        return messageSize;
    }

    // Writes the same three fields that computeSize counts, in the same order, so the written
    // length equals that size.
    public void writeFields(OutputWriter out) throws IOException {
        out.writeLong(fieldNumberSessionId, this.sessionId);
        out.writeInt(fieldNumberUserId, this.userId);
        out.writeLong(fieldNumberUserItemId, this.userItemId);
        out.writeData();
    }

    // Reads tags until the reader yields zero or below, then relies on build() to reject input
    // that is missing any field.
    static SellItemRequest parseFields(InputReader inputReader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(inputReader);
        Builder builder = newBuilder();
        while (nextFieldNumber > 0) {
            if (!populateBuilderWithField(inputReader, builder, nextFieldNumber)) {
                // Consumes the unrecognised tag's content so parsing continues at the next field.
                inputReader.getPreviousTagDataTypeAndReadContent();
            }
            nextFieldNumber = getNextFieldNumber(inputReader);
        }
        return builder.build();
    }

    static int getNextFieldNumber(InputReader inputReader) throws IOException {
        return inputReader.getNextFieldNumber();
    }

    // Returns true only for fields 1 to 3. Each is read with the type it is written as: readLong,
    // readInt, readLong.
    static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
        boolean fieldFound = true;
		switch (fieldNumber) {
			case fieldNumberSessionId:
            builder.setSessionId(inputReader.readLong(fieldNumber));
            break;
			case fieldNumberUserId:
            builder.setUserId(inputReader.readInt(fieldNumber));
            break;
			case fieldNumberUserItemId:
            builder.setUserItemId(inputReader.readLong(fieldNumber));
            break;
			default:
            fieldFound = false;
            break;
        }
        return fieldFound;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        SellItemRequest.unknownTagHandler = unknownTagHandler;
    }

    public static SellItemRequest parseFrom(byte[] data) throws IOException {
        InputReader inputReader = new InputReader(data, unknownTagHandler);
        return parseFields(inputReader);
    }

    public static SellItemRequest parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(inputReader);
    }

    // The length prefix limits parsing to one message, leaving any later bytes in inputStream
    // unread.
    public static SellItemRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
    	int dataLength = DelimitedSizeUtil.readDelimitedSize(inputStream);
        InputReader inputReader = new InputReader(new DelimitedInputStream(inputStream, dataLength), unknownTagHandler);
        return parseFields(inputReader);
    }

}
