/*
 * Carries a drop-item request as an immutable protobuf message with five required fields:
 * sessionId, userId, userItemId, latitude and longitude. The nested Builder records each value
 * with a has-flag, and the private constructor rejects any builder where a flag is still false, so
 * every built or parsed instance holds all five. computeSize and writeFields encode the fields
 * unconditionally in tag order. parseFields feeds tags from an InputReader into a Builder through
 * populateBuilderWithField and finishes with build.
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

public final class DropItemRequest extends AbstractOutputWriter {

	public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Tags 1 to 5 are shared by sizing, writing and parsing, so each must stay unique within this
     * message.
     */
    private static final int fieldNumberSessionId = 1;
    private final long sessionId;

    private static final int fieldNumberUserId = 2;
    private final int userId;

    private static final int fieldNumberUserItemId = 3;
    private final long userItemId;

    private static final int fieldNumberLatitude = 4;
    private final double latitude;

    private static final int fieldNumberLongitude = 5;
    private final double longitude;

    /**
     * Static and shared by every parse of this class, so a change through setUnknownTagHandler
     * affects all later parses.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private DropItemRequest(final Builder builder) {
        // All five fields are required; for example, setting every value except longitude throws
        // with text ending in "latitude:true longitude:false".
        if (!builder.hasSessionId || !builder.hasUserId || !builder.hasUserItemId || !builder.hasLatitude || !builder.hasLongitude) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                + " sessionId:" + builder.hasSessionId
                + " userId:" + builder.hasUserId
                + " userItemId:" + builder.hasUserItemId
                + " latitude:" + builder.hasLatitude
                + " longitude:" + builder.hasLongitude);
        }
        sessionId = builder.sessionId;
        userId = builder.userId;
        userItemId = builder.userItemId;
        latitude = builder.latitude;
        longitude = builder.longitude;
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

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }


    /**
     * Prints every field unconditionally, because the constructor guarantees each one is present.
     */
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";

        retValue += "sessionId = " + sessionId + "   ";
        retValue += "userId = " + userId + "   ";
        retValue += "userItemId = " + userItemId + "   ";
        retValue += "latitude = " + latitude + "   ";
        retValue += "longitude = " + longitude + "   ";

        retValue += ")";
        return retValue;
    }

    /**
     * Needs no has-checks, because the constructor guarantees presence. It sums the tagged sizes
     * of two longs, one int and two doubles.
     */
    public int computeSize() {
        int totalSize = 0;

        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberUserItemId, userItemId);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);

        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    /**
     * Always 0, since this message has no nested message fields.
     */
    private int computeNestedMessageSize() {
        int messageSize = 0;
        return messageSize;
    }

    /**
     * Writes all five fields in tag order, using the same value types as computeSize, and then
     * calls writeData.
     */
    public void writeFields(final OutputWriter writer) throws IOException {
        writer.writeLong(fieldNumberSessionId, sessionId);
        writer.writeInt(fieldNumberUserId, userId);
        writer.writeLong(fieldNumberUserItemId, userItemId);
        writer.writeDouble(fieldNumberLatitude, latitude);
        writer.writeDouble(fieldNumberLongitude, longitude);

        writer.writeData();
    }

    /**
     * Loops until getNextFieldNumber returns 0 or less; for example, input holding only tags 1 to
     * 4 makes build throw because longitude was never set.
     */
    static DropItemRequest parseFields(final InputReader reader) throws IOException {
        int fieldNumber = getNextFieldNumber(reader);
        final Builder builder = DropItemRequest.newBuilder();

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
     * Returns false for any number outside 1 to 5, leaving that field's content for parseFields to
     * handle.
     */
    static boolean populateBuilderWithField(final InputReader reader, final Builder builder, final int fieldNumber) throws IOException {
        boolean fieldFound = true;

        switch(fieldNumber) {
            // The read method follows each field's type: long for tags 1 and 3, int for 2, and
            // double for 4 and 5, matching writeFields.
            case fieldNumberSessionId:
                builder.setSessionId(reader.readLong(fieldNumber));
                break;
            case fieldNumberUserId:
                builder.setUserId(reader.readInt(fieldNumber));
                break;
            case fieldNumberUserItemId:
                builder.setUserItemId(reader.readLong(fieldNumber));
                break;
            case fieldNumberLatitude:
                builder.setLatitude(reader.readDouble(fieldNumber));
                break;
            case fieldNumberLongitude:
                builder.setLongitude(reader.readDouble(fieldNumber));
                break;
            default:
                fieldFound = false;
        }

        return fieldFound;
    }

    /**
     * Replaces the handler for every later parse of this class.
     */
    public static void setUnknownTagHandler(final UnknownTagHandler unknownTagHandler) {
        DropItemRequest.unknownTagHandler = unknownTagHandler;
    }

    public static DropItemRequest parseFrom(final byte[] data) throws IOException {
        final InputReader reader = new InputReader(data, unknownTagHandler);
        return parseFields(reader);
    }

    public static DropItemRequest parseFrom(final InputStream inputStream) throws IOException {
        final InputReader reader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(reader);
    }

    /**
     * Reads the length prefix first and then limits the stream to that many bytes, so parsing
     * stops at this message's boundary.
     */
    public static DropItemRequest parseDelimitedFrom(final InputStream inputStream) throws IOException {
        final int lengthOfMessageSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        final InputReader reader = new InputReader(new DelimitedInputStream(inputStream, lengthOfMessageSize), unknownTagHandler);
        return parseFields(reader);
    }

    /** Builder */
    public static class Builder {
        private Builder() {
        }

        /**
         * Each has-flag starts false and is set only by its setter; calling a setter twice keeps
         * the last value.
         */
        private long sessionId;
        private boolean hasSessionId = false;
        private int userId;
        private boolean hasUserId = false;
        private long userItemId;
        private boolean hasUserItemId = false;
        private double latitude;
        private boolean hasLatitude = false;
        private double longitude;
        private boolean hasLongitude = false;

        public Builder setSessionId(final long sessionId) {
            this.sessionId = sessionId;
            this.hasSessionId = true;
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

        /**
         * Throws UninitializedMessageException unless all five setters have been called on this
         * builder.
         */
        public DropItemRequest build() {
            return new DropItemRequest(this);
        }
    }


}
