/*
 * Holds the reply to a drop-item request as an immutable protobuf message: a required success flag
 * and userId, an optional userItemId, and an optional nested WorldItem. The Builder gathers values
 * with has-flags, and the constructor checks the two required ones. Encoding writes the nested
 * item as a length-prefixed submessage whose length comes from WorldItem.computeSize. Parsing
 * decodes those bytes through WorldItem's own populateBuilderWithField.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class DropItemResponse extends AbstractOutputWriter {

	public static Builder newBuilder() {
        return new Builder();
    }

    private static final int fieldNumberSuccess = 1;
    private final boolean success;

    private static final int fieldNumberUserId = 2;
    private final int userId;

    private static final int fieldNumberUserItemId = 3;
    private final long userItemId;
    /**
     * When false, userItemId is 0 and is left out of the size, the output and toString.
     */
    private final boolean hasUserItemId;

    private static final int fieldNumberWorldItem = 4;
    private final WorldItem worldItem;
    /**
     * When false, worldItem is null and no nested message is sized or written.
     */
    private final boolean hasWorldItem;

    /**
     * Static and shared by every parse of this class, including the inner reader used for the
     * nested WorldItem.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private DropItemResponse(final Builder builder) {
        // Only success and userId are required; for example, calling just setSuccess throws with
        // text ending in "success:true userId:false".
        if (!builder.hasSuccess || !builder.hasUserId) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                + " success:" + builder.hasSuccess
                + " userId:" + builder.hasUserId);
        }
        success = builder.success;
        userId = builder.userId;
        userItemId = builder.userItemId;
        hasUserItemId = builder.hasUserItemId;
        worldItem = builder.worldItem;
        hasWorldItem = builder.hasWorldItem;
    }

    public boolean getSuccess() {
        return success;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Returns 0 when hasUserItemId is false, so check the flag first.
     */
    public long getUserItemId() {
        return userItemId;
    }

    public boolean hasUserItemId() {
        return hasUserItemId;
    }

    /**
     * Returns null when no world item was set.
     */
    public WorldItem getWorldItem() {
        return worldItem;
    }

    public boolean hasWorldItem() {
        return hasWorldItem;
    }


    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";

        retValue += "success = " + success + "   ";
        retValue += "userId = " + userId + "   ";

        if (hasUserItemId) {
            retValue += "userItemId = " + userItemId + "   ";
        }

        // The nested item is printed through its own toString.
        if (hasWorldItem) {
            retValue += "worldItem = " + worldItem + "   ";
        }

        retValue += ")";
        return retValue;
    }

    /**
     * Always counts success and userId, adds userItemId only when flagged, and gets the nested
     * item's share from computeNestedMessageSize.
     */
    public int computeSize() {
        int totalSize = 0;

        totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberSuccess, success);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);

        if (hasUserItemId) {
            totalSize += ComputeSizeUtil.computeLongSize(fieldNumberUserItemId, userItemId);
        }

        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    /**
     * Counts the tag and length prefix plus the item body, with the body size taken from
     * worldItem.computeSize. It must agree with the length writeFields emits.
     */
    private int computeNestedMessageSize() {
        int messageSize = 0;
        if (hasWorldItem) {
            messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberWorldItem, worldItem.computeSize());
        }
        return messageSize;
    }

    public void writeFields(final OutputWriter writer) throws IOException {
        writer.writeBoolean(fieldNumberSuccess, success);
        writer.writeInt(fieldNumberUserId, userId);

        if (hasUserItemId) {
            writer.writeLong(fieldNumberUserItemId, userItemId);
        }

        if (hasWorldItem) {
            // The length comes from worldItem.computeSize and is written before the nested fields,
            // so the reader knows where the item ends; the size and the fields written must match.
            writer.writeMessage(fieldNumberWorldItem, worldItem.computeSize());
            worldItem.writeFields(writer);
        }

        writer.writeData();
    }

    /**
     * Loops until getNextFieldNumber returns 0 or less; build then throws if success or userId
     * never arrived.
     */
    static DropItemResponse parseFields(final InputReader reader) throws IOException {
        int fieldNumber = getNextFieldNumber(reader);
        final Builder builder = DropItemResponse.newBuilder();

        while (fieldNumber > 0) {
            if (!populateBuilderWithField(reader, builder, fieldNumber)) {
                // An unrecognised tag is handed back to the reader so its content is read before
                // the next tag is fetched.
                reader.getPreviousTagDataTypeAndReadContent();
            }

            fieldNumber = getNextFieldNumber(reader);
        }

        return builder.build();
    }

    static int getNextFieldNumber(final InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }

    /**
     * Returns true for tags 1 to 4 after storing the value, and false for anything else.
     */
    static boolean populateBuilderWithField(final InputReader reader, final Builder builder, final int fieldNumber) throws IOException {
        boolean fieldFound = true;

        switch(fieldNumber) {
            case fieldNumberSuccess:
                builder.setSuccess(reader.readBoolean(fieldNumber));
                break;
            case fieldNumberUserId:
                builder.setUserId(reader.readInt(fieldNumber));
                break;
            case fieldNumberUserItemId:
                builder.setUserItemId(reader.readLong(fieldNumber));
                break;
            case fieldNumberWorldItem:
                // Every encoded copy of tag 4 is decoded in turn and passed to setWorldItem, which
                // overwrites. When several appear, only the last is kept: two item entries leave
                // the second one.
                final Vector worldItemBytesList = reader.readMessages(fieldNumberWorldItem);
                for (int i = 0; i < worldItemBytesList.size(); i++) {
                    byte[] worldItemBytes = (byte[]) worldItemBytesList.elementAt(i);
                    final WorldItem.Builder worldItemBuilder = WorldItem.newBuilder();
                    final InputReader innerInputReader = new InputReader(worldItemBytes, unknownTagHandler);
                    boolean nextFieldIsRead = true;
                    // Keeps reading nested tags until WorldItem.populateBuilderWithField returns
                    // false for the number just fetched.
                    while (nextFieldIsRead) {
                        final int nestedFieldNumber = getNextFieldNumber(innerInputReader);
                        nextFieldIsRead = WorldItem.populateBuilderWithField(innerInputReader, worldItemBuilder, nestedFieldNumber);
                    }
                    // Drops the local reference to the parsed bytes before the next element.
                    worldItemBytes = null;
                    builder.setWorldItem(worldItemBuilder.build());
                }
                break;
            default:
                fieldFound = false;
        }

        return fieldFound;
    }

    /**
     * Replaces the handler for every later parse of this class, nested item readers included.
     */
    public static void setUnknownTagHandler(final UnknownTagHandler unknownTagHandler) {
        DropItemResponse.unknownTagHandler = unknownTagHandler;
    }

    public static DropItemResponse parseFrom(final byte[] data) throws IOException {
        final InputReader reader = new InputReader(data, unknownTagHandler);
        return parseFields(reader);
    }

    public static DropItemResponse parseFrom(final InputStream inputStream) throws IOException {
        final InputReader reader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(reader);
    }

    /**
     * Reads the length prefix first and then limits the stream to that many bytes, so parsing
     * stops at this message's boundary.
     */
    public static DropItemResponse parseDelimitedFrom(final InputStream inputStream) throws IOException {
        final int lengthOfMessageSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        final InputReader reader = new InputReader(new DelimitedInputStream(inputStream, lengthOfMessageSize), unknownTagHandler);
        return parseFields(reader);
    }

    /** Builder */
    public static class Builder {
        private Builder() {
        }

        /**
         * Every has-flag starts false and is set only by its setter; calling a setter again keeps
         * the last value.
         */
        private boolean success;
        private boolean hasSuccess = false;
        private int userId;
        private boolean hasUserId = false;
        private long userItemId;
        private boolean hasUserItemId = false;
        private WorldItem worldItem;
        private boolean hasWorldItem = false;

        public Builder setSuccess(final boolean success) {
            this.success = success;
            this.hasSuccess = true;
            return this;
        }

        public Builder setUserId(final int userId) {
            this.userId = userId;
            this.hasUserId = true;
            return this;
        }

        public Builder setUserItemId(final long userItemId) {
            this.userItemId = userItemId;
            this.hasUserItemId = true;
            return this;
        }

        /**
         * Stores the reference itself, so the built message shares that WorldItem object with the
         * caller.
         */
        public Builder setWorldItem(final WorldItem worldItem) {
            this.worldItem = worldItem;
            this.hasWorldItem = true;
            return this;
        }

        /**
         * Throws UninitializedMessageException unless setSuccess and setUserId have both been
         * called.
         */
        public DropItemResponse build() {
            return new DropItemResponse(this);
        }
    }


}
