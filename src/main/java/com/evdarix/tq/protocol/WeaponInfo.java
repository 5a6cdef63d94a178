/*
 * Holds seven required int fields describing a weapon's damage range, bonus, attack interval and
 * three coded categories, and converts them to and from the protobuf wire format through the
 * javame protobuf library. The nested WeaponHandsType, WeaponType and WeaponClass classes hold the
 * numeric codes for the last three fields and map codes back to names. Values are gathered in a
 * Builder whose has-flags the private constructor checks, so a message lacking any field cannot be
 * built, whether assembled by hand or parsed. parseFrom and parseDelimitedFrom run into
 * parseFields, which hands each field number to populateBuilderWithField.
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
 * Weapon info.
 */
public final class WeaponInfo extends AbstractOutputWriter {
  /**
   * Field numbers 1 to 7 must match the literal case labels in populateBuilderWithField and the
   * order used by computeSize and writeFields.
   */
  private static final int fieldNumberMinDamage = 1;
  private static final int fieldNumberMaxDamage = 2;
  private static final int fieldNumberBonusDamage = 3;
  private static final int fieldNumberAttackInterval = 4;
  private static final int fieldNumberWeaponHandsType = 5;
  private static final int fieldNumberWeaponType = 6;
  private static final int fieldNumberWeaponClass = 7;
  private final int minDamage;
  private final int maxDamage;
  private final int bonusDamage;
  private final int attackInterval;
  private final int weaponHandsType;
  private final int weaponType;
  private final int weaponClass;

  /**
   * Codes for weaponHandsType; the field itself is a plain int, so any value, including ones not
   * listed here, passes through building, writing and parsing unchanged.
   */
  public static class WeaponHandsType {
    /**
     * Удерживается одной рукой.
     */
    public static int ONE_HANDED = 1;
    /**
     * Удерживается двумя руками.
     */
    public static int TWO_HANDED = 2;
    /**
     * Удерживается в левой руке.
     */
    public static int OFF_HANDED = 3;
    /**
     * Ударное кольцо.
     */
    public static int ATTACK_RING = 4;
    /**
     * Ударный браслет.
     */
    public static int ATTACK_BRACELET = 5;

    /**
     * Returns the constant's name for codes 1 to 5 and the empty string for any other code, e.g. 4
     * gives ATTACK_RING and 0 gives an empty string.
     */
    public static String getStringValue(int value_) {
      String retValue = "";
      switch (value_) {
        case 1:
          retValue = "ONE_HANDED";
          break;
        case 2:
          retValue = "TWO_HANDED";
          break;
        case 3:
          retValue = "OFF_HANDED";
          break;
        case 4:
          retValue = "ATTACK_RING";
          break;
        case 5:
          retValue = "ATTACK_BRACELET";
          break;
      }

      return retValue;
    }
  }

  /**
   * Codes for weaponType, from 1 to 3; nothing in this class checks that the field holds one of
   * them.
   */
  public static class WeaponType {
    /**
     * Ближнего боя.
     */
    public static int MELEE = 1;
    /**
     * Дальнего боя, (арбалет, лук).
     */
    public static int RANGE = 2;
    /**
     * Дальнего боя, (пращи, метательные ножи).
     */
    public static int THROWN = 3;

    /**
     * Maps 1 to 3 to their constant names; any other code, such as 0, yields the empty string.
     */
    public static String getStringValue(int value_) {
      String retValue = "";
      switch (value_) {
        case 1:
          retValue = "MELEE";
          break;
        case 2:
          retValue = "RANGE";
          break;
        case 3:
          retValue = "THROWN";
          break;
      }

      return retValue;
    }
  }

  /**
   * Codes for weaponClass; unlike the other two groups, the range starts at 0 with NONE.
   */
  public static class WeaponClass {
    /**
     * Нет стихии.
     */
    public static int NONE = 0;
    /**
     * Природа.
     */
    public static int NATURE = 1;
    /**
     * Магия.
     */
    public static int MAGIC = 2;
    /**
     * Святое.
     */
    public static int HOLY = 3;
    /**
     * Огонь.
     */
    public static int FIRE = 4;

    /**
     * Covers 0 to 4, so a weaponClass of 0 yields NONE rather than the empty string, while 5 or
     * more, or a negative code, gives the empty string.
     */
    public static String getStringValue(int value_) {
      String retValue = "";
      switch (value_) {
        case 0:
          retValue = "NONE";
          break;
        case 1:
          retValue = "NATURE";
          break;
        case 2:
          retValue = "MAGIC";
          break;
        case 3:
          retValue = "HOLY";
          break;
        case 4:
          retValue = "FIRE";
          break;
      }

      return retValue;
    }
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Reached only through Builder.build; if any of the seven has-flags is false it throws
   * UninitializedMessageException listing every flag, e.g. a builder missing only weaponClass
   * reports weaponClass:false and true for the other six.
   */
  private WeaponInfo(Builder builder) {
     if (!builder.hasMinDamage || !builder.hasMaxDamage || !builder.hasBonusDamage || !builder.hasAttackInterval || !builder.hasWeaponHandsType || !builder.hasWeaponType || !builder.hasWeaponClass) {
       throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " minDamage:" + builder.hasMinDamage + " maxDamage:" + builder.hasMaxDamage + " bonusDamage:" + builder.hasBonusDamage + " attackInterval:" + builder.hasAttackInterval + " weaponHandsType:" + builder.hasWeaponHandsType + " weaponType:" + builder.hasWeaponType + " weaponClass:" + builder.hasWeaponClass);
     }

    this.minDamage = builder.minDamage;
    this.maxDamage = builder.maxDamage;
    this.bonusDamage = builder.bonusDamage;
    this.attackInterval = builder.attackInterval;
    this.weaponHandsType = builder.weaponHandsType;
    this.weaponType = builder.weaponType;
    this.weaponClass = builder.weaponClass;
  }

  public int getMinDamage() {
    return this.minDamage;
  }

  public int getMaxDamage() {
    return this.maxDamage;
  }

  public int getBonusDamage() {
    return this.bonusDamage;
  }

  public int getAttackInterval() {
    return this.attackInterval;
  }

  public int getWeaponHandsType() {
    return this.weaponHandsType;
  }

  public int getWeaponType() {
    return this.weaponType;
  }

  public int getWeaponClass() {
    return this.weaponClass;
  }

  public String toString() {
    String retValue = "";
    retValue += this.getClass().getName() + "(";
    retValue += "minDamage = " + minDamage + "   ";
    retValue += "maxDamage = " + maxDamage + "   ";
    retValue += "bonusDamage = " + bonusDamage + "   ";
    retValue += "attackInterval = " + attackInterval + "   ";
    retValue += "weaponHandsType = " + weaponHandsType + "   ";
    retValue += "weaponType = " + weaponType + "   ";
    retValue += "weaponClass = " + weaponClass + "   ";
    return retValue + ")";
  }

  /**
   * Sums tag plus varint size for each field; e.g. minDamage 5 in field 1 counts a 1-byte tag and
   * a 1-byte value, 2 bytes. The nested size is always 0, since this message holds only ints.
   */
  public int computeSize() {
    int totalSize = 0;
    totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMinDamage, minDamage);
    totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxDamage, maxDamage);
    totalSize += ComputeSizeUtil.computeIntSize(fieldNumberBonusDamage, bonusDamage);
    totalSize += ComputeSizeUtil.computeIntSize(fieldNumberAttackInterval, attackInterval);
    totalSize += ComputeSizeUtil.computeIntSize(fieldNumberWeaponHandsType, weaponHandsType);
    totalSize += ComputeSizeUtil.computeIntSize(fieldNumberWeaponType, weaponType);
    totalSize += ComputeSizeUtil.computeIntSize(fieldNumberWeaponClass, weaponClass);
    totalSize += computeNestedMessageSize();
    return totalSize;
  }

  private int computeNestedMessageSize() {
   int messageSize = 0;
     return messageSize;
  }

  /**
   * Writes fields in number order 1 to 7, the same set computeSize counted, then calls writeData.
   */
  public void writeFields(OutputWriter writer) throws IOException {
    writer.writeInt(fieldNumberMinDamage, minDamage);
    writer.writeInt(fieldNumberMaxDamage, maxDamage);
    writer.writeInt(fieldNumberBonusDamage, bonusDamage);
    writer.writeInt(fieldNumberAttackInterval, attackInterval);
    writer.writeInt(fieldNumberWeaponHandsType, weaponHandsType);
    writer.writeInt(fieldNumberWeaponType, weaponType);
    writer.writeInt(fieldNumberWeaponClass, weaponClass);
    writer.writeData();
  }

  /**
   * Shared by every parse of WeaponInfo; setUnknownTagHandler replaces it for all later parses.
   */
  private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

  static WeaponInfo parseFields(InputReader reader) throws IOException {
    int fieldNumber = getNextFieldNumber(reader);
    Builder builder = WeaponInfo.newBuilder();

    // Loops until getNextFieldNumber returns zero or less; unknown field numbers have their
    // content read and skipped, and a repeated known field leaves its last value in the builder.
    // builder.build then throws if any of the seven fields never appeared.
    while (fieldNumber > 0) {
      boolean fieldFound = populateBuilderWithField(reader, builder, fieldNumber);

      if (!fieldFound) {
         reader.getPreviousTagDataTypeAndReadContent();
      }

      fieldNumber = getNextFieldNumber(reader);
    }

    return builder.build();
  }

  static int getNextFieldNumber(InputReader reader) throws IOException {
    return reader.getNextFieldNumber();
  }

  /**
   * Returns false only for numbers outside 1 to 7, which tells parseFields to skip that field's
   * content.
   */
  static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
    boolean fieldFound = true;

    switch (fieldNumber) {
      case 1:
        builder.setMinDamage(reader.readInt(fieldNumber));
        break;
      case 2:
        builder.setMaxDamage(reader.readInt(fieldNumber));
        break;
      case 3:
        builder.setBonusDamage(reader.readInt(fieldNumber));
        break;
      case 4:
        builder.setAttackInterval(reader.readInt(fieldNumber));
        break;
      case 5:
        builder.setWeaponHandsType(reader.readInt(fieldNumber));
        break;
      case 6:
        builder.setWeaponType(reader.readInt(fieldNumber));
        break;
      case 7:
        builder.setWeaponClass(reader.readInt(fieldNumber));
        break;
      default:
        fieldFound = false;
        break;
    }

    return fieldFound;
  }

  /**
   * Each setter stores its value and sets the matching has-flag; build does not reset anything, so
   * calling a setter again replaces the value and a Builder can build more than once.
   */
  public static class Builder {
    private boolean hasMinDamage = false;
    private boolean hasMaxDamage = false;
    private boolean hasBonusDamage = false;
    private boolean hasAttackInterval = false;
    private boolean hasWeaponHandsType = false;
    private boolean hasWeaponType = false;
    private boolean hasWeaponClass = false;
    private int minDamage;
    private int maxDamage;
    private int bonusDamage;
    private int attackInterval;
    private int weaponHandsType;
    private int weaponType;
    private int weaponClass;

    private Builder() {}

    public Builder setMinDamage(int minDamage) {
      this.minDamage = minDamage;
      this.hasMinDamage = true;

      return this;
    }

    public Builder setMaxDamage(int maxDamage) {
      this.maxDamage = maxDamage;
      this.hasMaxDamage = true;

      return this;
    }

    public Builder setBonusDamage(int bonusDamage) {
      this.bonusDamage = bonusDamage;
      this.hasBonusDamage = true;

      return this;
    }

    public Builder setAttackInterval(int attackInterval) {
      this.attackInterval = attackInterval;
      this.hasAttackInterval = true;

      return this;
    }

    public Builder setWeaponHandsType(int weaponHandsType) {
      this.weaponHandsType = weaponHandsType;
      this.hasWeaponHandsType = true;

      return this;
    }

    public Builder setWeaponType(int weaponType) {
      this.weaponType = weaponType;
      this.hasWeaponType = true;

      return this;
    }

    public Builder setWeaponClass(int weaponClass) {
      this.weaponClass = weaponClass;
      this.hasWeaponClass = true;

      return this;
    }

    public WeaponInfo build() {
      return new WeaponInfo(this);
    }
  }

  public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
    WeaponInfo.unknownTagHandler = unknownTagHandler;
  }

  public static WeaponInfo parseFrom(byte[] inputData) throws IOException {
    return parseFields(new InputReader(inputData, unknownTagHandler));
  }

  public static WeaponInfo parseFrom(InputStream inputData) throws IOException {
    return parseFields(new InputReader(inputData, unknownTagHandler));
  }

  /**
   * Parse a delimited object from an InputStream. This static method will create a DelimitedInputStream wrapped around <code>inputData</code>
   * @param inputData InputStream containing a delimited object
   * @return Instance of the object
   * @throws IOException if something went wrong while reading the stream
   */
  public static WeaponInfo parseDelimitedFrom(InputStream inputData) throws IOException {
    // The prefix gives the message length, and DelimitedInputStream limits reading to it, so
    // several delimited WeaponInfo messages can be read one after another from the same stream.
    int size = DelimitedSizeUtil.readDelimitedSize(inputData);
    return parseFields(new InputReader(new DelimitedInputStream(inputData, size), unknownTagHandler));
  }
}
