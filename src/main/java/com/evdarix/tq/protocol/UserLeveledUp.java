/*
 * Holds one level-up record as an immutable message with fourteen required int fields and four
 * optional ones, and converts it to and from the protobuf wire format. Values enter through
 * Builder, whose setters store a value and mark it present. build() hands the builder to the
 * private constructor, which rejects it unless every required flag is set. Writing relies on
 * computeSize and writeFields emitting the same fields under the same conditions. Reading goes
 * from parseFrom or parseDelimitedFrom into parseFields, which passes each field number to
 * populateBuilderWithField and ends with build(), so input missing a required field fails to
 * parse.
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

/**
 * Instances never change after construction: every instance field is final and set once in the
 * constructor. The only ways to get one are Builder.build() and the parse methods, which also end
 * in build().
 */
public final class UserLeveledUp extends AbstractOutputWriter {

  private final int userId;

  private final int newLevel;

  private final int maxHp;

  private final int maxEp;

  private final int scanRange;

  private final int digRange;

  private final int healingFactor;

  private final int energyFactor;

  private final int nextLevelXp;

  private final int storageWidth;

  private final int storageHeight;

  private final int onlineStorageWidth;

  private final int onlineStorageHeight;

  private final int xp;

  /**
   * Each optional value is paired with a has flag. When the flag is false the int keeps the
   * builder's default of 0, so a reader must check the flag to tell an absent value from an
   * explicit 0.
   */
  private final int epCostScan;

  private final boolean hasEpCostScan;

  private final int epCostDig;

  private final boolean hasEpCostDig;

  private final int epCostMiniTeleport;

  private final boolean hasEpCostMiniTeleport;

  private final int secondsAfterDeathForResurrect;

  private final boolean hasSecondsAfterDeathForResurrect;

  private UserLeveledUp(Builder builder) {
    // Only the fourteen required flags are checked, so optional fields may be absent. Example: a
    // builder with everything set except xp throws, and the message ends in " xp:false" while
    // every other flag prints as true.
    if (!builder.hasUserId || !builder.hasNewLevel || !builder.hasMaxHp || !builder.hasMaxEp || !builder.hasScanRange || !builder.hasDigRange || !builder.hasHealingFactor || !builder.hasEnergyFactor || !builder.hasNextLevelXp || !builder.hasStorageWidth || !builder.hasStorageHeight || !builder.hasOnlineStorageWidth || !builder.hasOnlineStorageHeight || !builder.hasXp) {
      // Each flag prints as true or false next to its field name, so the exception text names
      // exactly which required fields were never set.
      throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " userId:" + builder.hasUserId + " newLevel:" + builder.hasNewLevel + " maxHp:" + builder.hasMaxHp + " maxEp:" + builder.hasMaxEp + " scanRange:" + builder.hasScanRange + " digRange:" + builder.hasDigRange + " healingFactor:" + builder.hasHealingFactor + " energyFactor:" + builder.hasEnergyFactor + " nextLevelXp:" + builder.hasNextLevelXp + " storageWidth:" + builder.hasStorageWidth + " storageHeight:" + builder.hasStorageHeight + " onlineStorageWidth:" + builder.hasOnlineStorageWidth + " onlineStorageHeight:" + builder.hasOnlineStorageHeight + " xp:" + builder.hasXp);
    }

    this.userId = builder.userId;
    this.newLevel = builder.newLevel;
    this.maxHp = builder.maxHp;
    this.maxEp = builder.maxEp;
    this.scanRange = builder.scanRange;
    this.digRange = builder.digRange;
    this.healingFactor = builder.healingFactor;
    this.energyFactor = builder.energyFactor;
    this.nextLevelXp = builder.nextLevelXp;
    this.storageWidth = builder.storageWidth;
    this.storageHeight = builder.storageHeight;
    this.onlineStorageWidth = builder.onlineStorageWidth;
    this.onlineStorageHeight = builder.onlineStorageHeight;
    this.xp = builder.xp;
    this.epCostScan = builder.epCostScan;
    // The presence flags of the optional fields are copied as well, because toString, computeSize
    // and writeFields each test them to decide whether to include the field.
    this.hasEpCostScan = builder.hasEpCostScan;
    this.epCostDig = builder.epCostDig;
    this.hasEpCostDig = builder.hasEpCostDig;
    this.epCostMiniTeleport = builder.epCostMiniTeleport;
    this.hasEpCostMiniTeleport = builder.hasEpCostMiniTeleport;
    this.secondsAfterDeathForResurrect = builder.secondsAfterDeathForResurrect;
    this.hasSecondsAfterDeathForResurrect = builder.hasSecondsAfterDeathForResurrect;
  }

  /**
   * required int32 userId = 1;
   */
  public int getUserId() {
    return this.userId;
  }

  /**
   * required int32 newLevel = 2;
   */
  public int getNewLevel() {
    return this.newLevel;
  }

  /**
   * required int32 maxHp = 3;
   */
  public int getMaxHp() {
    return this.maxHp;
  }

  /**
   * required int32 maxEp = 4;
   */
  public int getMaxEp() {
    return this.maxEp;
  }

  /**
   * required int32 scanRange = 5;
   */
  public int getScanRange() {
    return this.scanRange;
  }

  /**
   * required int32 digRange = 6;
   */
  public int getDigRange() {
    return this.digRange;
  }

  /**
   * required int32 healingFactor = 7;
   */
  public int getHealingFactor() {
    return this.healingFactor;
  }

  /**
   * required int32 energyFactor = 8;
   */
  public int getEnergyFactor() {
    return this.energyFactor;
  }

  /**
   * required int32 nextLevelXp = 9;
   */
  public int getNextLevelXp() {
    return this.nextLevelXp;
  }

  /**
   * required int32 storageWidth = 10;
   */
  public int getStorageWidth() {
    return this.storageWidth;
  }

  /**
   * required int32 storageHeight = 11;
   */
  public int getStorageHeight() {
    return this.storageHeight;
  }

  /**
   * required int32 onlineStorageWidth = 12;
   */
  public int getOnlineStorageWidth() {
    return this.onlineStorageWidth;
  }

  /**
   * required int32 onlineStorageHeight = 13;
   */
  public int getOnlineStorageHeight() {
    return this.onlineStorageHeight;
  }

  /**
   * required int32 xp = 14;
   */
  public int getXp() {
    return this.xp;
  }

  /**
   * optional int32 epCostScan = 15;
   */
  public int getEpCostScan() {
    // Returns 0 when the field was never set; hasEpCostScan() separates that case from a value
    // that really is 0.
    return this.epCostScan;
  }

  public boolean hasEpCostScan() {
    return this.hasEpCostScan;
  }

  /**
   * optional int32 epCostDig = 16;
   */
  public int getEpCostDig() {
    // Same rule as the other optional getters: 0 when unset, so check hasEpCostDig() first.
    return this.epCostDig;
  }

  public boolean hasEpCostDig() {
    return this.hasEpCostDig;
  }

  /**
   * optional int32 epCostMiniTeleport = 17;
   */
  public int getEpCostMiniTeleport() {
    // Returns 0 when unset; hasEpCostMiniTeleport() tells whether the value was present.
    return this.epCostMiniTeleport;
  }

  public boolean hasEpCostMiniTeleport() {
    return this.hasEpCostMiniTeleport;
  }

  /**
   * optional int32 secondsAfterDeathForResurrect = 18;
   */
  public int getSecondsAfterDeathForResurrect() {
    // Returns 0 when unset; hasSecondsAfterDeathForResurrect() tells whether the value was
    // present.
    return this.secondsAfterDeathForResurrect;
  }

  public boolean hasSecondsAfterDeathForResurrect() {
    return this.hasSecondsAfterDeathForResurrect;
  }

  public String toString() {
    // Builds the text by repeated String.concat, making a new String on each call. Each entry ends
    // in three spaces, so the result reads like com.evdarix.tq.protocol.UserLeveledUp(userId = 7
    // newLevel = 3   ...   xp = 120   ).
    String retValue = "";
    retValue = retValue.concat(getClass().getName()).concat("(");

    retValue = retValue.concat("userId").concat(" = ").concat(String.valueOf(userId)).concat("   ");
    retValue = retValue.concat("newLevel").concat(" = ").concat(String.valueOf(newLevel)).concat("   ");
    retValue = retValue.concat("maxHp").concat(" = ").concat(String.valueOf(maxHp)).concat("   ");
    retValue = retValue.concat("maxEp").concat(" = ").concat(String.valueOf(maxEp)).concat("   ");
    retValue = retValue.concat("scanRange").concat(" = ").concat(String.valueOf(scanRange)).concat("   ");
    retValue = retValue.concat("digRange").concat(" = ").concat(String.valueOf(digRange)).concat("   ");
    retValue = retValue.concat("healingFactor").concat(" = ").concat(String.valueOf(healingFactor)).concat("   ");
    retValue = retValue.concat("energyFactor").concat(" = ").concat(String.valueOf(energyFactor)).concat("   ");
    retValue = retValue.concat("nextLevelXp").concat(" = ").concat(String.valueOf(nextLevelXp)).concat("   ");
    retValue = retValue.concat("storageWidth").concat(" = ").concat(String.valueOf(storageWidth)).concat("   ");
    retValue = retValue.concat("storageHeight").concat(" = ").concat(String.valueOf(storageHeight)).concat("   ");
    retValue = retValue.concat("onlineStorageWidth").concat(" = ").concat(String.valueOf(onlineStorageWidth)).concat("   ");
    retValue = retValue.concat("onlineStorageHeight").concat(" = ").concat(String.valueOf(onlineStorageHeight)).concat("   ");
    retValue = retValue.concat("xp").concat(" = ").concat(String.valueOf(xp)).concat("   ");
    // Optional fields are printed only when their flag is set, so a 0 shown for one of them is an
    // explicit 0, not an absent value.
    if (hasEpCostScan) {
      retValue = retValue.concat("epCostScan").concat(" = ").concat(String.valueOf(epCostScan)).concat("   ");
    }
    if (hasEpCostDig) {
      retValue = retValue.concat("epCostDig").concat(" = ").concat(String.valueOf(epCostDig)).concat("   ");
    }
    if (hasEpCostMiniTeleport) {
      retValue = retValue.concat("epCostMiniTeleport").concat(" = ").concat(String.valueOf(epCostMiniTeleport)).concat("   ");
    }
    if (hasSecondsAfterDeathForResurrect) {
      retValue = retValue.concat("secondsAfterDeathForResurrect").concat(" = ").concat(String.valueOf(secondsAfterDeathForResurrect)).concat("   ");
    }

    return retValue.concat(")");
  }

  /**
   * Compute size
   */
  public int computeSize() {
    // Must count exactly the fields writeFields writes, under the same has-flag checks. Otherwise
    // the reported size will not match the bytes writeFields produces.
    int totalSize = 0;

    // Each term is tag plus varint value. Example: field 1 with userId 7 costs 2 bytes, one for
    // the tag 1 << 3 = 8 and one for the value 7.
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_USER_ID, userId);
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_NEW_LEVEL, newLevel);
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_MAX_HP, maxHp);
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_MAX_EP, maxEp);
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_SCAN_RANGE, scanRange);
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_DIG_RANGE, digRange);
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_HEALING_FACTOR, healingFactor);
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_ENERGY_FACTOR, energyFactor);
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_NEXT_LEVEL_XP, nextLevelXp);
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_STORAGE_WIDTH, storageWidth);
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_STORAGE_HEIGHT, storageHeight);
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_ONLINE_STORAGE_WIDTH, onlineStorageWidth);
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_ONLINE_STORAGE_HEIGHT, onlineStorageHeight);
    totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_XP, xp);

    // Tag size changes within the optional fields. 15 << 3 = 120 fits in one varint byte, while 16
    // << 3 = 128 needs two, so for the same value epCostDig and the fields after it cost one byte
    // more than epCostScan.
    if (this.hasEpCostScan) {
      totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_EP_COST_SCAN, epCostScan);
    }

    if (this.hasEpCostDig) {
      totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_EP_COST_DIG, epCostDig);
    }

    if (this.hasEpCostMiniTeleport) {
      totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_EP_COST_MINI_TELEPORT, epCostMiniTeleport);
    }

    if (this.hasSecondsAfterDeathForResurrect) {
      totalSize += ComputeSizeUtil.computeIntSize(FIELD_NUMBER_SECONDS_AFTER_DEATH_FOR_RESURRECT, secondsAfterDeathForResurrect);
    }

    // Adds nothing, because computeNestedMessageSize returns 0.
    totalSize += computeNestedMessageSize();

    return totalSize;
  }

  /**
   * Always returns 0: every field of this message is a plain int32, so there is no embedded
   * message to measure.
   */
  private int computeNestedMessageSize() {
    return 0;
  }

  /**
   * Write message fields to OutputWriter
   */
  public void writeFields(OutputWriter output) throws IOException {

    // Fields go out in ascending field-number order. Required fields are written without any
    // check, since the constructor has already ensured they were set.
    output.writeInt(FIELD_NUMBER_USER_ID, userId);
    output.writeInt(FIELD_NUMBER_NEW_LEVEL, newLevel);
    output.writeInt(FIELD_NUMBER_MAX_HP, maxHp);
    output.writeInt(FIELD_NUMBER_MAX_EP, maxEp);
    output.writeInt(FIELD_NUMBER_SCAN_RANGE, scanRange);
    output.writeInt(FIELD_NUMBER_DIG_RANGE, digRange);
    output.writeInt(FIELD_NUMBER_HEALING_FACTOR, healingFactor);
    output.writeInt(FIELD_NUMBER_ENERGY_FACTOR, energyFactor);
    output.writeInt(FIELD_NUMBER_NEXT_LEVEL_XP, nextLevelXp);
    output.writeInt(FIELD_NUMBER_STORAGE_WIDTH, storageWidth);
    output.writeInt(FIELD_NUMBER_STORAGE_HEIGHT, storageHeight);
    output.writeInt(FIELD_NUMBER_ONLINE_STORAGE_WIDTH, onlineStorageWidth);
    output.writeInt(FIELD_NUMBER_ONLINE_STORAGE_HEIGHT, onlineStorageHeight);
    output.writeInt(FIELD_NUMBER_XP, xp);

    // Unset optional fields are left out entirely. A parser of this output then never calls their
    // setters, so their has flags stay false on the receiving side too.
    if (this.hasEpCostScan) {
      output.writeInt(FIELD_NUMBER_EP_COST_SCAN, epCostScan);
    }

    if (this.hasEpCostDig) {
      output.writeInt(FIELD_NUMBER_EP_COST_DIG, epCostDig);
    }

    if (this.hasEpCostMiniTeleport) {
      output.writeInt(FIELD_NUMBER_EP_COST_MINI_TELEPORT, epCostMiniTeleport);
    }

    if (this.hasSecondsAfterDeathForResurrect) {
      output.writeInt(FIELD_NUMBER_SECONDS_AFTER_DEATH_FOR_RESURRECT, secondsAfterDeathForResurrect);
    }

    // Called only after every field has been handed to the writer.
    output.writeData();
  }

  static UserLeveledUp parseFields(InputReader input) throws IOException {
    // The first field number is read before the builder exists. The loop runs while the reader
    // reports a positive number; if the first result is 0 or below, build() runs on an empty
    // builder and throws UninitializedMessageException.
    int fieldNumber = getNextFieldNumber(input);
    final Builder builder = UserLeveledUp.newBuilder();

    while (fieldNumber > 0) {
      // A field number this class does not know makes the call return false. Its content is then
      // read and dropped so the reader moves to the next tag instead of treating those bytes as a
      // tag.
      if (!populateBuilderWithField(input, builder, fieldNumber)) {
        // Unknown field: read and discard its content
        input.getPreviousTagDataTypeAndReadContent();
      }

      fieldNumber = getNextFieldNumber(input);
    }

    // build() enforces the required fields, so input missing any of them throws here rather than
    // returning a partial message. A field repeated in the input keeps its last value, because
    // each setter overwrites the earlier one.
    return builder.build();
  }

  static int getNextFieldNumber(InputReader input) throws IOException {
    return input.getNextFieldNumber();
  }

  /**
   * Returns true when fieldNumber matched a case and its value was read into the builder. Returns
   * false otherwise, leaving that field's content unread for the caller to skip.
   */
  static boolean populateBuilderWithField(InputReader input, final Builder builder, int fieldNumber) throws IOException {
    boolean tagFound = true;
    // Every case reads an int32 and calls the matching setter, which also sets its has flag.
    // Adding a field means adding a constant, a case here, and matching lines in computeSize,
    // writeFields and toString.
    switch (fieldNumber) {
      case FIELD_NUMBER_USER_ID:
      builder.setUserId(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_NEW_LEVEL:
      builder.setNewLevel(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_MAX_HP:
      builder.setMaxHp(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_MAX_EP:
      builder.setMaxEp(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_SCAN_RANGE:
      builder.setScanRange(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_DIG_RANGE:
      builder.setDigRange(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_HEALING_FACTOR:
      builder.setHealingFactor(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_ENERGY_FACTOR:
      builder.setEnergyFactor(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_NEXT_LEVEL_XP:
      builder.setNextLevelXp(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_STORAGE_WIDTH:
      builder.setStorageWidth(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_STORAGE_HEIGHT:
      builder.setStorageHeight(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_ONLINE_STORAGE_WIDTH:
      builder.setOnlineStorageWidth(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_ONLINE_STORAGE_HEIGHT:
      builder.setOnlineStorageHeight(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_XP:
      builder.setXp(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_EP_COST_SCAN:
      builder.setEpCostScan(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_EP_COST_DIG:
      builder.setEpCostDig(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_EP_COST_MINI_TELEPORT:
      builder.setEpCostMiniTeleport(input.readInt(fieldNumber));
      break;
      case FIELD_NUMBER_SECONDS_AFTER_DEATH_FOR_RESURRECT:
      builder.setSecondsAfterDeathForResurrect(input.readInt(fieldNumber));
      break;
      // Unknown numbers fall through to here, which consumes nothing so parseFields can discard
      // the content itself.
      default:
      tagFound = false;
    }
    return tagFound;
  }

  /**
   * The only way to get a Builder from outside this class, since Builder's constructor is private.
   * Each call returns a fresh builder with every has flag false.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Set UnknownTagHandler
   */
  public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
    // The handler is static, so replacing it affects every later parseFrom and parseDelimitedFrom
    // call on this class, from any caller.
    UserLeveledUp.unknownTagHandler = unknownTagHandler;
  }

  /**
   * These field numbers are shared by the size computation, the writer and the parse switch. They
   * must equal the numbers in the message definition, or values will land in the wrong field on
   * the other side.
   */
  private static final int FIELD_NUMBER_USER_ID = 1;
  private static final int FIELD_NUMBER_NEW_LEVEL = 2;
  private static final int FIELD_NUMBER_MAX_HP = 3;
  private static final int FIELD_NUMBER_MAX_EP = 4;
  private static final int FIELD_NUMBER_SCAN_RANGE = 5;
  private static final int FIELD_NUMBER_DIG_RANGE = 6;
  private static final int FIELD_NUMBER_HEALING_FACTOR = 7;
  private static final int FIELD_NUMBER_ENERGY_FACTOR = 8;
  private static final int FIELD_NUMBER_NEXT_LEVEL_XP = 9;
  private static final int FIELD_NUMBER_STORAGE_WIDTH = 10;
  private static final int FIELD_NUMBER_STORAGE_HEIGHT = 11;
  private static final int FIELD_NUMBER_ONLINE_STORAGE_WIDTH = 12;
  private static final int FIELD_NUMBER_ONLINE_STORAGE_HEIGHT = 13;
  private static final int FIELD_NUMBER_XP = 14;
  private static final int FIELD_NUMBER_EP_COST_SCAN = 15;
  private static final int FIELD_NUMBER_EP_COST_DIG = 16;
  private static final int FIELD_NUMBER_EP_COST_MINI_TELEPORT = 17;
  private static final int FIELD_NUMBER_SECONDS_AFTER_DEATH_FOR_RESURRECT = 18;

  /**
   * The same handler is passed to every InputReader the parse methods create. It starts as the
   * library's default handler and changes only through setUnknownTagHandler.
   */
  private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

  /**
   * A mutable holder of pending values. Each setter stores a value, marks it present and returns
   * this, so calls can be chained before build().
   */
  public static class Builder {
    private int userId;

    /**
     * Each has flag starts false and becomes true only through its setter. The UserLeveledUp
     * constructor checks the required ones.
     */
    private boolean hasUserId = false;
    private int newLevel;

    private boolean hasNewLevel = false;
    private int maxHp;

    private boolean hasMaxHp = false;
    private int maxEp;

    private boolean hasMaxEp = false;
    private int scanRange;

    private boolean hasScanRange = false;
    private int digRange;

    private boolean hasDigRange = false;
    private int healingFactor;

    private boolean hasHealingFactor = false;
    private int energyFactor;

    private boolean hasEnergyFactor = false;
    private int nextLevelXp;

    private boolean hasNextLevelXp = false;
    private int storageWidth;

    private boolean hasStorageWidth = false;
    private int storageHeight;

    private boolean hasStorageHeight = false;
    private int onlineStorageWidth;

    private boolean hasOnlineStorageWidth = false;
    private int onlineStorageHeight;

    private boolean hasOnlineStorageHeight = false;
    private int xp;

    private boolean hasXp = false;
    private int epCostScan;

    private boolean hasEpCostScan = false;
    private int epCostDig;

    private boolean hasEpCostDig = false;
    private int epCostMiniTeleport;

    private boolean hasEpCostMiniTeleport = false;
    private int secondsAfterDeathForResurrect;

    private boolean hasSecondsAfterDeathForResurrect = false;

    /**
     * Private, so builders come only from newBuilder().
     */
    private Builder() {
    }

    /**
     * required int32 userId = 1;
     */
    public Builder setUserId(int userId) {
      // Setting a required field to 0 still counts as set, because presence comes from the flag
      // and not from the value.
      this.userId = userId;
      this.hasUserId = true;
      return this;
    }

    /**
     * required int32 newLevel = 2;
     */
    public Builder setNewLevel(int newLevel) {
      this.newLevel = newLevel;
      this.hasNewLevel = true;
      return this;
    }

    /**
     * required int32 maxHp = 3;
     */
    public Builder setMaxHp(int maxHp) {
      this.maxHp = maxHp;
      this.hasMaxHp = true;
      return this;
    }

    /**
     * required int32 maxEp = 4;
     */
    public Builder setMaxEp(int maxEp) {
      this.maxEp = maxEp;
      this.hasMaxEp = true;
      return this;
    }

    /**
     * required int32 scanRange = 5;
     */
    public Builder setScanRange(int scanRange) {
      this.scanRange = scanRange;
      this.hasScanRange = true;
      return this;
    }

    /**
     * required int32 digRange = 6;
     */
    public Builder setDigRange(int digRange) {
      this.digRange = digRange;
      this.hasDigRange = true;
      return this;
    }

    /**
     * required int32 healingFactor = 7;
     */
    public Builder setHealingFactor(int healingFactor) {
      this.healingFactor = healingFactor;
      this.hasHealingFactor = true;
      return this;
    }

    /**
     * required int32 energyFactor = 8;
     */
    public Builder setEnergyFactor(int energyFactor) {
      this.energyFactor = energyFactor;
      this.hasEnergyFactor = true;
      return this;
    }

    /**
     * required int32 nextLevelXp = 9;
     */
    public Builder setNextLevelXp(int nextLevelXp) {
      this.nextLevelXp = nextLevelXp;
      this.hasNextLevelXp = true;
      return this;
    }

    /**
     * required int32 storageWidth = 10;
     */
    public Builder setStorageWidth(int storageWidth) {
      this.storageWidth = storageWidth;
      this.hasStorageWidth = true;
      return this;
    }

    /**
     * required int32 storageHeight = 11;
     */
    public Builder setStorageHeight(int storageHeight) {
      this.storageHeight = storageHeight;
      this.hasStorageHeight = true;
      return this;
    }

    /**
     * required int32 onlineStorageWidth = 12;
     */
    public Builder setOnlineStorageWidth(int onlineStorageWidth) {
      this.onlineStorageWidth = onlineStorageWidth;
      this.hasOnlineStorageWidth = true;
      return this;
    }

    /**
     * required int32 onlineStorageHeight = 13;
     */
    public Builder setOnlineStorageHeight(int onlineStorageHeight) {
      this.onlineStorageHeight = onlineStorageHeight;
      this.hasOnlineStorageHeight = true;
      return this;
    }

    /**
     * required int32 xp = 14;
     */
    public Builder setXp(int xp) {
      this.xp = xp;
      this.hasXp = true;
      return this;
    }

    /**
     * optional int32 epCostScan = 15;
     */
    public Builder setEpCostScan(int epCostScan) {
      // Setting an optional field, even to 0, makes it appear in toString and in the written
      // output. This builder offers no way to clear the flag again.
      this.epCostScan = epCostScan;
      this.hasEpCostScan = true;
      return this;
    }

    /**
     * optional int32 epCostDig = 16;
     */
    public Builder setEpCostDig(int epCostDig) {
      this.epCostDig = epCostDig;
      this.hasEpCostDig = true;
      return this;
    }

    /**
     * optional int32 epCostMiniTeleport = 17;
     */
    public Builder setEpCostMiniTeleport(int epCostMiniTeleport) {
      this.epCostMiniTeleport = epCostMiniTeleport;
      this.hasEpCostMiniTeleport = true;
      return this;
    }

    /**
     * optional int32 secondsAfterDeathForResurrect = 18;
     */
    public Builder setSecondsAfterDeathForResurrect(int secondsAfterDeathForResurrect) {
      this.secondsAfterDeathForResurrect = secondsAfterDeathForResurrect;
      this.hasSecondsAfterDeathForResurrect = true;
      return this;
    }

    /**
     * May be called more than once. Each call checks the required flags again and copies the
     * current int values into a new instance, so later setter calls do not change messages already
     * built.
     */
    public UserLeveledUp build() {
      return new UserLeveledUp(this);
    }
  }

  public static UserLeveledUp parseFrom(final byte[] data) throws IOException {
    // Parses the whole array as a single message body with no length prefix.
    return parseFields(new InputReader(data, unknownTagHandler));
  }

  public static UserLeveledUp parseFrom(final InputStream inputStream) throws IOException {
    // Parses the stream as one message with no length prefix. The loop in parseFields stops only
    // when the reader reports no further field number.
    return parseFields(new InputReader(inputStream, unknownTagHandler));
  }

  public static UserLeveledUp parseDelimitedFrom(final InputStream inputStream) throws IOException {
      // Reads the length prefix first, then wraps the stream so the parser sees at most limit
      // bytes. Example: a prefix of 12 makes this call parse the next 12 bytes, leaving later
      // bytes for the next call.
      final int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
      return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
    }
}
