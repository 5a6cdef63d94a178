/*
 * Holds a scan result made of a list of WorldCreature messages plus an optional latitude and
 * longitude, and converts it to and from the protobuf wire format. Every instance comes from
 * Builder.build. The builder is filled either by hand or by parseFields, which the parseFrom and
 * parseDelimitedFrom entry points feed with an InputReader bound to the class-wide
 * unknownTagHandler. computeSize and writeFields have to agree field by field, so the size
 * reported matches the bytes written.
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

public final class ScanCreaturesResponse extends AbstractOutputWriter
{
  /**
   * The methods below use the literals 1, 2 and 3 rather than these constants, so renumbering a
   * field means changing those literals too.
   */
  private static final int fieldNumberCreatures = 1;
  private static final int fieldNumberLatitude = 2;
  private static final int fieldNumberLongitude = 3;
  /**
   * Static, so it is shared by every parse of this class, including each per-creature inner
   * reader, and setUnknownTagHandler changes it for all later parses.
   */
  private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
  /**
   * This is the builder's own Vector object, not a copy, so elements added through that builder
   * after build also appear here.
   */
  private final Vector creatures;
  private final double latitude;
  private final boolean hasLatitude;
  private final double longitude;
  private final boolean hasLongitude;
  
  public static Builder newBuilder()
  {
    return new Builder();
  }
  
  private ScanCreaturesResponse(Builder builder)
  {
    this.creatures = builder.creatures;
    this.latitude = builder.latitude;
    this.hasLatitude = builder.hasLatitude;
    this.longitude = builder.longitude;
    this.hasLongitude = builder.hasLongitude;
  }
  
  public Vector getCreatures()
  {
    return this.creatures;
  }
  
  public double getLatitude()
  {
    return this.latitude;
  }
  
  public boolean hasLatitude()
  {
    return this.hasLatitude;
  }
  
  public double getLongitude()
  {
    return this.longitude;
  }
  
  public boolean hasLongitude()
  {
    return this.hasLongitude;
  }
  
  public String toString()
  {
    String retValue = "";
    
    retValue = retValue + getClass().getName() + "(";
    retValue = retValue + "creatures = " + this.creatures + "   ";
    if (this.hasLatitude) {
      retValue = retValue + "latitude = " + this.latitude + "   ";
    }
    if (this.hasLongitude) {
      retValue = retValue + "longitude = " + this.longitude + "   ";
    }
    retValue = retValue + ")";
    return retValue;
  }
  
  /**
   * Doubles count only under their has-flags, exactly as writeFields writes them. In the protobuf
   * wire format each takes a 1-byte tag plus 8 bytes, so setting both coordinates adds 18 before
   * the list.
   */
  public int computeSize()
  {
    int totalSize = 0;
    
    if (this.hasLatitude) {
      totalSize += ComputeSizeUtil.computeDoubleSize(2, this.latitude);
    }
    if (this.hasLongitude) {
      totalSize += ComputeSizeUtil.computeDoubleSize(3, this.longitude);
    }
    totalSize += computeNestedMessageSize();
    
    return totalSize;
  }
  
  private int computeNestedMessageSize()
  {
    int messageSize = 0;
    
    messageSize += ComputeSizeUtil.computeListSize(1, 8, this.creatures);
    
    return messageSize;
  }
  
  public void writeFields(OutputWriter writer)
    throws IOException
  {
    // The list is written on every call, even when empty, which is why computeNestedMessageSize
    // counts it without a flag; writeData follows the last field.
    writer.writeList(1, 8, this.creatures);
    if (this.hasLatitude) {
      writer.writeDouble(2, this.latitude);
    }
    if (this.hasLongitude) {
      writer.writeDouble(3, this.longitude);
    }
    writer.writeData();
  }
  
  /**
   * Stops once the reader yields a field number of zero or less. A repeated latitude or longitude
   * overwrites the earlier value, while repeated creature fields keep appending, so the last
   * coordinates and all creatures survive.
   */
  static ScanCreaturesResponse parseFields(InputReader reader)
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
   * Returns false without reading anything for numbers other than 1, 2 and 3, so the caller can
   * skip that field's content itself.
   */
  static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber)
    throws IOException
  {
    boolean fieldFound = true;
    Vector vcCreatures;
    byte[] eachBinData;
    switch (fieldNumber)
    {
    case 1: 
      // Each Vector element is the raw bytes of one encoded creature, decoded on a fresh
      // InputReader over just those bytes.
      vcCreatures = reader.readMessages(1);
      for (int i = 0; i < vcCreatures.size(); i++)
      {
        eachBinData = (byte[])vcCreatures.elementAt(i);
        WorldCreature.Builder builderCreatures = WorldCreature.newBuilder();
        InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
        // Starting true makes the loop read at least one field number. The first populate call
        // that returns false ends it, and the creature is built from whatever was set up to then.
        boolean boolCreatures = true;
        // Fill the nested builder until a field is not recognized
        for (int nestedFieldCreatures; boolCreatures; boolCreatures = WorldCreature.populateBuilderWithField(innerInputReader, builderCreatures, nestedFieldCreatures)) {
          nestedFieldCreatures = getNextFieldNumber(innerInputReader);
        }
        WorldCreature tmpCreatures = builderCreatures.build();
        eachBinData = null;
        builder.addElementCreatures(tmpCreatures);
      }
      break;
    case 2: 
      builder.setLatitude(reader.readDouble(fieldNumber));
      break;
    case 3: 
      builder.setLongitude(reader.readDouble(fieldNumber));
      break;
    default: 
      fieldFound = false;
    }
    return fieldFound;
  }
  
  public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler)
  {
    ScanCreaturesResponse.unknownTagHandler = unknownTagHandler;
  }
  
  public static ScanCreaturesResponse parseFrom(byte[] data)
    throws IOException
  {
    return parseFields(new InputReader(data, unknownTagHandler));
  }
  
  public static ScanCreaturesResponse parseFrom(InputStream inputStream)
    throws IOException
  {
    return parseFields(new InputReader(inputStream, unknownTagHandler));
  }
  
  /**
   * The length prefix is read first and bounds the wrapped stream, so parsing stops at the end of
   * that one message and the bytes after it remain in the stream.
   */
  public static ScanCreaturesResponse parseDelimitedFrom(InputStream inputStream)
    throws IOException
  {
    int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
    return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
  }
  
  public static class Builder
  {
    private Vector creatures = new Vector();
    private double latitude;
    private double longitude;
    private boolean hasCreatures = false;
    private boolean hasLatitude = false;
    private boolean hasLongitude = false;
    
    private Builder()
    {
    }
    
    /**
     * Swaps in the caller's Vector, so later addElementCreatures calls add into that same object.
     */
    public Builder setCreatures(Vector creatures)
    {
      if (!this.hasCreatures) {
        this.hasCreatures = true;
      }
      this.creatures = creatures;
      return this;
    }
    
    public Builder addElementCreatures(WorldCreature element)
    {
      if (!this.hasCreatures) {
        this.hasCreatures = true;
      }
      this.creatures.addElement(element);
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
    
    public ScanCreaturesResponse build()
    {
      return new ScanCreaturesResponse(this);
    }
  }
}
