/*
 * Holds a request made of a required long sessionId (field 1) and a required int userId (field 2)
 * and moves it to and from the protobuf wire format. Builder records each value with a presence
 * flag, build() passes it to the private constructor, which rejects a missing field, and the parse
 * methods fill a fresh Builder tag by tag before calling build(). computeSize and writeFields
 * cover the same two fields in the same order.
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

public final class GetUserGoldAndGemsRequest extends AbstractOutputWriter 
{
	private static final int fieldNumberSessionId = 1;
	private static final int fieldNumberUserId = 2;
		
	/**
	 * Static and replaceable through setUnknownTagHandler, so one change applies to every later
	 * parse of this class.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	private final long sessionId;
	private final int userId;
	
	public static Builder newBuilder() 
	{
		return new Builder();
	}

	
	public static class Builder 
	{
		private boolean hasSessionId = false;
		private long sessionId;
	
		private boolean hasUserId = false;
		private int userId;

		private Builder() 
		{
		}

		public Builder setSessionId(long sessionId)
		{
			this.sessionId = sessionId;
			hasSessionId = true;

			return this;
		}

		public Builder setUserId(int userId)
		{
			this.userId = userId;
			hasUserId = true;

			return this;
		}
		
		public GetUserGoldAndGemsRequest build()
		{
			return new GetUserGoldAndGemsRequest(this);
		}
	}
	
	/**
	 * Both fields are required; a builder with only setUserId called throws with a message ending
	 * "sessionId:false userId:true". A zero value passes as long as its setter ran.
	 */
	private GetUserGoldAndGemsRequest(Builder builder) 
	{
		if (!builder.hasSessionId || !builder.hasUserId) 
		{
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  " +
					 "sessionId:" + builder.hasSessionId + " " +
					 "userId:" + builder.hasUserId);
			
		}
		
		sessionId = builder.sessionId;
		userId = builder.userId;
	}

	public long getSessionId()
	{
		return sessionId;
	}

	public int getUserId()
	{
		return userId;
	}

    public String toString() 
    {
       	String retValue = "";
		
        retValue += getClass().getName() + "(";
        
       	retValue += "sessionId = " + sessionId + "   ";
       	retValue += "userId = " + userId + "   ";
        
        retValue += ")";
        
        return retValue;
    }
	
	/**
	 * sessionId is sized as a long and userId as an int, matching writeLong and writeInt in
	 * writeFields; both are counted even when zero.
	 */
	public int computeSize() 
	{
		int totalSize = 0;

		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
		
				
		totalSize += computeNestedMessageSize();
		
		return totalSize;
	}
	
	/**
	 * This message has no nested fields, so this always adds 0.
	 */
	private int computeNestedMessageSize() 
	{
		int messageSize = 0;
		
		return messageSize;
	}
	
	public void writeFields(OutputWriter writer) throws IOException 
	{
		writer.writeLong(fieldNumberSessionId, sessionId);
		writer.writeInt(fieldNumberUserId, userId);
		
		writer.writeData();
	}
	
	/**
	 * Loops while getNextFieldNumber returns a positive number; unknown fields are skipped, a
	 * repeated field keeps its last value, and build() throws if either field never appeared.
	 */
	static GetUserGoldAndGemsRequest parseFields(InputReader reader) throws IOException 
	{
		boolean done = true;
		int fieldNumber;
		Builder builder = newBuilder();
		
		fieldNumber = getNextFieldNumber(reader);
		
		while (fieldNumber > 0) 
		{
			done = populateBuilderWithField(reader, builder, fieldNumber);
			if (!done) 
			{
				// Read past field if populateBuilderWithField() does not do this
				reader.getPreviousTagDataTypeAndReadContent();
			}
			fieldNumber = getNextFieldNumber(reader);
		}
		
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader reader) throws IOException 
	{
		return reader.getNextFieldNumber();
	}
	
	/**
	 * True means the value was read into the builder; false tells parseFields to skip the
	 * unrecognised field.
	 */
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException 
	{
		boolean done = true;
		
		switch (fieldNumber) 
		{
			case fieldNumberSessionId:
				// Field 1 is read with readLong, matching how writeFields emits it, so sessionId
				// keeps its full 64-bit range.
				builder.setSessionId(reader.readLong(fieldNumber));
				break;
			case fieldNumberUserId:
				builder.setUserId(reader.readInt(fieldNumber));
				break;
			default:
				done = false;
				break;
		}
		
		return done;
	}
	
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) 
	{
		GetUserGoldAndGemsRequest.unknownTagHandler = unknownTagHandler;
	}
	
	public static GetUserGoldAndGemsRequest parseFrom(byte[] data) throws IOException 
	{
		return GetUserGoldAndGemsRequest.parseFields(new InputReader(data, unknownTagHandler));
	}
	
	public static GetUserGoldAndGemsRequest parseFrom(InputStream inputStream) throws IOException 
	{
		return GetUserGoldAndGemsRequest.parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Will read only delimited size and leave rest of the stream open
	 */
	public static GetUserGoldAndGemsRequest parseDelimitedFrom(InputStream inputStream) throws IOException
	{
		// Reads the length prefix first and limits the reader to that many bytes, so consecutive
		// delimited messages can be read from one stream.
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return GetUserGoldAndGemsRequest.parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}
}
