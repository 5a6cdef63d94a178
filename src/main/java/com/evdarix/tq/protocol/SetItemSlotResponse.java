/*
 * Defines an immutable wire message that answers a slot change, with a required long item id, an
 * optional nested ItemSlot and an optional error string. Building goes through a Builder whose
 * has-flags decide which fields pass the required check and which ones computeSize and writeFields
 * include. Parsing reads field numbers from an InputReader over bytes, a stream or a
 * length-limited stream. Field 2 is decoded by running ItemSlot's own field parser over each
 * embedded byte array, and unknown fields are skipped. The static unknown-tag handler serves the
 * outer and nested readers alike.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

@SuppressWarnings("all")
public final class SetItemSlotResponse extends AbstractOutputWriter {
  /**
   * The wire tags are 1 for the item id, 2 for the nested ItemSlot and 3 for the error string.
   */
  private static final int fieldNumberUserItemId = 1;private static final int fieldNumberNewSlotId = 2;private static final int fieldNumberError = 3;
  
  /**
   * newSlotId holds a nested ItemSlot message. When the has-flags are false, the getters return
   * whatever the Builder held, which is null for both object fields unless a setter was called.
   */
  private final long userItemId;private final ItemSlot newSlotId;private final boolean hasNewSlotId;private final String error;private final boolean hasError;private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
  public static Builder newBuilder(){return new Builder();}
  private SetItemSlotResponse(Builder builder) {
    // Only the item id is required. A response with neither a slot nor an error still builds.
    if(!builder.hasUserItemId){throw new UninitializedMessageException("Not all required fields were included (false = not included in message)," + 
    "  userItemId:" + builder.hasUserItemId);}
    this.userItemId = builder.userItemId;
    this.newSlotId = builder.newSlotId;
    this.hasNewSlotId = builder.hasNewSlotId;
    this.error = builder.error;
    this.hasError = builder.hasError;
  }
  public long getUserItemId(){return this.userItemId;}
  public ItemSlot getNewSlotId(){return this.newSlotId;}
  public boolean hasNewSlotId(){return this.hasNewSlotId;}
  public String getError(){return this.error;}
  public boolean hasError(){return this.hasError;}
  public String toString() {
  String retValue = "";
    retValue += this.getClass().getName() + "(";
    retValue += "userItemId = " + this.userItemId + "   ";
    if(this.hasNewSlotId){retValue += "newSlotId = " + this.newSlotId + "   ";}
    if(this.hasError){retValue += "error = " + this.error + "   ";} 
    retValue += ")";
  
  return retValue;
  }
  public int computeSize() {
    int totalSize = 0;
    totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeLongSize(fieldNumberUserItemId, userItemId);
    // The error string is counted only when flagged. The nested slot is counted separately in
    // computeNestedMessageSize.
    if(this.hasError){
      totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeStringSize(fieldNumberError, error);
    }
    totalSize += computeNestedMessageSize();
    return totalSize;
  }
  private int computeNestedMessageSize() {
    int messageSize = 0;
    // Field 2's size is its tag, plus the length varint, plus ItemSlot's own computeSize. It must
    // equal what writeFields emits for that field.
    if(hasNewSlotId){int approximatedMessageSize = net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeMessageSize(fieldNumberNewSlotId, newSlotId.computeSize());
    messageSize += approximatedMessageSize;
    }
    return messageSize;
  }
  public void writeFields(OutputWriter output) throws IOException {
    output.writeLong(fieldNumberUserItemId, userItemId);
  if(hasNewSlotId){
    // The length is written first, then the ItemSlot's fields, so a reader can find the end of the
    // nested bytes.
    output.writeMessage(fieldNumberNewSlotId, newSlotId.computeSize());
    newSlotId.writeFields(output);
  }
  if(hasError){
    output.writeString(fieldNumberError, error);
  }
    output.writeData();
  }
  static SetItemSlotResponse parseFields(InputReader input) throws IOException {
    int fieldNumber = getNextFieldNumber(input);
    Builder builder = SetItemSlotResponse.newBuilder();
    // The loop ends when getNextFieldNumber returns zero or less. The builder's required check
    // then runs in build.
    while(fieldNumber > 0) {
      if(!populateBuilderWithField(input, builder, fieldNumber)) {
        // Unrecognised fields have their content read and discarded, keeping the reader aligned on
        // the next tag.
        input.getPreviousTagDataTypeAndReadContent();
      }
      fieldNumber = getNextFieldNumber(input);
    }
    return builder.build();
  }
  static int getNextFieldNumber(InputReader input) throws IOException{
    return input.getNextFieldNumber();
  }
  static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
    boolean fieldFound = true;
    switch (fieldNumber) {
      case fieldNumberUserItemId:
        builder.setUserItemId(input.readLong(fieldNumber));
        break;
      case fieldNumberNewSlotId:
        // Each occurrence of field 2 comes back as its own byte array and is parsed in turn.
        // setNewSlotId keeps only the last one.
        Vector vcNewSlotId = input.readMessages(fieldNumberNewSlotId);
        for (int i = 0; i < vcNewSlotId.size(); i++) {
          byte[] eachBinData = (byte[])vcNewSlotId.elementAt(i);
          ItemSlot.Builder builderNewSlotId = ItemSlot.newBuilder();
          InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
          int nestedFieldNewSlotId;
          boolean boolNewSlotId = true;
          // Feeds nested field numbers to ItemSlot's parser until a call returns false.
          while(boolNewSlotId) {
            nestedFieldNewSlotId = getNextFieldNumber(innerInputReader);
            boolNewSlotId = ItemSlot.populateBuilderWithField(innerInputReader, builderNewSlotId, nestedFieldNewSlotId);
          }
          eachBinData = null;
          builder.setNewSlotId(builderNewSlotId.build());
        }
        break;
      case fieldNumberError:
        // A repeated error field replaces the earlier string.
        builder.setError(input.readString(fieldNumber));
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
  
  public static SetItemSlotResponse parseFrom(byte[] b) throws IOException{
    InputReader inputReader = new InputReader(b, unknownTagHandler);
    return parseFields(inputReader);
  }
  public static SetItemSlotResponse parseFrom(InputStream inputStream) throws IOException {
    InputReader inputInputReader = new InputReader(inputStream, unknownTagHandler);
    return parseFields(inputInputReader);
  }
  /**
   * The length prefix bounds the stream, so parsing stops at this message's end and leaves later
   * messages unread.
   */
  public static SetItemSlotResponse parseDelimitedFrom(InputStream inputStream) throws IOException{
    int limit = net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil.readDelimitedSize(inputStream);
    InputReader inputReader = new InputReader(new net.jarlehansen.protobuf.javame.input.DelimitedInputStream(inputStream, limit), unknownTagHandler);
    return parseFields(inputReader);
  }
  /**
   * Each setter also sets the matching has-flag. Calling setError, even with null, marks the error
   * as present.
   */
  public static class Builder {
    private boolean hasUserItemId = false;
    private long userItemId;
    private boolean hasNewSlotId = false;
    private ItemSlot newSlotId;
    private boolean hasError = false;
    private String error;
    private Builder(){}
    public Builder setUserItemId(long userItemId){
      this.userItemId = userItemId;
      this.hasUserItemId = true;
      return this;
    }
    
    public Builder setNewSlotId(ItemSlot newSlotId){
      this.newSlotId = newSlotId;
      this.hasNewSlotId = true;
      return this;
    }
    
    public Builder setError(String error){
      this.error = error;
      this.hasError = true;
      return this;
    }
    
    public SetItemSlotResponse build(){
      return new SetItemSlotResponse(this);
    }
  }
  
}
