/*
 * Holds a list of ChatMessage objects under field 1 and converts it to and from protobuf wire
 * form; no field is required, so an empty list is a valid message. Parsing gets the repeated
 * field's raw element bytes from readMessages and builds each ChatMessage through its own
 * InputReader and ChatMessage.populateBuilderWithField before appending it to the Builder's
 * Vector. Writing and sizing pass the Vector to writeList and computeListSize, with the same
 * constant 8 in both.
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

public final class GetChatHistoryResponse extends AbstractOutputWriter {
    private final static int fieldNumberMessages = 1;

    /**
     * The same Vector object the Builder held, not a copy, and getMessages hands out that object
     * too, so changes through either reach this message.
     */
    private final Vector messages;

    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    public static Builder newBuilder() {
        return new Builder();
    }

    private GetChatHistoryResponse(Builder builder) {
        this.messages = builder.messages;
    }

    public Vector getMessages() {
        return this.messages;
    }


    /**
     * Relies on Vector's own toString for the listing of elements.
     */
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "messages = " + messages + "   ";
        retValue += ")";
        return retValue;
    }

    /**
    * Compute the sizes of all fields.
    */
    public int computeSize() {
        // The whole size comes from the list, which is counted as nested message size.
        int totalSize = 0;
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    /**
    * Precompute all nested messages sizes.
    */
    private int computeNestedMessageSize() {
        int nestedMessagesSize = 0;
        // The constant 8 must stay identical to the one passed to writeList, or the computed size
        // will not match the written bytes.
        nestedMessagesSize += ComputeSizeUtil.computeListSize(fieldNumberMessages, 8, messages); 
        return nestedMessagesSize;
    }

    /**
    * Write all fields to the given OutputWriter.
    */
    public void writeFields(OutputWriter writer) throws IOException {
        writer.writeList(fieldNumberMessages, 8, messages);
        writer.writeData();
    }

    /**
    * Parse all fields found in the given InputReader.
    */
    static GetChatHistoryResponse parseFields(InputReader reader) throws IOException {
        // If field 1 never appears the Builder keeps its empty Vector, and build() has no
        // required-field check, so it does not throw here.
        int nextFieldNumber = getNextFieldNumber(reader);
        Builder builder = newBuilder();
        while (nextFieldNumber > 0) {
            boolean isValidTag = populateBuilderWithField(reader, builder, nextFieldNumber);
            if (!isValidTag) {
                reader.getPreviousTagDataTypeAndReadContent();
            }
            nextFieldNumber = getNextFieldNumber(reader);
        }
        return builder.build();
    }

    /**
    * Wrapper for InputReader.getNextFieldNumber().
    */
    static int getNextFieldNumber(InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }

    /**
    * Populate the Builder with the next field.
    */
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
        boolean parsed = true;
        switch (fieldNumber) {
            case fieldNumberMessages:
                // Each Vector element is cast to one ChatMessage's encoded bytes; a new
                // InputReader over those bytes, sharing this class's unknownTagHandler, parses it
                // apart from the outer reader.
                Vector vcMessages = reader.readMessages(fieldNumberMessages);
                for (int i = 0; i < vcMessages.size(); i++) { 
                    byte[] eachBinData = (byte[]) vcMessages.elementAt(i);                     
                    ChatMessage.Builder builderMessages = ChatMessage.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolMessages = true;
                    // Fetches nested field numbers until ChatMessage.populateBuilderWithField
                    // returns false, applying fields in the order they occur within the element.
                    while (boolMessages) {
                        int nestedFieldMessages = getNextFieldNumber(innerInputReader);
                        boolMessages = ChatMessage.populateBuilderWithField(innerInputReader, builderMessages, nestedFieldMessages);
                    }
                    eachBinData = null;
                    // Elements are appended in Vector index order, so the list keeps the order
                    // readMessages returned.
                    builder.addElementMessages(builderMessages.build());
                };
                break;

            default:
                parsed = false;
        }
        return parsed;
    }

    /**
    * Set a different unknownTagHandler than the default one.
    * Can be used to handle received tags that's not specified in the .proto file.
    */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        GetChatHistoryResponse.unknownTagHandler = unknownTagHandler;
    }

    /**
    * Parse the given byte array and returns the resulting object.
    */
    public static GetChatHistoryResponse parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    /**
    * Parse the given InputStream and returns the resulting object.
    */
    public static GetChatHistoryResponse parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /**
    * Parse the next delimited Object from the given InputStream and return the resulting object.
    */
    public static GetChatHistoryResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedSize), unknownTagHandler));
    }

    public static class Builder {
        /**
         * Starts empty, so a response built with no setter calls has zero messages rather than
         * null.
         */
        private Vector messages = new Vector();

        private boolean hasMessages = false;

        private Builder() {
        }

        /**
         * Stores the caller's Vector itself; later addElementMessages calls append to that same
         * object, and a null passed here would make addElementMessages throw NullPointerException.
         */
        public Builder setMessages(Vector messages) {
            if (!hasMessages) {
                hasMessages = true;
            }
            this.messages = messages;
            return this;
        }

        public Builder addElementMessages(ChatMessage element) {
            if (!hasMessages) {
                hasMessages = true;
            }
            messages.addElement(element);
            return this;
        }

        /**
         * Each built response shares this Builder's current Vector, so later additions also show
         * up in responses already built.
         */
        public GetChatHistoryResponse build() {
            return new GetChatHistoryResponse(this);
        }
    }

}
