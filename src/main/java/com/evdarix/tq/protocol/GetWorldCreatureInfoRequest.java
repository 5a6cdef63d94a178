/*
 * Encodes and decodes a request carrying two required long identifiers, a session and a world
 * creature, in protobuf wire form through the javame protobuf library. Values enter through
 * Builder, and build() hands the builder to the private constructor, which throws when either
 * identifier was never set. Writing uses computeSize for the byte count and writeFields for the
 * bytes. parseFrom and parseDelimitedFrom create an InputReader with the static unknownTagHandler
 * and pass it to parseFields, which dispatches each field through populateBuilderWithField.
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

public final class GetWorldCreatureInfoRequest extends AbstractOutputWriter{
    private static final int fieldNumberSessionId = 1;
    private static final int fieldNumberWorldCreatureId = 2;
    
    /**
     * Shared by all parses of this class in every thread; setUnknownTagHandler swaps it for
     * readers created afterwards.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    
    private final long sessionId;
    private final long worldCreatureId;

    public static Builder newBuilder() { 
        return new Builder(); 
    }
    
    private GetWorldCreatureInfoRequest(Builder builder) {
        super();
        // Both ids are required, so a builder with only sessionId set throws with the text ending
        // sessionId:true worldCreatureId:false.
        if (!builder.hasSessionId || 
                !builder.hasWorldCreatureId) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message)," +  
                    "  sessionId:" + builder.hasSessionId + 
                    " worldCreatureId:" + builder.hasWorldCreatureId); 
        } 
   
        sessionId = builder.sessionId;
        worldCreatureId = builder.worldCreatureId;
    }
    
    
    public long getSessionId() {
        return sessionId;
    }
    public long getWorldCreatureId() {
        return worldCreatureId;
    }
    
    /**
     * sessionId 5 and worldCreatureId 7 give the full class name followed by (sessionId = 5
     * worldCreatureId = 7   ).
     */
    public String toString() {
        String retValue = ""; 
        retValue += getClass().getName() + "("; 
 
        retValue += "sessionId" + " = " + this.sessionId + "   "; 
        retValue += "worldCreatureId" + " = " + this.worldCreatureId + "   "; 
 
        return retValue + ")"; 
    } 
 
    
    /**
     * Both ids are varint longs; in standard protobuf encoding a sessionId of 300 needs one tag
     * byte plus two value bytes, 3 bytes in all.
     */
    public int computeSize() { 
        int totalSize = 0; 
 
        
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId); 
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberWorldCreatureId, worldCreatureId); 
 
        
        totalSize += computeNestedMessageSize(); 
 
        return totalSize; 
    } 
 
    
    /**
     * Always returns 0 because this message has no embedded message fields.
     */
    private int computeNestedMessageSize() { 
        int messageSize = 0; 
 
        
 
        return messageSize; 
    } 
 
    
    public void writeFields(OutputWriter outputWriter) throws IOException { 
        
        outputWriter.writeLong(fieldNumberSessionId, this.sessionId); 
        outputWriter.writeLong(fieldNumberWorldCreatureId, this.worldCreatureId); 
 
        outputWriter.writeData(); 
    } 

    
    /**
     * Loops until the reader reports a field number of zero or less. Fields 1 and 2 fill the
     * builder, a repeated id keeps its last value, and other tags are skipped. build() then throws
     * UninitializedMessageException if either id never arrived.
     */
    static GetWorldCreatureInfoRequest parseFields(InputReader reader) throws IOException { 
    
        int fieldNumber = getNextFieldNumber(reader); 
        GetWorldCreatureInfoRequest.Builder builder = newBuilder(); 
        
        while (fieldNumber > 0) { 
            boolean parsed = populateBuilderWithField(reader, builder, fieldNumber); 
            
            // If message contained unknown tag, skip it 
            if (!parsed) { 
                // Consumes the unrecognised field's payload so the next tag read starts at the
                // right byte.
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
     * Returns false for any field number other than 1 and 2, which tells parseFields to skip that
     * tag; the two known ids are read as longs.
     */
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) 
            throws IOException { 
 
        boolean fieldFound = true; 
 
        switch (fieldNumber) { 
            case fieldNumberSessionId:
                
                builder.setSessionId(reader.readLong(fieldNumber)); 
            break; 
            case fieldNumberWorldCreatureId:
                
                builder.setWorldCreatureId(reader.readLong(fieldNumber)); 
            break; 
            
            default: 
                fieldFound = false; 
                break; 
        } 
 
        return fieldFound; 
    } 
    
    // Override unknown tag handler 
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) { 
        // Takes effect only for InputReader instances created after this call, since each parse
        // reads the static when it starts.
        GetWorldCreatureInfoRequest.unknownTagHandler = unknownTagHandler; 
    } 
 
    // parseFrom methods   
    public static GetWorldCreatureInfoRequest parseFrom(byte[] b) throws IOException { 
        return parseFields(new InputReader(b, unknownTagHandler)); 
    } 
 
    public static GetWorldCreatureInfoRequest parseFrom(InputStream is) throws IOException { 
        return parseFields(new InputReader(is, unknownTagHandler)); 
    } 
 
    public static GetWorldCreatureInfoRequest parseDelimitedFrom(InputStream is) throws IOException { 
        // The size prefix is read first, and DelimitedInputStream then limits parseFields to that
        // many bytes of is.
        int messageSize = DelimitedSizeUtil.readDelimitedSize(is); 
        return parseFields(new InputReader(new DelimitedInputStream(is, messageSize), unknownTagHandler)); 
    } 

    /**
     * The has-flags, not the values, decide whether build() succeeds, so an id of 0 that was set
     * explicitly still counts as present.
     */
    public static class Builder {
        private boolean hasSessionId = false;
        private boolean hasWorldCreatureId = false;
        
        private long sessionId;
        private long worldCreatureId;
        
        private Builder() {
            super();
        }
        
        public Builder setSessionId(long sessionId) {
            this.sessionId = sessionId;
            hasSessionId = true;
            return this;
        }
        public Builder setWorldCreatureId(long worldCreatureId) {
            this.worldCreatureId = worldCreatureId;
            hasWorldCreatureId = true;
            return this;
        }
        
        public GetWorldCreatureInfoRequest build() {
            return new GetWorldCreatureInfoRequest(this);
        }
    }
}
