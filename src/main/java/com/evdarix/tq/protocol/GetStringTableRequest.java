/*
 * Encodes and decodes a protobuf message that carries one required string, the language code,
 * using the javame protobuf runtime. A Builder collects the value, and build() passes it to the
 * private constructor, which throws UninitializedMessageException if the code was never set. On
 * output, computeSize adds up the encoded field sizes and writeFields emits the field, then calls
 * writeData. On input, the parseFrom and parseDelimitedFrom entry points wrap the source in an
 * InputReader that uses the class-wide unknown tag handler. parseFields then loops over the tags,
 * hands each one to populateBuilderWithField and calls build() at the end.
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

public final class GetStringTableRequest extends AbstractOutputWriter {
    /**
     * Wire tag of the language code. computeSize, writeFields and the parse switch all use this
     * constant, so they stay in step.
     */
    private static final int fieldNumberLanguageCode = 1;
    
    /**
     * Shared by every parse entry point of this class. Each new InputReader is given whatever
     * handler is stored here when it is created.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    
    private final String languageCode;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    public static class Builder {
        private String languageCode;
        /**
         * The constructor checks this flag, not the value, so a null passed to setLanguageCode
         * still counts as present.
         */
        private boolean hasLanguageCode = false;
        
        private Builder() {
            super();
        }
        
        public Builder setLanguageCode(String languageCode) {
            this.languageCode = languageCode;
            hasLanguageCode = true;
            return this;
        }
        
        public GetStringTableRequest build() {
            return new GetStringTableRequest(this);
        }
    }
    
    /**
     * Enforces the required field. Building without setLanguageCode throws, and the message ends
     * with " languageCode:false".
     */
    private GetStringTableRequest(Builder builder) {
        if (builder.hasLanguageCode) {
            languageCode = builder.languageCode;
        } else {
        	throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                    + " languageCode:" + builder.hasLanguageCode);
        }
    }
    
    public String getLanguageCode() {
        return languageCode;
    }
    
    public String toString() {
        String retValue = "";
        
        retValue = retValue + getClass().getName() + "(";        
        retValue = retValue + "languageCode = " + languageCode + "   ";
        retValue = retValue + ")";
        
        return retValue;
    }
    
    public int computeSize() {
        int totalSize = 0;    
        
        totalSize += ComputeSizeUtil.computeStringSize(fieldNumberLanguageCode, languageCode);
        // Adds zero, because this message has no nested or repeated fields.
        totalSize += computeNestedMessageSize();
    	
        return totalSize;
    }
    
	private int computeNestedMessageSize() {
		int messageSize = 0;    
    	
    	
    	
		return messageSize;
	}
    
    public void writeFields(OutputWriter output) throws IOException {
        // The field is written before writeData is called, so writeData always comes last.
        output.writeString(fieldNumberLanguageCode, languageCode);
        output.writeData();
    }
    
    static GetStringTableRequest parseFields(InputReader reader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(reader);
        Builder builder = newBuilder();
        
        // Loops while the reader reports a positive field number. An input with no language code
        // tag still reaches build(), which throws because the field is required.
        while (nextFieldNumber > 0) {
            if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
                // Reads and discards the content of a tag with no matching field, so the next
                // getNextFieldNumber starts at the following tag rather than inside this field's
                // payload.
                reader.getPreviousTagDataTypeAndReadContent();
            }
            
            nextFieldNumber = getNextFieldNumber(reader);
        }
        
        return builder.build();
    }
    
    static int getNextFieldNumber(InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }
    
    /**
     * Returns true when the number matched a known field and its value was read. False tells
     * parseFields that the content is still unread. If the language code tag repeats, the later
     * value overwrites the earlier one.
     */
    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
        boolean fieldFound = true;
        
        switch (fieldNumber) {
            case fieldNumberLanguageCode:
                builder.setLanguageCode(input.readString(fieldNumber));
                break;
            default :
                fieldFound = false;
                break;
        }
        
        return fieldFound;
    }

    /**
     * Changes the handler for every later parse of this class, not just for one call.
     */
    public static void setUnknownTagHandler(UnknownTagHandler handler) {
        unknownTagHandler = handler;
    }
    
    public static GetStringTableRequest parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }
        
    public static GetStringTableRequest parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }
    
    /**
     * Reads a length prefix first and limits parsing to that many bytes, so several messages can
     * follow each other on one stream.
     */
    public static GetStringTableRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedSize), unknownTagHandler));
    }
}
