/*
 * Holds a reply made of two required ints, gold (field 1) and gems (field 2), and moves it to and
 * from the protobuf wire format. Builder keeps each value with a presence flag, build() hands it
 * to the private constructor, which refuses a missing field, and parseFields fills a fresh Builder
 * from successive tags before calling build(). computeSize and writeFields cover both fields in
 * the same order.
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

public final class GetUserGoldAndGemsResponse extends AbstractOutputWriter 
{
	private static final int fieldNumberGold = 1;
	private static final int fieldNumberGems = 2;
		
	/**
	 * Shared by all parse entry points of this class and swapped by setUnknownTagHandler for later
	 * parses.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	private final int gold;
	private final int gems;
	
	public static Builder newBuilder() 
	{
		return new Builder();
	}

	
	public static class Builder 
	{
		private boolean hasGold = false;
		private int gold;
	
		private boolean hasGems = false;
		private int gems;

		private Builder() 
		{
		}

		public Builder setGold(int gold)
		{
			this.gold = gold;
			hasGold = true;

			return this;
		}

		public Builder setGems(int gems)
		{
			this.gems = gems;
			hasGems = true;

			return this;
		}
		
		public GetUserGoldAndGemsResponse build()
		{
			return new GetUserGoldAndGemsResponse(this);
		}
	}
	
	private GetUserGoldAndGemsResponse(Builder builder) 
	{
		// Gold and gems are both required; a builder with only setGold called throws with a
		// message ending "gold:true gems:false". A value of 0 is accepted as long as its setter
		// was called.
		if (!builder.hasGold || !builder.hasGems) 
		{
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  " +
					 "gold:" + builder.hasGold + " " +
					 "gems:" + builder.hasGems);
			
		}
		
		gold = builder.gold;
		gems = builder.gems;
	}

	public int getGold()
	{
		return gold;
	}

	public int getGems()
	{
		return gems;
	}

    public String toString() 
    {
       	String retValue = "";
		
        retValue += getClass().getName() + "(";
        
       	retValue += "gold = " + gold + "   ";
       	retValue += "gems = " + gems + "   ";
        
        retValue += ")";
        
        return retValue;
    }
	
	/**
	 * Both ints are always counted, zero included, since neither is optional.
	 */
	public int computeSize() 
	{
		int totalSize = 0;

		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGold, gold);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGems, gems);
		
				
		totalSize += computeNestedMessageSize();
		
		return totalSize;
	}
	
	/**
	 * With no nested fields this always returns 0.
	 */
	private int computeNestedMessageSize() 
	{
		int messageSize = 0;
		
		return messageSize;
	}
	
	/**
	 * Writes gold then gems in field-number order, mirroring the two terms in computeSize, then
	 * calls writeData.
	 */
	public void writeFields(OutputWriter writer) throws IOException 
	{
		writer.writeInt(fieldNumberGold, gold);
		writer.writeInt(fieldNumberGems, gems);
		
		writer.writeData();
	}
	
	/**
	 * Stops once getNextFieldNumber returns zero or less; unknown fields are skipped, a repeated
	 * gold or gems keeps its last value, and a missing one makes build() throw.
	 */
	static GetUserGoldAndGemsResponse parseFields(InputReader reader) throws IOException 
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
	 * Returns false only for a field number other than 1 or 2, which parseFields then skips.
	 */
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException 
	{
		boolean done = true;
		
		switch (fieldNumber) 
		{
			case fieldNumberGold:
				builder.setGold(reader.readInt(fieldNumber));
				break;
			case fieldNumberGems:
				builder.setGems(reader.readInt(fieldNumber));
				break;
			default:
				done = false;
				break;
		}
		
		return done;
	}
	
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) 
	{
		GetUserGoldAndGemsResponse.unknownTagHandler = unknownTagHandler;
	}
	
	/**
	 * Treats the whole array as one message without a length prefix.
	 */
	public static GetUserGoldAndGemsResponse parseFrom(byte[] data) throws IOException 
	{
		return GetUserGoldAndGemsResponse.parseFields(new InputReader(data, unknownTagHandler));
	}
	
	public static GetUserGoldAndGemsResponse parseFrom(InputStream inputStream) throws IOException 
	{
		return GetUserGoldAndGemsResponse.parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Will read only delimited size and leave rest of the stream open
	 */
	public static GetUserGoldAndGemsResponse parseDelimitedFrom(InputStream inputStream) throws IOException
	{
		// The size prefix is read first and the reader is capped at that many bytes, leaving the
		// stream's remaining bytes for the next message.
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return GetUserGoldAndGemsResponse.parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}
}
