/*
 * Holds the reply to a dig as an immutable protobuf message with two required doubles (latitude,
 * longitude), an optional distance, error text and digger id, and a repeated list of WorldItem
 * entries. Values go in through the nested Builder, whose build call checks the required fields
 * and copies the builder's state into final fields. The parse methods drive an InputReader tag by
 * tag into a Builder, and computeSize plus writeFields turn the message back into bytes through
 * the library's OutputWriter. Each optional scalar travels with a has-flag that decides whether it
 * is sized, written and printed.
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

public final class DigResponse extends AbstractOutputWriter {

	public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Each tag constant is used for sizing, writing and parsing alike, so one change moves all
     * three together.
     */
    private static final int fieldNumberDistanceToItem = 1;
    private final int distanceToItem;
    /**
     * When false, distanceToItem holds 0 and the field is left out of the size, the output and
     * toString.
     */
    private final boolean hasDistanceToItem;

    private static final int fieldNumberError = 2;
    private final String error;
    private final boolean hasError;

    private static final int fieldNumberItems = 3;
    /**
     * Always sized and written, even when the list is empty.
     */
    private final Vector items;

    private static final int fieldNumberLatitude = 4;
    private final double latitude;

    private static final int fieldNumberLongitude = 5;
    private final double longitude;

    private static final int fieldNumberDiggerId = 6;
    private final int diggerId;
    private final boolean hasDiggerId;

    /**
     * Static, so it is shared by every parse of this class, including the inner readers built for
     * nested items.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private DigResponse(final Builder builder) {
        // Only latitude and longitude are required; for example, a builder with just setLatitude
        // called throws with text ending in "latitude:true longitude:false".
        if (!builder.hasLatitude || !builder.hasLongitude) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                + " latitude:" + builder.hasLatitude
                + " longitude:" + builder.hasLongitude);
        }
        distanceToItem = builder.distanceToItem;
        hasDistanceToItem = builder.hasDistanceToItem;
        error = builder.error;
        hasError = builder.hasError;
        // Takes the builder's Vector by reference rather than a copy, so elements added through
        // the same builder after build also show up in this message's list.
        items = builder.items;
        latitude = builder.latitude;
        longitude = builder.longitude;
        diggerId = builder.diggerId;
        hasDiggerId = builder.hasDiggerId;
    }

    /**
     * Returns 0 when hasDistanceToItem is false, so check the flag to tell an absent value from a
     * real zero.
     */
    public int getDistanceToItem() {
        return distanceToItem;
    }

    public boolean hasDistanceToItem() {
        return hasDistanceToItem;
    }

    /**
     * Returns null when no error was set.
     */
    public String getError() {
        return error;
    }

    public boolean hasError() {
        return hasError;
    }

    public Vector getItems() {
        return items;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getDiggerId() {
        return diggerId;
    }

    public boolean hasDiggerId() {
        return hasDiggerId;
    }


    /**
     * Optional fields appear only when flagged, while items, latitude and longitude always appear;
     * the Vector is printed through its own toString.
     */
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";

        if (hasDistanceToItem) {
            retValue += "distanceToItem = " + distanceToItem + "   ";
        }

        if (hasError) {
            retValue += "error = " + error + "   ";
        }

        retValue += "items = " + items + "   ";
        retValue += "latitude = " + latitude + "   ";
        retValue += "longitude = " + longitude + "   ";

        if (hasDiggerId) {
            retValue += "diggerId = " + diggerId + "   ";
        }

        retValue += ")";
        return retValue;
    }

    /**
     * Sums the tagged encoded size of each present field. The order does not change the total, but
     * every field writeFields emits must be counted here, or any length prefix taken from this
     * value is wrong.
     */
    public int computeSize() {
        int totalSize = 0;

        if (hasDistanceToItem) {
            totalSize += ComputeSizeUtil.computeIntSize(fieldNumberDistanceToItem, distanceToItem);
        }

        if (hasError) {
            totalSize += ComputeSizeUtil.computeStringSize(fieldNumberError, error);
        }

        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);

        if (hasDiggerId) {
            totalSize += ComputeSizeUtil.computeIntSize(fieldNumberDiggerId, diggerId);
        }

        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int messageSize = 0;
        // The constant 8 must be the same one passed to writeList in writeFields, or the computed
        // size would not match the written bytes.
        messageSize += ComputeSizeUtil.computeListSize(fieldNumberItems, 8, items);
        return messageSize;
    }

    /**
     * Writes the present fields in tag order 1 to 6, placing the item list between error and
     * latitude, and calls writeData only after every field has been handed to the writer.
     */
    public void writeFields(final OutputWriter writer) throws IOException {
        if (hasDistanceToItem) {
            writer.writeInt(fieldNumberDistanceToItem, distanceToItem);
        }

        if (hasError) {
            writer.writeString(fieldNumberError, error);
        }

        writer.writeList(fieldNumberItems, 8, items);

        writer.writeDouble(fieldNumberLatitude, latitude);
        writer.writeDouble(fieldNumberLongitude, longitude);

        if (hasDiggerId) {
            writer.writeInt(fieldNumberDiggerId, diggerId);
        }

        writer.writeData();
    }

    /**
     * Reads tags until getNextFieldNumber returns 0 or less and hands each one to
     * populateBuilderWithField. build at the end throws UninitializedMessageException if the input
     * lacked latitude or longitude.
     */
    static DigResponse parseFields(final InputReader reader) throws IOException {
        int fieldNumber = getNextFieldNumber(reader);
        final Builder builder = DigResponse.newBuilder();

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
     * Returns true when fieldNumber is one of this message's six tags and its value was stored,
     * and false for any other number, leaving that content to the caller. A repeated scalar tag
     * overwrites the earlier value.
     */
    static boolean populateBuilderWithField(final InputReader reader, final Builder builder, final int fieldNumber) throws IOException {
        boolean fieldFound = true;

        switch(fieldNumber) {
            case fieldNumberDistanceToItem:
                builder.setDistanceToItem(reader.readInt(fieldNumber));
                break;
            case fieldNumberError:
                builder.setError(reader.readString(fieldNumber));
                break;
            case fieldNumberItems:
                // Each raw item message gets its own InputReader with the class's tag handler, and
                // each resulting WorldItem is appended, so several item tags accumulate in arrival
                // order.
                final Vector itemBytesList = reader.readMessages(fieldNumberItems);
                for (int i = 0; i < itemBytesList.size(); i++) {
                    byte[] itemBytes = (byte[]) itemBytesList.elementAt(i);
                    final WorldItem.Builder itemBuilder = WorldItem.newBuilder();
                    final InputReader innerInputReader = new InputReader(itemBytes, unknownTagHandler);
                    boolean nextFieldIsRead = true;
                    // Keeps reading nested tags until WorldItem.populateBuilderWithField returns
                    // false for the number just fetched.
                    while (nextFieldIsRead) {
                        final int nestedFieldNumber = getNextFieldNumber(innerInputReader);
                        nextFieldIsRead = WorldItem.populateBuilderWithField(innerInputReader, itemBuilder, nestedFieldNumber);
                    }
                    // Drops the local reference to the parsed bytes before the next element.
                    itemBytes = null;
                    builder.addElementItems(itemBuilder.build());
                }
                break;
            case fieldNumberLatitude:
                builder.setLatitude(reader.readDouble(fieldNumber));
                break;
            case fieldNumberLongitude:
                builder.setLongitude(reader.readDouble(fieldNumber));
                break;
            case fieldNumberDiggerId:
                builder.setDiggerId(reader.readInt(fieldNumber));
                break;
            default:
                fieldFound = false;
        }

        return fieldFound;
    }

    /**
     * Replaces the handler used by every later parse of this class, nested item readers included.
     */
    public static void setUnknownTagHandler(final UnknownTagHandler unknownTagHandler) {
        DigResponse.unknownTagHandler = unknownTagHandler;
    }

    public static DigResponse parseFrom(final byte[] data) throws IOException {
        final InputReader reader = new InputReader(data, unknownTagHandler);
        return parseFields(reader);
    }

    public static DigResponse parseFrom(final InputStream inputStream) throws IOException {
        final InputReader reader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(reader);
    }

    /**
     * Reads the length prefix first and then wraps the stream to that many bytes, so parsing ends
     * at this message's boundary.
     */
    public static DigResponse parseDelimitedFrom(final InputStream inputStream) throws IOException {
        final int lengthOfMessageSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        final InputReader reader = new InputReader(new DelimitedInputStream(inputStream, lengthOfMessageSize), unknownTagHandler);
        return parseFields(reader);
    }

    /** Builder */
    public static class Builder {
        private Builder() {
        }

        private int distanceToItem;
        private boolean hasDistanceToItem = false;
        private String error;
        private boolean hasError = false;
        /**
         * Starts as an empty Vector, so a built message always has a list even when no items were
         * added.
         */
        private Vector items = new Vector();
        private boolean hasItems = false;
        private double latitude;
        private boolean hasLatitude = false;
        private double longitude;
        private boolean hasLongitude = false;
        private int diggerId;
        private boolean hasDiggerId = false;

        public Builder setDistanceToItem(final int distanceToItem) {
            this.distanceToItem = distanceToItem;
            this.hasDistanceToItem = true;
            return this;
        }

        public Builder setError(final String error) {
            this.error = error;
            this.hasError = true;
            return this;
        }

        /**
         * Stores the given Vector itself, so later addElementItems calls append to the caller's
         * Vector.
         */
        public Builder setItems(final Vector items) {
            if (!this.hasItems) {
                this.hasItems = true;
            }
            this.items = items;
            return this;
        }

        public Builder addElementItems(final WorldItem element) {
            if (!this.hasItems) {
                this.hasItems = true;
            }
            this.items.addElement(element);
            return this;
        }

        public Builder setLatitude(final double latitude) {
            this.latitude = latitude;
            this.hasLatitude = true;
            return this;
        }

        public Builder setLongitude(final double longitude) {
            this.longitude = longitude;
            this.hasLongitude = true;
            return this;
        }

        public Builder setDiggerId(final int diggerId) {
            this.diggerId = diggerId;
            this.hasDiggerId = true;
            return this;
        }

        /**
         * May be called more than once; each call builds a new message, but all of them share the
         * builder's current items Vector.
         */
        public DigResponse build() {
            return new DigResponse(this);
        }
    }


}
