/*
 * Holds a purchase request as an immutable protobuf message with three required fields (session,
 * user and item ids) and three optional amounts, each optional one paired with a has-flag. Callers
 * fill a Builder and call build(), which checks the required fields. writeFields and computeSize
 * then cover the same set of fields, in field-number order. Parsing goes the other way: parseFrom
 * or parseDelimitedFrom wrap the input in an InputReader that carries the class-wide unknown-tag
 * handler. parseFields feeds each tag through populateBuilderWithField into a fresh Builder, so
 * build() applies the same required-field check to received data.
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

public final class BuyItemRequest extends AbstractOutputWriter {
    /**
     * Wire field numbers. The literals 1 to 6 in computeSize repeat them, so a renumbering here
     * must be mirrored there to keep the two in step.
     */
    private static final int fieldNumberSessionId = 1;
    private static final int fieldNumberUserId = 2;
    private static final int fieldNumberItemId = 3;
    private static final int fieldNumberUserGoldAmount = 4;
    private static final int fieldNumberUserGemsAmount = 5;
    private static final int fieldNumberItemPrice = 6;
    
    /**
     * Shared by every parse call of this class. It is read when each InputReader is created, so
     * replacing it through setUnknownTagHandler affects only later parses.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    
    private final long sessionId;
    private final int userId;
    private final int itemId;
    private final int userGoldAmount;
    /**
     * Optional fields keep a separate flag because an unset value and an explicit 0 both hold 0.
     * The flag alone decides whether the field is printed, sized and written.
     */
    private final boolean hasUserGoldAmount;
    private final int userGemsAmount;
    private final boolean hasUserGemsAmount;
    private final int itemPrice;
    private final boolean hasItemPrice;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    private BuyItemRequest(Builder builder) {
    	// This required-field check runs for hand-built and parsed messages alike, since
    	// parseFields ends in build(). For example, a message missing only userId fails with
    	// "sessionId:true userId:false itemId:true" in its text.
    	if (builder.hasSessionId == false || builder.hasUserId == false || builder.hasItemId == false) {
    		throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
    				+ " sessionId:" + builder.hasSessionId
    				+ " userId:" + builder.hasUserId
    				+ " itemId:" + builder.hasItemId);
    	}
        sessionId = builder.sessionId;
        userId = builder.userId;
        itemId = builder.itemId;
        userGoldAmount = builder.userGoldAmount;
        hasUserGoldAmount = builder.hasUserGoldAmount;
        userGemsAmount = builder.userGemsAmount;
        hasUserGemsAmount = builder.hasUserGemsAmount;
        itemPrice = builder.itemPrice;
        hasItemPrice = builder.hasItemPrice;
    }
    
    public long getSessionId() {
        return sessionId;
    }
    
    public int getUserId() {
        return userId;
    }
    
    public int getItemId() {
        return itemId;
    }
    
    public int getUserGoldAmount() {
        return userGoldAmount;
    }
    
    public boolean hasUserGoldAmount() {
        return hasUserGoldAmount;
    }
    
    public int getUserGemsAmount() {
        return userGemsAmount;
    }
    
    public boolean hasUserGemsAmount() {
        return hasUserGemsAmount;
    }
    
    public int getItemPrice() {
        return itemPrice;
    }
    
    public boolean hasItemPrice() {
        return hasItemPrice;
    }
    
    /**
     * Required fields are always listed, even when left at 0. Optional ones are listed only when
     * their flag is set.
     */
    public String toString() {
        String retValue = "";
        retValue += getClass().getName() + "(";
        retValue += "sessionId = " + sessionId + "   ";
        retValue += "userId = " + userId + "   ";
        retValue += "itemId = " + itemId + "   ";
        if (hasUserGoldAmount) {
            retValue += "userGoldAmount = " + userGoldAmount + "   ";
        }
        if (hasUserGemsAmount) {
            retValue += "userGemsAmount = " + userGemsAmount + "   ";
        }
        if (hasItemPrice) {
            retValue += "itemPrice = " + itemPrice + "   ";
        }
        retValue += ")";
        return retValue;
    }
    
    /**
     * Sums the encoded size of each field that writeFields emits, under the same has-flag
     * conditions. Under protobuf varint encoding, a userId of 300 adds one tag byte and two value
     * bytes, 3 in all.
     */
    public int computeSize() {
        int _size = 0;
        _size += ComputeSizeUtil.computeLongSize(1, sessionId);
        _size += ComputeSizeUtil.computeIntSize(2, userId);
        _size += ComputeSizeUtil.computeIntSize(3, itemId);
        if (hasUserGoldAmount) {
            _size += ComputeSizeUtil.computeIntSize(4, userGoldAmount);
        }
        if (hasUserGemsAmount) {
            _size += ComputeSizeUtil.computeIntSize(5, userGemsAmount);
        }
        if (hasItemPrice) {
            _size += ComputeSizeUtil.computeIntSize(6, itemPrice);
        }
        _size += computeNestedMessageSize();
        return _size;
    }
    
    /**
     * Always 0 here, because no field of this message is itself a message.
     */
    private int computeNestedMessageSize() {
        int _size = 0;
        return _size;
    }
    
    /**
     * Writes the fields in ascending field-number order and skips optional ones whose flag is
     * clear. The required fields are always written, then the method finishes with writeData.
     */
    public void writeFields(net.jarlehansen.protobuf.javame.output.OutputWriter output) throws IOException {
        output.writeLong(fieldNumberSessionId, sessionId);
        output.writeInt(fieldNumberUserId, userId);
        output.writeInt(fieldNumberItemId, itemId);
        if (hasUserGoldAmount) {
            output.writeInt(fieldNumberUserGoldAmount, userGoldAmount);
        }
        if (hasUserGemsAmount) {
            output.writeInt(fieldNumberUserGemsAmount, userGemsAmount);
        }
        if (hasItemPrice) {
            output.writeInt(fieldNumberItemPrice, itemPrice);
        }
        output.writeData();
    }
    
    /**
     * Reads tags until getNextFieldNumber returns 0 or less. An unrecognized field number has its
     * content consumed through getPreviousTagDataTypeAndReadContent, so the reader stays aligned
     * on the next tag. A field repeated on the wire overwrites the earlier value, so the last one
     * wins. Input without all three required fields makes build() throw
     * UninitializedMessageException.
     */
    static BuyItemRequest parseFields(InputReader input) throws IOException {
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = BuyItemRequest.newBuilder();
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

    /**
     * Maps one field number to the matching reader call and setter. For a number it does not know,
     * it returns false without reading anything, so that the caller can consume that field
     * instead.
     */
    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
        boolean fieldExists = true;
        
        switch (fieldNumber) {
            case fieldNumberSessionId:
                builder.setSessionId(input.readLong(fieldNumber));
                break;
            case fieldNumberUserId:
                builder.setUserId(input.readInt(fieldNumber));
                break;
            case fieldNumberItemId:
                builder.setItemId(input.readInt(fieldNumber));
                break;
            case fieldNumberUserGoldAmount:
                builder.setUserGoldAmount(input.readInt(fieldNumber));
                break;
            case fieldNumberUserGemsAmount:
                builder.setUserGemsAmount(input.readInt(fieldNumber));
                break;
            case fieldNumberItemPrice:
                builder.setItemPrice(input.readInt(fieldNumber));
                break;
            default:
                fieldExists = false;
                break;
        }
        return fieldExists;
    }
    
    /**
     * Because the field is static, this replaces the handler for every later parse of this class,
     * whoever the caller is.
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        BuyItemRequest.unknownTagHandler = unknownTagHandler;
    }
    
    public static BuyItemRequest parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }
    
    public static BuyItemRequest parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }
    
    /**
     * Reads the length prefix first, then parses from a DelimitedInputStream sized to that length.
     * Parsing is therefore bounded by the prefix rather than by the end of the stream, so messages
     * written back to back can be read one at a time.
     */
    public static BuyItemRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedSize), unknownTagHandler));
    }
    
    /**
     * A mutable accumulator: each setter stores its value, raises the matching has-flag and
     * returns this so that calls chain. A Builder can be built more than once, and each build
     * copies its current values into a new immutable message.
     */
    public static class Builder {
        private long sessionId;
        private int userId;
        private int itemId;
        private int userGoldAmount;
        private int userGemsAmount;
        private int itemPrice;
        
        private boolean hasSessionId = false;
        private boolean hasUserId = false;
        private boolean hasItemId = false;
        private boolean hasUserGoldAmount = false;
        private boolean hasUserGemsAmount = false;
        private boolean hasItemPrice = false;
        
        private Builder() {
            super();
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
        public Builder setItemId(int itemId) {
            this.itemId = itemId;
            hasItemId = true;
            return this;
        }
        public Builder setUserGoldAmount(int userGoldAmount) {
            this.userGoldAmount = userGoldAmount;
            hasUserGoldAmount = true;
            return this;
        }
        public Builder setUserGemsAmount(int userGemsAmount) {
            this.userGemsAmount = userGemsAmount;
            hasUserGemsAmount = true;
            return this;
        }
        public Builder setItemPrice(int itemPrice) {
            this.itemPrice = itemPrice;
            hasItemPrice = true;
            return this;
        }
        
        public BuyItemRequest build() {
            return new BuyItemRequest(this);
        }
    }
}
