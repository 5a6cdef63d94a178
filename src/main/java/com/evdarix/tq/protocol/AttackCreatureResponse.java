/*
 * Holds the result of one attack on a creature as an immutable protocol-buffer message, and
 * converts it to and from the wire format with the javame protobuf library. Values go into a
 * Builder. Its build call checks that the seven required fields, numbers 1 to 7, were all set,
 * then copies everything into final fields. Optional scalars and defenseTarget carry a has-flag,
 * which decides whether they are printed, sized and written. computeSize and writeFields walk the
 * same fields in ascending field-number order, embedding ResponseAttackTarget, Item and WorldItem
 * messages. Each parse entry point wraps bytes or a stream in an InputReader, passes each field
 * number to populateBuilderWithField, skips unknown numbers and finishes with build.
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
 * Instances come only from Builder.build or the parse methods, because the constructor is private.
 * Every field is final, but the two Vector fields refer to the same lists the builder held.
 */
public final class AttackCreatureResponse extends AbstractOutputWriter {
    /**
     * Wire field numbers of the message. The size, write and parse code below spell the same
     * numbers, 1 to 18, as literals, so any renumbering has to change those places as well.
     */
    private static final int fieldNumberWorldCreatureId = 1;
    private static final int fieldNumberAttackerId = 2;
    private static final int fieldNumberDamage = 3;
    private static final int fieldNumberRemainHp = 4;
    private static final int fieldNumberIsAttackBlocked = 5;
    private static final int fieldNumberAttackTarget = 6;
    private static final int fieldNumberCooldownInterval = 7;
    private static final int fieldNumberEp = 8;
    private static final int fieldNumberXp = 9;
    private static final int fieldNumberItems = 10;
    private static final int fieldNumberAttackerLatitude = 11;
    private static final int fieldNumberAttackerLongitude = 12;
    private static final int fieldNumberAttackeeLatitude = 13;
    private static final int fieldNumberAttackeeLongitude = 14;
    private static final int fieldNumberDefenseTarget = 15;
    private static final int fieldNumberBonusDamage = 16;
    private static final int fieldNumberCriticalHit = 17;
    private static final int fieldNumberWorldItems = 18;
    /**
     * Static and replaceable through setUnknownTagHandler. One handler serves the top-level reader
     * and every nested reader built in populateBuilderWithField, for all parses of this class.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    private final long worldCreatureId;
    private final int attackerId;
    private final int damage;
    private final int remainHp;
    private final boolean isAttackBlocked;
    private final ResponseAttackTarget attackTarget;
    private final int cooldownInterval;
    private final int ep;
    /**
     * Each has-flag pairs with the value declared just above it and records whether that optional
     * field was set. Fields 1 to 7 need no flag, because the constructor refuses a message without
     * them.
     */
    private final boolean hasEp;
    private final int xp;
    private final boolean hasXp;
    /**
     * Repeated field 10, holding Item elements added by the builder or the parser. It is never
     * null when built through the builder's own defaults.
     */
    private final Vector items;
    private final double attackerLatitude;
    private final boolean hasAttackerLatitude;
    private final double attackerLongitude;
    private final boolean hasAttackerLongitude;
    private final double attackeeLatitude;
    private final boolean hasAttackeeLatitude;
    private final double attackeeLongitude;
    private final boolean hasAttackeeLongitude;
    /**
     * Optional embedded message, field 15. It stays null when hasDefenseTarget is false.
     */
    private final ResponseAttackTarget defenseTarget;
    private final boolean hasDefenseTarget;
    private final int bonusDamage;
    private final boolean hasBonusDamage;
    private final boolean criticalHit;
    private final boolean hasCriticalHit;
    /**
     * Repeated field 18, holding WorldItem elements. It is written and printed even when empty.
     */
    private final Vector worldItems;

    /**
     * Mutable collector for the message's values. Every setter returns the builder so calls can be
     * chained, and setting a field twice keeps the last value.
     */
    public static class Builder {
        private long worldCreatureId;
        private int attackerId;
        private int damage;
        private int remainHp;
        private boolean isAttackBlocked;
        private ResponseAttackTarget attackTarget;
        private int cooldownInterval;
        private int ep;
        private int xp;
        private double attackerLatitude;
        private double attackerLongitude;
        private double attackeeLatitude;
        private double attackeeLongitude;
        private ResponseAttackTarget defenseTarget;
        private int bonusDamage;
        private boolean criticalHit;
        /**
         * Record which setters were called. The constructor checks the seven flags for fields 1 to
         * 7 and copies the optional scalar and defenseTarget flags into the message.
         */
        private boolean hasWorldCreatureId = false;
        private boolean hasAttackerId = false;
        private boolean hasDamage = false;
        private boolean hasRemainHp = false;
        private boolean hasIsAttackBlocked = false;
        private boolean hasAttackTarget = false;
        private boolean hasCooldownInterval = false;
        private boolean hasEp = false;
        private boolean hasXp = false;
        /**
         * Starts as an empty Vector, so a message built without items holds an empty list rather
         * than null.
         */
        private Vector items = new Vector();
        private boolean hasItems = false;
        private boolean hasAttackerLatitude = false;
        private boolean hasAttackerLongitude = false;
        private boolean hasAttackeeLatitude = false;
        private boolean hasAttackeeLongitude = false;
        private boolean hasDefenseTarget = false;
        private boolean hasBonusDamage = false;
        private boolean hasCriticalHit = false;
        private Vector worldItems = new Vector();
        private boolean hasWorldItems = false;

        /**
         * Private, so newBuilder is the only way to obtain a builder.
         */
        private Builder() {
        }

        public AttackCreatureResponse.Builder setWorldCreatureId(long worldCreatureId) {
            this.worldCreatureId = worldCreatureId;
            this.hasWorldCreatureId = true;
            return this;
        }

        public AttackCreatureResponse.Builder setAttackerId(int attackerId) {
            this.attackerId = attackerId;
            this.hasAttackerId = true;
            return this;
        }

        public AttackCreatureResponse.Builder setDamage(int damage) {
            this.damage = damage;
            this.hasDamage = true;
            return this;
        }

        public AttackCreatureResponse.Builder setRemainHp(int remainHp) {
            this.remainHp = remainHp;
            this.hasRemainHp = true;
            return this;
        }

        public AttackCreatureResponse.Builder setIsAttackBlocked(boolean isAttackBlocked) {
            this.isAttackBlocked = isAttackBlocked;
            this.hasIsAttackBlocked = true;
            return this;
        }

        /**
         * Accepts whatever reference is passed and marks field 6 as present. A null target still
         * counts as set for the required-field check.
         */
        public AttackCreatureResponse.Builder setAttackTarget(ResponseAttackTarget attackTarget) {
            this.attackTarget = attackTarget;
            this.hasAttackTarget = true;
            return this;
        }

        public AttackCreatureResponse.Builder setCooldownInterval(int cooldownInterval) {
            this.cooldownInterval = cooldownInterval;
            this.hasCooldownInterval = true;
            return this;
        }

        public AttackCreatureResponse.Builder setEp(int ep) {
            this.ep = ep;
            this.hasEp = true;
            return this;
        }

        public AttackCreatureResponse.Builder setXp(int xp) {
            this.xp = xp;
            this.hasXp = true;
            return this;
        }

        /**
         * Replaces the current list with the caller's Vector itself, not a copy. Elements added
         * earlier are dropped, and later addElementItems calls append to the caller's Vector.
         */
        public AttackCreatureResponse.Builder setItems(Vector items) {
            if (!this.hasItems) {
                this.hasItems = true;
            }

            this.items = items;
            return this;
        }

        /**
         * Appends to whichever Vector is current: the initial empty one, or the one given to
         * setItems.
         */
        public AttackCreatureResponse.Builder addElementItems(Item element) {
            if (!this.hasItems) {
                this.hasItems = true;
            }

            this.items.addElement(element);
            return this;
        }

        public AttackCreatureResponse.Builder setAttackerLatitude(double attackerLatitude) {
            this.attackerLatitude = attackerLatitude;
            this.hasAttackerLatitude = true;
            return this;
        }

        public AttackCreatureResponse.Builder setAttackerLongitude(double attackerLongitude) {
            this.attackerLongitude = attackerLongitude;
            this.hasAttackerLongitude = true;
            return this;
        }

        public AttackCreatureResponse.Builder setAttackeeLatitude(double attackeeLatitude) {
            this.attackeeLatitude = attackeeLatitude;
            this.hasAttackeeLatitude = true;
            return this;
        }

        public AttackCreatureResponse.Builder setAttackeeLongitude(double attackeeLongitude) {
            this.attackeeLongitude = attackeeLongitude;
            this.hasAttackeeLongitude = true;
            return this;
        }

        public AttackCreatureResponse.Builder setDefenseTarget(ResponseAttackTarget defenseTarget) {
            this.defenseTarget = defenseTarget;
            this.hasDefenseTarget = true;
            return this;
        }

        public AttackCreatureResponse.Builder setBonusDamage(int bonusDamage) {
            this.bonusDamage = bonusDamage;
            this.hasBonusDamage = true;
            return this;
        }

        public AttackCreatureResponse.Builder setCriticalHit(boolean criticalHit) {
            this.criticalHit = criticalHit;
            this.hasCriticalHit = true;
            return this;
        }

        /**
         * Like setItems: it stores the caller's Vector by reference and discards the previous
         * list.
         */
        public AttackCreatureResponse.Builder setWorldItems(Vector worldItems) {
            if (!this.hasWorldItems) {
                this.hasWorldItems = true;
            }

            this.worldItems = worldItems;
            return this;
        }

        /**
         * Appends one WorldItem to the current worldItems Vector, preserving call order.
         */
        public AttackCreatureResponse.Builder addElementWorldItems(WorldItem element) {
            if (!this.hasWorldItems) {
                this.hasWorldItems = true;
            }

            this.worldItems.addElement(element);
            return this;
        }

        /**
         * Throws UninitializedMessageException from the constructor when any of fields 1 to 7 was
         * never set.
         */
        public AttackCreatureResponse build() {
            return new AttackCreatureResponse(this);
        }
    }

    /**
     * Entry point for building a message by hand; the parse methods also start from here.
     */
    public static AttackCreatureResponse.Builder newBuilder() {
        return new AttackCreatureResponse.Builder();
    }

    private AttackCreatureResponse(AttackCreatureResponse.Builder builder) {
        // All seven required flags must be true. Optional values are copied whether or not they
        // were set, so an unset one keeps Java's default (0, 0.0, false or null) alongside a false
        // has-flag.
        if (builder.hasWorldCreatureId && builder.hasAttackerId && builder.hasDamage && builder.hasRemainHp && builder.hasIsAttackBlocked && builder.hasAttackTarget && builder.hasCooldownInterval) {
            this.worldCreatureId = builder.worldCreatureId;
            this.attackerId = builder.attackerId;
            this.damage = builder.damage;
            this.remainHp = builder.remainHp;
            this.isAttackBlocked = builder.isAttackBlocked;
            this.attackTarget = builder.attackTarget;
            this.cooldownInterval = builder.cooldownInterval;
            this.ep = builder.ep;
            this.hasEp = builder.hasEp;
            this.xp = builder.xp;
            this.hasXp = builder.hasXp;
            // The message keeps the builder's own Vector rather than a copy. Elements added
            // through the same builder after build therefore also show up in this message.
            this.items = builder.items;
            this.attackerLatitude = builder.attackerLatitude;
            this.hasAttackerLatitude = builder.hasAttackerLatitude;
            this.attackerLongitude = builder.attackerLongitude;
            this.hasAttackerLongitude = builder.hasAttackerLongitude;
            this.attackeeLatitude = builder.attackeeLatitude;
            this.hasAttackeeLatitude = builder.hasAttackeeLatitude;
            this.attackeeLongitude = builder.attackeeLongitude;
            this.hasAttackeeLongitude = builder.hasAttackeeLongitude;
            this.defenseTarget = builder.defenseTarget;
            this.hasDefenseTarget = builder.hasDefenseTarget;
            this.bonusDamage = builder.bonusDamage;
            this.hasBonusDamage = builder.hasBonusDamage;
            this.criticalHit = builder.criticalHit;
            this.hasCriticalHit = builder.hasCriticalHit;
            this.worldItems = builder.worldItems;
        } else {
            // The message lists each required flag. For example, with every required field set
            // except attackTarget, the text ends in "attackTarget:false cooldownInterval:true".
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  worldCreatureId:" + builder.hasWorldCreatureId + " attackerId:" + builder.hasAttackerId + " damage:" + builder.hasDamage + " remainHp:" + builder.hasRemainHp + " isAttackBlocked:" + builder.hasIsAttackBlocked + " attackTarget:" + builder.hasAttackTarget + " cooldownInterval:" + builder.hasCooldownInterval);
        }
    }

    public long getWorldCreatureId() {
        return this.worldCreatureId;
    }

    public int getAttackerId() {
        return this.attackerId;
    }

    public int getDamage() {
        return this.damage;
    }

    public int getRemainHp() {
        return this.remainHp;
    }

    public boolean getIsAttackBlocked() {
        return this.isAttackBlocked;
    }

    public ResponseAttackTarget getAttackTarget() {
        return this.attackTarget;
    }

    public int getCooldownInterval() {
        return this.cooldownInterval;
    }

    /**
     * Returns 0 when field 8 was never set. Use hasEp to tell that case apart from an explicit 0.
     */
    public int getEp() {
        return this.ep;
    }

    public boolean hasEp() {
        return this.hasEp;
    }

    /**
     * Returns 0 when field 9 was never set; hasXp tells the cases apart.
     */
    public int getXp() {
        return this.xp;
    }

    public boolean hasXp() {
        return this.hasXp;
    }

    /**
     * Returns the stored Vector itself, so changes made by the caller affect later writes and size
     * computations of this message.
     */
    public Vector getItems() {
        return this.items;
    }

    /**
     * The four coordinate getters return 0.0 when unset; their has-methods distinguish that from a
     * real zero.
     */
    public double getAttackerLatitude() {
        return this.attackerLatitude;
    }

    public boolean hasAttackerLatitude() {
        return this.hasAttackerLatitude;
    }

    public double getAttackerLongitude() {
        return this.attackerLongitude;
    }

    public boolean hasAttackerLongitude() {
        return this.hasAttackerLongitude;
    }

    public double getAttackeeLatitude() {
        return this.attackeeLatitude;
    }

    public boolean hasAttackeeLatitude() {
        return this.hasAttackeeLatitude;
    }

    public double getAttackeeLongitude() {
        return this.attackeeLongitude;
    }

    public boolean hasAttackeeLongitude() {
        return this.hasAttackeeLongitude;
    }

    /**
     * Returns null when no defense target was set.
     */
    public ResponseAttackTarget getDefenseTarget() {
        return this.defenseTarget;
    }

    public boolean hasDefenseTarget() {
        return this.hasDefenseTarget;
    }

    public int getBonusDamage() {
        return this.bonusDamage;
    }

    public boolean hasBonusDamage() {
        return this.hasBonusDamage;
    }

    /**
     * Returns false both when criticalHit was set to false and when it was never set.
     * hasCriticalHit separates the two.
     */
    public boolean getCriticalHit() {
        return this.criticalHit;
    }

    public boolean hasCriticalHit() {
        return this.hasCriticalHit;
    }

    public Vector getWorldItems() {
        return this.worldItems;
    }

    /**
     * Required fields and both lists are always printed, the lists through Vector's own toString.
     * Optional fields appear only when their has-flag is set, and every entry is followed by three
     * spaces. For example, with hasEp false no ep entry appears at all.
     */
    public String toString() {
        String retValue = "";
        retValue = retValue + this.getClass().getName() + "(";
        retValue = retValue + "worldCreatureId = " + this.worldCreatureId + "   ";
        retValue = retValue + "attackerId = " + this.attackerId + "   ";
        retValue = retValue + "damage = " + this.damage + "   ";
        retValue = retValue + "remainHp = " + this.remainHp + "   ";
        retValue = retValue + "isAttackBlocked = " + this.isAttackBlocked + "   ";
        retValue = retValue + "attackTarget = " + this.attackTarget + "   ";
        retValue = retValue + "cooldownInterval = " + this.cooldownInterval + "   ";
        if (this.hasEp) {
            retValue = retValue + "ep = " + this.ep + "   ";
        }

        if (this.hasXp) {
            retValue = retValue + "xp = " + this.xp + "   ";
        }

        retValue = retValue + "items = " + this.items + "   ";
        if (this.hasAttackerLatitude) {
            retValue = retValue + "attackerLatitude = " + this.attackerLatitude + "   ";
        }

        if (this.hasAttackerLongitude) {
            retValue = retValue + "attackerLongitude = " + this.attackerLongitude + "   ";
        }

        if (this.hasAttackeeLatitude) {
            retValue = retValue + "attackeeLatitude = " + this.attackeeLatitude + "   ";
        }

        if (this.hasAttackeeLongitude) {
            retValue = retValue + "attackeeLongitude = " + this.attackeeLongitude + "   ";
        }

        if (this.hasDefenseTarget) {
            retValue = retValue + "defenseTarget = " + this.defenseTarget + "   ";
        }

        if (this.hasBonusDamage) {
            retValue = retValue + "bonusDamage = " + this.bonusDamage + "   ";
        }

        if (this.hasCriticalHit) {
            retValue = retValue + "criticalHit = " + this.criticalHit + "   ";
        }

        retValue = retValue + "worldItems = " + this.worldItems + "   ";
        retValue = retValue + ")";
        return retValue;
    }

    /**
     * Adds up the encoded size of each field exactly as writeFields emits it, so both methods must
     * test the same flags. The result is the byte length an enclosing message uses as this
     * message's length.
     */
    public int computeSize() {
        int totalSize = 0;
        // Required scalars are always counted, even when they hold zero or false.
        totalSize += ComputeSizeUtil.computeLongSize(1, this.worldCreatureId);
        totalSize += ComputeSizeUtil.computeIntSize(2, this.attackerId);
        totalSize += ComputeSizeUtil.computeIntSize(3, this.damage);
        totalSize += ComputeSizeUtil.computeIntSize(4, this.remainHp);
        totalSize += ComputeSizeUtil.computeBooleanSize(5, this.isAttackBlocked);
        // Fields 6, 10, 15 and 18 are skipped here because computeNestedMessageSize adds their
        // sizes.
        totalSize += ComputeSizeUtil.computeIntSize(7, this.cooldownInterval);
        if (this.hasEp) {
            totalSize += ComputeSizeUtil.computeIntSize(8, this.ep);
        }

        if (this.hasXp) {
            totalSize += ComputeSizeUtil.computeIntSize(9, this.xp);
        }

        if (this.hasAttackerLatitude) {
            // For a double, the field-11 tag fits in one byte and the value takes eight, so each
            // present coordinate adds 9 bytes.
            totalSize += ComputeSizeUtil.computeDoubleSize(11, this.attackerLatitude);
        }

        if (this.hasAttackerLongitude) {
            totalSize += ComputeSizeUtil.computeDoubleSize(12, this.attackerLongitude);
        }

        if (this.hasAttackeeLatitude) {
            totalSize += ComputeSizeUtil.computeDoubleSize(13, this.attackeeLatitude);
        }

        if (this.hasAttackeeLongitude) {
            totalSize += ComputeSizeUtil.computeDoubleSize(14, this.attackeeLongitude);
        }

        if (this.hasBonusDamage) {
            totalSize += ComputeSizeUtil.computeIntSize(16, this.bonusDamage);
        }

        if (this.hasCriticalHit) {
            totalSize += ComputeSizeUtil.computeBooleanSize(17, this.criticalHit);
        }

        // Embedded and repeated fields are counted last, although on the wire they sit between the
        // scalars. Only the total matters here.
        totalSize += this.computeNestedMessageSize();
        return totalSize;
    }

    /**
     * Sums the sizes of the embedded target messages and the two repeated lists.
     */
    private int computeNestedMessageSize() {
        int messageSize = 0;
        // attackTarget is required, so it is always counted. Its own computeSize gives the body
        // length, which computeMessageSize combines with field 6's tag and length prefix.
        messageSize += ComputeSizeUtil.computeMessageSize(6, this.attackTarget.computeSize());
        // The 8 passed here has to match the 8 given to writeList for field 10, or the computed
        // size would disagree with the bytes actually written.
        messageSize += ComputeSizeUtil.computeListSize(10, 8, this.items);
        // Counted only when set, mirroring the same test in writeFields.
        if (this.hasDefenseTarget) {
            messageSize += ComputeSizeUtil.computeMessageSize(15, this.defenseTarget.computeSize());
        }

        // Same pairing as for field 10: this call and writeList for field 18 must use the same
        // arguments.
        messageSize += ComputeSizeUtil.computeListSize(18, 8, this.worldItems);
        return messageSize;
    }

    /**
     * Emits the fields in ascending field-number order. Optional scalars and defenseTarget are
     * written only when flagged, while both lists are always passed to writeList.
     */
    public void writeFields(OutputWriter writer) throws IOException {
        writer.writeLong(1, this.worldCreatureId);
        writer.writeInt(2, this.attackerId);
        writer.writeInt(3, this.damage);
        writer.writeInt(4, this.remainHp);
        writer.writeBoolean(5, this.isAttackBlocked);
        // writeMessage emits the tag and the body length computed here. The target's own fields
        // then follow through the same writer, so these two calls must stay together and in this
        // order.
        writer.writeMessage(6, this.attackTarget.computeSize());
        this.attackTarget.writeFields(writer);
        writer.writeInt(7, this.cooldownInterval);
        if (this.hasEp) {
            writer.writeInt(8, this.ep);
        }

        if (this.hasXp) {
            writer.writeInt(9, this.xp);
        }

        // Writes the items between fields 9 and 11 to keep the output ordered by field number.
        writer.writeList(10, 8, this.items);
        if (this.hasAttackerLatitude) {
            writer.writeDouble(11, this.attackerLatitude);
        }

        if (this.hasAttackerLongitude) {
            writer.writeDouble(12, this.attackerLongitude);
        }

        if (this.hasAttackeeLatitude) {
            writer.writeDouble(13, this.attackeeLatitude);
        }

        if (this.hasAttackeeLongitude) {
            writer.writeDouble(14, this.attackeeLongitude);
        }

        if (this.hasDefenseTarget) {
            // Same tag-and-length-then-body pair as for field 6, used only when a defense target
            // was set.
            writer.writeMessage(15, this.defenseTarget.computeSize());
            this.defenseTarget.writeFields(writer);
        }

        if (this.hasBonusDamage) {
            writer.writeInt(16, this.bonusDamage);
        }

        if (this.hasCriticalHit) {
            writer.writeBoolean(17, this.criticalHit);
        }

        writer.writeList(18, 8, this.worldItems);
        writer.writeData();
    }

    /**
     * Builds a message from every field the reader yields. build at the end throws
     * UninitializedMessageException if the input lacked any of fields 1 to 7.
     */
    static AttackCreatureResponse parseFields(InputReader reader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(reader);

        AttackCreatureResponse.Builder builder;
        // A field number of zero or less ends the loop. Each positive number is handed to
        // populateBuilderWithField with the shared builder.
        for(builder = newBuilder(); nextFieldNumber > 0; nextFieldNumber = getNextFieldNumber(reader)) {
            if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
                // A false result means the number is not one of 1 to 18. This call consumes that
                // field's content according to the tag's data type so the next tag can be read,
                // leaving the builder unchanged.
                reader.getPreviousTagDataTypeAndReadContent();
            }
        }

        return builder.build();
    }

    /**
     * Thin wrapper used both for the top-level reader and for every nested InputReader created
     * while parsing embedded messages.
     */
    static int getNextFieldNumber(InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }

    /**
     * Returns true when the number is 1 to 18 and its value was read into the builder. It returns
     * false, without reading anything, for any other number, leaving the skip to the caller.
     */
    static boolean populateBuilderWithField(InputReader reader, AttackCreatureResponse.Builder builder, int fieldNumber) throws IOException {
        boolean fieldFound = true;
        byte[] binDataCopy;
        switch (fieldNumber) {
            case 1:
                builder.setWorldCreatureId(reader.readLong(fieldNumber));
                break;
            case 2:
                builder.setAttackerId(reader.readInt(fieldNumber));
                break;
            case 3:
                builder.setDamage(reader.readInt(fieldNumber));
                break;
            case 4:
                builder.setRemainHp(reader.readInt(fieldNumber));
                break;
            case 5:
                builder.setIsAttackBlocked(reader.readBoolean(fieldNumber));
                break;
            case 6:
                // readMessages returns a Vector whose elements are the raw bytes of each embedded
                // field-6 message, hence the byte[] cast below.
                Vector vcAttackTarget = reader.readMessages(6);

                for(int i = 0; i < vcAttackTarget.size(); ++i) {
                    byte[] eachBinData = (byte[])((byte[])vcAttackTarget.elementAt(i));
                    ResponseAttackTarget.Builder builderAttackTarget = ResponseAttackTarget.newBuilder();
                    // Each embedded message gets its own reader over its bytes, sharing the
                    // class-wide unknown-tag handler.
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolAttackTarget = true;

                    int nestedFieldAttackTarget;
                    // The body fetches the next field number from the nested bytes, then the
                    // update step passes it to ResponseAttackTarget.populateBuilderWithField. The
                    // loop stops at the first false result. For a body with fields 1 and 2, the
                    // calls go populate(1), populate(2), then populate with the end-of-input
                    // number. The initial 0 is overwritten before its first use.
                    for(nestedFieldAttackTarget = 0; boolAttackTarget; boolAttackTarget = ResponseAttackTarget.populateBuilderWithField(innerInputReader, builderAttackTarget, nestedFieldAttackTarget)) {
                        nestedFieldAttackTarget = getNextFieldNumber(innerInputReader);
                    }

                    eachBinData = null;
                    binDataCopy = null;
                    // setAttackTarget runs once per occurrence, so if field 6 appears more than
                    // once the last parsed target wins.
                    builder.setAttackTarget(builderAttackTarget.build());
                }
                break;
            case 7:
                builder.setCooldownInterval(reader.readInt(fieldNumber));
                break;
            case 8:
                builder.setEp(reader.readInt(fieldNumber));
                break;
            case 9:
                builder.setXp(reader.readInt(fieldNumber));
                break;
            case 10:
                // Same per-element nested parse as field 6, but each element becomes an Item.
                Vector vcItems = reader.readMessages(10);

                for(int i = 0; i < vcItems.size(); ++i) {
                    byte[] eachBinData = (byte[])((byte[])vcItems.elementAt(i));
                    Item.Builder builderItems = Item.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolItems = true;

                    int nestedFieldItems;
                    for(nestedFieldItems = 0; boolItems; boolItems = Item.populateBuilderWithField(innerInputReader, builderItems, nestedFieldItems)) {
                        nestedFieldItems = getNextFieldNumber(innerInputReader);
                    }

                    eachBinData = null;
                    binDataCopy = null;
                    // Items are appended instead of replaced, so every occurrence of field 10 adds
                    // one Item, in input order.
                    builder.addElementItems(builderItems.build());
                }
                break;
            case 11:
                builder.setAttackerLatitude(reader.readDouble(fieldNumber));
                break;
            case 12:
                builder.setAttackerLongitude(reader.readDouble(fieldNumber));
                break;
            case 13:
                builder.setAttackeeLatitude(reader.readDouble(fieldNumber));
                break;
            case 14:
                builder.setAttackeeLongitude(reader.readDouble(fieldNumber));
                break;
            case 15:
                // Parsed like field 6. As with attackTarget, a repeated occurrence overwrites the
                // previous defense target.
                Vector vcDefenseTarget = reader.readMessages(15);

                for(int i = 0; i < vcDefenseTarget.size(); ++i) {
                    byte[] eachBinData = (byte[])((byte[])vcDefenseTarget.elementAt(i));
                    ResponseAttackTarget.Builder builderDefenseTarget = ResponseAttackTarget.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolDefenseTarget = true;

                    int nestedFieldDefenseTarget;
                    for(nestedFieldDefenseTarget = 0; boolDefenseTarget; boolDefenseTarget = ResponseAttackTarget.populateBuilderWithField(innerInputReader, builderDefenseTarget, nestedFieldDefenseTarget)) {
                        nestedFieldDefenseTarget = getNextFieldNumber(innerInputReader);
                    }

                    eachBinData = null;
                    binDataCopy = null;
                    // Also sets hasDefenseTarget, so the parsed target is later printed, sized and
                    // written.
                    builder.setDefenseTarget(builderDefenseTarget.build());
                }
                break;
            case 16:
                builder.setBonusDamage(reader.readInt(fieldNumber));
                break;
            case 17:
                builder.setCriticalHit(reader.readBoolean(fieldNumber));
                break;
            case 18:
                // Same nested parse, producing WorldItem elements.
                Vector vcWorldItems = reader.readMessages(18);

                for(int i = 0; i < vcWorldItems.size(); ++i) {
                    byte[] eachBinData = (byte[])((byte[])vcWorldItems.elementAt(i));
                    WorldItem.Builder builderWorldItems = WorldItem.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolWorldItems = true;

                    int nestedFieldWorldItems;
                    for(nestedFieldWorldItems = 0; boolWorldItems; boolWorldItems = WorldItem.populateBuilderWithField(innerInputReader, builderWorldItems, nestedFieldWorldItems)) {
                        nestedFieldWorldItems = getNextFieldNumber(innerInputReader);
                    }

                    eachBinData = null;
                    binDataCopy = null;
                    // Appends, so every field-18 occurrence adds one WorldItem in input order.
                    builder.addElementWorldItems(builderWorldItems.build());
                }
                break;
            // Any other field number, including those above 18, is reported as not found.
            default:
                fieldFound = false;
        }

        return fieldFound;
    }

    /**
     * Replaces the handler for every later parse of this class, including the nested readers built
     * inside populateBuilderWithField.
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        AttackCreatureResponse.unknownTagHandler = unknownTagHandler;
    }

    /**
     * Parses a whole byte array as one message. Fields are read until getNextFieldNumber returns
     * zero or less.
     */
    public static AttackCreatureResponse parseFrom(byte[] data) throws IOException {
        InputReader reader = new InputReader(data, unknownTagHandler);
        return parseFields(reader);
    }

    /**
     * Parses from the stream until getNextFieldNumber returns zero or less, so the stream should
     * hold just this one message.
     */
    public static AttackCreatureResponse parseFrom(InputStream inputStream) throws IOException {
        InputReader reader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(reader);
    }

    /**
     * Reads one length-prefixed message, which lets several messages be sent back to back on one
     * stream.
     */
    public static AttackCreatureResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        // The length prefix is read first. DelimitedInputStream then limits reading to that many
        // bytes, so parsing stops at this message's end and leaves any following bytes on the
        // stream.
        int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
        InputReader reader = new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler);
        return parseFields(reader);
    }
}
