/*
 * Holds one required int, the bearing, as a protocol buffers message, using a builder for
 * construction, computeSize and writeFields for output, and parseFields for input. The nested
 * bearingEnum keeps int constants 1 to 9 and turns such a number into its short name. Nothing
 * links the stored bearing to those constants: any int passes the builder check and is written as
 * given.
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

public final class Bearing extends AbstractOutputWriter
{
	private final int bearing;
	private static final int fieldNumberBearing = 1;
	
	/**
	 * Static and shared by every parse of this class; setUnknownTagHandler swaps it for all later
	 * parses.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	public static Builder newBuilder()
	{
		return new Builder();
	}
	
	private Bearing(Builder builder)
	{
		// Only presence is checked, not range, so a bearing of 42 builds.
		if (!builder.hasBearing)
		{
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  "
					+ "bearing:" + builder.hasBearing);
		}
		
		this.bearing = builder.bearing;
	}
	
	public int getBearing()
	{
		return bearing;
	}
	
	public String toString()
	{
		String retValue = "";
		
		retValue += this.getClass().getName() + "(";
		retValue += "bearing = " + bearing + "   ";
		retValue += ")";
		
		return retValue;
	}
	
	/**
	 * For example, bearing 3 in field 1 takes one tag byte plus one varint byte, 2 bytes in total.
	 */
	public int computeSize()
	{
		int totalSize = 0;
		
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberBearing, bearing);
		
		totalSize += computeNestedMessageSize();
		
		return totalSize;
	}
	
	/**
	 * Always returns 0, as this message has no nested fields.
	 */
	private int computeNestedMessageSize()
	{
		int messageSize = 0;
		
		return messageSize;
	}
	
	public void writeFields(OutputWriter output) throws IOException
	{
		output.writeInt(fieldNumberBearing, bearing);
		
		output.writeData();
	}
	
	static Bearing parseFields(InputReader input) throws IOException
	{
		int nextFieldNumber = getNextFieldNumber(input);
		Builder builder = newBuilder();
		
		// A field number of zero or less ends the loop at end of input; empty input then fails in
		// build because bearing was never set.
		while (nextFieldNumber > 0)
		{
			boolean knownField = populateBuilderWithField(input, builder, nextFieldNumber);
			if (!knownField)
			{
				// Consumes the unknown field's content so reading resumes at the next tag.
				input.getPreviousTagDataTypeAndReadContent();
			}
			
			nextFieldNumber = getNextFieldNumber(input);
		}
		
		Bearing builtMessage = builder.build();
		return builtMessage;
	}
	
	static int getNextFieldNumber(InputReader input) throws IOException
	{
		return input.getNextFieldNumber();
	}
	
	static boolean populateBuilderWithField(InputReader input, Builder builder, int nextFieldNumber) throws IOException
	{
		boolean fieldFound = true;
		
		switch (nextFieldNumber)
		{
			case fieldNumberBearing:
				builder.setBearing(input.readInt(nextFieldNumber));
				break;
			default:
				// Returning false makes parseFields skip this field's content.
				fieldFound = false;
		}
		
		return fieldFound;
	}
	
	public static void setUnknownTagHandler(UnknownTagHandler handler)
	{
		unknownTagHandler = handler;
	}
	
	public static Bearing parseFrom(byte[] data) throws IOException
	{
		InputReader input = new InputReader(data, unknownTagHandler);
		Bearing result = parseFields(input);
		return result;
	}
	
	public static Bearing parseFrom(InputStream inputStream) throws IOException
	{
		InputReader input = new InputReader(inputStream, unknownTagHandler);
		Bearing result = parseFields(input);
		return result;
	}
	
	/**
	 * The length prefix caps the stream, so parsing stops at this message's end and leaves later
	 * data in inputStream.
	 */
	public static Bearing parseDelimitedFrom(InputStream inputStream) throws IOException
	{
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, limit);
		InputReader input = new InputReader(delimitedInputStream, unknownTagHandler);
		Bearing result = parseFields(input);
		return result;
	}
	
	/**
	 * Plain int constants rather than a Java enum, so a stored bearing is compared as a number,
	 * for example against SE, which is 4.
	 */
	public static class bearingEnum
	{
		public static int N = 1;
		public static int NE = 2;
		public static int E = 3;
		public static int SE = 4;
		public static int S = 5;
		public static int SW = 6;
		public static int W = 7;
		public static int NW = 8;
		public static int UNKNOWN = 9;
		
		/**
		 * Maps 1 to 9 to the matching constant's name, for example 4 to "SE"; any other value,
		 * including 0, matches no case and returns an empty string.
		 */
		public static String getStringValue(int intValue)
		{
			String retValue = "";
			switch (intValue)
			{
				case 1:
					retValue = "N";
					break;
				case 2:
					retValue = "NE";
					break;
				case 3:
					retValue = "E";
					break;
				case 4:
					retValue = "SE";
					break;
				case 5:
					retValue = "S";
					break;
				case 6:
					retValue = "SW";
					break;
				case 7:
					retValue = "W";
					break;
				case 8:
					retValue = "NW";
					break;
				case 9:
					retValue = "UNKNOWN";
					break;
			}
			
			return retValue;
		}
	}
	
	/**
	 * setBearing stores the value and sets hasBearing, which is the flag the constructor checks; a
	 * second call keeps the latest value.
	 */
	public static class Builder
	{
		private int bearing;
		private boolean hasBearing = false;
		
		private Builder()
		{
		}
		
		public Builder setBearing(int bearing)
		{
			this.bearing = bearing;
			this.hasBearing = true;
			return this;
		}
		
		public Bearing build()
		{
			return new Bearing(this);
		}
	}
}
