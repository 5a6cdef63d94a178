/*
 * Carries a session id, a user id, an item id and a latitude and longitude pair as a protocol
 * buffers message in which all five fields are required. The nested Builder gathers values, each
 * with a has-flag, and the private constructor refuses to build unless all five are set.
 * computeSize and writeFields go through the fields in field-number order and must stay in step.
 * Reading runs parseFrom or parseDelimitedFrom into parseFields, which hands each tag to
 * populateBuilderWithField and skips unknown ones.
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

public final class BuryItemRequest extends AbstractOutputWriter {
	private final long sessionId;
	private static final int fieldNumberSessionId = 1;
	private final int userId;
	private static final int fieldNumberUserId = 2;
	private final long userItemId;
	private static final int fieldNumberUserItemId = 3;
	/**
	 * Kept and sent as a double, and nothing checks the range, so a latitude of 200 builds and is
	 * written unchanged.
	 */
	private final double latitude;
	private static final int fieldNumberLatitude = 4;
	private final double longitude;
	private static final int fieldNumberLongitude = 5;
	
	
	/**
	 * Static and shared by every parse of this class; setUnknownTagHandler changes it for all
	 * later parses.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	public static Builder newBuilder()
	{
		return new Builder();
	}
	
	private BuryItemRequest(Builder builder)
	{
		// Input missing, for example, longitude fails here with longitude:false in the exception
		// text.
		if (!builder.hasSessionId || !builder.hasUserId || !builder.hasUserItemId || !builder.hasLatitude || !builder.hasLongitude)
		{
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  "
					+ "sessionId:" + builder.hasSessionId + " " + "userId:" + builder.hasUserId + " " + "userItemId:"
					+ builder.hasUserItemId + " " + "latitude:" + builder.hasLatitude + " " + "longitude:" + builder.hasLongitude);
		}
		
		this.sessionId = builder.sessionId;
		this.userId = builder.userId;
		this.userItemId = builder.userItemId;
		this.latitude = builder.latitude;
		this.longitude = builder.longitude;
	}
	
	public long getSessionId()
	{
		return sessionId;
	}
	
	public int getUserId()
	{
		return userId;
	}
	
	public long getUserItemId()
	{
		return userItemId;
	}
	
	public double getLatitude()
	{
		return latitude;
	}
	
	public double getLongitude()
	{
		return longitude;
	}
	
	public String toString()
	{
		String retValue = "";
		
		retValue += this.getClass().getName() + "(";
		retValue += "sessionId = " + sessionId + "   ";
		retValue += "userId = " + userId + "   ";
		retValue += "userItemId = " + userItemId + "   ";
		retValue += "latitude = " + latitude + "   ";
		retValue += "longitude = " + longitude + "   ";
		retValue += ")";
		
		return retValue;
	}
	
	/**
	 * For userItemId 300 in field 3 the cost is one tag byte plus a two-byte varint, 3 bytes; each
	 * double field always costs 9 bytes, one tag byte and eight value bytes, whatever its value.
	 */
	public int computeSize()
	{
		int totalSize = 0;
		
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberUserItemId, userItemId);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
		
		totalSize += computeNestedMessageSize();
		
		return totalSize;
	}
	
	/**
	 * Always returns 0, since none of the five fields is a nested message.
	 */
	private int computeNestedMessageSize()
	{
		int messageSize = 0;
		
		return messageSize;
	}
	
	/**
	 * Writes the fields with the same types that computeSize counts; changing one, such as
	 * writeLong to writeInt, must be mirrored in computeSize and in populateBuilderWithField, or
	 * the sizes and the parsed values no longer match.
	 */
	public void writeFields(OutputWriter output) throws IOException
	{
		output.writeLong(fieldNumberSessionId, sessionId);
		output.writeInt(fieldNumberUserId, userId);
		output.writeLong(fieldNumberUserItemId, userItemId);
		output.writeDouble(fieldNumberLatitude, latitude);
		output.writeDouble(fieldNumberLongitude, longitude);
		
		output.writeData();
	}
	
	static BuryItemRequest parseFields(InputReader input) throws IOException
	{
		// A field number of zero or less ends the loop at end of input; empty input then fails in
		// build because no field was set.
		int nextFieldNumber = getNextFieldNumber(input);
		Builder builder = newBuilder();
		
		while (nextFieldNumber > 0)
		{
			boolean knownField = populateBuilderWithField(input, builder, nextFieldNumber);
			if (!knownField)
			{
				// Consumes the unknown field's content so the next getNextFieldNumber starts at
				// the following tag.
				input.getPreviousTagDataTypeAndReadContent();
			}
			
			nextFieldNumber = getNextFieldNumber(input);
		}
		
		BuryItemRequest builtMessage = builder.build();
		return builtMessage;
	}
	
	static int getNextFieldNumber(InputReader input) throws IOException
	{
		return input.getNextFieldNumber();
	}
	
	static boolean populateBuilderWithField(InputReader input, Builder builder, int nextFieldNumber) throws IOException
	{
		boolean fieldFound = true;
		
		// A field that appears twice in the input overwrites the earlier value, since the setters
		// simply assign.
		switch (nextFieldNumber)
		{
			case fieldNumberSessionId:
				builder.setSessionId(input.readLong(nextFieldNumber));
				break;
			case fieldNumberUserId:
				builder.setUserId(input.readInt(nextFieldNumber));
				break;
			case fieldNumberUserItemId:
				builder.setUserItemId(input.readLong(nextFieldNumber));
				break;
			case fieldNumberLatitude:
				builder.setLatitude(input.readDouble(nextFieldNumber));
				break;
			case fieldNumberLongitude:
				builder.setLongitude(input.readDouble(nextFieldNumber));
				break;
			// Returning false makes parseFields skip this field's content.
			default:
				fieldFound = false;
		}
		
		return fieldFound;
	}
	
	public static void setUnknownTagHandler(UnknownTagHandler handler)
	{
		unknownTagHandler = handler;
	}
	
	public static BuryItemRequest parseFrom(byte[] data) throws IOException
	{
		InputReader input = new InputReader(data, unknownTagHandler);
		BuryItemRequest result = parseFields(input);
		return result;
	}
	
	public static BuryItemRequest parseFrom(InputStream inputStream) throws IOException
	{
		InputReader input = new InputReader(inputStream, unknownTagHandler);
		BuryItemRequest result = parseFields(input);
		return result;
	}
	
	/**
	 * The length prefix caps the stream, so parsing stops at this message's end and leaves any
	 * later messages in inputStream.
	 */
	public static BuryItemRequest parseDelimitedFrom(InputStream inputStream) throws IOException
	{
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, limit);
		InputReader input = new InputReader(delimitedInputStream, unknownTagHandler);
		BuryItemRequest result = parseFields(input);
		return result;
	}
	
	/**
	 * Each setter stores its value and sets a has-flag; the constructor checks the flags rather
	 * than the values, so a latitude of 0.0 that was set counts as present.
	 */
	public static class Builder 
	{
		private long sessionId;
		private boolean hasSessionId = false;
		private int userId;
		private boolean hasUserId = false;
		private long userItemId;
		private boolean hasUserItemId = false;
		private double latitude;
		private boolean hasLatitude = false;
		private double longitude;
		private boolean hasLongitude = false;
		
		private Builder()
		{
			
		}
		
		public Builder setSessionId(long sessionId)
		{
			this.sessionId = sessionId;
			this.hasSessionId = true;
			return this;
		}
		
		public Builder setUserId(int userId)
		{
			this.userId = userId;
			this.hasUserId = true;
			return this;
		}
		
		public Builder setUserItemId(long userItemId)
		{
			this.userItemId = userItemId;
			this.hasUserItemId = true;
			return this;
		}
		
		public Builder setLatitude(double latitude)
		{
			this.latitude = latitude;
			this.hasLatitude = true;
			return this;
		}
		
		public Builder setLongitude(double longitude)
		{
			this.longitude = longitude;
			this.hasLongitude = true;
			return this;
		}
		
		/**
		 * Can be called more than once; each call makes a new message from the builder's current
		 * values and throws if any flag is still false.
		 */
		public BuryItemRequest build()
		{
			return new BuryItemRequest(this);
		}
	}
}
