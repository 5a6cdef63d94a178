/*
 * Holds a list of HotSpot messages with an optional latitude and longitude and converts them to
 * and from the protobuf wire format. Parsing enters through parseFrom or parseDelimitedFrom and
 * runs the field loop in parseFields. populateBuilderWithField decodes each hot spot with its own
 * reader before Builder.build creates the instance. On output, the hot-spot list is sized and
 * written every time, while each coordinate is included only when its has-flag is set.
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

public final class ScanItemsResponse extends AbstractOutputWriter
{
  private static final int fieldNumberHotSpots = 1;
  private static final int fieldNumberLatitude = 2;
  private static final int fieldNumberLongitude = 3;
  /**
   * Static and shared: the outer reader and every per-hot-spot inner reader use it, and
   * setUnknownTagHandler changes it for all later parses.
   */
  private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
  /**
   * Refers to the builder's Vector itself, so getHotSpots hands out that same object. Changes made
   * through it, or through the builder after build, are visible here.
   */
  private final Vector hotSpots;
  private final double latitude;
  /**
   * Stays false unless setLatitude ran on the builder. In that case getLatitude returns 0.0, and
   * toString and computeSize leave latitude out.
   */
  private final boolean hasLatitude;
  private final double longitude;
  private final boolean hasLongitude;
  
  public static Builder newBuilder()
  {
    return new Builder();
  }
  
  private ScanItemsResponse(Builder builder)
  {
    this.hotSpots = builder.hotSpots;
    this.latitude = builder.latitude;
    this.hasLatitude = builder.hasLatitude;
    this.longitude = builder.longitude;
    this.hasLongitude = builder.hasLongitude;
  }
  
  public Vector getHotSpots()
  {
    return this.hotSpots;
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
  
  /**
   * Example: with no hot spots and only longitude 2.0 set, the result is
   * com.evdarix.tq.protocol.ScanItemsResponse(hotSpots = []   longitude = 2.0   ).
   */
  public String toString()
  {
    String retValue = "";
    
    retValue = retValue + getClass().getName() + "(";
    retValue = retValue + "hotSpots = " + this.hotSpots + "   ";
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
   * Has to match writeFields byte for byte. Each set coordinate adds 9 bytes under the protobuf
   * wire format (a 1-byte tag plus an 8-byte double), and the hot-spot list is added last whatever
   * its length.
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
    
    messageSize += ComputeSizeUtil.computeListSize(1, 8, this.hotSpots);
    
    return messageSize;
  }
  
  public void writeFields(OutputWriter writer)
    throws IOException
  {
    // Written even when empty, just as computeNestedMessageSize counts it with no flag check.
    writer.writeList(1, 8, this.hotSpots);
    if (this.hasLatitude) {
      writer.writeDouble(2, this.latitude);
    }
    if (this.hasLongitude) {
      writer.writeDouble(3, this.longitude);
    }
    writer.writeData();
  }
  
  /**
   * Runs until the reader yields a field number of zero or less. Unknown fields are skipped, later
   * coordinates overwrite earlier ones, and hot spots from every occurrence of field 1 accumulate.
   */
  static ScanItemsResponse parseFields(InputReader reader)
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
  
  static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber)
    throws IOException
  {
    boolean fieldFound = true;
    Vector vcHotSpots;
    byte[] eachBinData;
    switch (fieldNumber)
    {
    case 1: 
      // Returns one byte array per encoded hot spot; each gets a fresh InputReader over just those
      // bytes, so nested parsing starts at that element's first tag.
      vcHotSpots = reader.readMessages(1);
      for (int i = 0; i < vcHotSpots.size(); i++)
      {
        eachBinData = (byte[])vcHotSpots.elementAt(i);
        HotSpot.Builder builderHotSpots = HotSpot.newBuilder();
        InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
        // Starting true makes the loop fetch a field number before the first populate call. The
        // hot spot is built from whatever was set when a call first returns false.
        boolean boolHotSpots = true;
        // Fill the nested builder until a field is not recognized
        for (int nestedFieldHotSpots; boolHotSpots; boolHotSpots = HotSpot.populateBuilderWithField(innerInputReader, builderHotSpots, nestedFieldHotSpots)) {
          nestedFieldHotSpots = getNextFieldNumber(innerInputReader);
        }
        HotSpot tmpHotSpots = builderHotSpots.build();
        eachBinData = null;
        // Appends, so elements keep stream order across repeated occurrences of field 1.
        builder.addElementHotSpots(tmpHotSpots);
      }
      break;
    case 2: 
      builder.setLatitude(reader.readDouble(2));
      break;
    case 3: 
      builder.setLongitude(reader.readDouble(3));
      break;
    default: 
      fieldFound = false;
    }
    return fieldFound;
  }
  
  public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler)
  {
    ScanItemsResponse.unknownTagHandler = unknownTagHandler;
  }
  
  public static ScanItemsResponse parseFrom(byte[] data)
    throws IOException
  {
    return parseFields(new InputReader(data, unknownTagHandler));
  }
  
  public static ScanItemsResponse parseFrom(InputStream inputStream)
    throws IOException
  {
    return parseFields(new InputReader(inputStream, unknownTagHandler));
  }
  
  /**
   * The length prefix caps the wrapped stream, so parsing stops at that message's end and later
   * bytes remain in the stream.
   */
  public static ScanItemsResponse parseDelimitedFrom(InputStream inputStream)
    throws IOException
  {
    int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
    return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
  }
  
  public static class Builder
  {
    private Vector hotSpots = new Vector();
    private double latitude;
    private double longitude;
    private boolean hasHotSpots = false;
    private boolean hasLatitude = false;
    private boolean hasLongitude = false;
    
    private Builder()
    {
    }
    
    /**
     * Replaces the builder's Vector with the caller's object, which addElementHotSpots then
     * appends to and build passes on as is.
     */
    public Builder setHotSpots(Vector hotSpots)
    {
      if (!this.hasHotSpots) {
        this.hasHotSpots = true;
      }
      this.hotSpots = hotSpots;
      return this;
    }
    
    public Builder addElementHotSpots(HotSpot element)
    {
      if (!this.hasHotSpots) {
        this.hasHotSpots = true;
      }
      this.hotSpots.addElement(element);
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
    
    public ScanItemsResponse build()
    {
      return new ScanItemsResponse(this);
    }
  }
}
