/*
 * Carries a required long at field 1 and four required doubles at fields 2 to 5, the corners of a
 * latitude/longitude box, and converts them to and from protobuf bytes. A caller either fills a
 * Builder, where each setter records its value and marks it present, and calls build(), or calls
 * one of the parseFrom methods. Those wrap the input in an InputReader and pass it to parseFields,
 * which sends each tag through populateBuilderWithField and ends in the same build() check.
 * Writing goes through computeSize and writeFields. Every parse made through this class uses the
 * one static unknown-tag handler.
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
public final class ScanRequest extends AbstractOutputWriter {

    // Static, so one handler serves every parse through this class; setUnknownTagHandler swaps it
    // only for readers created after the call.
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    // These constants are the wire tags. computeSize, writeFields and the parse switch all read
    // them, so changing one changes the encoding that the peer must agree on.
    private static final int fieldNumberSessionId = 1;
    private final long sessionId;
    private static final int fieldNumberLatTopLeft = 2;
    private final double latTopLeft;
    private static final int fieldNumberLonTopLeft = 3;
    private final double lonTopLeft;
    private static final int fieldNumberLatBottomRight = 4;
    private final double latBottomRight;
    private static final int fieldNumberLonBottomRight = 5;
    private final double lonBottomRight;

    public static Builder newBuilder() {
        return new Builder();
    }

    // Each value has a has-flag next to it, so a field set to 0 or 0.0 still counts as present.
    // Calling a setter twice keeps the last value.
    public static class Builder {
        private long sessionId;
        private boolean hasSessionId = false;
        private double latTopLeft;
        private boolean hasLatTopLeft = false;
        private double lonTopLeft;
        private boolean hasLonTopLeft = false;
        private double latBottomRight;
        private boolean hasLatBottomRight = false;
        private double lonBottomRight;
        private boolean hasLonBottomRight = false;

        private Builder() {}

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
         * The private constructor throws UninitializedMessageException if any of the five setters
         * was never called.
         */
        public ScanRequest build() {
            return new ScanRequest(this);
        }

    }

    private ScanRequest(Builder builder) {
        // The check uses the has-flags rather than the values, because zero is a valid coordinate
        // or id. The message names each flag so the missing field can be read from the exception
        // text.
        if (!builder.hasSessionId || !builder.hasLatTopLeft || !builder.hasLonTopLeft || !builder.hasLatBottomRight || !builder.hasLonBottomRight) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " sessionId:" + builder.hasSessionId + " latTopLeft:" + builder.hasLatTopLeft + " lonTopLeft:" + builder.hasLonTopLeft + " latBottomRight:" + builder.hasLatBottomRight + " lonBottomRight:" + builder.hasLonBottomRight);
        }
        this.sessionId = builder.sessionId;
        this.latTopLeft = builder.latTopLeft;
        this.lonTopLeft = builder.lonTopLeft;
        this.latBottomRight = builder.latBottomRight;
        this.lonBottomRight = builder.lonBottomRight;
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

    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "sessionId = " + this.sessionId + "   ";
        retValue += "latTopLeft = " + this.latTopLeft + "   ";
        retValue += "lonTopLeft = " + this.lonTopLeft + "   ";
        retValue += "latBottomRight = " + this.latBottomRight + "   ";
        retValue += "lonBottomRight = " + this.lonBottomRight + "   ";
        return retValue + ")";
    }

    // Under standard protobuf encoding, each double field here costs a 1-byte tag plus 8 fixed
    // bytes, so 36 bytes for the four corners. sessionId is a varint: 300 takes 1+2 bytes, giving
    // a total of 39.
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, this.sessionId);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatTopLeft, this.latTopLeft);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLonTopLeft, this.lonTopLeft);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatBottomRight, this.latBottomRight);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLonBottomRight, this.lonBottomRight);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    // Every field of this message is scalar, so nothing nested is added and this always returns 0.
    private int computeNestedMessageSize() {
        int messageSize = 0;
        return messageSize;
    }

    // Fields are written in field-number order and must match what computeSize counts. When a
    // message is nested, a length prefix taken from computeSize goes ahead of these bytes; see
    // ScanResponse.writeFields.
    public void writeFields(OutputWriter out) throws IOException {
        out.writeLong(fieldNumberSessionId, this.sessionId);
        out.writeDouble(fieldNumberLatTopLeft, this.latTopLeft);
        out.writeDouble(fieldNumberLonTopLeft, this.lonTopLeft);
        out.writeDouble(fieldNumberLatBottomRight, this.latBottomRight);
        out.writeDouble(fieldNumberLonBottomRight, this.lonBottomRight);
        out.writeData();
    }

    // Reads tags until the reader yields a field number of zero or below. A repeated field
    // overwrites the earlier value in the builder.
    static ScanRequest parseFields(InputReader inputReader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(inputReader);
        Builder builder = newBuilder();
        while (nextFieldNumber > 0) {
            if (!populateBuilderWithField(inputReader, builder, nextFieldNumber)) {
                // Consumes the content of a tag that the switch did not recognise, so the next
                // read starts at the following field.
                inputReader.getPreviousTagDataTypeAndReadContent();
            }
            nextFieldNumber = getNextFieldNumber(inputReader);
        }
        // A stream that lacks any required field fails here with UninitializedMessageException
        // rather than returning a partial object.
        return builder.build();
    }

    static int getNextFieldNumber(InputReader inputReader) throws IOException {
        return inputReader.getNextFieldNumber();
    }

    // Returns false only for an unmatched field number. Each case reads with the type its field
    // was written as, so readLong for field 1 and readDouble for fields 2 to 5.
    static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
        boolean fieldFound = true;
		switch (fieldNumber) {
			case fieldNumberSessionId:
            builder.setSessionId(inputReader.readLong(fieldNumber));
            break;
			case fieldNumberLatTopLeft:
            builder.setLatTopLeft(inputReader.readDouble(fieldNumber));
            break;
			case fieldNumberLonTopLeft:
            builder.setLonTopLeft(inputReader.readDouble(fieldNumber));
            break;
			case fieldNumberLatBottomRight:
            builder.setLatBottomRight(inputReader.readDouble(fieldNumber));
            break;
			case fieldNumberLonBottomRight:
            builder.setLonBottomRight(inputReader.readDouble(fieldNumber));
            break;
			default:
            fieldFound = false;
            break;
        }
        return fieldFound;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        ScanRequest.unknownTagHandler = unknownTagHandler;
    }

    public static ScanRequest parseFrom(byte[] data) throws IOException {
        InputReader inputReader = new InputReader(data, unknownTagHandler);
        return parseFields(inputReader);
    }

    public static ScanRequest parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(inputReader);
    }

    // The length prefix is read first. The wrapping stream then limits parsing to that many bytes
    // and leaves the rest of inputStream for the next message.
    public static ScanRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
    	int dataLength = DelimitedSizeUtil.readDelimitedSize(inputStream);
        InputReader inputReader = new InputReader(new DelimitedInputStream(inputStream, dataLength), unknownTagHandler);
        return parseFields(inputReader);
    }

}
