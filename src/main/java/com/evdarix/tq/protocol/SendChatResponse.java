/*
 * Models a reply to a chat send: a required success flag plus an optional messageId, encoded and
 * decoded as a protocol buffer through the javame runtime. Values flow from the Builder through
 * build() into the private constructor, which refuses an unset success and records whether
 * messageId was supplied. hasMessageId then gates messageId in computeSize, writeFields and
 * toString alike. Parsing fills a fresh Builder from an InputReader built with the class-wide
 * unknownTagHandler.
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

public final class SendChatResponse extends AbstractOutputWriter {


  /**
   * Only success is mandatory; when it is missing the exception text reads success:false.
   * messageId and its flag are copied as they stand, so an unset id is 0 with hasMessageId false.
   */
  private SendChatResponse(Builder bld) {
    if(!bld.hasSuccess) {
      throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " success:" + bld.hasSuccess);
    }
    this.success = bld.success;
    this.messageId = bld.messageId;
    this.hasMessageId = bld.hasMessageId;
  }

  private static final int fieldNumberSuccess = 1;
  private final boolean success;
  
  public boolean getSuccess() {
    return success;
  }
  

  
  private static final int fieldNumberMessageId = 2;
  /**
   * Check hasMessageId before trusting getMessageId, since an absent id and an explicit 0 both
   * read as 0.
   */
  private final long messageId;
  private final boolean hasMessageId;
  
  public long getMessageId() {
    return messageId;
  }
  
  public boolean hasMessageId() {
    return hasMessageId;
  }
  

  
  public static Builder newBuilder() {
    return new Builder();
  }
  
  public static class Builder {
  
    private boolean success;
    private long messageId;
    private boolean hasSuccess = false;
    private boolean hasMessageId = false;

    
    private Builder() {
    }
    
    
    /** Required */
    public Builder setSuccess(boolean value) {
      success = value;
      hasSuccess = true;
      return this;
    }
    
    
    
    /** Optional field. Make sure to check hasX before reading value. */
    public Builder setMessageId(long value) {
      messageId = value;
      hasMessageId = true;
      return this;
    }
    
    
    
    
    public SendChatResponse build() {
      return new SendChatResponse(this);
    }
  
  }
  
  

  @Override
  public int computeSize() {
    int size = 0;
    // Under the standard encoding a response carrying only success takes 2 bytes. Adding messageId
    // 5 adds a tag byte and a one-byte varint, for 4 in total.
    size += ComputeSizeUtil .computeBooleanSize(fieldNumberSuccess, success);
    if(hasMessageId) {
      size += ComputeSizeUtil .computeLongSize(fieldNumberMessageId, messageId);
    }
    size += computeNestedMessageSize();
    return size; 
  }



  private int computeNestedMessageSize() {
    int sizeNestedMessage = 0;
    
    return sizeNestedMessage;
  }
  @Override
  public void writeFields(OutputWriter outputWriter) throws IOException {
    // success always goes first. messageId is written only under the same flag test computeSize
    // uses, which keeps the computed size and the written bytes in agreement.
    outputWriter.writeBoolean(fieldNumberSuccess, success);
    if(hasMessageId) {
      outputWriter.writeLong(fieldNumberMessageId, messageId);
    }


    outputWriter.writeData();
  }


  static SendChatResponse parseFields(InputReader inputReader) throws IOException {
    // Reads until the field number is zero or less. Input with no success field ends in
    // UninitializedMessageException from build(), and input with no messageId yields hasMessageId
    // false.
    int fieldNumber = getNextFieldNumber(inputReader);
    Builder builder = newBuilder();
    
    
    
    while(fieldNumber > 0) {
      boolean fieldFound = populateBuilderWithField(inputReader, builder, fieldNumber);
      
      if(!fieldFound) {
        // An unrecognised tag's content is consumed here, so the next field number is read from
        // the following tag.
        inputReader.getPreviousTagDataTypeAndReadContent();
      }
      
      fieldNumber = getNextFieldNumber(inputReader);
    }
    
    return builder.build();
  }
  

  /* package */static int getNextFieldNumber(InputReader inputReader) throws IOException {
    return inputReader.getNextFieldNumber();
  }
  
  /* package */static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
    boolean fieldFound = true;
    
    switch (fieldNumber) {
      case fieldNumberSuccess:
        builder.setSuccess(inputReader.readBoolean(fieldNumberSuccess));
        break;
        
      case fieldNumberMessageId:
        builder.setMessageId(inputReader.readLong(fieldNumberMessageId));
        break;
        
      default:
        fieldFound = false;
        break;
    }
    
    return fieldFound;
  }
  
  /**
   * Shared across all parses of this class and read when each InputReader is built, so a
   * replacement affects only later parses.
   */
  private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
  
  /**
   * Set implementation of how to handle unknown tags
   */
  public static void setUnknownTagHandler(UnknownTagHandler newUnknownTagHandler) {
    unknownTagHandler = newUnknownTagHandler;
  }
  
  /**
   * Read an instance of SendChatResponse from the supplied byte array
   */
  public static SendChatResponse parseFrom(byte[] data) throws IOException {
    InputReader inputReader = new InputReader(data, unknownTagHandler);
    return parseFields(inputReader);
  }
  
  /**
   * Read an instance of SendChatResponse from the supplied InputStream
   */
  public static SendChatResponse parseFrom(InputStream inputStream) throws IOException {
    InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
    return parseFields(inputReader);
  }  
  
  /**
   * Read an instance of SendChatResponse from the supplied InputStream, where the size must precede the actual data.
   */
  public static SendChatResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
    // The length prefix bounds the reader to exactly this response's bytes, so further messages on
    // the same stream are left unread.
    int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
    DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
    InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
    return parseFields(inputReader);
  }  
  
  
  public String toString() {
    // Prints messageId only when present, e.g. (success = true   messageId = 5   ) after the class
    // name.
    String retVal = "";
    retVal += getClass().getName() + "(";
    retVal += "success = " + success + "   "; 
    if(hasMessageId) {
      retVal += "messageId = " + messageId + "   "; 
    }
    retVal += ")";
    return retVal;
  }
}
