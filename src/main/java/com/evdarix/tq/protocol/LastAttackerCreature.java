/*
 * Holds one creature record whose fields are all final, built through a Builder and converted to
 * and from a tag-based binary wire format with the protobuf-javame runtime. Setters store each
 * value and set a matching has-flag. build() passes the builder to the private constructor, which
 * rejects the record unless all nineteen fields numbered 1 to 19 are set. computeSize and
 * writeFields serialise in field-number order, nesting WorldCreatureState and the optional Bearing
 * as length-prefixed sub-messages and emitting fields 20 to 27 only when flagged. Parsing runs the
 * other way: parseFrom or parseDelimitedFrom wraps the input in an InputReader, and parseFields
 * feeds each tag to populateBuilderWithField before building, so decoded data meets the same
 * required-field check.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

/**
 * computeSize must return exactly the number of bytes writeFields produces, because a length
 * prefix built from computeSize is written ahead of the fields, as this class itself does for its
 * nested messages.
 */
public final class LastAttackerCreature extends AbstractOutputWriter 
{
  /**
   * Shared by every InputReader this class opens, including the inner readers made for nested
   * messages; setUnknownTagHandler replaces it for all later parses.
   */
  private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

  // +------------------------------------------------------------------------
  // | Field numbers
  // +------------------------------------------------------------------------
    private static final int fieldNumberWorldCreatureId = 1;
    /**
     * These tag numbers are also repeated as the literals 1 to 27 in computeSize, so changing one
     * here without changing the matching literal makes the computed size disagree with the written
     * bytes.
     */
    private static final int fieldNumberCreatureId = 2;
    private static final int fieldNumberName = 3;
    private static final int fieldNumberLevel = 4;
    private static final int fieldNumberHp = 5;
    private static final int fieldNumberMaxHp = 6;
    private static final int fieldNumberEp = 7;
    private static final int fieldNumberXp = 8;
    private static final int fieldNumberMinDamage = 9;
    private static final int fieldNumberMaxDamage = 10;
    private static final int fieldNumberAttackRange = 11;
    private static final int fieldNumberSenseRange = 12;
    private static final int fieldNumberSpeed = 13;
    private static final int fieldNumberFearFactor = 14;
    private static final int fieldNumberHealingFactor = 15;
    private static final int fieldNumberAggression = 16;
    private static final int fieldNumberLatitude = 17;
    private static final int fieldNumberLongitude = 18;
    private static final int fieldNumberCreatureState = 19;
    private static final int fieldNumberBearing = 20;
    private static final int fieldNumberWalkTime = 21;
    private static final int fieldNumberWalkTimeElapsed = 22;
    private static final int fieldNumberSecondsToDeletion = 23;
    private static final int fieldNumberImageId = 24;
    private static final int fieldNumberColorOverlay = 25;
    private static final int fieldNumberHslModifier = 26;
    private static final int fieldNumberEnemyId = 27;
  
  // +------------------------------------------------------------------------
  // | Fields
  // +------------------------------------------------------------------------
  private final long worldCreatureId;
  /**
   * Fields 1 to 19 keep no has-flag because the constructor throws unless each of them was set on
   * the builder.
   */
  private final int creatureId;
  private final String name;
  private final int level;
  private final int hp;
  private final int maxHp;
  private final int ep;
  private final int xp;
  private final int minDamage;
  private final int maxDamage;
  private final int attackRange;
  private final int senseRange;
  private final int speed;
  private final int fearFactor;
  private final int healingFactor;
  private final int aggression;
  private final double latitude;
  private final double longitude;
  private final WorldCreatureState creatureState;
  private final Bearing bearing;
  /**
   * Each optional field from 20 to 27 has a flag beside it. When the flag is false, the value
   * holds the builder's Java default (0, or null for bearing), and toString, computeSize and
   * writeFields skip it.
   */
  private final boolean hasBearing;
  private final int walkTime;
  private final boolean hasWalkTime;
  private final int walkTimeElapsed;
  private final boolean hasWalkTimeElapsed;
  private final long secondsToDeletion;
  private final boolean hasSecondsToDeletion;
  private final int imageId;
  private final boolean hasImageId;
  private final long colorOverlay;
  private final boolean hasColorOverlay;
  private final int hslModifier;
  private final boolean hasHslModifier;
  private final int enemyId;
  private final boolean hasEnemyId;
  
  // +------------------------------------------------------------------------
  // | Message construction
  // +------------------------------------------------------------------------
  
  public static Builder newBuilder() {
    // The new builder starts with every has-flag false, so nothing counts as set until a setter
    // runs.
    return new Builder();
  }
  
  /**
   * Only build() reaches this constructor. It tests the nineteen required flags in one condition
   * and throws before any assignment if one is false, so no partly filled record is ever returned.
   */
  private LastAttackerCreature(Builder builder) {
    // Check if all required fields is present
    if (!builder.hasWorldCreatureId ||
        !builder.hasCreatureId ||
        !builder.hasName ||
        !builder.hasLevel ||
        !builder.hasHp ||
        !builder.hasMaxHp ||
        !builder.hasEp ||
        !builder.hasXp ||
        !builder.hasMinDamage ||
        !builder.hasMaxDamage ||
        !builder.hasAttackRange ||
        !builder.hasSenseRange ||
        !builder.hasSpeed ||
        !builder.hasFearFactor ||
        !builder.hasHealingFactor ||
        !builder.hasAggression ||
        !builder.hasLatitude ||
        !builder.hasLongitude ||
        !builder.hasCreatureState
    ) {
      // The message reports every required flag. For example, a builder missing only latitude
      // yields "... latitude:false longitude:true creatureState:true", which names the gap
      // directly.
      throw new UninitializedMessageException(
        "Not all required fields were included (false = not included in message), " +
        " worldCreatureId:" + builder.hasWorldCreatureId + 
        " creatureId:" + builder.hasCreatureId + 
        " name:" + builder.hasName + 
        " level:" + builder.hasLevel + 
        " hp:" + builder.hasHp + 
        " maxHp:" + builder.hasMaxHp + 
        " ep:" + builder.hasEp + 
        " xp:" + builder.hasXp + 
        " minDamage:" + builder.hasMinDamage + 
        " maxDamage:" + builder.hasMaxDamage + 
        " attackRange:" + builder.hasAttackRange + 
        " senseRange:" + builder.hasSenseRange + 
        " speed:" + builder.hasSpeed + 
        " fearFactor:" + builder.hasFearFactor + 
        " healingFactor:" + builder.hasHealingFactor + 
        " aggression:" + builder.hasAggression + 
        " latitude:" + builder.hasLatitude + 
        " longitude:" + builder.hasLongitude + 
        " creatureState:" + builder.hasCreatureState
      );
    }
    
        // Values are copied by assignment, so the record holds the same String, WorldCreatureState
        // and Bearing references the builder held. Later setter calls on the builder replace the
        // builder's own references and leave this record unchanged.
        this.worldCreatureId = builder.worldCreatureId;
        this.creatureId = builder.creatureId;
        this.name = builder.name;
        this.level = builder.level;
        this.hp = builder.hp;
        this.maxHp = builder.maxHp;
        this.ep = builder.ep;
        this.xp = builder.xp;
        this.minDamage = builder.minDamage;
        this.maxDamage = builder.maxDamage;
        this.attackRange = builder.attackRange;
        this.senseRange = builder.senseRange;
        this.speed = builder.speed;
        this.fearFactor = builder.fearFactor;
        this.healingFactor = builder.healingFactor;
        this.aggression = builder.aggression;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.creatureState = builder.creatureState;
        // The flag is copied along with each optional value, so getters and writers can tell an
        // unset field from one explicitly set to zero.
        this.bearing = builder.bearing;
        this.hasBearing = builder.hasBearing;
        this.walkTime = builder.walkTime;
        this.hasWalkTime = builder.hasWalkTime;
        this.walkTimeElapsed = builder.walkTimeElapsed;
        this.hasWalkTimeElapsed = builder.hasWalkTimeElapsed;
        this.secondsToDeletion = builder.secondsToDeletion;
        this.hasSecondsToDeletion = builder.hasSecondsToDeletion;
        this.imageId = builder.imageId;
        this.hasImageId = builder.hasImageId;
        this.colorOverlay = builder.colorOverlay;
        this.hasColorOverlay = builder.hasColorOverlay;
        this.hslModifier = builder.hslModifier;
        this.hasHslModifier = builder.hasHslModifier;
        this.enemyId = builder.enemyId;
        this.hasEnemyId = builder.hasEnemyId;
    
  }
  
  // +------------------------------------------------------------------------
  // | Getters
  // +------------------------------------------------------------------------
  public long getWorldCreatureId() { 
    // Required getters always return a value that was set before build(), since the constructor
    // refuses any unset required field.
    return this.worldCreatureId;
  }

  public int getCreatureId() { 
    return this.creatureId;
  }

  public String getName() { 
    return this.name;
  }

  public int getLevel() { 
    return this.level;
  }

  public int getHp() { 
    return this.hp;
  }

  public int getMaxHp() { 
    return this.maxHp;
  }

  public int getEp() { 
    return this.ep;
  }

  public int getXp() { 
    return this.xp;
  }

  public int getMinDamage() { 
    return this.minDamage;
  }

  public int getMaxDamage() { 
    return this.maxDamage;
  }

  public int getAttackRange() { 
    return this.attackRange;
  }

  public int getSenseRange() { 
    return this.senseRange;
  }

  public int getSpeed() { 
    return this.speed;
  }

  public int getFearFactor() { 
    return this.fearFactor;
  }

  public int getHealingFactor() { 
    return this.healingFactor;
  }

  public int getAggression() { 
    return this.aggression;
  }

  public double getLatitude() { 
    return this.latitude;
  }

  public double getLongitude() { 
    return this.longitude;
  }

  public WorldCreatureState getCreatureState() { 
    return this.creatureState;
  }

  /**
   * Returns null when no bearing was set, so callers should test hasBearing first.
   */
  public Bearing getBearing() {
        return this.bearing;
      }
  public boolean hasBearing() {
        return this.hasBearing;
      }
  /**
   * Like the other optional int and long getters below, this returns 0 when the matching
   * has-method is false, which cannot be told apart from a real zero without that check.
   */
  public int getWalkTime() {
        return this.walkTime;
      }
  public boolean hasWalkTime() {
        return this.hasWalkTime;
      }
  public int getWalkTimeElapsed() {
        return this.walkTimeElapsed;
      }
  public boolean hasWalkTimeElapsed() {
        return this.hasWalkTimeElapsed;
      }
  public long getSecondsToDeletion() {
        return this.secondsToDeletion;
      }
  public boolean hasSecondsToDeletion() {
        return this.hasSecondsToDeletion;
      }
  public int getImageId() {
        return this.imageId;
      }
  public boolean hasImageId() {
        return this.hasImageId;
      }
  public long getColorOverlay() {
        return this.colorOverlay;
      }
  public boolean hasColorOverlay() {
        return this.hasColorOverlay;
      }
  public int getHslModifier() {
        return this.hslModifier;
      }
  public boolean hasHslModifier() {
        return this.hasHslModifier;
      }
  public int getEnemyId() {
        return this.enemyId;
      }
  public boolean hasEnemyId() {
        return this.hasEnemyId;
      }

  // +------------------------------------------------------------------------
  // | Utils
  // +------------------------------------------------------------------------
  
  public String toString() {
    // Required fields always appear, optional ones only under their flags, and every entry ends in
    // three spaces. For example: "com.evdarix.tq.protocol.LastAttackerCreature(worldCreatureId = 7
    // creatureId = 3   ...   )", with creatureState and bearing shown through their own toString.
    String retValue = "";
    retValue += this.getClass().getName() + "(";
    retValue += "worldCreatureId" + " = " + this.worldCreatureId + "   ";
    retValue += "creatureId" + " = " + this.creatureId + "   ";
    retValue += "name" + " = " + this.name + "   ";
    retValue += "level" + " = " + this.level + "   ";
    retValue += "hp" + " = " + this.hp + "   ";
    retValue += "maxHp" + " = " + this.maxHp + "   ";
    retValue += "ep" + " = " + this.ep + "   ";
    retValue += "xp" + " = " + this.xp + "   ";
    retValue += "minDamage" + " = " + this.minDamage + "   ";
    retValue += "maxDamage" + " = " + this.maxDamage + "   ";
    retValue += "attackRange" + " = " + this.attackRange + "   ";
    retValue += "senseRange" + " = " + this.senseRange + "   ";
    retValue += "speed" + " = " + this.speed + "   ";
    retValue += "fearFactor" + " = " + this.fearFactor + "   ";
    retValue += "healingFactor" + " = " + this.healingFactor + "   ";
    retValue += "aggression" + " = " + this.aggression + "   ";
    retValue += "latitude" + " = " + this.latitude + "   ";
    retValue += "longitude" + " = " + this.longitude + "   ";
    retValue += "creatureState" + " = " + this.creatureState + "   ";if (this.hasBearing) {
        retValue += "bearing" + " = " + this.bearing + "   ";
      }if (this.hasWalkTime) {
        retValue += "walkTime" + " = " + this.walkTime + "   ";
      }if (this.hasWalkTimeElapsed) {
        retValue += "walkTimeElapsed" + " = " + this.walkTimeElapsed + "   ";
      }if (this.hasSecondsToDeletion) {
        retValue += "secondsToDeletion" + " = " + this.secondsToDeletion + "   ";
      }if (this.hasImageId) {
        retValue += "imageId" + " = " + this.imageId + "   ";
      }if (this.hasColorOverlay) {
        retValue += "colorOverlay" + " = " + this.colorOverlay + "   ";
      }if (this.hasHslModifier) {
        retValue += "hslModifier" + " = " + this.hslModifier + "   ";
      }if (this.hasEnemyId) {
        retValue += "enemyId" + " = " + this.enemyId + "   ";
      }retValue += ")";
    return retValue;
  }
  
  /**
   * The total covers the eighteen scalar required fields unconditionally, the optional scalars 21
   * to 27 only under their flags, and both nested messages through computeNestedMessageSize.
   */
  public int computeSize() {
    int totalSize = 0;
    // worldCreatureId, secondsToDeletion and colorOverlay use long sizing and the other integers
    // use int sizing, matching the writeLong and writeInt calls in writeFields.
    totalSize += ComputeSizeUtil.computeLongSize(1, this.worldCreatureId);
    totalSize += ComputeSizeUtil.computeIntSize(2, this.creatureId);
    totalSize += ComputeSizeUtil.computeStringSize(3, this.name);
    totalSize += ComputeSizeUtil.computeIntSize(4, this.level);
    totalSize += ComputeSizeUtil.computeIntSize(5, this.hp);
    totalSize += ComputeSizeUtil.computeIntSize(6, this.maxHp);
    totalSize += ComputeSizeUtil.computeIntSize(7, this.ep);
    totalSize += ComputeSizeUtil.computeIntSize(8, this.xp);
    totalSize += ComputeSizeUtil.computeIntSize(9, this.minDamage);
    totalSize += ComputeSizeUtil.computeIntSize(10, this.maxDamage);
    totalSize += ComputeSizeUtil.computeIntSize(11, this.attackRange);
    totalSize += ComputeSizeUtil.computeIntSize(12, this.senseRange);
    totalSize += ComputeSizeUtil.computeIntSize(13, this.speed);
    totalSize += ComputeSizeUtil.computeIntSize(14, this.fearFactor);
    totalSize += ComputeSizeUtil.computeIntSize(15, this.healingFactor);
    totalSize += ComputeSizeUtil.computeIntSize(16, this.aggression);
    totalSize += ComputeSizeUtil.computeDoubleSize(17, this.latitude);
    totalSize += ComputeSizeUtil.computeDoubleSize(18, this.longitude);
    // Each flag test here mirrors one in writeFields. Sizing a field that is not written, or the
    // reverse, would make the length prefix wrong wherever this record is nested.
    if (this.hasWalkTime) {
        totalSize += ComputeSizeUtil.computeIntSize(21, this.walkTime);
      }
      if (this.hasWalkTimeElapsed) {
        totalSize += ComputeSizeUtil.computeIntSize(22, this.walkTimeElapsed);
      }
      if (this.hasSecondsToDeletion) {
        totalSize += ComputeSizeUtil.computeLongSize(23, this.secondsToDeletion);
      }
      if (this.hasImageId) {
        totalSize += ComputeSizeUtil.computeIntSize(24, this.imageId);
      }
      if (this.hasColorOverlay) {
        totalSize += ComputeSizeUtil.computeLongSize(25, this.colorOverlay);
      }
      if (this.hasHslModifier) {
        totalSize += ComputeSizeUtil.computeIntSize(26, this.hslModifier);
      }
      if (this.hasEnemyId) {
        totalSize += ComputeSizeUtil.computeIntSize(27, this.enemyId);
      }
    
    // Nested sizes are added last; the order of summing does not matter, only that the total
    // matches the bytes written.
    totalSize += computeNestedMessageSize();
    
    return totalSize;
  }
  
  /**
   * Each nested message costs its tag and length prefix plus its own computeSize, and
   * ComputeSizeUtil.computeMessageSize combines these from the field number and the inner size.
   */
  private int computeNestedMessageSize() {
    int messageSize = 0;
    // No flag test is needed because the constructor guarantees creatureState was set. A null
    // passed to setCreatureState would still reach this dereference and throw a
    // NullPointerException.
    messageSize += ComputeSizeUtil.computeMessageSize(19, this.creatureState.computeSize());
    if (this.hasBearing) {
        // bearing is sized only when its flag is set, matching the conditional write in
        // writeFields.
        messageSize += ComputeSizeUtil.computeMessageSize(20, this.bearing.computeSize());
      }
    
    return messageSize;
  }

  /**
   * Writes in ascending field-number order: required scalars 1 to 18, the creatureState
   * sub-message 19, the optional bearing 20, then optional scalars 21 to 27.
   */
  public void writeFields(OutputWriter writer) throws IOException
  {
    writer.writeLong(fieldNumberWorldCreatureId, this.worldCreatureId);
    writer.writeInt(fieldNumberCreatureId, this.creatureId);
    writer.writeString(fieldNumberName, this.name);
    writer.writeInt(fieldNumberLevel, this.level);
    writer.writeInt(fieldNumberHp, this.hp);
    writer.writeInt(fieldNumberMaxHp, this.maxHp);
    writer.writeInt(fieldNumberEp, this.ep);
    writer.writeInt(fieldNumberXp, this.xp);
    writer.writeInt(fieldNumberMinDamage, this.minDamage);
    writer.writeInt(fieldNumberMaxDamage, this.maxDamage);
    writer.writeInt(fieldNumberAttackRange, this.attackRange);
    writer.writeInt(fieldNumberSenseRange, this.senseRange);
    writer.writeInt(fieldNumberSpeed, this.speed);
    writer.writeInt(fieldNumberFearFactor, this.fearFactor);
    writer.writeInt(fieldNumberHealingFactor, this.healingFactor);
    writer.writeInt(fieldNumberAggression, this.aggression);
    writer.writeDouble(fieldNumberLatitude, this.latitude);
    writer.writeDouble(fieldNumberLongitude, this.longitude);
    
    
    // A nested message is written as its tag and length first, with the length taken from the
    // nested computeSize. Its own fields then follow through the same writer, so that length must
    // equal what the nested writeFields emits.
    writer.writeMessage(fieldNumberCreatureState, this.creatureState.computeSize());
    this.creatureState.writeFields(writer);
    
    // Bearing uses the same tag-and-length-then-fields sequence, but only when hasBearing is true.
    if (this.hasBearing) {
        writer.writeMessage(fieldNumberBearing, this.bearing.computeSize());
        this.bearing.writeFields(writer);
      }    if (this.hasWalkTime) {
        writer.writeInt(fieldNumberWalkTime, this.walkTime);
      }    if (this.hasWalkTimeElapsed) {
        writer.writeInt(fieldNumberWalkTimeElapsed, this.walkTimeElapsed);
      }    if (this.hasSecondsToDeletion) {
        writer.writeLong(fieldNumberSecondsToDeletion, this.secondsToDeletion);
      }    if (this.hasImageId) {
        writer.writeInt(fieldNumberImageId, this.imageId);
      }    if (this.hasColorOverlay) {
        writer.writeLong(fieldNumberColorOverlay, this.colorOverlay);
      }    if (this.hasHslModifier) {
        writer.writeInt(fieldNumberHslModifier, this.hslModifier);
      }    if (this.hasEnemyId) {
        writer.writeInt(fieldNumberEnemyId, this.enemyId);
      }    
    // writeData runs once, after all fields, including nested ones, have been passed to the same
    // writer.
    writer.writeData();
  }
  
  /**
   * Reads tags until getNextFieldNumber returns zero or less, then builds. build() throws
   * UninitializedMessageException if any of fields 1 to 19 never appeared in the input.
   */
  static LastAttackerCreature parseFields(InputReader reader) throws IOException {
    int nextFieldNumber = getNextFieldNumber(reader);
    Builder builder = LastAttackerCreature.newBuilder();
    
    while (nextFieldNumber > 0) 
    {
      // A field that appears twice overwrites the earlier value in the builder, so the last one
      // wins. For example, hp 10 followed by hp 4 leaves hp 4.
      if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
        
        // For a field number this class has no case for, the reader consumes that field's content
        // based on the tag it just read. The next getNextFieldNumber call then starts at a fresh
        // tag rather than inside the skipped data.
        reader.getPreviousTagDataTypeAndReadContent();
      }
      
      nextFieldNumber = getNextFieldNumber(reader);
    }
    
    return builder.build();
  }
  
  /**
   * The nested parse loops below also use this wrapper to pull tags from their inner readers.
   */
  static int getNextFieldNumber(InputReader reader) throws IOException {
    return reader.getNextFieldNumber();
  }
  
  /**
   * Returns true when fieldNumber matched a case and its value was read into the builder.
   * Otherwise it returns false without reading anything, leaving the caller to either skip the
   * field or stop.
   */
  static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException 
  {
    boolean fieldFound = true;
    switch(fieldNumber) 
    {
      // Each scalar case reads with the method matching the write side: readLong for 1, 23 and 25,
      // readDouble for 17 and 18, readString for 3, and readInt for the rest.
      case fieldNumberWorldCreatureId:
          builder.setWorldCreatureId(reader.readLong(fieldNumber));
          break;
      case fieldNumberCreatureId:
          builder.setCreatureId(reader.readInt(fieldNumber));
          break;
      case fieldNumberName:
          builder.setName(reader.readString(fieldNumber));
          break;
      case fieldNumberLevel:
          builder.setLevel(reader.readInt(fieldNumber));
          break;
      case fieldNumberHp:
          builder.setHp(reader.readInt(fieldNumber));
          break;
      case fieldNumberMaxHp:
          builder.setMaxHp(reader.readInt(fieldNumber));
          break;
      case fieldNumberEp:
          builder.setEp(reader.readInt(fieldNumber));
          break;
      case fieldNumberXp:
          builder.setXp(reader.readInt(fieldNumber));
          break;
      case fieldNumberMinDamage:
          builder.setMinDamage(reader.readInt(fieldNumber));
          break;
      case fieldNumberMaxDamage:
          builder.setMaxDamage(reader.readInt(fieldNumber));
          break;
      case fieldNumberAttackRange:
          builder.setAttackRange(reader.readInt(fieldNumber));
          break;
      case fieldNumberSenseRange:
          builder.setSenseRange(reader.readInt(fieldNumber));
          break;
      case fieldNumberSpeed:
          builder.setSpeed(reader.readInt(fieldNumber));
          break;
      case fieldNumberFearFactor:
          builder.setFearFactor(reader.readInt(fieldNumber));
          break;
      case fieldNumberHealingFactor:
          builder.setHealingFactor(reader.readInt(fieldNumber));
          break;
      case fieldNumberAggression:
          builder.setAggression(reader.readInt(fieldNumber));
          break;
      case fieldNumberLatitude:
          builder.setLatitude(reader.readDouble(fieldNumber));
          break;
      case fieldNumberLongitude:
          builder.setLongitude(reader.readDouble(fieldNumber));
          break;
      case fieldNumberCreatureState:
                // readMessages yields the sub-message payloads as a Vector of byte arrays. Each
                // element is decoded into its own WorldCreatureState and set on the builder, so
                // when several are present, the last one decoded is kept.
                Vector vcCreatureState = reader.readMessages(fieldNumberCreatureState);
                for (int i = 0; i < vcCreatureState.size(); i++) {
                  byte[] eachBinData = (byte[])vcCreatureState.elementAt(i);
                  
                  WorldCreatureState.Builder builderCreatureState = WorldCreatureState.newBuilder();
                  // Each payload gets a fresh InputReader over just its bytes, using the
                  // class-wide unknownTagHandler.
                  InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                  
                  int nestedFieldCreatureState;
                  boolean boolCreatureState = true;
                  // The inner loop ends as soon as WorldCreatureState.populateBuilderWithField
                  // returns false, which happens for any field number it has no case for. That
                  // call both fills the builder and decides when this payload is finished.
                  while (boolCreatureState) 
                  {
                    nestedFieldCreatureState = getNextFieldNumber(innerInputReader);
                    boolCreatureState = WorldCreatureState.populateBuilderWithField(innerInputReader, builderCreatureState, nestedFieldCreatureState);
                  }
                  eachBinData = null;
                  
                  // Setting the parsed state also sets hasCreatureState, which satisfies the
                  // required check in build().
                  builder.setCreatureState(builderCreatureState.build());
                }
                break;
      case fieldNumberBearing:
                // Bearing payloads are decoded the same way as creatureState; the last decoded
                // element wins and sets hasBearing.
                Vector vcBearing = reader.readMessages(fieldNumberBearing);
                for (int i = 0; i < vcBearing.size(); i++) {
                  byte[] eachBinData = (byte[])vcBearing.elementAt(i);
                  
                  Bearing.Builder builderBearing = Bearing.newBuilder();
                  InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                  
                  int nestedFieldBearing;
                  boolean boolBearing = true;
                  while (boolBearing) 
                  {
                    nestedFieldBearing = getNextFieldNumber(innerInputReader);
                    boolBearing = Bearing.populateBuilderWithField(innerInputReader, builderBearing, nestedFieldBearing);
                  }
                  eachBinData = null;
                  
                  builder.setBearing(builderBearing.build());
                }
                break;
      case fieldNumberWalkTime:
          builder.setWalkTime(reader.readInt(fieldNumber));
          break;
      case fieldNumberWalkTimeElapsed:
          builder.setWalkTimeElapsed(reader.readInt(fieldNumber));
          break;
      case fieldNumberSecondsToDeletion:
          builder.setSecondsToDeletion(reader.readLong(fieldNumber));
          break;
      case fieldNumberImageId:
          builder.setImageId(reader.readInt(fieldNumber));
          break;
      case fieldNumberColorOverlay:
          builder.setColorOverlay(reader.readLong(fieldNumber));
          break;
      case fieldNumberHslModifier:
          builder.setHslModifier(reader.readInt(fieldNumber));
          break;
      case fieldNumberEnemyId:
          builder.setEnemyId(reader.readInt(fieldNumber));
          break;
      // Unmatched numbers land here and report false, including a zero or negative value returned
      // by getNextFieldNumber in the nested loops.
      default: 
          fieldFound = false;
          break;
      }
    
    return fieldFound;
  }
  
  /**
   * Affects every reader this class creates afterwards, including inner readers for nested
   * messages. Readers already created keep the handler object they were given.
   */
  public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
    LastAttackerCreature.unknownTagHandler = unknownTagHandler;
  }
  
  /**
   * Parses the whole array as one record, with the handler that is current at call time.
   */
  public static LastAttackerCreature parseFrom(final byte[] data) throws IOException {
    return parseFields(new InputReader(data, unknownTagHandler));
  }
  
  /**
   * Parsing continues until the reader reports no further field, so for a stream holding several
   * records, parseDelimitedFrom is the variant that stops at a record boundary.
   */
  public static LastAttackerCreature parseFrom(final InputStream inputStream) throws IOException {
    return parseFields(new InputReader(inputStream, unknownTagHandler));
  }
  
  public static LastAttackerCreature parseDelimitedFrom(final InputStream inputStream) throws IOException {
    // The length prefix is read first. DelimitedInputStream then caps reading at that many bytes,
    // so parsing stops at this record's boundary instead of running into the next one.
    final int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
    return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
  }
  
  // +------------------------------------------------------------------------
  // | Inner classes
  // +------------------------------------------------------------------------
  
  public static class Builder  
  {
    /**
     * Each value sits beside a flag that starts false. build() relies on the flags rather than the
     * values, so a value of 0 or 0.0 still counts as present once it has been set.
     */
    private long worldCreatureId;
               private boolean hasWorldCreatureId = false;
    private int creatureId;
               private boolean hasCreatureId = false;
    private String name;
               private boolean hasName = false;
    private int level;
               private boolean hasLevel = false;
    private int hp;
               private boolean hasHp = false;
    private int maxHp;
               private boolean hasMaxHp = false;
    private int ep;
               private boolean hasEp = false;
    private int xp;
               private boolean hasXp = false;
    private int minDamage;
               private boolean hasMinDamage = false;
    private int maxDamage;
               private boolean hasMaxDamage = false;
    private int attackRange;
               private boolean hasAttackRange = false;
    private int senseRange;
               private boolean hasSenseRange = false;
    private int speed;
               private boolean hasSpeed = false;
    private int fearFactor;
               private boolean hasFearFactor = false;
    private int healingFactor;
               private boolean hasHealingFactor = false;
    private int aggression;
               private boolean hasAggression = false;
    private double latitude;
               private boolean hasLatitude = false;
    private double longitude;
               private boolean hasLongitude = false;
    private WorldCreatureState creatureState;
               private boolean hasCreatureState = false;
    private Bearing bearing;
               private boolean hasBearing = false;
    private int walkTime;
               private boolean hasWalkTime = false;
    private int walkTimeElapsed;
               private boolean hasWalkTimeElapsed = false;
    private long secondsToDeletion;
               private boolean hasSecondsToDeletion = false;
    private int imageId;
               private boolean hasImageId = false;
    private long colorOverlay;
               private boolean hasColorOverlay = false;
    private int hslModifier;
               private boolean hasHslModifier = false;
    private int enemyId;
               private boolean hasEnemyId = false;
  
    /**
     * Private, so builders come only from newBuilder().
     */
    private Builder() {}
    
    
      /**
       * Setters return this for chaining, for example
       * newBuilder().setWorldCreatureId(7L).setCreatureId(3). Calling a setter again overwrites
       * the value while the flag stays true, and no setter ever clears a flag.
       */
      public Builder setWorldCreatureId(long worldCreatureId) 
      {
        this.worldCreatureId = worldCreatureId;
                hasWorldCreatureId = true;
        return this;
      }
              public Builder setCreatureId(int creatureId) 
      {
        this.creatureId = creatureId;
                hasCreatureId = true;
        return this;
      }
              /**
               * The flag is set even when name is null, so a null name still passes the required
               * check in build().
               */
              public Builder setName(String name) 
      {
        this.name = name;
                hasName = true;
        return this;
      }
              public Builder setLevel(int level) 
      {
        this.level = level;
                hasLevel = true;
        return this;
      }
              public Builder setHp(int hp) 
      {
        this.hp = hp;
                hasHp = true;
        return this;
      }
              public Builder setMaxHp(int maxHp) 
      {
        this.maxHp = maxHp;
                hasMaxHp = true;
        return this;
      }
              public Builder setEp(int ep) 
      {
        this.ep = ep;
                hasEp = true;
        return this;
      }
              public Builder setXp(int xp) 
      {
        this.xp = xp;
                hasXp = true;
        return this;
      }
              public Builder setMinDamage(int minDamage) 
      {
        this.minDamage = minDamage;
                hasMinDamage = true;
        return this;
      }
              public Builder setMaxDamage(int maxDamage) 
      {
        this.maxDamage = maxDamage;
                hasMaxDamage = true;
        return this;
      }
              public Builder setAttackRange(int attackRange) 
      {
        this.attackRange = attackRange;
                hasAttackRange = true;
        return this;
      }
              public Builder setSenseRange(int senseRange) 
      {
        this.senseRange = senseRange;
                hasSenseRange = true;
        return this;
      }
              public Builder setSpeed(int speed) 
      {
        this.speed = speed;
                hasSpeed = true;
        return this;
      }
              public Builder setFearFactor(int fearFactor) 
      {
        this.fearFactor = fearFactor;
                hasFearFactor = true;
        return this;
      }
              public Builder setHealingFactor(int healingFactor) 
      {
        this.healingFactor = healingFactor;
                hasHealingFactor = true;
        return this;
      }
              public Builder setAggression(int aggression) 
      {
        this.aggression = aggression;
                hasAggression = true;
        return this;
      }
              public Builder setLatitude(double latitude) 
      {
        this.latitude = latitude;
                hasLatitude = true;
        return this;
      }
              public Builder setLongitude(double longitude) 
      {
        this.longitude = longitude;
                hasLongitude = true;
        return this;
      }
              /**
               * Marks the required nested state as present whatever the argument, null included,
               * even though computeSize and writeFields later dereference it.
               */
              public Builder setCreatureState(WorldCreatureState creatureState) 
      {
        this.creatureState = creatureState;
                hasCreatureState = true;
        return this;
      }
              /**
               * Any call, null included, sets hasBearing, after which computeSize, writeFields and
               * toString all include the bearing.
               */
              public Builder setBearing(Bearing bearing) 
      {
        this.bearing = bearing;
                hasBearing = true;
        return this;
      }
              public Builder setWalkTime(int walkTime) 
      {
        this.walkTime = walkTime;
                hasWalkTime = true;
        return this;
      }
              public Builder setWalkTimeElapsed(int walkTimeElapsed) 
      {
        this.walkTimeElapsed = walkTimeElapsed;
                hasWalkTimeElapsed = true;
        return this;
      }
              public Builder setSecondsToDeletion(long secondsToDeletion) 
      {
        this.secondsToDeletion = secondsToDeletion;
                hasSecondsToDeletion = true;
        return this;
      }
              public Builder setImageId(int imageId) 
      {
        this.imageId = imageId;
                hasImageId = true;
        return this;
      }
              public Builder setColorOverlay(long colorOverlay) 
      {
        this.colorOverlay = colorOverlay;
                hasColorOverlay = true;
        return this;
      }
              public Builder setHslModifier(int hslModifier) 
      {
        this.hslModifier = hslModifier;
                hasHslModifier = true;
        return this;
      }
              public Builder setEnemyId(int enemyId) 
      {
        this.enemyId = enemyId;
                hasEnemyId = true;
        return this;
      }
      
    /**
     * May be called more than once; each call checks the flags again and creates a new record from
     * the builder's current values.
     */
    public LastAttackerCreature build() {
      return new LastAttackerCreature(this);
    }
  }
}
