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

/**
 * Viewport request in which all five fields are required. The message keeps no has-flags because
 * construction fails unless every field was set.
 */
public final class RegisterViewportRequest extends AbstractOutputWriter {
    /**
     * Wire tags. These must stay in step with the peer's schema; changing one breaks compatibility
     * with existing encodings.
     */
    private static final int fieldNumberSessionId = 1;
    private static final int fieldNumberLatTopLeft = 2;
    private static final int fieldNumberLonTopLeft = 3;
    private static final int fieldNumberLatBottomRight = 4;
    private static final int fieldNumberLonBottomRight = 5;
    
    /**
     * Shared by every parse of this class. setUnknownTagHandler replaces it for all later parses.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final long sessionId;
    private final double latTopLeft;
    private final double lonTopLeft;
    private final double latBottomRight;
    private final double lonBottomRight;

    public static Builder newBuilder() {
        return new Builder();
    }

    private RegisterViewportRequest(Builder builder) {
        // One missing field is enough to fail. The message lists each flag, so the absent ones
        // show as false.
        if (!builder.hasSessionId || !builder.hasLatTopLeft || !builder.hasLonTopLeft || !builder.hasLatBottomRight || !builder.hasLonBottomRight) throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " sessionId:" + builder.hasSessionId + " latTopLeft:" + builder.hasLatTopLeft + " lonTopLeft:" + builder.hasLonTopLeft + " latBottomRight:" + builder.hasLatBottomRight + " lonBottomRight:" + builder.hasLonBottomRight);
        // Coordinates are copied as given. Nothing checks their range, or that the top-left corner
        // lies above and left of the bottom-right one.
        sessionId = builder.sessionId;
        latTopLeft = builder.latTopLeft;
        lonTopLeft = builder.lonTopLeft;
        latBottomRight = builder.latBottomRight;
        lonBottomRight = builder.lonBottomRight;
    }

    public long getSessionId() {
        return sessionId;
    }
    
    public double getLatTopLeft() {
        return latTopLeft;
    }
    
    public double getLonTopLeft() {
        return lonTopLeft;
    }
    
    public double getLatBottomRight() {
        return latBottomRight;
    }
    
    public double getLonBottomRight() {
        return lonBottomRight;
    }

    /** @return String representation of this object, which can be used for logging. */
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "sessionId = " + sessionId + "   ";
        retValue += "latTopLeft = " + latTopLeft + "   ";
        retValue += "lonTopLeft = " + lonTopLeft + "   ";
        retValue += "latBottomRight = " + latBottomRight + "   ";
        retValue += "lonBottomRight = " + lonBottomRight + "   ";

        retValue += ")";
        return retValue;
    }

    /**
     * Calculate the size of this object, i.e. the sum of all the fields. All optional fields which are not set are not included in
     * the calculated size.
     * 
     * @return The size of the object, counted in bytes.
     */
    public int computeSize() {
        int totalSize = 0;

        // Each double takes a one-byte tag plus 8 fixed bytes, 9 in all. The long is a varint, so
        // its size depends on the value. For example, sessionId 300 gives 1 + 2 = 3 bytes, and the
        // whole message is 3 + 4 × 9 = 39 bytes. A negative sessionId takes the longest varint.
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatTopLeft, latTopLeft);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLonTopLeft, lonTopLeft);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatBottomRight, latBottomRight);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLonBottomRight, lonBottomRight);
        // No nested messages exist, so this adds 0.
        totalSize += computeNestedMessageSize();

        return totalSize;
    }

    /** Compute the size of the nested message objects. */
    private int computeNestedMessageSize() {
        int totalSize = 0;

        return totalSize;
    }

    /**
     * Write objects to the OutputWriter. All required fields in this object must have been set before it is possible to write to
     * the OutputWriter.
     * 
     * @param output The OutputWriter to write to.
     */
    public void writeFields(OutputWriter output) throws IOException {
        // Every field is written unconditionally, in ascending tag order. This matches
        // computeSize, which also counts all five.
        output.writeLong(fieldNumberSessionId, sessionId);
        output.writeDouble(fieldNumberLatTopLeft, latTopLeft);
        output.writeDouble(fieldNumberLonTopLeft, lonTopLeft);
        output.writeDouble(fieldNumberLatBottomRight, latBottomRight);
        output.writeDouble(fieldNumberLonBottomRight, lonBottomRight);

        output.writeData();
    }

    /**
     * Reads all the data from an InputReader.
     * 
     * @return An fully loaded RegisterViewportRequest object.
     * @throws IOException
     */
    static RegisterViewportRequest parseFields(InputReader input) throws IOException {
        // Fields may come in any order. A repeated tag overwrites the earlier value, and a field
        // number of 0 or less marks the end of input.
        int fieldNumber = RegisterViewportRequest.getNextFieldNumber(input);

        Builder builder = RegisterViewportRequest.newBuilder();

        while (fieldNumber > 0) {
            // The content of an unrecognised tag is read and discarded so the stream stays aligned
            // on the next tag.
            if (!RegisterViewportRequest.populateBuilderWithField(input, builder, fieldNumber)) input.getPreviousTagDataTypeAndReadContent();
            fieldNumber = RegisterViewportRequest.getNextFieldNumber(input);
        }

        // Throws UninitializedMessageException if any of the five fields was absent, which
        // includes empty input.
        return builder.build();
    }

    /** Get the next field number as an int for the object to be read. */
    static int getNextFieldNumber(InputReader input) throws IOException {
        return input.getNextFieldNumber();
    }

    /**
     * For the given field number, populate the builder with the correct value.
     * 
     * @return <code>true</code> if a processor was found for the given field number, <code>false</code> otherwise
     */
    static boolean populateBuilderWithField(final InputReader input, final Builder builder, final int fieldNumber) throws IOException {
        switch (fieldNumber) {
            case fieldNumberSessionId:
                builder.setSessionId(input.readLong(fieldNumber));
                return true;
            case fieldNumberLatTopLeft:
                builder.setLatTopLeft(input.readDouble(fieldNumber));
                return true;
            case fieldNumberLonTopLeft:
                builder.setLonTopLeft(input.readDouble(fieldNumber));
                return true;
            case fieldNumberLatBottomRight:
                builder.setLatBottomRight(input.readDouble(fieldNumber));
                return true;
            case fieldNumberLonBottomRight:
                builder.setLonBottomRight(input.readDouble(fieldNumber));
                return true;
            default:
                return false;
        }
    }

    /**
     * Changes the handler only for this class, and for every parse that begins afterwards.
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        RegisterViewportRequest.unknownTagHandler = unknownTagHandler;
    }

    /**
     * Create a RegisterViewportRequest object from an array of byte.
     * 
     * @param b The array of byte to read from.
     * @return An fully loaded RegisterViewportRequest object.
     * @throws IOException
     */
    public static RegisterViewportRequest parseFrom(final byte[] b) throws IOException {
        return parseFields(new InputReader(b, unknownTagHandler));
    }

    /**
     * Create a RegisterViewportRequest object from an InputStream.
     * 
     * @param is The InputStream we want to read.
     * @return An fully loaded RegisterViewportRequest object.
     * @throws IOException
     */
    public static RegisterViewportRequest parseFrom(final InputStream is) throws IOException {
        return parseFields(new InputReader(is, unknownTagHandler));
    }

    /**
     * Create a RegisterViewportRequest object from a delimited InputStream (i.e. it starts with the message size).
     * 
     * @param is The InputStream we want to read.
     * @return An fully loaded RegisterViewportRequest object.
     * @throws IOException
     */
    public static RegisterViewportRequest parseDelimitedFrom(final InputStream is) throws IOException {
        // The length prefix comes first. Wrapping the stream with it keeps parsing inside this one
        // message.
        final int length = DelimitedSizeUtil.readDelimitedSize(is);
        return parseFields(new InputReader(new DelimitedInputStream(is, length), unknownTagHandler));
    }

    /** Builder object for {@link RegisterViewportRequest}. All required fields must be set before build() can be called. Setting
     * the field multiple times is allowed, but only the last value will be set in the created RegisterViewportRequest object. */
    public static class Builder {
        private long sessionId;
        private boolean hasSessionId;
        private double latTopLeft;
        private boolean hasLatTopLeft;
        private double lonTopLeft;
        private boolean hasLonTopLeft;
        private double latBottomRight;
        private boolean hasLatBottomRight;
        private double lonBottomRight;
        private boolean hasLonBottomRight;

        /**
         * All flags start false. A builder given only some setters cannot build.
         */
        private Builder() {
            this.hasSessionId = false;
            this.hasLatTopLeft = false;
            this.hasLonTopLeft = false;
            this.hasLatBottomRight = false;
            this.hasLonBottomRight = false;
        }

        /**
         * Each setter marks its field present. Calling one again just replaces the value.
         */
        public Builder setSessionId(long sessionId) {
            this.sessionId = sessionId;
            this.hasSessionId = true;
            return this;
        }
        
        public Builder setLatTopLeft(double latTopLeft) {
            this.latTopLeft = latTopLeft;
            this.hasLatTopLeft = true;
            return this;
        }
        
        public Builder setLonTopLeft(double lonTopLeft) {
            this.lonTopLeft = lonTopLeft;
            this.hasLonTopLeft = true;
            return this;
        }
        
        public Builder setLatBottomRight(double latBottomRight) {
            this.latBottomRight = latBottomRight;
            this.hasLatBottomRight = true;
            return this;
        }
        
        public Builder setLonBottomRight(double lonBottomRight) {
            this.lonBottomRight = lonBottomRight;
            this.hasLonBottomRight = true;
            return this;
        }

        /**
         * The builder keeps its state, so repeated calls give separate messages with the same
         * values.
         */
        public RegisterViewportRequest build() {
            return new RegisterViewportRequest(this);
        }
    }
}
