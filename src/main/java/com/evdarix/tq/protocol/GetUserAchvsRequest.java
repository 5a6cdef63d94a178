/*
 * Encodes and decodes a message with two required fields, a long session id and an int user id.
 * The Builder tracks each field with its own presence flag. The private constructor throws
 * UninitializedMessageException, reporting both flags, unless both were set. computeSize and
 * writeFields handle the session id before the user id. parseFields reads tags in a loop, sends
 * each to populateBuilderWithField, skips tags it does not recognise and builds the message at the
 * end. All parse entry points share one static unknown tag handler.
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

public final class GetUserAchvsRequest extends AbstractOutputWriter {
    /**
     * Tag of the session id. computeSize, writeFields and the parse switch must all use the same
     * number.
     */
    private static final int fieldNumberSessionId = 1;
    private static final int fieldNumberUserId = 2;
    
    /**
     * Used by every InputReader this class creates. setUnknownTagHandler replaces it for later
     * parses.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    
    private final long sessionId;
    private final int userId;
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    public static class Builder {
        private long sessionId;
        /**
         * Presence flags let zero be a valid id. The constructor checks the flags, not the values.
         */
        private boolean hasSessionId = false;
        private int userId;
        private boolean hasUserId = false;
        
        private Builder() {
            super();
        }
        
        public Builder setSessionId(long sessionId) {
            this.sessionId = sessionId;
            hasSessionId = true;
            return this;
        }
        
        public Builder setUserId(int userId) {
            this.userId = userId;
            hasUserId = true;
            return this;
        }
        
        public GetUserAchvsRequest build() {
            return new GetUserAchvsRequest(this);
        }
    }
    
    private GetUserAchvsRequest(Builder builder) {
        // Both ids must be present. For example, if only setSessionId was called, the exception
        // text ends with " sessionId:true userId:false".
        if (builder.hasSessionId && builder.hasUserId ) {
            sessionId = builder.sessionId;
            userId = builder.userId;
        } else {
        	throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                    + " sessionId:" + builder.hasSessionId + " userId:" + builder.hasUserId);
        }
    }
    
    public long getSessionId() {
        return sessionId;
    }
    
    public int getUserId() {
        return userId;
    }
    
    public String toString() {
        String retValue = "";
        
        retValue = retValue + getClass().getName() + "(";        
        retValue = retValue + "sessionId = " + sessionId + "   ";
        retValue = retValue + "userId = " + userId + "   ";
        retValue = retValue + ")";
        
        return retValue;
    }
    
    public int computeSize() {
        int totalSize = 0;    
        
        // The total is the session id's size plus the user id's size. The nested size is zero
        // because there are no embedded fields.
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
        totalSize += computeNestedMessageSize();
    	
        return totalSize;
    }
    
	private int computeNestedMessageSize() {
		int messageSize = 0;    
    	
    	
    	
		return messageSize;
	}
    
    public void writeFields(OutputWriter output) throws IOException {
        // Writes the fields in tag order, then calls writeData last.
        output.writeLong(fieldNumberSessionId, sessionId);
        output.writeInt(fieldNumberUserId, userId);
        output.writeData();
    }
    
    static GetUserAchvsRequest parseFields(InputReader reader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(reader);
        Builder builder = newBuilder();
        
        // A message missing either id still reaches build() and throws, so parsing never returns
        // an object with an unset field.
        while (nextFieldNumber > 0) {
            if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
                // Reads past the content of an unrecognised tag, so the loop resumes at the next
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
    
    /**
     * Each known tag sets its builder field. If a tag repeats, the last occurrence wins. Any other
     * number returns false.
     */
    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
        boolean fieldFound = true;
        
        switch (fieldNumber) {
            case fieldNumberSessionId:
                builder.setSessionId(input.readLong(fieldNumber));
                break;
            case fieldNumberUserId:
                builder.setUserId(input.readInt(fieldNumber));
                break;
            default :
                fieldFound = false;
                break;
        }
        
        return fieldFound;
    }

    public static void setUnknownTagHandler(UnknownTagHandler handler) {
        unknownTagHandler = handler;
    }
    
    public static GetUserAchvsRequest parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }
        
    public static GetUserAchvsRequest parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }
    
    /**
     * The length prefix bounds the reader, so bytes that follow this message on the stream are
     * left unread.
     */
    public static GetUserAchvsRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedSize), unknownTagHandler));
    }
}
