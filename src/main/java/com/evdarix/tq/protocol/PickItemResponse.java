/*
 * Holds an immutable message of up to four optional fields (a long id, an int amount, a nested
 * UserItem and a string) and converts it to and from the protocol buffers wire format with the
 * javame protobuf library. Values are gathered in the Builder, whose setters also raise a presence
 * flag, and build copies both values and flags into the message. Writing uses computeSize and
 * writeFields, which both skip absent fields. Reading starts at a parseFrom method and runs
 * through parseFields, which hands each field number to populateBuilderWithField. Every parse of
 * this class shares the static unknown-tag handler, and so do the nested UserItem readers.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class PickItemResponse extends AbstractOutputWriter {
    /**
     * Static and replaceable through setUnknownTagHandler, so a change affects every later parse
     * of this class, including the nested UserItem readers built in populateBuilderWithField.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    private static final int fieldNumberWorldItemId = 1;
    private final long worldItemId;
    /**
     * Each value has a presence flag beside it, because a primitive such as 0 cannot show whether
     * the field was sent; a flag is false unless its Builder setter was called.
     */
    private final boolean hasWorldItemId;
    private static final int fieldNumberGoldAmount = 2;
    private final int goldAmount;
    private final boolean hasGoldAmount;
    private static final int fieldNumberUserItem = 3;
    private final UserItem userItem;
    private final boolean hasUserItem;
    private static final int fieldNumberError = 4;
    private final String error;
    private final boolean hasError;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    /**
     * Copies values and flags as they are, with no required-field check, so an empty Builder gives
     * a message with every flag false that encodes to zero bytes.
     */
    private PickItemResponse(Builder builder) {
        this.worldItemId = builder.worldItemId;
        this.hasWorldItemId = builder.hasWorldItemId;
        this.goldAmount = builder.goldAmount;
        this.hasGoldAmount = builder.hasGoldAmount;
        this.userItem = builder.userItem;
        this.hasUserItem = builder.hasUserItem;
        this.error = builder.error;
        this.hasError = builder.hasError;
    }
    
    public long getWorldItemId() {
        return worldItemId;
    }
    
    public boolean hasWorldItemId() {
        return hasWorldItemId;
    }
    
    public int getGoldAmount() {
        return goldAmount;
    }
    
    public boolean hasGoldAmount() {
        return hasGoldAmount;
    }
    
    /**
     * Returns null when hasUserItem is false, because the Builder field starts as null; the same
     * holds for getError and hasError.
     */
    public UserItem getUserItem() {
        return userItem;
    }
    
    public boolean hasUserItem() {
        return hasUserItem;
    }
    
    public String getError() {
        return error;
    }
    
    public boolean hasError() {
        return hasError;
    }
    
    /**
     * Lists only present fields, each followed by three spaces; with only goldAmount set to 7 it
     * gives "com.evdarix.tq.protocol.PickItemResponse(goldAmount = 7   )".
     */
    public String toString() {
        String retValue = "";
        retValue += (this.getClass().getName() + "(");
        if (hasWorldItemId) {
            retValue += "worldItemId = " + this.worldItemId + "   ";
        }
        if (hasGoldAmount) {
            retValue += "goldAmount = " + this.goldAmount + "   ";
        }
        if (hasUserItem) {
            retValue += "userItem = " + this.userItem + "   ";
        }
        if (hasError) {
            retValue += "error = " + this.error + "   ";
        }
        return retValue + ")";
    }
    
    /**
     * Encoded byte length of the present fields, which must match what writeFields emits; each
     * term counts tag plus value, so goldAmount 300 adds one tag byte and two varint bytes, 3 in
     * all.
     */
    public int computeSize() {
        int totalSize = 0;
        
        if (hasWorldItemId) {
            totalSize += ComputeSizeUtil.computeLongSize(1, worldItemId);
        }
        
        if (hasGoldAmount) {
            totalSize += ComputeSizeUtil.computeIntSize(2, goldAmount);
        }
        
        if (hasError) {
            totalSize += ComputeSizeUtil.computeStringSize(4, error);
        }
        // The nested field is added after field 4, although writeFields emits it before; the order
        // does not matter for a sum.
        totalSize += computeNestedMessageSize();
        
        return totalSize;
    }
    
    private int computeNestedMessageSize() {
        int messageSize = 0;
        
        if (hasUserItem) {
            // Counts the field-3 tag, the length prefix and the nested bytes, which is why the
            // nested size is computed here and again in writeFields.
            messageSize += ComputeSizeUtil.computeMessageSize(3, userItem.computeSize());
        }
        
        return messageSize;
    }
    
    /**
     * Emits present fields in ascending field number.
     */
    public void writeFields(OutputWriter output) throws IOException {
        if (hasWorldItemId) {
            output.writeLong(1, worldItemId);
        }
        
        if (hasGoldAmount) {
            output.writeInt(2, goldAmount);
        }
        
        if (hasUserItem) {
            // The length header has to come before the nested fields so a reader knows where the
            // UserItem bytes end, and it is taken from computeSize, so the two must agree.
            output.writeMessage(3, userItem.computeSize());
            // The nested fields go straight into the same output, right after their length header.
            userItem.writeFields(output);
        }
        
        if (hasError) {
            output.writeString(4, error);
        }
        output.writeData();
    }
    
    /**
     * Reads field numbers until the reader returns a non-positive one, filling one Builder; fields
     * may come in any order, and a repeated scalar field keeps its last value because each setter
     * overwrites it.
     */
    static PickItemResponse parseFields(InputReader inputReader) throws IOException {
        int fieldNumber = getNextFieldNumber(inputReader);
        Builder builder = PickItemResponse.newBuilder();
        while (fieldNumber > 0) {
            boolean isFilled = populateBuilderWithField(inputReader, builder, fieldNumber);
            if (!isFilled) {
                // The field number is not handled here, so its content is read off the stream and
                // the next tag read stays aligned.
                inputReader.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(inputReader);
        }
        // Cannot fail on missing fields, since none are required.
        return builder.build();
    }
    
    static int getNextFieldNumber(InputReader inputReader) throws IOException {
        return inputReader.getNextFieldNumber();
    }
    
    static boolean populateBuilderWithField(InputReader inputReader, PickItemResponse.Builder builder, int fieldNumber) throws IOException {
        switch (fieldNumber) {
        case 1:
            builder.setWorldItemId(inputReader.readLong(fieldNumber));
            return true;
        case 2:
            builder.setGoldAmount(inputReader.readInt(fieldNumber));
            return true;
        case 3:
            // Each occurrence of field 3 comes back as one byte array in the Vector.
            Vector messages = inputReader.readMessages(fieldNumber);
            for (int i = 0; i < messages.size(); i++) {
                byte[] msgData = (byte[]) messages.elementAt(i);
                
                final UserItem.Builder concreteBuilderUserItem = UserItem.newBuilder();
                // Each nested message gets its own reader over its bytes but uses this class's
                // unknown-tag handler.
                final InputReader inputReaderNestedUserItem = new InputReader(msgData, PickItemResponse.unknownTagHandler);
                
                boolean isOK = true;
                // Feeds field numbers to UserItem until its populateBuilderWithField returns
                // false, which ends the nested parse.
                while (isOK) {
                    final int nestedFieldNumber = PickItemResponse.getNextFieldNumber(inputReaderNestedUserItem);
                    isOK = UserItem.populateBuilderWithField(inputReaderNestedUserItem, concreteBuilderUserItem, nestedFieldNumber);
                }
                msgData = null;
                
                // Runs once per occurrence, so if field 3 appears twice, the last UserItem
                // replaces the earlier one.
                builder.setUserItem(concreteBuilderUserItem.build());
            }
            return true;
        case 4:
            builder.setError(inputReader.readString(fieldNumber));
            return true;
        }
        // false makes parseFields skip this field's content.
        return false;
    }
    
    /**
     * Only parses started after the call use the new handler; messages already built are
     * unchanged.
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        PickItemResponse.unknownTagHandler = unknownTagHandler;
    }
    
    public static class Builder {
        private long worldItemId;
        private boolean hasWorldItemId = false;
        private int goldAmount;
        private boolean hasGoldAmount = false;
        private UserItem userItem;
        private boolean hasUserItem = false;
        private String error;
        private boolean hasError = false;
        
        private Builder() {
        }
        
        public Builder setWorldItemId(long worldItemId) {
            this.worldItemId = worldItemId;
            hasWorldItemId = true;
            return this;
        }
        
        public Builder setGoldAmount(int goldAmount) {
            this.goldAmount = goldAmount;
            hasGoldAmount = true;
            return this;
        }
        
        public Builder setUserItem(UserItem userItem) {
            this.userItem = userItem;
            hasUserItem = true;
            return this;
        }
        
        public Builder setError(String error) {
            this.error = error;
            hasError = true;
            return this;
        }
        
        /**
         * build copies the current values, so later setter calls on the same Builder do not alter
         * a message already built.
         */
        public PickItemResponse build() {
            return new PickItemResponse(this);
        }
    }
    
    public static PickItemResponse parseFrom(byte[] bytes) throws IOException {
        return PickItemResponse.parseFields(new InputReader(bytes, PickItemResponse.unknownTagHandler));
    }
    
    public static PickItemResponse parseFrom(InputStream inputStream) throws IOException {
        return PickItemResponse.parseFields(new InputReader(inputStream, PickItemResponse.unknownTagHandler));
    }
    
    /**
     * Reads a length prefix and caps the reader at that many bytes, so several messages can follow
     * each other on one stream and each parse stops at its own end.
     */
    public static PickItemResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
        return PickItemResponse.parseFields(new InputReader(delimitedInputStream, PickItemResponse.unknownTagHandler));
    }
}
