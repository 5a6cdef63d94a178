/*
 * Holds two required nested messages (a ScanCreaturesResponse at field 1 and a ScanItemsResponse
 * at field 2) and two required doubles, and converts them to and from protobuf bytes. Building and
 * parsing follow the same pattern of setters with has-flags and a checked build(). A nested field
 * arrives as raw bytes, gets its own InputReader, and is parsed through the nested type's
 * populateBuilderWithField. Serialising needs each nested computeSize twice: once to total the
 * size, and once to write the length prefix that comes before the nested writeFields output.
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

@SuppressWarnings({"UnusedDeclaration", "UnnecessaryBoxing", "UnnecessaryBoxedVariable", "unchecked", "ReuseOfLocalVariable"})
public final class ScanResponse extends AbstractOutputWriter {

    // Shared by every parse through this class, including the inner readers created for nested
    // messages in populateBuilderWithField.
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    private static final int fieldNumberScanCreaturesResponse = 1;
    private final ScanCreaturesResponse scanCreaturesResponse;
    private static final int fieldNumberScanItemsResponse = 2;
    private final ScanItemsResponse scanItemsResponse;
    private static final int fieldNumberLatitude = 3;
    private final double latitude;
    private static final int fieldNumberLongitude = 4;
    private final double longitude;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private ScanCreaturesResponse scanCreaturesResponse;
        /**
         * The has-flag is set even when the setter receives null, so build() accepts a null nested
         * message. computeSize and writeFields then dereference it.
         */
        private boolean hasScanCreaturesResponse = false;
        private ScanItemsResponse scanItemsResponse;
        private boolean hasScanItemsResponse = false;
        private double latitude;
        private boolean hasLatitude = false;
        private double longitude;
        private boolean hasLongitude = false;

        private Builder() {}

        public Builder setScanCreaturesResponse(ScanCreaturesResponse scanCreaturesResponse) {
            this.scanCreaturesResponse = scanCreaturesResponse;
            this.hasScanCreaturesResponse = true;
            return this;
        }

        public Builder setScanItemsResponse(ScanItemsResponse scanItemsResponse) {
            this.scanItemsResponse = scanItemsResponse;
            this.hasScanItemsResponse = true;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            this.hasLatitude = true;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            this.hasLongitude = true;
            return this;
        }

        public ScanResponse build() {
            return new ScanResponse(this);
        }

    }

    private ScanResponse(Builder builder) {
        if (!builder.hasScanCreaturesResponse || !builder.hasScanItemsResponse || !builder.hasLatitude || !builder.hasLongitude) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " scanCreaturesResponse:" + builder.hasScanCreaturesResponse + " scanItemsResponse:" + builder.hasScanItemsResponse + " latitude:" + builder.hasLatitude + " longitude:" + builder.hasLongitude);
        }
        this.scanCreaturesResponse = builder.scanCreaturesResponse;
        this.scanItemsResponse = builder.scanItemsResponse;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
    }

    public ScanCreaturesResponse getScanCreaturesResponse() {
        return scanCreaturesResponse;
    }

    public ScanItemsResponse getScanItemsResponse() {
        return scanItemsResponse;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "scanCreaturesResponse = " + this.scanCreaturesResponse + "   ";
        retValue += "scanItemsResponse = " + this.scanItemsResponse + "   ";
        retValue += "latitude = " + this.latitude + "   ";
        retValue += "longitude = " + this.longitude + "   ";
        return retValue + ")";
    }

    public int computeSize() {
        int totalSize = 0;
        // Only the scalar fields are counted here: each double costs a 1-byte tag plus 8 bytes, 18
        // bytes together. The nested messages are added by computeNestedMessageSize.
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, this.latitude);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, this.longitude);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int messageSize = 0;
        {
            // The nested message's own size is computed first. computeMessageSize then adds the
            // tag and the varint length prefix that enclose those bytes on the wire.
            int msgSize = this.scanCreaturesResponse.computeSize();
            messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberScanCreaturesResponse, msgSize);
        }
        {
            int msgSize = this.scanItemsResponse.computeSize();
            messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberScanItemsResponse, msgSize);
        }
        return messageSize;
    }

    public void writeFields(OutputWriter out) throws IOException {
        // The length prefix must come before the nested body and must equal the nested
        // computeSize. Otherwise a reader would take the wrong number of bytes as the nested
        // message and misread the fields after it.
        out.writeMessage(fieldNumberScanCreaturesResponse, this.scanCreaturesResponse.computeSize());
        this.scanCreaturesResponse.writeFields(out);
        out.writeMessage(fieldNumberScanItemsResponse, this.scanItemsResponse.computeSize());
        this.scanItemsResponse.writeFields(out);
        out.writeDouble(fieldNumberLatitude, this.latitude);
        out.writeDouble(fieldNumberLongitude, this.longitude);
        out.writeData();
    }

    // Loops until the reader yields a field number of zero or below. Unknown tags are skipped, and
    // build() rejects input that lacks any of the four fields.
    static ScanResponse parseFields(InputReader inputReader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(inputReader);
        Builder builder = newBuilder();
        while (nextFieldNumber > 0) {
            if (!populateBuilderWithField(inputReader, builder, nextFieldNumber)) {
                inputReader.getPreviousTagDataTypeAndReadContent();
            }
            nextFieldNumber = getNextFieldNumber(inputReader);
        }
        return builder.build();
    }

    static int getNextFieldNumber(InputReader inputReader) throws IOException {
        return inputReader.getNextFieldNumber();
    }

    static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
        boolean fieldFound = true;
		switch (fieldNumber) {
			case fieldNumberScanCreaturesResponse:
            // readMessages hands back the field's raw payloads as byte arrays. Each one is parsed
            // by a fresh InputReader, so the outer reader's position is left alone.
            Vector vcScanCreaturesResponse = inputReader.readMessages(fieldNumberScanCreaturesResponse);
            for (int i = 0; i < vcScanCreaturesResponse.size(); i++) {
                ScanCreaturesResponse.Builder builderScanCreaturesResponse = ScanCreaturesResponse.newBuilder();
                byte[] eachBinData = (byte[]) vcScanCreaturesResponse.elementAt(i);
                InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                boolean boolScanCreaturesResponse = true;
                int nestedFieldScanCreaturesResponse;
                // The nested parse has no zero check. It keeps calling the nested type's switch
                // until that returns false, which happens at the first field number it does not
                // match, including the value that marks the end of the bytes.
                while (boolScanCreaturesResponse) {
                    nestedFieldScanCreaturesResponse = getNextFieldNumber(innerInputReader);
                    boolScanCreaturesResponse = ScanCreaturesResponse.populateBuilderWithField(innerInputReader, builderScanCreaturesResponse, nestedFieldScanCreaturesResponse);
                }
                eachBinData = null;
                byte[] nestedBinData = eachBinData;
                // The setter runs once per element, so when the field occurs more than once, the
                // last element parsed is kept. build() also throws here if that element lacked a
                // required nested field.
                builder.setScanCreaturesResponse(builderScanCreaturesResponse.build());
            }
            break;
			case fieldNumberScanItemsResponse:
            Vector vcScanItemsResponse = inputReader.readMessages(fieldNumberScanItemsResponse);
            for (int i = 0; i < vcScanItemsResponse.size(); i++) {
                ScanItemsResponse.Builder builderScanItemsResponse = ScanItemsResponse.newBuilder();
                byte[] eachBinData = (byte[]) vcScanItemsResponse.elementAt(i);
                // The same pattern as the creatures case, but the inner reader's fields go to
                // ScanItemsResponse's switch and builder.
                InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                boolean boolScanItemsResponse = true;
                int nestedFieldScanItemsResponse;
                while (boolScanItemsResponse) {
                    nestedFieldScanItemsResponse = getNextFieldNumber(innerInputReader);
                    boolScanItemsResponse = ScanItemsResponse.populateBuilderWithField(innerInputReader, builderScanItemsResponse, nestedFieldScanItemsResponse);
                }
                eachBinData = null;
                byte[] nestedBinData = eachBinData;
                builder.setScanItemsResponse(builderScanItemsResponse.build());
            }
            break;
			case fieldNumberLatitude:
            builder.setLatitude(inputReader.readDouble(fieldNumber));
            break;
			case fieldNumberLongitude:
            builder.setLongitude(inputReader.readDouble(fieldNumber));
            break;
			default:
            fieldFound = false;
            break;
        }
        return fieldFound;
    }

    // Affects later parses of this message and the inner readers for its nested messages. The
    // nested classes' own static handlers are separate.
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        ScanResponse.unknownTagHandler = unknownTagHandler;
    }

    public static ScanResponse parseFrom(byte[] data) throws IOException {
        InputReader inputReader = new InputReader(data, unknownTagHandler);
        return parseFields(inputReader);
    }

    public static ScanResponse parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(inputReader);
    }

    // The varint length is read before parsing, so exactly one delimited message is consumed from
    // the stream.
    public static ScanResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
    	int dataLength = DelimitedSizeUtil.readDelimitedSize(inputStream);
        InputReader inputReader = new InputReader(new DelimitedInputStream(inputStream, dataLength), unknownTagHandler);
        return parseFields(inputReader);
    }

}
