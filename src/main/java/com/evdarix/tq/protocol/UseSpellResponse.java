/*
 * Models the reply to a spell use as a protocol buffer message for the JavaME protobuf runtime. A
 * Builder collects values and presence flags, and the private constructor copies them into
 * immutable fields after checking that userItemId, itemId and spellType were set. Serialization
 * runs computeSize, with computeNestedMessageSize covering the embedded SpellType and User
 * messages, and then writeFields, which emits only the optional fields whose flag is set. Parsing
 * goes the other way: parseFrom or parseDelimitedFrom wraps the input in an InputReader,
 * parseFields loops over field numbers, and populateBuilderWithField dispatches each one into a
 * Builder before build() applies the same required-field check. Every reader created here, nested
 * ones included, shares the static unknownTagHandler.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class UseSpellResponse extends AbstractOutputWriter {
  /**
   * Wire field numbers 1 to 16, used by both the write methods and the switch in
   * populateBuilderWithField, so the peer must use the same numbering. In protobuf encoding,
   * numbers up to 15 give a one-byte tag, while fieldNumberError (16) with a length-delimited type
   * gives (16 << 3) | 2 = 130, which needs a two-byte varint tag.
   */
  private static final int fieldNumberUserId = 1;
  private static final int fieldNumberUserItemId = 2;
  private static final int fieldNumberItemId = 3;
  private static final int fieldNumberSpellType = 4;
  private static final int fieldNumberNewEp = 5;
  private static final int fieldNumberNewHp = 6;
  private static final int fieldNumberOpUntil = 7;
  private static final int fieldNumberTargetUserId = 8;
  private static final int fieldNumberTargetWorldCreatureId = 9;
  private static final int fieldNumberTargetNewHp = 10;
  private static final int fieldNumberXp = 11;
  private static final int fieldNumberEnergyCost = 12;
  private static final int fieldNumberTargetLatitude = 13;
  private static final int fieldNumberTargetLongitude = 14;
  private static final int fieldNumberUserInfo = 15;
  private static final int fieldNumberError = 16;
  /**
   * Handed to every InputReader this class creates, including the inner readers for nested
   * SpellType and User bytes. Because it is static, replacing it through setUnknownTagHandler
   * changes it for all later parses in the process.
   */
  private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
  
  /**
   * Mutable collector for a UseSpellResponse; each setter also raises its has flag, so a value
   * explicitly set to 0 is still written while a never-set one is not. Calling a setter twice
   * keeps the last value, which is also how a field repeated in parsed input gets resolved.
   */
  public static class Builder {
    private boolean hasUserId = false;
    private int userId;
    private boolean hasUserItemId = false;
    private long userItemId;
    private boolean hasItemId = false;
    private int itemId;
    private boolean hasSpellType = false;
    private SpellType spellType;
    private boolean hasNewEp = false;
    private int newEp;
    private boolean hasNewHp = false;
    private int newHp;
    private boolean hasOpUntil = false;
    private long opUntil;
    private boolean hasTargetUserId = false;
    private int targetUserId;
    private boolean hasTargetWorldCreatureId = false;
    private long targetWorldCreatureId;
    private boolean hasTargetNewHp = false;
    private int targetNewHp;
    private boolean hasXp = false;
    private int xp;
    private boolean hasEnergyCost = false;
    private int energyCost;
    private boolean hasTargetLatitude = false;
    private double targetLatitude;
    private boolean hasTargetLongitude = false;
    private double targetLongitude;
    private boolean hasUserInfo = false;
    private User userInfo;
    private boolean hasError = false;
    private String error;
    
    /**
     * Private, so instances are obtained only through newBuilder().
     */
    private Builder() {
      
    }
    
    public Builder setUserId(int value) {
      hasUserId = true;
      userId = value;
      return this;
    }
    
    public Builder setUserItemId(long value) {
      hasUserItemId = true;
      userItemId = value;
      return this;
    }
    
    public Builder setItemId(int value) {
      hasItemId = true;
      itemId = value;
      return this;
    }
    
    public Builder setSpellType(SpellType value) {
      hasSpellType = true;
      spellType = value;
      return this;
    }
    
    public Builder setNewEp(int value) {
      hasNewEp = true;
      newEp = value;
      return this;
    }
    
    public Builder setNewHp(int value) {
      hasNewHp = true;
      newHp = value;
      return this;
    }
    
    public Builder setOpUntil(long value) {
      hasOpUntil = true;
      opUntil = value;
      return this;
    }
    
    public Builder setTargetUserId(int value) {
      hasTargetUserId = true;
      targetUserId = value;
      return this;
    }
    
    public Builder setTargetWorldCreatureId(long value) {
      hasTargetWorldCreatureId = true;
      targetWorldCreatureId = value;
      return this;
    }
    
    public Builder setTargetNewHp(int value) {
      hasTargetNewHp = true;
      targetNewHp = value;
      return this;
    }
    
    public Builder setXp(int value) {
      hasXp = true;
      xp = value;
      return this;
    }
    
    public Builder setEnergyCost(int value) {
      hasEnergyCost = true;
      energyCost = value;
      return this;
    }
    
    public Builder setTargetLatitude(double value) {
      hasTargetLatitude = true;
      targetLatitude = value;
      return this;
    }
    
    public Builder setTargetLongitude(double value) {
      hasTargetLongitude = true;
      targetLongitude = value;
      return this;
    }
    
    public Builder setUserInfo(User value) {
      hasUserInfo = true;
      userInfo = value;
      return this;
    }
    
    public Builder setError(String value) {
      hasError = true;
      error = value;
      return this;
    }
    
    /**
     * Throws UninitializedMessageException from the constructor when userItemId, itemId or
     * spellType was never set; build() does not clear the builder, so it can be adjusted and built
     * again.
     */
    public UseSpellResponse build() {
      return new UseSpellResponse(this);
    }
  }
  
  public static Builder newBuilder() {
    return new Builder();
  }
  
  /**
   * Presence flags exist only for the optional fields; userItemId, itemId and spellType need none
   * because the constructor refuses to build without them.
   */
  private final int userId;
  private final boolean hasUserId;
  private final long userItemId;
  private final int itemId;
  private final SpellType spellType;
  private final int newEp;
  private final boolean hasNewEp;
  private final int newHp;
  private final boolean hasNewHp;
  private final long opUntil;
  private final boolean hasOpUntil;
  private final int targetUserId;
  private final boolean hasTargetUserId;
  private final long targetWorldCreatureId;
  private final boolean hasTargetWorldCreatureId;
  private final int targetNewHp;
  private final boolean hasTargetNewHp;
  private final int xp;
  private final boolean hasXp;
  private final int energyCost;
  private final boolean hasEnergyCost;
  private final double targetLatitude;
  private final boolean hasTargetLatitude;
  private final double targetLongitude;
  private final boolean hasTargetLongitude;
  private final User userInfo;
  private final boolean hasUserInfo;
  private final String error;
  private final boolean hasError;
  
  /**
   * Example: a builder on which only setItemId and setSpellType were called fails with a message
   * ending in " userItemId:false itemId:true spellType:true". Values are copied as they stand, so
   * any field whose flag is false keeps the Java default (0, 0.0 or null).
   */
  private UseSpellResponse(Builder builder) {
    if (builder.hasUserItemId == false || builder.hasItemId == false || builder.hasSpellType == false) {
      throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +  " userItemId:" + builder.hasUserItemId +  " itemId:" + builder.hasItemId +  " spellType:" + builder.hasSpellType);
    }
    this.userId = builder.userId;
    this.hasUserId = builder.hasUserId;
    this.userItemId = builder.userItemId;
    this.itemId = builder.itemId;
    this.spellType = builder.spellType;
    this.newEp = builder.newEp;
    this.hasNewEp = builder.hasNewEp;
    this.newHp = builder.newHp;
    this.hasNewHp = builder.hasNewHp;
    this.opUntil = builder.opUntil;
    this.hasOpUntil = builder.hasOpUntil;
    this.targetUserId = builder.targetUserId;
    this.hasTargetUserId = builder.hasTargetUserId;
    this.targetWorldCreatureId = builder.targetWorldCreatureId;
    this.hasTargetWorldCreatureId = builder.hasTargetWorldCreatureId;
    this.targetNewHp = builder.targetNewHp;
    this.hasTargetNewHp = builder.hasTargetNewHp;
    this.xp = builder.xp;
    this.hasXp = builder.hasXp;
    this.energyCost = builder.energyCost;
    this.hasEnergyCost = builder.hasEnergyCost;
    this.targetLatitude = builder.targetLatitude;
    this.hasTargetLatitude = builder.hasTargetLatitude;
    this.targetLongitude = builder.targetLongitude;
    this.hasTargetLongitude = builder.hasTargetLongitude;
    this.userInfo = builder.userInfo;
    this.hasUserInfo = builder.hasUserInfo;
    this.error = builder.error;
    this.hasError = builder.hasError;
  }
  
  /**
   * Returns 0 when hasUserId() is false; the optional getters all work this way, so check the
   * matching has method to tell an absent value from a real zero.
   */
  public int getUserId() {
    return userId; 
  }
  
  public boolean hasUserId() {
    return hasUserId;
  }
  
  public long getUserItemId() {
    return userItemId; 
  }
  
  public int getItemId() {
    return itemId; 
  }
  
  public SpellType getSpellType() {
    return spellType; 
  }
  
  public int getNewEp() {
    return newEp; 
  }
  
  public boolean hasNewEp() {
    return hasNewEp;
  }
  
  public int getNewHp() {
    return newHp; 
  }
  
  public boolean hasNewHp() {
    return hasNewHp;
  }
  
  public long getOpUntil() {
    return opUntil; 
  }
  
  public boolean hasOpUntil() {
    return hasOpUntil;
  }
  
  public int getTargetUserId() {
    return targetUserId; 
  }
  
  public boolean hasTargetUserId() {
    return hasTargetUserId;
  }
  
  public long getTargetWorldCreatureId() {
    return targetWorldCreatureId; 
  }
  
  public boolean hasTargetWorldCreatureId() {
    return hasTargetWorldCreatureId;
  }
  
  public int getTargetNewHp() {
    return targetNewHp; 
  }
  
  public boolean hasTargetNewHp() {
    return hasTargetNewHp;
  }
  
  public int getXp() {
    return xp; 
  }
  
  public boolean hasXp() {
    return hasXp;
  }
  
  public int getEnergyCost() {
    return energyCost; 
  }
  
  public boolean hasEnergyCost() {
    return hasEnergyCost;
  }
  
  public double getTargetLatitude() {
    return targetLatitude; 
  }
  
  public boolean hasTargetLatitude() {
    return hasTargetLatitude;
  }
  
  public double getTargetLongitude() {
    return targetLongitude; 
  }
  
  public boolean hasTargetLongitude() {
    return hasTargetLongitude;
  }
  
  /**
   * Null when hasUserInfo() is false, since the builder field is then never assigned.
   */
  public User getUserInfo() {
    return userInfo; 
  }
  
  public boolean hasUserInfo() {
    return hasUserInfo;
  }
  
  public String getError() {
    return error; 
  }
  
  public boolean hasError() {
    return hasError;
  }
  
  /**
   * Required fields are always printed, optional ones only when their flag is set, so an absent
   * value is omitted rather than shown as 0. The nested spellType and userInfo appear through
   * their own toString.
   */
  public String toString() {
    String retValue = "";
    retValue += this.getClass().getName() + "(";
    if (hasUserId) {
      retValue += "userId = " + userId + "   ";
    }
    retValue += "userItemId = " + userItemId + "   ";
    retValue += "itemId = " + itemId + "   ";
    retValue += "spellType = " + spellType + "   ";
    if (hasNewEp) {
      retValue += "newEp = " + newEp + "   ";
    }
    if (hasNewHp) {
      retValue += "newHp = " + newHp + "   ";
    }
    if (hasOpUntil) {
      retValue += "opUntil = " + opUntil + "   ";
    }
    if (hasTargetUserId) {
      retValue += "targetUserId = " + targetUserId + "   ";
    }
    if (hasTargetWorldCreatureId) {
      retValue += "targetWorldCreatureId = " + targetWorldCreatureId + "   ";
    }
    if (hasTargetNewHp) {
      retValue += "targetNewHp = " + targetNewHp + "   ";
    }
    if (hasXp) {
      retValue += "xp = " + xp + "   ";
    }
    if (hasEnergyCost) {
      retValue += "energyCost = " + energyCost + "   ";
    }
    if (hasTargetLatitude) {
      retValue += "targetLatitude = " + targetLatitude + "   ";
    }
    if (hasTargetLongitude) {
      retValue += "targetLongitude = " + targetLongitude + "   ";
    }
    if (hasUserInfo) {
      retValue += "userInfo = " + userInfo + "   ";
    }
    if (hasError) {
      retValue += "error = " + error + "   ";
    }
    return retValue + ")";
  }
  
  /**
   * Adds up the encoded bytes of exactly the fields writeFields emits, under the same presence
   * tests, so a length prefix taken from this value matches the written bytes. For example, each
   * double field such as targetLatitude costs 9 bytes in protobuf encoding: one tag byte plus 8
   * fixed bytes.
   */
  public int computeSize() {
    int totalSize = 0;
    if (hasUserId) {
      totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
    }
    totalSize += ComputeSizeUtil.computeLongSize(fieldNumberUserItemId, userItemId);
    totalSize += ComputeSizeUtil.computeIntSize(fieldNumberItemId, itemId);
    if (hasNewEp) {
      totalSize += ComputeSizeUtil.computeIntSize(fieldNumberNewEp, newEp);
    }
    if (hasNewHp) {
      totalSize += ComputeSizeUtil.computeIntSize(fieldNumberNewHp, newHp);
    }
    if (hasOpUntil) {
      totalSize += ComputeSizeUtil.computeLongSize(fieldNumberOpUntil, opUntil);
    }
    if (hasTargetUserId) {
      totalSize += ComputeSizeUtil.computeIntSize(fieldNumberTargetUserId, targetUserId);
    }
    if (hasTargetWorldCreatureId) {
      totalSize += ComputeSizeUtil.computeLongSize(fieldNumberTargetWorldCreatureId, targetWorldCreatureId);
    }
    if (hasTargetNewHp) {
      totalSize += ComputeSizeUtil.computeIntSize(fieldNumberTargetNewHp, targetNewHp);
    }
    if (hasXp) {
      totalSize += ComputeSizeUtil.computeIntSize(fieldNumberXp, xp);
    }
    if (hasEnergyCost) {
      totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEnergyCost, energyCost);
    }
    if (hasTargetLatitude) {
      totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberTargetLatitude, targetLatitude);
    }
    if (hasTargetLongitude) {
      totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberTargetLongitude, targetLongitude);
    }
    if (hasError) {
      totalSize += ComputeSizeUtil.computeStringSize(fieldNumberError, error);
    }
    // Nested messages are summed separately because each adds its own tag and length prefix around
    // the size of its content.
    totalSize += computeNestedMessageSize();
    return totalSize;
  }
  
  /**
   * spellType is counted unconditionally because the constructor guarantees it was set; userInfo
   * is counted only when hasUserInfo is set, matching writeFields.
   */
  private int computeNestedMessageSize() {
    int messageSize = 0;
    messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberSpellType, spellType.computeSize());
    if (hasUserInfo) {
      messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberUserInfo, userInfo.computeSize());
    }
    return messageSize;
  }
  
  /**
   * Writes fields in ascending field-number order, using the same conditions as computeSize. A
   * change to a presence test in one method must be made in the other, or the size announced for
   * this message will not match what is written.
   */
  public void writeFields(OutputWriter writer) throws IOException {
    if (hasUserId) {
      writer.writeInt(fieldNumberUserId, userId);
    }
    writer.writeLong(fieldNumberUserItemId, userItemId);
    writer.writeInt(fieldNumberItemId, itemId);
    // A nested message is written as its tag and the length from its computeSize, followed by its
    // own fields written directly into this same writer.
    writer.writeMessage(fieldNumberSpellType, spellType.computeSize());
    spellType.writeFields(writer);
    if (hasNewEp) {
      writer.writeInt(fieldNumberNewEp, newEp);
    }
    if (hasNewHp) {
      writer.writeInt(fieldNumberNewHp, newHp);
    }
    if (hasOpUntil) {
      writer.writeLong(fieldNumberOpUntil, opUntil);
    }
    if (hasTargetUserId) {
      writer.writeInt(fieldNumberTargetUserId, targetUserId);
    }
    if (hasTargetWorldCreatureId) {
      writer.writeLong(fieldNumberTargetWorldCreatureId, targetWorldCreatureId);
    }
    if (hasTargetNewHp) {
      writer.writeInt(fieldNumberTargetNewHp, targetNewHp);
    }
    if (hasXp) {
      writer.writeInt(fieldNumberXp, xp);
    }
    if (hasEnergyCost) {
      writer.writeInt(fieldNumberEnergyCost, energyCost);
    }
    if (hasTargetLatitude) {
      writer.writeDouble(fieldNumberTargetLatitude, targetLatitude);
    }
    if (hasTargetLongitude) {
      writer.writeDouble(fieldNumberTargetLongitude, targetLongitude);
    }
    if (hasUserInfo) {
      writer.writeMessage(fieldNumberUserInfo, userInfo.computeSize());
      userInfo.writeFields(writer);
    }
    if (hasError) {
      writer.writeString(fieldNumberError, error);
    }
    writer.writeData();
  }
  
  /**
   * Keeps reading while the field number is above zero. A field without a case here is skipped
   * through getPreviousTagDataTypeAndReadContent, which consumes that field's content so the next
   * call lands on the following tag. The final build() enforces the required fields, so input
   * lacking field 2, 3 or 4 raises UninitializedMessageException instead of returning a partial
   * message.
   */
  static UseSpellResponse parseFields(InputReader reader) throws IOException {
    int fieldNumberOrEndData = getNextFieldNumber(reader);
    Builder builder = UseSpellResponse.newBuilder();
    while (fieldNumberOrEndData > 0) {
      boolean found = populateBuilderWithField(reader, builder, fieldNumberOrEndData);
      if (!found) {
        reader.getPreviousTagDataTypeAndReadContent();
      }
      fieldNumberOrEndData = getNextFieldNumber(reader);
    }
    return builder.build();
  }
  
  static int getNextFieldNumber(InputReader reader) throws IOException {
    return reader.getNextFieldNumber();
  }
  
  /**
   * Returns false only through the default branch, that is, for a field number with no case here,
   * including 0 or a negative value. parseFields uses that result to decide whether to skip the
   * field's content.
   */
  static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
    boolean found = true;
    switch (fieldNumber) {
      case fieldNumberUserId:
        builder.setUserId(reader.readInt(fieldNumber));
        break;
      case fieldNumberUserItemId:
        builder.setUserItemId(reader.readLong(fieldNumber));
        break;
      case fieldNumberItemId:
        builder.setItemId(reader.readInt(fieldNumber));
        break;
      case fieldNumberSpellType:
        // readMessages yields the raw bytes of each occurrence of field 4. Each is parsed with its
        // own InputReader and passed to setSpellType, so when the field appears more than once the
        // last occurrence wins.
        java.util.Vector vcSpellType = reader.readMessages(fieldNumber);
        for(int i=0; i<vcSpellType.size(); i++) {
          byte[] eachBinData = (byte[]) vcSpellType.elementAt(i);
          SpellType.Builder builderSpellType = SpellType.newBuilder();
          InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
          boolean boolSpellType = true;
          int nestedFieldSpellType = 0;
          // Runs until SpellType.populateBuilderWithField returns false, which ends parsing of
          // this nested message at the first field number that call does not accept.
          while (boolSpellType) {
            nestedFieldSpellType = getNextFieldNumber(innerInputReader);
            boolSpellType = SpellType.populateBuilderWithField(innerInputReader, builderSpellType, nestedFieldSpellType);
          }
          eachBinData = null;
          builder.setSpellType(builderSpellType.build());
        }
        break;
      case fieldNumberNewEp:
        builder.setNewEp(reader.readInt(fieldNumber));
        break;
      case fieldNumberNewHp:
        builder.setNewHp(reader.readInt(fieldNumber));
        break;
      case fieldNumberOpUntil:
        builder.setOpUntil(reader.readLong(fieldNumber));
        break;
      case fieldNumberTargetUserId:
        builder.setTargetUserId(reader.readInt(fieldNumber));
        break;
      case fieldNumberTargetWorldCreatureId:
        builder.setTargetWorldCreatureId(reader.readLong(fieldNumber));
        break;
      case fieldNumberTargetNewHp:
        builder.setTargetNewHp(reader.readInt(fieldNumber));
        break;
      case fieldNumberXp:
        builder.setXp(reader.readInt(fieldNumber));
        break;
      case fieldNumberEnergyCost:
        builder.setEnergyCost(reader.readInt(fieldNumber));
        break;
      case fieldNumberTargetLatitude:
        builder.setTargetLatitude(reader.readDouble(fieldNumber));
        break;
      case fieldNumberTargetLongitude:
        builder.setTargetLongitude(reader.readDouble(fieldNumber));
        break;
      case fieldNumberUserInfo:
        // Same pattern as spellType, applied to field 15 with a User builder; repeated occurrences
        // also leave the last one in place.
        java.util.Vector vcUserInfo = reader.readMessages(fieldNumber);
        for(int i=0; i<vcUserInfo.size(); i++) {
          byte[] eachBinData = (byte[]) vcUserInfo.elementAt(i);
          User.Builder builderUserInfo = User.newBuilder();
          InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
          boolean boolUserInfo = true;
          int nestedFieldUserInfo = 0;
          while (boolUserInfo) {
            nestedFieldUserInfo = getNextFieldNumber(innerInputReader);
            boolUserInfo = User.populateBuilderWithField(innerInputReader, builderUserInfo, nestedFieldUserInfo);
          }
          eachBinData = null;
          builder.setUserInfo(builderUserInfo.build());
        }
        break;
      case fieldNumberError:
        builder.setError(reader.readString(fieldNumber));
        break;
      default:
        found = false;
        break;
    }
    return found;
  }
  
  /**
   * Reassigning the static field affects readers created afterwards, nested ones included; readers
   * already constructed keep the handler they were given.
   */
  public static void setUnknownTagHandler(UnknownTagHandler unknownFieldHandler) {
    unknownTagHandler = unknownFieldHandler;
  }
  
  /**
   * Treats the whole array as one message with no length prefix; fields are read by parseFields
   * until it sees a field number that is not above zero.
   */
  public static UseSpellResponse parseFrom(byte[] data) throws IOException {
    InputReader reader = new InputReader(data, unknownTagHandler);
    return parseFields(reader);
  }
  
  /**
   * Reads fields straight from the stream through parseFields; unlike parseDelimitedFrom, it first
   * reads no size prefix to bound how much it consumes.
   */
  public static UseSpellResponse parseFrom(java.io.InputStream inputStream) throws IOException {
    InputReader reader = new InputReader(inputStream, unknownTagHandler);
    return parseFields(reader);
  }
  
  /**
   * Expects a size prefix before the message. readDelimitedSize reads that size, and the
   * DelimitedInputStream built with it is the only source the reader sees, so parsing is meant to
   * stay within that many bytes of the stream.
   */
  public static UseSpellResponse parseDelimitedFrom(java.io.InputStream inputStream) throws IOException {
    int messageSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
    DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, messageSize);
    InputReader reader = new InputReader(delimitedInputStream, unknownTagHandler);
    return parseFields(reader);
  }
}
