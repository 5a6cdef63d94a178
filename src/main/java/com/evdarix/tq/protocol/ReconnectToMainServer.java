/*
 * Encodes and decodes a message whose only content is one required int field, stub, with the
 * javame protobuf library. A caller must call setStub before build, even with 0. Without it the
 * constructor throws UninitializedMessageException, and input lacking field 1 fails the same way.
 * Writing and sizing always include the field, so an encoded instance is never empty.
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

public final class ReconnectToMainServer extends AbstractOutputWriter {
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    private static final int fieldNumberStub = 1;
    private final int stub;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    /**
     * A Builder that never had setStub called fails here, and the exception text ends "
     * stub:false".
     */
    private ReconnectToMainServer(Builder builder) {
        if (!builder.hasStub) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " stub:" + builder.hasStub);
        }
        this.stub = builder.stub;
    }
    
    public int getStub() {
        return stub;
    }
    
    /**
     * With stub 0 this gives "com.evdarix.tq.protocol.ReconnectToMainServer(stub = 0   )".
     */
    public String toString() {
        String retValue = "";
        retValue += (this.getClass().getName() + "(");
        retValue += "stub = " + this.stub + "   ";
        return retValue + ")";
    }
    
    /**
     * With stub 0 this is 2 bytes, a tag byte and a one-byte varint; the field counts even at zero
     * because it is required.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeIntSize(1, stub);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }
    
    private int computeNestedMessageSize() {
        int messageSize = 0;
        
        return messageSize;
    }
    
    /**
     * Written without a presence test, because the constructor guarantees the field is set.
     */
    public void writeFields(OutputWriter output) throws IOException {
        output.writeInt(1, stub);
        output.writeData();
    }
    
    /**
     * Reads field numbers until a non-positive one; extra fields are skipped, and build throws if
     * field 1 never came.
     */
    static ReconnectToMainServer parseFields(InputReader inputReader) throws IOException {
        int fieldNumber = getNextFieldNumber(inputReader);
        Builder builder = ReconnectToMainServer.newBuilder();
        while (fieldNumber > 0) {
            boolean isFilled = populateBuilderWithField(inputReader, builder, fieldNumber);
            if (!isFilled) {
                // The field number is not handled here, so its content is read off the stream and
                // the next tag read stays aligned.
                inputReader.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(inputReader);
        }
        return builder.build();
    }
    
    static int getNextFieldNumber(InputReader inputReader) throws IOException {
        return inputReader.getNextFieldNumber();
    }
    
    /**
     * Returns true only for field 1; a repeated field 1 keeps the last value read.
     */
    static boolean populateBuilderWithField(InputReader inputReader, ReconnectToMainServer.Builder builder, int fieldNumber) throws IOException {
        switch (fieldNumber) {
        case 1:
            builder.setStub(inputReader.readInt(fieldNumber));
            return true;
        }
        return false;
    }
    
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        ReconnectToMainServer.unknownTagHandler = unknownTagHandler;
    }
    
    public static class Builder {
        private int stub;
        private boolean hasStub = false;
        
        private Builder() {
        }
        
        /**
         * Any value, 0 included, marks the field as set, so build then succeeds.
         */
        public Builder setStub(int stub) {
            this.stub = stub;
            hasStub = true;
            return this;
        }
        
        public ReconnectToMainServer build() {
            return new ReconnectToMainServer(this);
        }
    }
    
    public static ReconnectToMainServer parseFrom(byte[] bytes) throws IOException {
        return ReconnectToMainServer.parseFields(new InputReader(bytes, ReconnectToMainServer.unknownTagHandler));
    }
    
    public static ReconnectToMainServer parseFrom(InputStream inputStream) throws IOException {
        return ReconnectToMainServer.parseFields(new InputReader(inputStream, ReconnectToMainServer.unknownTagHandler));
    }
    
    /**
     * Reads a length prefix and caps the reader at that many bytes, so the parse stops at this
     * message's end even when more data follows on the stream.
     */
    public static ReconnectToMainServer parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
        return ReconnectToMainServer.parseFields(new InputReader(delimitedInputStream, ReconnectToMainServer.unknownTagHandler));
    }
}
