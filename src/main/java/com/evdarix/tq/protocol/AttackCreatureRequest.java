/*
 * Holds an immutable attack request: three required long ids, a required attack target and an
 * optional defense target, where both targets are nested AttackTarget messages. The Builder
 * records a set flag for each value, and the private constructor rejects a missing required field
 * and copies whether the defense target was supplied. Serialization writes the longs directly and
 * writes each target as a length-prefixed nested message whose length comes from
 * AttackTarget.computeSize. Parsing reads the outer fields one by one; for the two message fields
 * it runs AttackTarget's field routine over each embedded byte array and stores the built target.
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

public final class AttackCreatureRequest extends AbstractOutputWriter {
    private final static int fieldNumberSessionId = 1;
    private final static int fieldNumberWorldCreatureId = 2;
    private final static int fieldNumberAttackTarget = 3;
    private final static int fieldNumberUserWeaponId = 4;
    private final static int fieldNumberDefenseTarget = 5;
    private final long sessionId;
    private final long worldCreatureId;
    private final AttackTarget attackTarget;
    private final long userWeaponId;
    private final AttackTarget defenseTarget;
    /**
     * Copied from the builder flag; when false, defenseTarget is null and toString, computeSize
     * and writeFields all skip it.
     */
    private final boolean hasDefenseTarget;
    /**
     * Static handler shared by all parses of this class. It is also passed to the inner readers
     * that parse nested targets, so AttackTarget's own handler is not used for those.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    public static Builder newBuilder() {
        return new Builder();
    }

    private AttackCreatureRequest(Builder builder) {
        // The defense target is not checked because it is the only optional field.
        if (builder.hasSessionId == false || builder.hasWorldCreatureId == false || builder.hasAttackTarget == false || builder.hasUserWeaponId == false) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " sessionId:" + builder.hasSessionId + " worldCreatureId:" + builder.hasWorldCreatureId + " attackTarget:" + builder.hasAttackTarget + " userWeaponId:" + builder.hasUserWeaponId);
        }
        this.sessionId = builder.sessionId;
        this.worldCreatureId = builder.worldCreatureId;
        this.attackTarget = builder.attackTarget;
        this.userWeaponId = builder.userWeaponId;
        this.defenseTarget = builder.defenseTarget;
        this.hasDefenseTarget = builder.hasDefenseTarget;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getWorldCreatureId() {
        return worldCreatureId;
    }

    public AttackTarget getAttackTarget() {
        return attackTarget;
    }

    public long getUserWeaponId() {
        return userWeaponId;
    }

    /**
     * Returns null when hasDefenseTarget is false.
     */
    public AttackTarget getDefenseTarget() {
        return defenseTarget;
    }

    public boolean hasDefenseTarget() {
        return hasDefenseTarget;
    }

    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "sessionId = " + sessionId + "   ";
        retValue += "worldCreatureId = " + worldCreatureId + "   ";
        retValue += "attackTarget = " + attackTarget + "   ";
        retValue += "userWeaponId = " + userWeaponId + "   ";
        if (hasDefenseTarget) {
            retValue += "defenseTarget = " + defenseTarget + "   ";
        }
        return retValue += ")";
    }

    /**
     * Only the three long fields are sized here; both nested targets are sized in
     * computeNestedMessageSize, which calls attackTarget.computeSize and so needs attackTarget to
     * be set.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberWorldCreatureId, worldCreatureId);
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberUserWeaponId, userWeaponId);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int messageSize = 0;
        // Each nested field costs a tag, a length prefix and the body. Under standard protobuf
        // encoding, a target whose body is 2 bytes in field 3 totals 1 + 1 + 2 = 4 bytes.
        messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberAttackTarget, attackTarget.computeSize());
        if (hasDefenseTarget) {
            messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberDefenseTarget, defenseTarget.computeSize());
        }
        return messageSize;
    }

    /**
     * Each nested target gets its length header, taken from its own computeSize, immediately
     * before its fields, so the header and the bytes that follow describe the same content; fields
     * go out in ascending number order.
     */
    public void writeFields(OutputWriter output) throws IOException {
        output.writeLong(fieldNumberSessionId, sessionId);
        output.writeLong(fieldNumberWorldCreatureId, worldCreatureId);
        output.writeMessage(fieldNumberAttackTarget, attackTarget.computeSize());
        attackTarget.writeFields(output);
        output.writeLong(fieldNumberUserWeaponId, userWeaponId);
        if (hasDefenseTarget) {
            output.writeMessage(fieldNumberDefenseTarget, defenseTarget.computeSize());
            defenseTarget.writeFields(output);
        }
        output.writeData();
    }

    static AttackCreatureRequest parseFields(InputReader calledClassInputReader) throws IOException {
        int nextId = getNextFieldNumber(calledClassInputReader);
        Builder calledClassBuilder = AttackCreatureRequest.newBuilder();
        // The loop ends at the first field number that is not positive, and build then rejects
        // input that lacked any required field.
        while (nextId > 0) {
            boolean boolIsComplexObject = populateBuilderWithField(calledClassInputReader, calledClassBuilder, nextId);
            if (boolIsComplexObject == false) {
                // The field was not handled by this class, so the reader consumes its content by
                // tag type before the next field number is read.
                calledClassInputReader.getPreviousTagDataTypeAndReadContent();
            }
            nextId = getNextFieldNumber(calledClassInputReader);
        }
        return calledClassBuilder.build();
    }

    static int getNextFieldNumber(InputReader calledClassInputReader) throws IOException {
        return calledClassInputReader.getNextFieldNumber();
    }

    /**
     * Returns true for every recognized field, including both message fields, whose bytes
     * readMessages has already consumed; false leaves the value for the caller to consume.
     */
    static boolean populateBuilderWithField(InputReader calledClassInputReader, Builder calledClassBuilder, int nextFieldNumber) throws IOException {
        boolean isComplexObject = true;
        byte[] calledClassBinData;
        switch (nextFieldNumber) {
            case fieldNumberSessionId:
                calledClassBuilder.setSessionId(calledClassInputReader.readLong(fieldNumberSessionId));
                break;
            case fieldNumberWorldCreatureId:
                calledClassBuilder.setWorldCreatureId(calledClassInputReader.readLong(fieldNumberWorldCreatureId));
                break;
            case fieldNumberAttackTarget:
                AttackTarget.Builder builderAttackTarget;
                // readMessages yields the raw bytes of each embedded message under this field.
                // Each is parsed in turn and stored, so with several the last one wins, and with
                // none the attack target stays unset.
                Vector vcAttackTarget = calledClassInputReader.readMessages(fieldNumberAttackTarget);
                for (int i = 0; i < vcAttackTarget.size(); i++) {
                    byte[] eachBinData = (byte[]) vcAttackTarget.elementAt(i);
                    builderAttackTarget = AttackTarget.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolAttackTarget = true;
                    int nestedFieldAttackTarget;
                    // Keeps reading inner fields while AttackTarget recognizes them. Any number
                    // other than its target field, including the reader's end marker, stops the
                    // loop. If the bytes held no target field, build below throws
                    // UninitializedMessageException.
                    while (boolAttackTarget == true) {
                        nestedFieldAttackTarget = getNextFieldNumber(innerInputReader);
                        boolAttackTarget = AttackTarget.populateBuilderWithField(innerInputReader, builderAttackTarget, nestedFieldAttackTarget);
                    }
                    eachBinData = null;
                    calledClassBinData = null;
                    calledClassBuilder.setAttackTarget(builderAttackTarget.build());
                }
                break;
            case fieldNumberUserWeaponId:
                calledClassBuilder.setUserWeaponId(calledClassInputReader.readLong(fieldNumberUserWeaponId));
                break;
            case fieldNumberDefenseTarget:
                AttackTarget.Builder builderDefenseTarget;
                // Same nested parse as for the attack target; the result is stored as the optional
                // defense target, which also sets its flag.
                Vector vcDefenseTarget = calledClassInputReader.readMessages(fieldNumberDefenseTarget);
                for (int i = 0; i < vcDefenseTarget.size(); i++) {
                    byte[] eachBinData = (byte[]) vcDefenseTarget.elementAt(i);
                    builderDefenseTarget = AttackTarget.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolDefenseTarget = true;
                    int nestedFieldDefenseTarget;
                    while (boolDefenseTarget == true) {
                        nestedFieldDefenseTarget = getNextFieldNumber(innerInputReader);
                        boolDefenseTarget = AttackTarget.populateBuilderWithField(innerInputReader, builderDefenseTarget, nestedFieldDefenseTarget);
                    }
                    eachBinData = null;
                    calledClassBinData = null;
                    calledClassBuilder.setDefenseTarget(builderDefenseTarget.build());
                }
                break;
            default:
                isComplexObject = false;
                break;
        }
        return isComplexObject;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        AttackCreatureRequest.unknownTagHandler = unknownTagHandler;
    }

    public static AttackCreatureRequest parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    public static AttackCreatureRequest parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /**
     * Reads a length prefix and limits the reader to that many bytes, so the next message on the
     * stream is left untouched.
     */
    public static AttackCreatureRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
    }

    public static class Builder {

        private boolean hasSessionId = false;
        private boolean hasWorldCreatureId = false;
        private boolean hasAttackTarget = false;
        private boolean hasUserWeaponId = false;
        /**
         * The only optional field's flag; defenseTarget stays null unless its setter is called.
         */
        private boolean hasDefenseTarget = false;
        private long sessionId;
        private long worldCreatureId;
        private AttackTarget attackTarget;
        private long userWeaponId;
        private AttackTarget defenseTarget;

        private Builder() {
        }

        public Builder setSessionId(long sessionId) {
            this.sessionId = sessionId;
            hasSessionId = true;
            return this;
        }

        public Builder setWorldCreatureId(long worldCreatureId) {
            this.worldCreatureId = worldCreatureId;
            hasWorldCreatureId = true;
            return this;
        }

        public Builder setAttackTarget(AttackTarget attackTarget) {
            this.attackTarget = attackTarget;
            hasAttackTarget = true;
            return this;
        }

        public Builder setUserWeaponId(long userWeaponId) {
            this.userWeaponId = userWeaponId;
            hasUserWeaponId = true;
            return this;
        }

        public Builder setDefenseTarget(AttackTarget defenseTarget) {
            this.defenseTarget = defenseTarget;
            hasDefenseTarget = true;
            return this;
        }

        /**
         * Does not reset the Builder; another build call makes a new instance from the same
         * values.
         */
        public AttackCreatureRequest build() {
            return new AttackCreatureRequest(this);
        }
    }
}
