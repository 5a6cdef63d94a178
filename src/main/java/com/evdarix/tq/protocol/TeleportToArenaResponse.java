/*
 * Reports the outcome of an arena teleport as an immutable protobuf message. It has two required
 * fields, arenaId and success, and three optional ones: an error string, a latitude and a
 * longitude. Each optional field has a has-flag copied from the Builder, and toString, computeSize
 * and writeFields all test the same flags, so an unset field is left out of text, size and output
 * alike. Parsing runs from parseFrom or parseDelimitedFrom into parseFields, which hands fields 1
 * to 5 to their setters. build() then checks only the two required flags.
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

public final class TeleportToArenaResponse extends AbstractOutputWriter {

    /**
     * These are the field numbers 1 to 5 on the wire. The parser's switch and the writer both
     * depend on them.
     */
    private static final int fieldNumberArenaId = 1;
    private static final int fieldNumberSuccess = 2;
    private static final int fieldNumberError = 3;
    private static final int fieldNumberLatitude = 4;
    private static final int fieldNumberLongitude = 5;

    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final int arenaId;
    private final boolean success;
    private final String error;
    /**
     * These are the presence flags for the optional fields. When a flag is false, the getter still
     * returns the default value, null or 0.0, so callers must check hasError, hasLatitude or
     * hasLongitude first.
     */
    private final boolean hasError;
    private final double latitude;
    private final boolean hasLatitude;
    private final double longitude;
    private final boolean hasLongitude;

    public static Builder newBuilder() { 
        return new Builder(); 
    }

    private TeleportToArenaResponse(Builder builder) {
        // Only arenaId and success are enforced. A response with no error, latitude or longitude
        // still builds.
        if (!builder.hasArenaId || !builder.hasSuccess) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +  " arenaId:" + builder.hasArenaId + " success:" + builder.hasSuccess);
        }
        this.arenaId = builder.arenaId;
        this.success = builder.success;
        this.error = builder.error;
        // Each flag is copied along with its value, so the has-methods report exactly which
        // optional setters ran on the builder.
        this.hasError = builder.hasError;
        this.latitude = builder.latitude;
        this.hasLatitude = builder.hasLatitude;
        this.longitude = builder.longitude;
        this.hasLongitude = builder.hasLongitude;
    }


    public int getArenaId() {
        return arenaId;
    }


    public boolean getSuccess() {
        return success;
    }


    public String getError() {
        return error;
    }

    public boolean hasError() {
        return hasError;
    }


    public double getLatitude() {
        return latitude;
    }

    public boolean hasLatitude() {
        return hasLatitude;
    }


    public double getLongitude() {
        return longitude;
    }

    public boolean hasLongitude() {
        return hasLongitude;
    }



    public String toString() {
        String retValue = "";
        retValue =  retValue + this.getClass().getName() + "(";
        retValue = retValue + "arenaId = " + this.arenaId + "   ";
        retValue = retValue + "success = " + this.success + "   ";
        if (this.hasError) {
            retValue = retValue + "error = " + this.error + "   ";
        }
        if (this.hasLatitude) {
            retValue = retValue + "latitude = " + this.latitude + "   ";
        }
        if (this.hasLongitude) {
            retValue = retValue + "longitude = " + this.longitude + "   ";
        }
        return retValue + ")";
    }

    public int computeSize() {
        int totalSize = 0;
        totalSize = totalSize + ComputeSizeUtil.computeIntSize(fieldNumberArenaId, arenaId);
        totalSize = totalSize + ComputeSizeUtil.computeBooleanSize(fieldNumberSuccess, success);
        // Each optional field adds to the size only when its flag is set, the same rule
        // writeFields follows. For example, with both coordinates set and no error, the doubles
        // add 9 bytes each (one tag byte plus eight), 18 in total, and success adds 2.
        if (this.hasError) {
            totalSize = totalSize + ComputeSizeUtil.computeStringSize(fieldNumberError, error);
        }
        if (this.hasLatitude) {
            totalSize = totalSize + ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
        }
        if (this.hasLongitude) {
            totalSize = totalSize + ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
        }
        totalSize = totalSize + computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        return 0;
    }

    public void writeFields(OutputWriter output) throws IOException {
        output.writeInt(fieldNumberArenaId, arenaId);
        output.writeBoolean(fieldNumberSuccess, success);
        // These checks use the same flags as computeSize, in field-number order. If the two
        // methods ever diverge, the computed size no longer matches the bytes written.
        if (this.hasError) {
            output.writeString(fieldNumberError, error);
        }
        if (this.hasLatitude) {
            output.writeDouble(fieldNumberLatitude, latitude);
        }
        if (this.hasLongitude) {
            output.writeDouble(fieldNumberLongitude, longitude);
        }
        output.writeData();
    }

    static TeleportToArenaResponse parseFields(InputReader input) throws IOException {
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = TeleportToArenaResponse.newBuilder();

        // The loop stops at a field number of zero or less. Fields may arrive in any order, and a
        // repeated field overwrites the earlier value.
        while (fieldNumber > 0) {
            // Unknown fields are skipped
            if (!populateBuilderWithField(input, builder, fieldNumber)) {
                input.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(input);
        }

        // build throws UninitializedMessageException if field 1 or field 2 was never seen,
        // whatever optional fields arrived.
        return builder.build();
    }

    static int getNextFieldNumber(InputReader input) throws IOException {
        return input.getNextFieldNumber();
    }

    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
        switch (fieldNumber) {
            case fieldNumberArenaId:
                builder.setArenaId(input.readInt(fieldNumber));
                break;
            case fieldNumberSuccess:
                builder.setSuccess(input.readBoolean(fieldNumber));
                break;
            case fieldNumberError:
                // Reading the error calls setError, which sets hasError. A parsed response
                // therefore reports an error as present even when the string is empty.
                builder.setError(input.readString(fieldNumber));
                break;
            case fieldNumberLatitude:
                builder.setLatitude(input.readDouble(fieldNumber));
                break;
            case fieldNumberLongitude:
                builder.setLongitude(input.readDouble(fieldNumber));
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * The new handler applies to later parses of TeleportToArenaResponse only. A reader already
     * constructed keeps the handler it was given.
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        TeleportToArenaResponse.unknownTagHandler = unknownTagHandler;
    }

    public static TeleportToArenaResponse parseFrom(byte[] byteArray) throws IOException {
        InputReader inputReader = new InputReader(byteArray, unknownTagHandler);
        return TeleportToArenaResponse.parseFields(inputReader);
    }

    public static TeleportToArenaResponse parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return TeleportToArenaResponse.parseFields(inputReader);
    }

    public static TeleportToArenaResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        // The length prefix is read first, then the reader is limited to that many bytes, so a
        // message that follows on the stream is not consumed.
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, delimitedSize);
        InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
        return TeleportToArenaResponse.parseFields(inputReader);
    }

    public static class Builder {
        private boolean hasArenaId = false;
        private boolean hasSuccess = false;
        /**
         * Every flag starts false. Each setter turns its flag on, and nothing turns a flag off
         * again.
         */
        private boolean hasError = false;
        private boolean hasLatitude = false;
        private boolean hasLongitude = false;

        private int arenaId;
        private boolean success;
        private String error;
        private double latitude;
        private double longitude;


        private Builder() { }

        public Builder setArenaId(int arenaId) {
            this.arenaId = arenaId;
            hasArenaId = true;
            return this;
        }


        public Builder setSuccess(boolean success) {
            this.success = success;
            hasSuccess = true;
            return this;
        }


        public Builder setError(String error) {
            this.error = error;
            hasError = true;
            return this;
        }


        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            hasLatitude = true;
            return this;
        }


        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            hasLongitude = true;
            return this;
        }

        public TeleportToArenaResponse build() {
            return new TeleportToArenaResponse(this);
        }
    }
}
