/*
 * Carries a session id plus four coordinates named as top-left and bottom-right latitude and
 * longitude, and converts them to and from the protobuf wire format. All five fields are required.
 * The private constructor, reached only through Builder.build, throws
 * UninitializedMessageException unless each setter has run. Since parseFields ends in build,
 * parsing input that lacks any field throws the same way. Because a built instance always has
 * every field, computeSize and writeFields include all five without checking flags.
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

public final class ScanItemsRequest extends AbstractOutputWriter
{
  /**
   * These numbers reappear as literals in computeSize, writeFields and populateBuilderWithField,
   * which do not read the constants, so the two have to be kept in step by hand.
   */
  private static final int fieldNumberSessionId = 1;
  private static final int fieldNumberLatTopLeft = 2;
  private static final int fieldNumberLonTopLeft = 3;
  private static final int fieldNumberLatBottomRight = 4;
  private static final int fieldNumberLonBottomRight = 5;
  /**
   * One handler serves the whole class; setUnknownTagHandler replaces it for every later parse,
   * not just the next one.
   */
  private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
  private final long sessionId;
  private final double latTopLeft;
  private final double lonTopLeft;
  private final double latBottomRight;
  private final double lonBottomRight;
  
  public static Builder newBuilder()
  {
    return new Builder();
  }
  
  private ScanItemsRequest(Builder builder)
  {
    // Example: a builder with every setter called except setLonBottomRight fails with a message
    // ending in lonBottomRight:false while the other four flags read true. A value of 0 or 0.0
    // counts as present once its setter has run, since only the flags are checked.
    if ((!builder.hasSessionId) || (!builder.hasLatTopLeft) || (!builder.hasLonTopLeft) || (!builder.hasLatBottomRight) || (!builder.hasLonBottomRight)) {
      throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  sessionId:" + builder.hasSessionId + " latTopLeft:" + builder.hasLatTopLeft + " lonTopLeft:" + builder.hasLonTopLeft + " latBottomRight:" + builder.hasLatBottomRight + " lonBottomRight:" + builder.hasLonBottomRight);
    }
    this.sessionId = builder.sessionId;
    this.latTopLeft = builder.latTopLeft;
    this.lonTopLeft = builder.lonTopLeft;
    this.latBottomRight = builder.latBottomRight;
    this.lonBottomRight = builder.lonBottomRight;
  }
  
  public long getSessionId()
  {
    return this.sessionId;
  }
  
  public double getLatTopLeft()
  {
    return this.latTopLeft;
  }
  
  public double getLonTopLeft()
  {
    return this.lonTopLeft;
  }
  
  public double getLatBottomRight()
  {
    return this.latBottomRight;
  }
  
  public double getLonBottomRight()
  {
    return this.lonBottomRight;
  }
  
  public String toString()
  {
    String retValue = "";
    
    retValue = retValue + getClass().getName() + "(";
    retValue = retValue + "sessionId = " + this.sessionId + "   ";
    retValue = retValue + "latTopLeft = " + this.latTopLeft + "   ";
    retValue = retValue + "lonTopLeft = " + this.lonTopLeft + "   ";
    retValue = retValue + "latBottomRight = " + this.latBottomRight + "   ";
    retValue = retValue + "lonBottomRight = " + this.lonBottomRight + "   ";
    retValue = retValue + ")";
    return retValue;
  }
  
  /**
   * Counts all five fields unconditionally, matching writeFields. In the protobuf wire format each
   * double takes a 1-byte tag plus 8 bytes, so the four coordinates always add 36 on top of the
   * session id's size.
   */
  public int computeSize()
  {
    int totalSize = 0;
    
    totalSize += ComputeSizeUtil.computeLongSize(1, this.sessionId);
    totalSize += ComputeSizeUtil.computeDoubleSize(2, this.latTopLeft);
    totalSize += ComputeSizeUtil.computeDoubleSize(3, this.lonTopLeft);
    totalSize += ComputeSizeUtil.computeDoubleSize(4, this.latBottomRight);
    totalSize += ComputeSizeUtil.computeDoubleSize(5, this.lonBottomRight);
    // Always adds 0 here, since this message has no list or nested fields.
    totalSize += computeNestedMessageSize();
    
    return totalSize;
  }
  
  private int computeNestedMessageSize()
  {
    int messageSize = 0;
    
    return messageSize;
  }
  
  /**
   * Writes the same five fields that computeSize counts, then calls writeData once after the last
   * one.
   */
  public void writeFields(OutputWriter writer)
    throws IOException
  {
    writer.writeLong(1, this.sessionId);
    writer.writeDouble(2, this.latTopLeft);
    writer.writeDouble(3, this.lonTopLeft);
    writer.writeDouble(4, this.latBottomRight);
    writer.writeDouble(5, this.lonBottomRight);
    writer.writeData();
  }
  
  /**
   * Loops until the reader gives a field number of zero or less, skipping unknown fields. A
   * duplicated field keeps its last value, and the closing build throws if any required field
   * never appeared.
   */
  static ScanItemsRequest parseFields(InputReader reader)
    throws IOException
  {
    int nextFieldNumber = getNextFieldNumber(reader);
    Builder builder = newBuilder();
    while (nextFieldNumber > 0)
    {
      boolean fieldFound = populateBuilderWithField(reader, builder, nextFieldNumber);
      if (!fieldFound)
      {
        // Skip the content of a field this message does not know
        reader.getPreviousTagDataTypeAndReadContent();
      }
      nextFieldNumber = getNextFieldNumber(reader);
    }
    return builder.build();
  }
  
  static int getNextFieldNumber(InputReader reader)
    throws IOException
  {
    return reader.getNextFieldNumber();
  }
  
  /**
   * Each case passes its own number as a literal to the read call. Numbers outside 1 to 5 return
   * false having read nothing, leaving the skip to parseFields.
   */
  static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber)
    throws IOException
  {
    boolean fieldFound = true;
    switch (fieldNumber)
    {
    case 1: 
      builder.setSessionId(reader.readLong(1));
      break;
    case 2: 
      builder.setLatTopLeft(reader.readDouble(2));
      break;
    case 3: 
      builder.setLonTopLeft(reader.readDouble(3));
      break;
    case 4: 
      builder.setLatBottomRight(reader.readDouble(4));
      break;
    case 5: 
      builder.setLonBottomRight(reader.readDouble(5));
      break;
    default: 
      fieldFound = false;
    }
    return fieldFound;
  }
  
  public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler)
  {
    ScanItemsRequest.unknownTagHandler = unknownTagHandler;
  }
  
  public static ScanItemsRequest parseFrom(byte[] data)
    throws IOException
  {
    return parseFields(new InputReader(data, unknownTagHandler));
  }
  
  public static ScanItemsRequest parseFrom(InputStream inputStream)
    throws IOException
  {
    return parseFields(new InputReader(inputStream, unknownTagHandler));
  }
  
  /**
   * Reads the length prefix, then limits the stream to that many bytes so parsing covers just one
   * message and leaves what follows in the stream.
   */
  public static ScanItemsRequest parseDelimitedFrom(InputStream inputStream)
    throws IOException
  {
    int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
    return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
  }
  
  /**
   * Has-flags start false, only their setters set them, and nothing clears one. A complete builder
   * can therefore call build any number of times, each time giving a new message with the same
   * values.
   */
  public static class Builder
  {
    private long sessionId;
    private double latTopLeft;
    private double lonTopLeft;
    private double latBottomRight;
    private double lonBottomRight;
    private boolean hasSessionId = false;
    private boolean hasLatTopLeft = false;
    private boolean hasLonTopLeft = false;
    private boolean hasLatBottomRight = false;
    private boolean hasLonBottomRight = false;
    
    private Builder()
    {
    }
    
    public Builder setSessionId(long sessionId)
    {
      this.sessionId = sessionId;
      this.hasSessionId = true;
      return this;
    }
    
    public Builder setLatTopLeft(double latTopLeft)
    {
      this.latTopLeft = latTopLeft;
      this.hasLatTopLeft = true;
      return this;
    }
    
    public Builder setLonTopLeft(double lonTopLeft)
    {
      this.lonTopLeft = lonTopLeft;
      this.hasLonTopLeft = true;
      return this;
    }
    
    public Builder setLatBottomRight(double latBottomRight)
    {
      this.latBottomRight = latBottomRight;
      this.hasLatBottomRight = true;
      return this;
    }
    
    public Builder setLonBottomRight(double lonBottomRight)
    {
      this.lonBottomRight = lonBottomRight;
      this.hasLonBottomRight = true;
      return this;
    }
    
    public ScanItemsRequest build()
    {
      return new ScanItemsRequest(this);
    }
  }
}
