/*
 * Encodes and decodes a message that holds a required integer version and a repeated list of
 * StringTableValue entries. The Builder records the version and collects the values. The private
 * constructor throws UninitializedMessageException if the version was never set, while an empty
 * list is accepted. computeSize and writeFields handle the version first and then the list.
 * Parsing goes through parseFields, which reads tags in a loop and passes each to
 * populateBuilderWithField. The list field is decoded by running StringTableValue's own field
 * populator over each embedded block of bytes, using a fresh InputReader that shares this class's
 * unknown tag handler.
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

public final class GetStringTableResponse extends AbstractOutputWriter {
    private static final int fieldNumberVersion = 1;
    /**
     * Tag of the repeated values list. It is passed, together with the literal 8, to
     * computeListSize and writeList.
     */
    private static final int fieldNumberValues = 2;
    
    /**
     * One handler for all parses of this class. It is also given to the inner readers that decode
     * each StringTableValue.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    
    private final int version;
    /**
     * Holds StringTableValue elements. getValues returns this same Vector, so changes a caller
     * makes to it show up in the message.
     */
    private final Vector values;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    public static class Builder {
        private int version;
        private boolean hasVersion = false;
        /**
         * Starts empty, so a message built without values has a zero-element list rather than
         * null.
         */
        private Vector values = new Vector();
        private boolean hasValues = false;
        
        private Builder() {
            super();
        }
        
        public Builder setVersion(int version) {
            this.version = version;
            hasVersion = true;
            return this;
        }
        
        /**
         * Takes the caller's Vector as is, without copying it. Later addElementValues calls append
         * to that same Vector.
         */
        public Builder setValues(Vector values) {
            if (!hasValues) {
                hasValues = true;
            }
            
            this.values = values;
            return this;
        }
        
        /**
         * Appends one entry to the current list. This is how parsing collects the values, one
         * decoded element at a time.
         */
        public Builder addElementValues(StringTableValue element) {
            if (!hasValues) {
                hasValues = true;
            }
            this.values.addElement(element);
            
            return this;
        }
        
        public GetStringTableResponse build() {
            return new GetStringTableResponse(this);
        }
    }
    
    /**
     * Only the version is required. The values list is taken as it stands, so zero entries are
     * fine.
     */
    private GetStringTableResponse(Builder builder) {
        if (builder.hasVersion) {
            version = builder.version;
        } else {
        	throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                    + " version:" + builder.hasVersion);
        }
        values = builder.values;
    }
    
    public int getVersion() {
        return version;
    }
    
    public Vector getValues() {
        return values;
    }
    
    public String toString() {
        String retValue = "";
        
        retValue = retValue + getClass().getName() + "(";        
        retValue = retValue + "version = " + version + "   ";
        retValue = retValue + "values = " + values + "   ";
        retValue = retValue + ")";
        
        return retValue;
    }
    
    public int computeSize() {
        int totalSize = 0;    
        
        // The version and the list are sized separately. The list's share comes from
        // computeNestedMessageSize.
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberVersion, version);
        totalSize += computeNestedMessageSize();
    	
        return totalSize;
    }
    
	private int computeNestedMessageSize() {
		int messageSize = 0;    
    	
    	messageSize += ComputeSizeUtil.computeListSize(fieldNumberValues, 8, values);
    	
		return messageSize;
	}
    
    public void writeFields(OutputWriter output) throws IOException {
        // Writes the version before the list, in the same order that computeSize counts them.
        output.writeInt(fieldNumberVersion, version);
        output.writeList(fieldNumberValues, 8, values);
        output.writeData();
    }
    
    static GetStringTableResponse parseFields(InputReader reader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(reader);
        Builder builder = newBuilder();
        
        // Loops while the reader reports a positive field number. Input without a version tag
        // still reaches build() and throws.
        while (nextFieldNumber > 0) {
            if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
                // Consumes an unrecognised tag's content, so the reader is positioned at the next
                // tag.
                reader.getPreviousTagDataTypeAndReadContent();
            }
            
            nextFieldNumber = getNextFieldNumber(reader);
        }
        
        return builder.build();
    }
    
    static int getNextFieldNumber(InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }
    
    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
        boolean fieldFound = true;
        
        switch (fieldNumber) {
            case fieldNumberVersion:
                builder.setVersion(input.readInt(fieldNumber));
                break;
            // Every embedded block returned here becomes one StringTableValue appended to the
            // builder. Values from repeated occurrences of this tag add up instead of replacing
            // each other.
            case fieldNumberValues: {
		    		Vector vcValues = input.readMessages(fieldNumber);
		    		for(int i = 0; i < vcValues.size(); i++) {
		    			byte[] eachBinData = (byte[])vcValues.elementAt(i);
		    			
		    			StringTableValue.Builder builderValues = StringTableValue.newBuilder();
		    			
		    			// Each element needs its own reader because its bytes form a separate
		    			// message. The reader uses this class's handler, not one belonging to
		    			// StringTableValue.
		    			InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
		    			int nestedFieldValues;
		    			
		    			boolean boolValues = true; 
		    			// Keeps reading field numbers until StringTableValue's populator returns
		    			// false. Unlike parseFields, this loop does not skip the unrecognised tag
		    			// and carry on.
		    			while(boolValues) {
		    				nestedFieldValues = getNextFieldNumber(innerInputReader);
		    				boolValues = StringTableValue.populateBuilderWithField(innerInputReader, builderValues, nestedFieldValues);
		    			}
		    			
		    			eachBinData = null;
		    			builder.addElementValues(builderValues.build());
		    		}
		    		break;
            	}
            default :
                // Tells parseFields that this tag's content is still unread, so that it gets
                // skipped.
                fieldFound = false;
                break;
        }
        
        return fieldFound;
    }

    /**
     * Affects the top-level readers and the inner element readers of every later parse.
     */
    public static void setUnknownTagHandler(UnknownTagHandler handler) {
        unknownTagHandler = handler;
    }
    
    public static GetStringTableResponse parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }
        
    public static GetStringTableResponse parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }
    
    /**
     * Reads the length prefix, then parses exactly that many bytes from the stream.
     */
    public static GetStringTableResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedSize), unknownTagHandler));
    }
}
