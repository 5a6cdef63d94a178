/*
 * Encodes and decodes a message whose only field is a repeated list of AchvInfo entries. Nothing
 * in it is required: the constructor takes the builder's list without checks, so a message with no
 * entries builds to an empty list. computeSize consists only of the list's size, and writeFields
 * writes the list and then calls writeData. Parsing loops over tags through
 * populateBuilderWithField. Each embedded block of bytes becomes an AchvInfo by running AchvInfo's
 * field populator over a new InputReader until it returns false.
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

public final class GetUserAchvsResponse extends AbstractOutputWriter {
    /**
     * Tag of the repeated entries. It is passed with the literal 8 to computeListSize and
     * writeList.
     */
    private static final int fieldNumberAchvs = 1;
    
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    
    /**
     * The same Vector the builder held. getAchvs returns it directly.
     */
    private final Vector achvs;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    public static class Builder {
        /**
         * Starts empty, so a message built without entries has a zero-element list rather than
         * null.
         */
        private Vector achvs = new Vector();
        private boolean hasAchvs = false;
        
        private Builder() {
            super();
        }
        
        /**
         * Replaces the whole list with the caller's Vector, without copying it. Later
         * addElementAchvs calls append to it.
         */
        public Builder setAchvs(Vector achvs) {
            if (!hasAchvs) {
                hasAchvs = true;
            }
            
            this.achvs = achvs;
            return this;
        }
        
        /**
         * Appends a single entry. Parsing uses this to collect each decoded AchvInfo in order.
         */
        public Builder addElementAchvs(AchvInfo element) {
            if (!hasAchvs) {
                hasAchvs = true;
            }
            this.achvs.addElement(element);
            
            return this;
        }
        
        public GetUserAchvsResponse build() {
            return new GetUserAchvsResponse(this);
        }
    }
    
    /**
     * Performs no presence check, unlike the request classes, so building never throws here.
     */
    private GetUserAchvsResponse(Builder builder) {
        achvs = builder.achvs;
    }
    
    public Vector getAchvs() {
        return achvs;
    }
    
    public String toString() {
        String retValue = "";
        
        retValue = retValue + getClass().getName() + "(";        
        retValue = retValue + "achvs = " + achvs + "   ";
        retValue = retValue + ")";
        
        return retValue;
    }
    
    public int computeSize() {
        int totalSize = 0;    
        
        // The total is just the list's size, because this message has no scalar fields.
        totalSize += computeNestedMessageSize();
    	
        return totalSize;
    }
    
	private int computeNestedMessageSize() {
		int messageSize = 0;    
    	
    	messageSize += ComputeSizeUtil.computeListSize(fieldNumberAchvs, 8, achvs);
    	
		return messageSize;
	}
    
    public void writeFields(OutputWriter output) throws IOException {
        output.writeList(fieldNumberAchvs, 8, achvs);
        output.writeData();
    }
    
    static GetUserAchvsResponse parseFields(InputReader reader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(reader);
        Builder builder = newBuilder();
        
        // Loops while the reader reports a positive field number. Since no field is required,
        // build() succeeds even when no tag matched.
        while (nextFieldNumber > 0) {
            if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
                // Consumes the content of an unrecognised tag, so the reader stays on tag
                // boundaries.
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
            // Each embedded block becomes one AchvInfo appended to the builder. Entries from
            // repeated occurrences of this tag accumulate in arrival order.
            case fieldNumberAchvs: {
		    		Vector vcAchvs = input.readMessages(fieldNumber);
		    		for(int i = 0; i < vcAchvs.size(); i++) {
		    			byte[] eachBinData = (byte[])vcAchvs.elementAt(i);
		    			
		    			AchvInfo.Builder builderAchvs = AchvInfo.newBuilder();
		    			
		    			// A separate reader for each element's own bytes, sharing this class's
		    			// unknown tag handler.
		    			InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
		    			int nestedFieldAchvs;
		    			
		    			boolean boolAchvs = true; 
		    			// Stops as soon as AchvInfo's populator returns false, instead of skipping
		    			// that tag and continuing as parseFields does.
		    			while(boolAchvs) {
		    				nestedFieldAchvs = getNextFieldNumber(innerInputReader);
		    				boolAchvs = AchvInfo.populateBuilderWithField(innerInputReader, builderAchvs, nestedFieldAchvs);
		    			}
		    			
		    			eachBinData = null;
		    			builder.addElementAchvs(builderAchvs.build());
		    		}
		    		break;
            	}
            default :
                // Signals parseFields to skip this tag's unread content.
                fieldFound = false;
                break;
        }
        
        return fieldFound;
    }

    /**
     * Changes the handler for all later parses, including the inner readers created for each
     * AchvInfo.
     */
    public static void setUnknownTagHandler(UnknownTagHandler handler) {
        unknownTagHandler = handler;
    }
    
    public static GetUserAchvsResponse parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }
        
    public static GetUserAchvsResponse parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }
    
    /**
     * Reads the length prefix, then confines parsing to that many bytes, so consecutive messages
     * can share one stream.
     */
    public static GetUserAchvsResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedSize), unknownTagHandler));
    }
}
