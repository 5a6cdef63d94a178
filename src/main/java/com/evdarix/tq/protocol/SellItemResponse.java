/*
 * Holds an immutable reply to a sell request with five required fields (userItemId, itemId,
 * success, gold and gems) and converts it to and from the protocol-buffer wire format through the
 * javame runtime. Values are gathered in the nested Builder, whose build() passes it to the
 * private constructor, which rejects any unset field, so every instance carries all five.
 * Serialising goes through computeSize and writeFields, which cover the same fields in
 * field-number order. Parsing enters through parseFrom or parseDelimitedFrom, which wrap the input
 * in an InputReader using the class-wide unknownTagHandler and feed each tag into a fresh Builder
 * via parseFields.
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

public final class SellItemResponse extends AbstractOutputWriter {


  /**
   * Checks all five has-flags before copying, so a missing field fails here instead of yielding a
   * silent zero. The exception text lists every flag; for example, with only gold unset it shows
   * gold:false and true for the rest. Values are copied, so later setter calls on the same Builder
   * do not alter this instance.
   */
  private SellItemResponse(Builder bld) {
    if(!bld.hasUserItemId || !bld.hasItemId || !bld.hasSuccess || !bld.hasGold || !bld.hasGems) {
      throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " userItemId:" + bld.hasUserItemId + " itemId:" + bld.hasItemId + " success:" + bld.hasSuccess + " gold:" + bld.hasGold + " gems:" + bld.hasGems);
    }
    this.userItemId = bld.userItemId;
    this.itemId = bld.itemId;
    this.success = bld.success;
    this.gold = bld.gold;
    this.gems = bld.gems;
  }

  /**
   * Field numbers are the wire tags shared by computeSize, writeFields and the parse switch. If
   * one is changed, data tagged with the old number falls into the default branch and is skipped.
   */
  private static final int fieldNumberUserItemId = 1;
  private final long userItemId;
  
  public long getUserItemId() {
    return userItemId;
  }
  

  
  private static final int fieldNumberItemId = 2;
  private final int itemId;
  
  public int getItemId() {
    return itemId;
  }
  

  
  private static final int fieldNumberSuccess = 3;
  private final boolean success;
  
  public boolean getSuccess() {
    return success;
  }
  

  
  private static final int fieldNumberGold = 4;
  private final int gold;
  
  public int getGold() {
    return gold;
  }
  

  
  private static final int fieldNumberGems = 5;
  private final int gems;
  
  public int getGems() {
    return gems;
  }
  

  
  public static Builder newBuilder() {
    return new Builder();
  }
  
  /**
   * Each setter stores its value and raises the matching has-flag, which starts false. Calling a
   * setter twice keeps the last value. build() does not reset the Builder, so it can be reused to
   * make further instances.
   */
  public static class Builder {
  
    private long userItemId;
    private int itemId;
    private boolean success;
    private int gold;
    private int gems;
    private boolean hasUserItemId = false;
    private boolean hasItemId = false;
    private boolean hasSuccess = false;
    private boolean hasGold = false;
    private boolean hasGems = false;

    
    private Builder() {
    }
    
    
    /** Required */
    public Builder setUserItemId(long value) {
      userItemId = value;
      hasUserItemId = true;
      return this;
    }
    
    
    
    /** Required */
    public Builder setItemId(int value) {
      itemId = value;
      hasItemId = true;
      return this;
    }
    
    
    
    /** Required */
    public Builder setSuccess(boolean value) {
      success = value;
      hasSuccess = true;
      return this;
    }
    
    
    
    /** Required */
    public Builder setGold(int value) {
      gold = value;
      hasGold = true;
      return this;
    }
    
    
    
    /** Required */
    public Builder setGems(int value) {
      gems = value;
      hasGems = true;
      return this;
    }
    
    
    
    
    public SellItemResponse build() {
      return new SellItemResponse(this);
    }
  
  }
  
  

  @Override
  public int computeSize() {
    int size = 0;
    // Sums the encoded size of each field, tag plus value, and this must match exactly what
    // writeFields emits. Under the standard encoding success at field 3 takes 2 bytes: one tag
    // byte and one value byte.
    size += ComputeSizeUtil .computeLongSize(fieldNumberUserItemId, userItemId);
    size += ComputeSizeUtil .computeIntSize(fieldNumberItemId, itemId);
    size += ComputeSizeUtil .computeBooleanSize(fieldNumberSuccess, success);
    size += ComputeSizeUtil .computeIntSize(fieldNumberGold, gold);
    size += ComputeSizeUtil .computeIntSize(fieldNumberGems, gems);
    size += computeNestedMessageSize();
    return size; 
  }



  /**
   * Always returns 0, since this message has no nested-message fields to add.
   */
  private int computeNestedMessageSize() {
    int sizeNestedMessage = 0;
    
    return sizeNestedMessage;
  }
  @Override
  public void writeFields(OutputWriter outputWriter) throws IOException {
    // Fields are written in field-number order with no presence checks, because the constructor
    // guarantees all five are set. writeData is called only after the last field is handed to the
    // writer.
    outputWriter.writeLong(fieldNumberUserItemId, userItemId);
    outputWriter.writeInt(fieldNumberItemId, itemId);
    outputWriter.writeBoolean(fieldNumberSuccess, success);
    outputWriter.writeInt(fieldNumberGold, gold);
    outputWriter.writeInt(fieldNumberGems, gems);


    outputWriter.writeData();
  }


  static SellItemResponse parseFields(InputReader inputReader) throws IOException {
    // Reads tags until getNextFieldNumber returns zero or less, routing each one to the Builder.
    // If the first call already returns zero, the loop is skipped and build() throws for the
    // missing required fields. A field repeated in the input is set again, so its last occurrence
    // wins.
    int fieldNumber = getNextFieldNumber(inputReader);
    Builder builder = newBuilder();
    
    
    
    while(fieldNumber > 0) {
      boolean fieldFound = populateBuilderWithField(inputReader, builder, fieldNumber);
      
      if(!fieldFound) {
        // An unrecognised field number is handed back to the reader to consume its content. This
        // lets the next getNextFieldNumber start at the following tag instead of inside this
        // field's data.
        inputReader.getPreviousTagDataTypeAndReadContent();
      }
      
      fieldNumber = getNextFieldNumber(inputReader);
    }
    
    // Throws UninitializedMessageException if the input lacked any of the five fields, even though
    // every byte was read.
    return builder.build();
  }
  

  /* package */static int getNextFieldNumber(InputReader inputReader) throws IOException {
    return inputReader.getNextFieldNumber();
  }
  
  /* package */static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
    boolean fieldFound = true;
    
    switch (fieldNumber) {
      case fieldNumberUserItemId:
        builder.setUserItemId(inputReader.readLong(fieldNumberUserItemId));
        break;
        
      case fieldNumberItemId:
        builder.setItemId(inputReader.readInt(fieldNumberItemId));
        break;
        
      case fieldNumberSuccess:
        builder.setSuccess(inputReader.readBoolean(fieldNumberSuccess));
        break;
        
      case fieldNumberGold:
        builder.setGold(inputReader.readInt(fieldNumberGold));
        break;
        
      case fieldNumberGems:
        builder.setGems(inputReader.readInt(fieldNumberGems));
        break;
        
      default:
        fieldFound = false;
        break;
    }
    
    return fieldFound;
  }
  
  /**
   * Shared by every parse of this class, and each parseFrom reads it when building its
   * InputReader. A replacement set through setUnknownTagHandler therefore applies only to parses
   * started afterwards.
   */
  private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
  
  /**
   * Set implementation of how to handle unknown tags
   */
  public static void setUnknownTagHandler(UnknownTagHandler newUnknownTagHandler) {
    unknownTagHandler = newUnknownTagHandler;
  }
  
  /**
   * Read an instance of SellItemResponse from the supplied byte array
   */
  public static SellItemResponse parseFrom(byte[] data) throws IOException {
    InputReader inputReader = new InputReader(data, unknownTagHandler);
    return parseFields(inputReader);
  }
  
  /**
   * Read an instance of SellItemResponse from the supplied InputStream
   */
  public static SellItemResponse parseFrom(InputStream inputStream) throws IOException {
    InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
    return parseFields(inputReader);
  }  
  
  /**
   * Read an instance of SellItemResponse from the supplied InputStream, where the size must precede the actual data.
   */
  public static SellItemResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
    // The size prefix is read first, then the stream is wrapped so the reader is bounded to that
    // many bytes. This lets the loop in parseFields end at this message instead of running into
    // data that follows on the same stream.
    int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
    DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
    InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
    return parseFields(inputReader);
  }  
  
  
  public String toString() {
    // Each field is followed by three spaces, so the text ends with a gap before the closing
    // parenthesis, e.g. (userItemId = 7   itemId = 3   success = true   gold = 50   gems = 0   )
    // after the class name.
    String retVal = "";
    retVal += getClass().getName() + "(";
    retVal += "userItemId = " + userItemId + "   "; 
    retVal += "itemId = " + itemId + "   "; 
    retVal += "success = " + success + "   "; 
    retVal += "gold = " + gold + "   "; 
    retVal += "gems = " + gems + "   "; 
    retVal += ")";
    return retVal;
  }
}
