/*
 * Defines an immutable wire message with a required long item id, a required int slot id and
 * optional int X and Y coordinates, plus a table of named slot numbers. A Builder collects the
 * values and keeps a has-flag per field, and build throws if either required field is missing.
 * computeSize and writeFields test the optional flags the same way, so an unset coordinate costs
 * no bytes and does not appear on the wire. Parsing reads field numbers in a loop from an
 * InputReader over bytes, a stream or a length-limited stream, routes each to
 * populateBuilderWithField and skips unknown ones. ItemSlotEnum maps slot numbers to their names.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

@SuppressWarnings("all")
public final class SetItemSlot extends AbstractOutputWriter {
  /**
   * The wire tags are 1 for the item id, 2 for the slot id, 3 for X and 4 for Y. The switch in
   * populateBuilderWithField matches on these same constants.
   */
  private static final int fieldNumberUserItemId = 1;private static final int fieldNumberNewSlotId = 2;private static final int fieldNumberNewSlotX = 3;private static final int fieldNumberNewSlotY = 4;
  
  /**
   * The coordinates carry their own has-flags because 0 is an ordinary int. getNewSlotX and
   * getNewSlotY return 0 when unset, so hasNewSlotX and hasNewSlotY are the only way to tell
   * absent from zero.
   */
  private final long userItemId;private final int newSlotId;private final int newSlotX;private final boolean hasNewSlotX;private final int newSlotY;private final boolean hasNewSlotY;private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
  public static Builder newBuilder(){return new Builder();}
  private SetItemSlot(Builder builder) {
    // Only the item id and the slot id are checked, so a message without coordinates builds
    // without error.
    if(!builder.hasUserItemId || !builder.hasNewSlotId){throw new UninitializedMessageException("Not all required fields were included (false = not included in message)," + 
    "  userItemId:" + builder.hasUserItemId + " newSlotId:" + builder.hasNewSlotId);}
    this.userItemId = builder.userItemId;
    this.newSlotId = builder.newSlotId;
    this.newSlotX = builder.newSlotX;
    this.hasNewSlotX = builder.hasNewSlotX;
    this.newSlotY = builder.newSlotY;
    this.hasNewSlotY = builder.hasNewSlotY;
  }
  public long getUserItemId(){return this.userItemId;}
  public int getNewSlotId(){return this.newSlotId;}
  public int getNewSlotX(){return this.newSlotX;}
  public boolean hasNewSlotX(){return this.hasNewSlotX;}
  public int getNewSlotY(){return this.newSlotY;}
  public boolean hasNewSlotY(){return this.hasNewSlotY;}
  public String toString() {
  String retValue = "";
    retValue += this.getClass().getName() + "(";
    retValue += "userItemId = " + this.userItemId + "   ";
    retValue += "newSlotId = " + this.newSlotId + "   ";
    // Unset coordinates are left out of the text, just as they are left off the wire.
    if(this.hasNewSlotX){retValue += "newSlotX = " + this.newSlotX + "   ";} 
    if(this.hasNewSlotY){retValue += "newSlotY = " + this.newSlotY + "   ";} 
    retValue += ")";
  
  return retValue;
  }
  public int computeSize() {
    int totalSize = 0;
    // For example, userItemId 5 and newSlotId 2 with no coordinates give 2 + 2 = 4 bytes. Each
    // field is a one-byte tag followed by a one-byte varint.
    totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeLongSize(fieldNumberUserItemId, userItemId);totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeIntSize(fieldNumberNewSlotId, newSlotId);
    if(this.hasNewSlotX){
      totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeIntSize(fieldNumberNewSlotX, newSlotX);
    }
    if(this.hasNewSlotY){
      totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeIntSize(fieldNumberNewSlotY, newSlotY);
    }
    // Always adds 0, because this message has no nested message fields.
    totalSize += computeNestedMessageSize();
    return totalSize;
  }
  private int computeNestedMessageSize() {
    int messageSize = 0;
    return messageSize;
  }
  public void writeFields(OutputWriter output) throws IOException {
    output.writeLong(fieldNumberUserItemId, userItemId);
    output.writeInt(fieldNumberNewSlotId, newSlotId);
  // These are the same flag tests that computeSize uses. If they differed, a length prefix
  // computed for this message would not match the bytes written.
  if(hasNewSlotX){
    output.writeInt(fieldNumberNewSlotX, newSlotX);
  }
  if(hasNewSlotY){
    output.writeInt(fieldNumberNewSlotY, newSlotY);
  }
    output.writeData();
  }
  static SetItemSlot parseFields(InputReader input) throws IOException {
    int fieldNumber = getNextFieldNumber(input);
    Builder builder = SetItemSlot.newBuilder();
    // The loop ends when getNextFieldNumber returns zero or less.
    while(fieldNumber > 0) {
      if(!populateBuilderWithField(input, builder, fieldNumber)) {
        // Unrecognised fields have their content read and discarded, so parsing continues at the
        // next tag.
        input.getPreviousTagDataTypeAndReadContent();
      }
      fieldNumber = getNextFieldNumber(input);
    }
    return builder.build();
  }
  static int getNextFieldNumber(InputReader input) throws IOException{
    return input.getNextFieldNumber();
  }
  /**
   * Returns false for any number other than 1 to 4, which tells parseFields to skip that field. A
   * repeated known field overwrites the earlier value through its setter.
   */
  static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
    boolean fieldFound = true;
    switch (fieldNumber) {
      case fieldNumberUserItemId:
        builder.setUserItemId(input.readLong(fieldNumber));
        break;
      case fieldNumberNewSlotId:
        builder.setNewSlotId(input.readInt(fieldNumber));
        break;
      case fieldNumberNewSlotX:
        builder.setNewSlotX(input.readInt(fieldNumber));
        break;
      case fieldNumberNewSlotY:
        builder.setNewSlotY(input.readInt(fieldNumber));
        break;
      default:
        fieldFound = false;
        break;
    }
    return fieldFound;
  }
  public static void setUnknownTagHandler(UnknownTagHandler handler){
    unknownTagHandler = handler;
  }
  
  public static SetItemSlot parseFrom(byte[] b) throws IOException{
    InputReader inputReader = new InputReader(b, unknownTagHandler);
    return parseFields(inputReader);
  }
  public static SetItemSlot parseFrom(InputStream inputStream) throws IOException {
    InputReader inputInputReader = new InputReader(inputStream, unknownTagHandler);
    return parseFields(inputInputReader);
  }
  public static SetItemSlot parseDelimitedFrom(InputStream inputStream) throws IOException{
    int limit = net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil.readDelimitedSize(inputStream);
    InputReader inputReader = new InputReader(new net.jarlehansen.protobuf.javame.input.DelimitedInputStream(inputStream, limit), unknownTagHandler);
    return parseFields(inputReader);
  }
  public static class Builder {
    private boolean hasUserItemId = false;
    private long userItemId;
    private boolean hasNewSlotId = false;
    private int newSlotId;
    private boolean hasNewSlotX = false;
    private int newSlotX;
    private boolean hasNewSlotY = false;
    private int newSlotY;
    private Builder(){}
    public Builder setUserItemId(long userItemId){
      this.userItemId = userItemId;
      this.hasUserItemId = true;
      return this;
    }
    
    public Builder setNewSlotId(int newSlotId){
      this.newSlotId = newSlotId;
      this.hasNewSlotId = true;
      return this;
    }
    
    /**
     * Setting a coordinate marks it present even when its value is 0, so it is then counted and
     * written.
     */
    public Builder setNewSlotX(int newSlotX){
      this.newSlotX = newSlotX;
      this.hasNewSlotX = true;
      return this;
    }
    
    public Builder setNewSlotY(int newSlotY){
      this.newSlotY = newSlotY;
      this.hasNewSlotY = true;
      return this;
    }
    
    public SetItemSlot build(){
      return new SetItemSlot(this);
    }
  }
  
  /**
   * A class of plain int constants, not a Java enum. The numbers run 1 to 17 with no gaps, and
   * STORAGE is 16 even though it is listed after ONLINE_STORAGE at 17.
   */
  public static class ItemSlotEnum {
    public static int EMPTY_SPOT = 1;
  public static int CHEST = 2;
  public static int FEET = 3;
  public static int LEGS = 4;
  public static int CAPE = 5;
  public static int NECK = 6;
  public static int HEAD = 7;
  public static int ARMS = 8;
  public static int LEFT_WRIST = 9;
  public static int LEFT_RING = 10;
  public static int LEFT_HAND = 11;
  public static int RIGHT_HAND = 12;
  public static int BOTH_HANDS = 13;
  public static int RIGHT_WRIST = 14;
  public static int RIGHT_RING = 15;
  public static int ONLINE_STORAGE = 17;
  public static int STORAGE = 16;
    /**
     * The switch uses literal numbers rather than the constants above, so reassigning a constant
     * does not change the name returned. For example, 16 returns "STORAGE". A value outside 1 to
     * 17, such as 0 or 18, returns an empty string instead of throwing.
     */
    public static String getStringValue(int value) {
      String retValue;
      switch(value) {
        case 1:
          retValue = "EMPTY_SPOT";
          break;
        case 2:
          retValue = "CHEST";
          break;
        case 3:
          retValue = "FEET";
          break;
        case 4:
          retValue = "LEGS";
          break;
        case 5:
          retValue = "CAPE";
          break;
        case 6:
          retValue = "NECK";
          break;
        case 7:
          retValue = "HEAD";
          break;
        case 8:
          retValue = "ARMS";
          break;
        case 9:
          retValue = "LEFT_WRIST";
          break;
        case 10:
          retValue = "LEFT_RING";
          break;
        case 11:
          retValue = "LEFT_HAND";
          break;
        case 12:
          retValue = "RIGHT_HAND";
          break;
        case 13:
          retValue = "BOTH_HANDS";
          break;
        case 14:
          retValue = "RIGHT_WRIST";
          break;
        case 15:
          retValue = "RIGHT_RING";
          break;
        case 16:
          retValue = "STORAGE";
          break;
        case 17:
          retValue = "ONLINE_STORAGE";
          break;
        default:
          retValue = "";
          break;
      }
      return retValue;
    }
  }
}
