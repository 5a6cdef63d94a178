/*
 * Represents a chat send request with five required fields (sessionId, userId, message, latitude,
 * longitude) and one optional recipientId, and converts it to and from protocol-buffer bytes with
 * the javame runtime. The nested Builder collects values and presence flags, and build() hands it
 * to the private constructor, which rejects missing required fields and carries recipientId's
 * presence into hasRecipientId. That flag decides whether recipientId is counted in computeSize,
 * written by writeFields and shown by toString, so all three must test it the same way. Parsing
 * wraps bytes or a stream in an InputReader with the class-wide unknownTagHandler and fills a
 * fresh Builder tag by tag in parseFields.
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

public final class SendChatRequest extends AbstractOutputWriter {


  /**
   * Only the five required flags are checked. recipientId is optional, so its flag is copied
   * rather than checked, and when the id was never set its value stays 0, the Java default.
   */
  private SendChatRequest(Builder bld) {
    if(!bld.hasSessionId || !bld.hasUserId || !bld.hasMessage || !bld.hasLatitude || !bld.hasLongitude) {
      throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " sessionId:" + bld.hasSessionId + " userId:" + bld.hasUserId + " message:" + bld.hasMessage + " latitude:" + bld.hasLatitude + " longitude:" + bld.hasLongitude);
    }
    this.sessionId = bld.sessionId;
    this.userId = bld.userId;
    this.message = bld.message;
    this.latitude = bld.latitude;
    this.longitude = bld.longitude;
    this.recipientId = bld.recipientId;
    this.hasRecipientId = bld.hasRecipientId;
  }

  private static final int fieldNumberSessionId = 1;
  private final long sessionId;
  
  public long getSessionId() {
    return sessionId;
  }
  

  
  private static final int fieldNumberUserId = 2;
  private final int userId;
  
  public int getUserId() {
    return userId;
  }
  

  
  private static final int fieldNumberMessage = 3;
  private final String message;
  
  public String getMessage() {
    return message;
  }
  

  
  private static final int fieldNumberLatitude = 4;
  private final double latitude;
  
  public double getLatitude() {
    return latitude;
  }
  

  
  private static final int fieldNumberLongitude = 5;
  private final double longitude;
  
  public double getLongitude() {
    return longitude;
  }
  

  
  private static final int fieldNumberRecipientId = 6;
  /**
   * recipientId means something only when hasRecipientId is true. An absent id reads as 0, which
   * callers cannot tell apart from an explicit 0 without checking the flag.
   */
  private final int recipientId;
  private final boolean hasRecipientId;
  
  public int getRecipientId() {
    return recipientId;
  }
  
  public boolean hasRecipientId() {
    return hasRecipientId;
  }
  

  
  public static Builder newBuilder() {
    return new Builder();
  }
  
  /**
   * Setters record the value and raise its has-flag, and a setter called twice keeps the latest
   * value. Required flags are enforced when build() runs the constructor, while hasRecipientId is
   * simply carried over to the message.
   */
  public static class Builder {
  
    private long sessionId;
    private int userId;
    private String message;
    private double latitude;
    private double longitude;
    private int recipientId;
    private boolean hasSessionId = false;
    private boolean hasUserId = false;
    private boolean hasMessage = false;
    private boolean hasLatitude = false;
    private boolean hasLongitude = false;
    private boolean hasRecipientId = false;

    
    private Builder() {
    }
    
    
    /** Required */
    public Builder setSessionId(long value) {
      sessionId = value;
      hasSessionId = true;
      return this;
    }
    
    
    
    /** Required */
    public Builder setUserId(int value) {
      userId = value;
      hasUserId = true;
      return this;
    }
    
    
    
    /** Required */
    public Builder setMessage(String value) {
      message = value;
      hasMessage = true;
      return this;
    }
    
    
    
    /** Required */
    public Builder setLatitude(double value) {
      latitude = value;
      hasLatitude = true;
      return this;
    }
    
    
    
    /** Required */
    public Builder setLongitude(double value) {
      longitude = value;
      hasLongitude = true;
      return this;
    }
    
    
    
    /** Optional field. Make sure to check hasX before reading value. */
    public Builder setRecipientId(int value) {
      recipientId = value;
      hasRecipientId = true;
      return this;
    }
    
    
    
    
    public SendChatRequest build() {
      return new SendChatRequest(this);
    }
  
  }
  
  

  @Override
  public int computeSize() {
    int size = 0;
    // Each term counts a tag plus the encoded value. Under the standard encoding each coordinate
    // costs 9 bytes (one tag byte and eight fixed bytes). A message such as "hi" costs 4: a tag
    // byte, a length byte and two UTF-8 bytes.
    size += ComputeSizeUtil .computeLongSize(fieldNumberSessionId, sessionId);
    size += ComputeSizeUtil .computeIntSize(fieldNumberUserId, userId);
    size += ComputeSizeUtil .computeStringSize(fieldNumberMessage, message);
    size += ComputeSizeUtil .computeDoubleSize(fieldNumberLatitude, latitude);
    size += ComputeSizeUtil .computeDoubleSize(fieldNumberLongitude, longitude);
    // recipientId adds to the size only when present, matching the identical test in writeFields.
    // If the two tests differed, the computed size would disagree with the bytes actually written.
    if(hasRecipientId) {
      size += ComputeSizeUtil .computeIntSize(fieldNumberRecipientId, recipientId);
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
    // Required fields are written unconditionally in field-number order; only the optional
    // recipientId is guarded.
    outputWriter.writeLong(fieldNumberSessionId, sessionId);
    outputWriter.writeInt(fieldNumberUserId, userId);
    outputWriter.writeString(fieldNumberMessage, message);
    outputWriter.writeDouble(fieldNumberLatitude, latitude);
    outputWriter.writeDouble(fieldNumberLongitude, longitude);
    if(hasRecipientId) {
      outputWriter.writeInt(fieldNumberRecipientId, recipientId);
    }


    outputWriter.writeData();
  }


  static SendChatRequest parseFields(InputReader inputReader) throws IOException {
    // Loops while the reader reports a positive field number. Input lacking recipientId parses
    // normally and leaves hasRecipientId false, while input lacking any required field fails when
    // build() runs. A repeated field keeps its last value.
    int fieldNumber = getNextFieldNumber(inputReader);
    Builder builder = newBuilder();
    
    
    
    while(fieldNumber > 0) {
      boolean fieldFound = populateBuilderWithField(inputReader, builder, fieldNumber);
      
      if(!fieldFound) {
        // Unknown field numbers are passed back to the reader so their content is consumed before
        // the next tag is read; the loop would otherwise resume inside that field's data.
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
    // Maps a field number to the matching typed read and setter, passing the reader the same
    // number it matched on. Returns false for numbers it does not know, leaving the caller to skip
    // that field's content.
    boolean fieldFound = true;
    
    switch (fieldNumber) {
      case fieldNumberSessionId:
        builder.setSessionId(inputReader.readLong(fieldNumberSessionId));
        break;
        
      case fieldNumberUserId:
        builder.setUserId(inputReader.readInt(fieldNumberUserId));
        break;
        
      case fieldNumberMessage:
        builder.setMessage(inputReader.readString(fieldNumberMessage));
        break;
        
      case fieldNumberLatitude:
        builder.setLatitude(inputReader.readDouble(fieldNumberLatitude));
        break;
        
      case fieldNumberLongitude:
        builder.setLongitude(inputReader.readDouble(fieldNumberLongitude));
        break;
        
      case fieldNumberRecipientId:
        builder.setRecipientId(inputReader.readInt(fieldNumberRecipientId));
        break;
        
      default:
        fieldFound = false;
        break;
    }
    
    return fieldFound;
  }
  
  /**
   * One handler serves every parse of this class. It is read when each InputReader is built, so
   * setUnknownTagHandler affects only parses that start after the change.
   */
  private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
  
  /**
   * Set implementation of how to handle unknown tags
   */
  public static void setUnknownTagHandler(UnknownTagHandler newUnknownTagHandler) {
    unknownTagHandler = newUnknownTagHandler;
  }
  
  /**
   * Read an instance of SendChatRequest from the supplied byte array
   */
  public static SendChatRequest parseFrom(byte[] data) throws IOException {
    InputReader inputReader = new InputReader(data, unknownTagHandler);
    return parseFields(inputReader);
  }
  
  /**
   * Read an instance of SendChatRequest from the supplied InputStream
   */
  public static SendChatRequest parseFrom(InputStream inputStream) throws IOException {
    InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
    return parseFields(inputReader);
  }  
  
  /**
   * Read an instance of SendChatRequest from the supplied InputStream, where the size must precede the actual data.
   */
  public static SendChatRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
    // Reads the length prefix, then bounds the reader to that many bytes, so parsing stops at the
    // end of this request rather than consuming whatever follows on the stream.
    int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
    DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
    InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
    return parseFields(inputReader);
  }  
  
  
  public String toString() {
    // recipientId appears only when present, so an unset id is left out rather than printed as 0.
    String retVal = "";
    retVal += getClass().getName() + "(";
    retVal += "sessionId = " + sessionId + "   "; 
    retVal += "userId = " + userId + "   "; 
    retVal += "message = " + message + "   "; 
    retVal += "latitude = " + latitude + "   "; 
    retVal += "longitude = " + longitude + "   "; 
    if(hasRecipientId) {
      retVal += "recipientId = " + recipientId + "   "; 
    }
    retVal += ")";
    return retVal;
  }
}
