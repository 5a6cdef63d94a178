/*
 * Defines the response message that holds a list of UpdateUserAchvStatus entries and converts it
 * to and from the protobuf wire format through the javame protobuf library. A Builder collects the
 * list, and build() never fails because this message has no required field. computeSize and
 * writeFields both cover only the single list field. Parsing goes from parseFrom or
 * parseDelimitedFrom through parseFields and populateBuilderWithField, which decodes each nested
 * status from its own byte array. All parses share the static unknownTagHandler.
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
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class UpdateUserAchvsResponse extends AbstractOutputWriter {
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    public static class Builder {
        private boolean hasStatuses = false;
        /**
         * Starts empty, so a response built with no statuses still has a non-null list to size and
         * write.
         */
        private Vector statuses = new Vector();
        
        private Builder() {
            super();
        }
        
        /**
         * Stores the caller's Vector itself. Later addElementStatuses calls therefore append to
         * that same object.
         */
        public Builder setStatuses(Vector statuses) {
            if (!hasStatuses) {
                 hasStatuses = true;
            }
            this.statuses = statuses;
            return this;
        }
        
        public Builder addElementStatuses(UpdateUserAchvStatus element) {
            if (!hasStatuses) {
                hasStatuses = true;
            }
            this.statuses.addElement(element);
            return this;
        }
        
        public UpdateUserAchvsResponse build() {
            return new UpdateUserAchvsResponse(this);
        }
    }
    
    /**
     * Performs no required-field check, and hasStatuses is not carried over. An empty builder
     * gives a message with an empty list.
     */
    private UpdateUserAchvsResponse(Builder builder) {
        super();
        // The message shares the builder's Vector, and getStatuses returns it, so changes after
        // build() reach serialization.
        statuses = builder.statuses;
    }
    
    private final Vector statuses;
    public Vector getStatuses() {
        return statuses;
    }

    
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "statuses = " + statuses + "   ";
        retValue += ")";
        return retValue;
    }
    
    /**
     * The total is just the list size, because the list is the only field. It must stay equal to
     * what writeFields writes.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += computeNestedMessageSize();
        return totalSize;
    }
    
    private int computeNestedMessageSize() {
        int messageSize = 0;
        // 8: the list elements are nested messages
        messageSize += ComputeSizeUtil.computeListSize(com.evdarix.tq.protocol.UpdateUserAchvsResponse.fieldNumberStatuses, 8, statuses);
        return messageSize;
    }
    
    /**
     * Writes the list under tag 1 with the same 8 that computeNestedMessageSize uses, then calls
     * writeData.
     */
    public void writeFields(OutputWriter writer) throws IOException {
        writer.writeList(com.evdarix.tq.protocol.UpdateUserAchvsResponse.fieldNumberStatuses, 8, statuses);
        writer.writeData();
    }
    
    private static final int fieldNumberStatuses = 1;
    
    /**
     * Reads tags until getNextFieldNumber returns 0 or less and skips any tag other than 1. Input
     * holding only unknown tags therefore yields an empty list.
     */
    static UpdateUserAchvsResponse parseFields(InputReader reader) throws IOException {
        Builder builder = UpdateUserAchvsResponse.newBuilder();
        int fieldNumber = getNextFieldNumber(reader);
        while (fieldNumber > 0) {
            final boolean fieldFound = populateBuilderWithField(reader, builder, fieldNumber);
            if (!fieldFound) {
                // Read the data for the skipped field (unknown field)
                reader.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(reader);
        }
        return builder.build();
    }
    
    static int getNextFieldNumber(InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }
    
    /**
     * Returns false for every number except tag 1. Callers use that result to skip a field or to
     * end a nested decode loop.
     */
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
        boolean fieldFound = true;
        switch (fieldNumber) {
            case fieldNumberStatuses: 
                Vector vcStatuses = reader.readMessages(fieldNumberStatuses);
                for (int i = 0; i < vcStatuses.size(); ++i) {
                    byte[] eachBinData = (byte[]) vcStatuses.elementAt(i);
                    UpdateUserAchvStatus.Builder builderStatuses = UpdateUserAchvStatus.newBuilder();
                    // Each status gets a fresh reader over its own bytes, sharing this class's
                    // unknownTagHandler.
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolStatuses = true;
                    // Stops as soon as UpdateUserAchvStatus.populateBuilderWithField returns
                    // false. There is no skip of unknown nested tags here.
                    while (boolStatuses) {
                        int nestedFieldStatuses = getNextFieldNumber(innerInputReader);
                        boolStatuses = UpdateUserAchvStatus.populateBuilderWithField(innerInputReader, builderStatuses, nestedFieldStatuses);
                    }
                    eachBinData = null;
                    // Statuses are appended in wire order, and repeated tag 1 occurrences
                    // accumulate.
                    builder.addElementStatuses(builderStatuses.build());
                }
                break;
            default:
                fieldFound = false;
                break;
        }
        return fieldFound;
    }
    
    /**
     * Static and shared by every parse of this class. setUnknownTagHandler changes it for all
     * later parses.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    
    /**
     * Sets a handler for unknown tags found when deserializing a message. Unknown tags are tags that do not map to any
     * fields in this message.
     *
     * By default a {@link DefaultUnknownTagHandlerImpl} is used.
     *
     * @param handler Unknown tag handler
     */
    public static void setUnknownTagHandler(UnknownTagHandler handler) {
        unknownTagHandler = handler;
    }
    
    public static UpdateUserAchvsResponse parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }
    
    public static UpdateUserAchvsResponse parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(inputReader);
    }
    
    /**
     * The length prefix bounds the read, so the bytes after this message stay in the stream.
     */
    public static UpdateUserAchvsResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
        InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
        return parseFields(inputReader);
    }
    
}
