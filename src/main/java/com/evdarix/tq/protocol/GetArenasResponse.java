/*
 * Wraps a list of ArenaInfo entries under field 1 and converts it to and from the javame protobuf
 * wire format. It has no required fields, so build() never rejects a builder. Parsing empty input
 * gives a message whose arenas Vector is the builder's empty one. Input flows from parseFrom or
 * parseDelimitedFrom into parseFields, then into populateBuilderWithField, which decodes each
 * embedded entry with a nested InputReader and ArenaInfo's own populateBuilderWithField.
 * computeSize and writeFields both cover only this list.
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

public final class GetArenasResponse extends AbstractOutputWriter {
    private final static int fieldNumberArenas = 1;
    /**
     * Shared by all parses of this class, including the nested reader made for each ArenaInfo
     * entry; setUnknownTagHandler changes it for every later parse.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final Vector arenas;

    public static Builder newBuilder() {
        return new Builder();
    }

    private GetArenasResponse(Builder builder) {
        // Keeps the builder's Vector by reference, so calling addElementArenas on the same builder
        // after build() also grows this message's list.
        this.arenas = builder.arenas;
    }

    

    public Vector getArenas() {
        return arenas;
    }

    

    public String toString() {
        String retValue = "";
        retValue = retValue + getClass().getName() + "(";
        retValue = retValue + "arenas = " + arenas+ "   ";
        retValue = retValue + ")";
        return retValue;
    }

    /**
     * The list is the only field, so the whole size comes from computeNestedMessageSize.
     */
    public int computeSize() {
        int totalSize = 0;

        totalSize = totalSize + computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int messageSize = 0;
        messageSize += ComputeSizeUtil.computeListSize(fieldNumberArenas, 8, arenas);
        return messageSize;
    }

    public void writeFields(OutputWriter outputWriter) throws IOException {
        // writeData follows the list and runs only after the field has been handed to the writer.
        outputWriter.writeList(fieldNumberArenas, 8, arenas);

        outputWriter.writeData();
    }

    static GetArenasResponse parseFields(InputReader inputReader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(inputReader);
        Builder builder = newBuilder();
        // Stops once getNextFieldNumber returns zero or less; each arenas tag found before that
        // appends to the list.
        while (nextFieldNumber > 0) {
            boolean isFieldNumberSet = populateBuilderWithField(inputReader, builder, nextFieldNumber);
            if (isFieldNumberSet == false) {
                // Unhandled field: its content is consumed so that reading resumes at the
                // following tag.
                inputReader.getPreviousTagDataTypeAndReadContent();
            }
            nextFieldNumber = getNextFieldNumber(inputReader);
        }
        return builder.build();
    }

    static int getNextFieldNumber(InputReader inputReader) throws IOException {
        return inputReader.getNextFieldNumber();
    }

    static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int nextFieldNumber) throws IOException {
        boolean isFieldNumberSet;
        switch (nextFieldNumber) {
            case fieldNumberArenas:
                // readMessages returns the embedded entries as byte arrays, and each array gets
                // its own InputReader below.
                Vector readerarenas = inputReader.readMessages(nextFieldNumber);
                for (int i=0; i<readerarenas.size(); i++) {
                    byte[] readerarenasData = (byte[])readerarenas.elementAt(i);
                    ArenaInfo.Builder subBuilderarenas = ArenaInfo.newBuilder();
                    InputReader subInputReaderarenas = new InputReader(readerarenasData, unknownTagHandler); 
                    int nextSubFieldNumberarenas;
                    boolean subIsFieldNumberSetarenas = true;
                    // Passes the nested reader's fields to ArenaInfo until its
                    // populateBuilderWithField reports a field it did not set; such a field ends
                    // the loop rather than being stepped past.
                    while (subIsFieldNumberSetarenas == true) {
                        nextSubFieldNumberarenas = getNextFieldNumber(subInputReaderarenas);
                        subIsFieldNumberSetarenas = ArenaInfo.populateBuilderWithField(subInputReaderarenas, subBuilderarenas, nextSubFieldNumberarenas);
                    }
                    readerarenasData = null;

                    // Appended in the order read, so arenas keeps the order of the input.
                    builder.addElementArenas(subBuilderarenas.build());
                }
                isFieldNumberSet = true;
                break;
            default:
                isFieldNumberSet = false;
        }
        return isFieldNumberSet;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        GetArenasResponse.unknownTagHandler = unknownTagHandler;
    }

    public static GetArenasResponse parseFrom(byte[] data) throws IOException {
        InputReader inputReader = new InputReader(data, unknownTagHandler);
        return parseFields(inputReader);
    }

    public static GetArenasResponse parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(inputReader);
    }

    public static GetArenasResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        // The length prefix bounds the reader to one message, so parseFields stops there instead
        // of reading the rest of the stream.
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, delimitedSize);
        InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
        return parseFields(inputReader);
    }

    public static class Builder {
        private boolean hasArenas = false;
        private Vector arenas = new Vector();

        private Builder() {
        }

        

        /**
         * Replaces the whole list and drops anything added earlier; later addElementArenas calls
         * append to the Vector given here.
         */
        public Builder setArenas(Vector arenas) {
            if (this.hasArenas == false) {
                this.hasArenas = true;
            }
            this.arenas = arenas;
            return this;
        }

        public Builder addElementArenas(ArenaInfo element) {
            if (hasArenas == false) {
                this.hasArenas = true;
            }
            this.arenas.addElement(element);
            return this;
        }

        public GetArenasResponse build() {
            return new GetArenasResponse(this);
        }
    }

    

}
