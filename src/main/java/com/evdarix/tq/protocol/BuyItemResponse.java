/*
 * Holds the reply to a purchase as an immutable protobuf message with two optional fields, an
 * embedded UserItem and an error string, each paired with a has-flag. A Builder collects them, and
 * build() creates the message without any required-field check. Serialization writes the embedded
 * item as a length-prefixed nested message followed by the error. Parsing runs the tag loop in
 * parseFields and feeds the nested item's bytes to UserItem.populateBuilderWithField through a
 * second InputReader that shares this class's unknown-tag handler.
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

public final class BuyItemResponse extends AbstractOutputWriter {
    private static final int fieldNumberUserItem = 1;
    private static final int fieldNumberError = 2;
    
    /**
     * Shared by every parse of this class, and also handed to the inner readers that decode the
     * nested UserItem.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    
    private final UserItem userItem;
    private final boolean hasUserItem;
    private final String error;
    private final boolean hasError;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    /**
     * There is no validation here, so a response with neither flag set is a valid result. That is
     * what parseFields returns when the input holds no known fields.
     */
    private BuyItemResponse(Builder builder) {
        userItem = builder.userItem;
        hasUserItem = builder.hasUserItem;
        error = builder.error;
        hasError = builder.hasError;
    }
    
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
    
    public String toString() {
        String retValue = "";
        retValue += getClass().getName() + "(";
        if (hasUserItem) {
            retValue += "userItem = " + userItem + "   ";
        }
        if (hasError) {
            retValue += "error = " + error + "   ";
        }
        retValue += ")";
        return retValue;
    }
    
    /**
     * The error string is counted here and the nested item in computeNestedMessageSize. The order
     * of the addition does not matter, even though writeFields emits the item first.
     */
    public int computeSize() {
        int _size = 0;
        if (hasError) {
            _size += ComputeSizeUtil.computeStringSize(2, error);
        }
        _size += computeNestedMessageSize();
        return _size;
    }
    
    /**
     * computeMessageSize is given the item's own body size and adds the field-1 tag and length
     * prefix on top. This matches the header that writeFields writes with writeMessage.
     */
    private int computeNestedMessageSize() {
        int _size = 0;
        if (hasUserItem) {
            _size += ComputeSizeUtil.computeMessageSize(1, userItem.computeSize());
        }
        return _size;
    }
    
    /**
     * The nested item is written as a header carrying its computed size, followed by the item's
     * own fields on the same output. userItem.computeSize() must therefore agree with what
     * userItem.writeFields writes.
     */
    public void writeFields(net.jarlehansen.protobuf.javame.output.OutputWriter output) throws IOException {
        if (hasUserItem) {
            output.writeMessage(fieldNumberUserItem, userItem.computeSize());
            userItem.writeFields(output);
        }
        if (hasError) {
            output.writeString(fieldNumberError, error);
        }
        output.writeData();
    }
    
    static BuyItemResponse parseFields(InputReader input) throws IOException {
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = BuyItemResponse.newBuilder();
        while (fieldNumber > 0) {
            boolean fieldExists = populateBuilderWithField(input, builder, fieldNumber);
            if (fieldExists == false) {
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
        boolean fieldExists = true;
        
        switch (fieldNumber) {
            case fieldNumberUserItem:
                // readMessages yields each occurrence of field 1 as raw bytes. Each is decoded
                // into a new UserItem and passed to setUserItem, so when several appear only the
                // last is kept.
                Vector userItemData = input.readMessages(fieldNumber);
				for (int j = 0; j < userItemData.size(); j++) {
                    byte[] binData = (byte[]) userItemData.elementAt(j);
                    UserItem.Builder userItemBuilder = UserItem.newBuilder();
                    
                    // A separate reader over just the nested bytes keeps the inner field numbers
                    // apart from the outer stream.
                    InputReader innerInputReader = new InputReader(binData, unknownTagHandler);
					boolean fieldExist2 = true;
					int fieldNumber2;
					// Nested fields are read until the nested message reports an unhandled field number
					while (fieldExist2) {
						fieldNumber2 = getNextFieldNumber(innerInputReader);
						fieldExist2 = UserItem.populateBuilderWithField(innerInputReader, userItemBuilder, fieldNumber2);
					}
					binData = null;
                    builder.setUserItem(userItemBuilder.build());
                }
                break;
            // A repeated error field overwrites the earlier one, so the last string read is kept.
            case fieldNumberError:
                builder.setError(input.readString(fieldNumber));
                break;
            default:
                fieldExists = false;
                break;
        }
        return fieldExists;
    }
    
    /**
     * Static, so it changes parsing for every later caller, including the decoding of nested
     * items.
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        BuyItemResponse.unknownTagHandler = unknownTagHandler;
    }
    
    public static BuyItemResponse parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }
    
    public static BuyItemResponse parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }
    
    public static BuyItemResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedSize), unknownTagHandler));
    }
    
    /**
     * Each setter stores its value, raises its flag and returns this so that calls chain. build()
     * copies the current values into a new message, and the Builder can be reused afterwards.
     */
    public static class Builder {
        private UserItem userItem;
        private String error;
        
        private boolean hasUserItem = false;
        private boolean hasError = false;
        
        private Builder() {
            super();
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
        
        public BuyItemResponse build() {
            return new BuyItemResponse(this);
        }
    }
}
