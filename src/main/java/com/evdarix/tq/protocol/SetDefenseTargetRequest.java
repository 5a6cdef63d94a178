/*
 * Defines an immutable wire message that carries a long session id and a nested AttackTarget, both
 * required, using the protobuf JavaME library. Callers fill a Builder and call build, which
 * rejects a missing field. computeSize and writeFields then emit field 1 as a varint and field 2
 * as a length-prefixed nested message. Parsing runs the other way: parseFrom or parseDelimitedFrom
 * wrap the input in an InputReader, and parseFields pulls field numbers in a loop and hands each
 * to populateBuilderWithField. The result passes through the same build check. One static
 * unknown-tag handler serves every parse, including the readers created for the nested target.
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
public final class SetDefenseTargetRequest extends AbstractOutputWriter {
  /**
   * The session id is wire field 1 and the target is field 2. The parser's switch and both writers
   * key on these constants, so changing one changes the wire format.
   */
  private static final int fieldNumberSessionId = 1;private static final int fieldNumberTarget = 2;
  /**
   * The handler is static, so a call to setUnknownTagHandler changes how every later parse of this
   * class, outer and nested, treats tags it does not know.
   */
  private final long sessionId;private final AttackTarget target;private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
  public static Builder newBuilder(){return new Builder();}
  private SetDefenseTargetRequest(Builder builder) {
    // Both fields are required. If either has-flag is false the constructor throws
    // UninitializedMessageException, so a parsed message that lacks field 2 fails here instead of
    // yielding a null target.
    if(!builder.hasSessionId || !builder.hasTarget){throw new UninitializedMessageException("Not all required fields were included (false = not included in message)," + 
    "  sessionId:" + builder.hasSessionId + " target:" + builder.hasTarget);}
    this.sessionId = builder.sessionId;
    this.target = builder.target;
  }
  public long getSessionId(){return this.sessionId;}
  public AttackTarget getTarget(){return this.target;}
  public String toString() {
  String retValue = "";
    retValue += this.getClass().getName() + "(";
    retValue += "sessionId = " + this.sessionId + "   ";
    retValue += "target = " + this.target + "   ";
    retValue += ")";
  
  return retValue;
  }
  /**
   * Sums the bytes writeFields will emit. An enclosing message writes this number as this
   * message's length prefix, so the two must agree.
   */
  public int computeSize() {
    int totalSize = 0;
    totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
    totalSize += computeNestedMessageSize();
    return totalSize;
  }
  private int computeNestedMessageSize() {
    int messageSize = 0;
    // Field 2's size covers its tag, the length varint and the target's own computeSize bytes.
    messageSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeMessageSize(fieldNumberTarget, target.computeSize());
    return messageSize;
  }
  public void writeFields(OutputWriter output) throws IOException {
    output.writeLong(fieldNumberSessionId, sessionId);
    // The length goes out before the target's fields so a reader knows where the nested bytes end.
    // This relies on target.computeSize matching what target.writeFields writes.
    output.writeMessage(fieldNumberTarget, target.computeSize());
    target.writeFields(output);
    output.writeData();
  }
  static SetDefenseTargetRequest parseFields(InputReader input) throws IOException {
    int fieldNumber = getNextFieldNumber(input);
    Builder builder = SetDefenseTargetRequest.newBuilder();
    // The loop stops once getNextFieldNumber returns zero or less.
    while(fieldNumber > 0) {
      if(!populateBuilderWithField(input, builder, fieldNumber)) {
        // A field that populateBuilderWithField did not recognise still has its content consumed
        // here, so the next field number is read from the right position.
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
      case fieldNumberSessionId:
        builder.setSessionId(input.readLong(fieldNumber));
        break;
      case fieldNumberTarget:
        // readMessages returns the raw bytes of each occurrence of field 2. Every occurrence is
        // built in turn, and setTarget keeps only the last one.
        Vector vcTarget = input.readMessages(fieldNumberTarget);
        for (int i = 0; i < vcTarget.size(); i++) {
          byte[] eachBinData = (byte[])vcTarget.elementAt(i);
          AttackTarget.Builder builderTarget = AttackTarget.newBuilder();
          InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
          int nestedFieldTarget;
          boolean boolTarget = true;
          // Feeds nested field numbers to AttackTarget's parser and stops at the first call that
          // returns false.
          while(boolTarget) {
            nestedFieldTarget = getNextFieldNumber(innerInputReader);
            boolTarget = AttackTarget.populateBuilderWithField(innerInputReader, builderTarget, nestedFieldTarget);
          }
          eachBinData = null;
          builder.setTarget(builderTarget.build());
        }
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
  
  public static SetDefenseTargetRequest parseFrom(byte[] b) throws IOException{
    InputReader inputReader = new InputReader(b, unknownTagHandler);
    return parseFields(inputReader);
  }
  public static SetDefenseTargetRequest parseFrom(InputStream inputStream) throws IOException {
    InputReader inputInputReader = new InputReader(inputStream, unknownTagHandler);
    return parseFields(inputInputReader);
  }
  /**
   * Reads a length prefix first, then caps the stream at that many bytes. parseFields therefore
   * stops at this message's end instead of reading into whatever follows on the same stream.
   */
  public static SetDefenseTargetRequest parseDelimitedFrom(InputStream inputStream) throws IOException{
    int limit = net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil.readDelimitedSize(inputStream);
    InputReader inputReader = new InputReader(new net.jarlehansen.protobuf.javame.input.DelimitedInputStream(inputStream, limit), unknownTagHandler);
    return parseFields(inputReader);
  }
  /**
   * Each setter stores its value and sets a has-flag. The constructor checks these flags, so build
   * succeeds only after both setters have been called.
   */
  public static class Builder {
    private boolean hasSessionId = false;
    private long sessionId;
    private boolean hasTarget = false;
    private AttackTarget target;
    private Builder(){}
    public Builder setSessionId(long sessionId){
      this.sessionId = sessionId;
      this.hasSessionId = true;
      return this;
    }
    
    public Builder setTarget(AttackTarget target){
      this.target = target;
      this.hasTarget = true;
      return this;
    }
    
    public SetDefenseTargetRequest build(){
      return new SetDefenseTargetRequest(this);
    }
  }
  
}
