/*
 * Holds one user's game state as an immutable protocol-buffer message for the javame protobuf
 * runtime: fourteen fields are required, and teleportation latitude, longitude and teleportedUntil
 * are optional, each paired with a has-flag. Values are collected in the nested Builder, whose
 * build passes it to the private constructor; the constructor rejects the message unless every
 * required flag is set. For output, computeSize gives the encoded length and writeFields emits the
 * fields, embedding RaceType and Gender as length-prefixed submessages. For input, the parseFrom
 * variants wrap bytes or a stream in an InputReader, and parseFields feeds each field into a
 * Builder through populateBuilderWithField before building.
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

public final class LastAttackerUser extends AbstractOutputWriter {
    // == Field numbers
    private static final int fieldNumberUserId = 1;
    private static final int fieldNumberUserName = 2;
    private static final int fieldNumberLatitude = 3;
    private static final int fieldNumberLongitude = 4;
    private static final int fieldNumberRaceType = 5;
    private static final int fieldNumberGender = 6;
    private static final int fieldNumberLevel = 7;
    private static final int fieldNumberEp = 8;
    private static final int fieldNumberMaxEp = 9;
    private static final int fieldNumberHp = 10;
    private static final int fieldNumberMaxHp = 11;
    private static final int fieldNumberGold = 12;
    private static final int fieldNumberGems = 13;
    private static final int fieldNumberXp = 14;
    private static final int fieldNumberTeleportationLatitude = 15;
    private static final int fieldNumberTeleportationLongitude = 16;
    private static final int fieldNumberTeleportedUntil = 17;

    // == UnknownTagHandler
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    // == Builder method
    /**
    * Creates new instance of {@link Builder}
    * @return new {@link Builder}
    */
    public static Builder newBuilder() {
        // Every builder starts with all has-flags false, so nothing counts as set until a setter
        // is called.
        return new Builder();
    }

    /**
     * Required values, copied once from the Builder. The constructor guarantees each was
     * explicitly set, though a reference field such as userName may still hold whatever reference
     * the setter received.
     */
    private final int userId;
    private final String userName;
    private final double latitude;
    private final double longitude;
    private final RaceType raceType;
    private final Gender gender;
    private final int level;
    private final int ep;
    private final int maxEp;
    private final int hp;
    private final int maxHp;
    private final int gold;
    private final int gems;
    private final int xp;
    /**
     * Optional values keep a separate has-flag because 0.0 or 0 is also a legal value. An unset
     * field reads as the Java default from the Builder, and only the flag tells the two apart.
     */
    private final double teleportationLatitude;
    private final boolean hasTeleportationLatitude;
    private final double teleportationLongitude;
    private final boolean hasTeleportationLongitude;
    private final long teleportedUntil;
    private final boolean hasTeleportedUntil;

    /**
     * Only reachable through Builder.build, so each instance is validated here before any field is
     * copied.
     */
    private LastAttackerUser(Builder builder) {
        // Checks all fourteen required flags at once. The exception text lists every flag, so a
        // builder missing only xp produces a message ending in " xp:false", with all the others
        // shown as true.
        if(!(builder.hasUserId && builder.hasUserName && builder.hasLatitude && builder.hasLongitude && builder.hasRaceType && builder.hasGender && builder.hasLevel && builder.hasEp && builder.hasMaxEp && builder.hasHp && builder.hasMaxHp && builder.hasGold && builder.hasGems && builder.hasXp)) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " userId:" + builder.hasUserId + " userName:" + builder.hasUserName + " latitude:" + builder.hasLatitude + " longitude:" + builder.hasLongitude + " raceType:" + builder.hasRaceType + " gender:" + builder.hasGender + " level:" + builder.hasLevel + " ep:" + builder.hasEp + " maxEp:" + builder.hasMaxEp + " hp:" + builder.hasHp + " maxHp:" + builder.hasMaxHp + " gold:" + builder.hasGold + " gems:" + builder.hasGems + " xp:" + builder.hasXp);
        }

        this.userId = builder.userId;
        this.userName = builder.userName;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.raceType = builder.raceType;
        this.gender = builder.gender;
        this.level = builder.level;
        this.ep = builder.ep;
        this.maxEp = builder.maxEp;
        this.hp = builder.hp;
        this.maxHp = builder.maxHp;
        this.gold = builder.gold;
        this.gems = builder.gems;
        this.xp = builder.xp;
        // Optional values are copied together with their flags so that toString, computeSize and
        // writeFields can skip unset ones.
        this.teleportationLatitude = builder.teleportationLatitude;
        this.hasTeleportationLatitude = builder.hasTeleportationLatitude;
        this.teleportationLongitude = builder.teleportationLongitude;
        this.hasTeleportationLongitude = builder.hasTeleportationLongitude;
        this.teleportedUntil = builder.teleportedUntil;
        this.hasTeleportedUntil = builder.hasTeleportedUntil;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public RaceType getRaceType() {
        return raceType;
    }

    public Gender getGender() {
        return gender;
    }

    public int getLevel() {
        return level;
    }

    public int getEp() {
        return ep;
    }

    public int getMaxEp() {
        return maxEp;
    }

    public int getHp() {
        return hp;
    }

    public int getMaxHp() {
        return maxHp;
    }

    public int getGold() {
        return gold;
    }

    public int getGems() {
        return gems;
    }

    public int getXp() {
        return xp;
    }

    /**
     * Returns 0.0 when the field was never set. Call hasTeleportationLatitude first to tell that
     * apart from a real zero.
     */
    public double getTeleportationLatitude() {
        return teleportationLatitude;
    }

    public boolean hasTeleportationLatitude() {
        return hasTeleportationLatitude;
    }

    public double getTeleportationLongitude() {
        return teleportationLongitude;
    }

    public boolean hasTeleportationLongitude() {
        return hasTeleportationLongitude;
    }

    public long getTeleportedUntil() {
        return teleportedUntil;
    }

    public boolean hasTeleportedUntil() {
        return hasTeleportedUntil;
    }

    /**
    * @return a String representation of this object.
    */
    public String toString() {
        // Prints required fields unconditionally and optional ones only when their flag is set.
        // Each entry is followed by three spaces, and the result is wrapped as the runtime class
        // name plus parentheses.
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "userId" + " = " + this.userId + "   ";
        retValue += "userName" + " = " + this.userName + "   ";
        retValue += "latitude" + " = " + this.latitude + "   ";
        retValue += "longitude" + " = " + this.longitude + "   ";
        retValue += "raceType" + " = " + this.raceType + "   ";
        retValue += "gender" + " = " + this.gender + "   ";
        retValue += "level" + " = " + this.level + "   ";
        retValue += "ep" + " = " + this.ep + "   ";
        retValue += "maxEp" + " = " + this.maxEp + "   ";
        retValue += "hp" + " = " + this.hp + "   ";
        retValue += "maxHp" + " = " + this.maxHp + "   ";
        retValue += "gold" + " = " + this.gold + "   ";
        retValue += "gems" + " = " + this.gems + "   ";
        retValue += "xp" + " = " + this.xp + "   ";
        // An unset optional field is left out rather than printed as its default.
        if(this.hasTeleportationLatitude) {
            retValue += "teleportationLatitude" + " = " + this.teleportationLatitude + "   ";
        }
        if(this.hasTeleportationLongitude) {
            retValue += "teleportationLongitude" + " = " + this.teleportationLongitude + "   ";
        }
        if(this.hasTeleportedUntil) {
            retValue += "teleportedUntil" + " = " + this.teleportedUntil + "   ";
        }
        return retValue + ")";
    }

    /**
    * Compute the size of this {@link LastAttackerUser}
    * @return The calculated size of this {@link LastAttackerUser}
    */
    public int computeSize() {
        // Must add up exactly the bytes writeFields emits, because the writer and any enclosing
        // message use this value as a length prefix. The order of the terms does not matter, since
        // it is only a sum.
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
        totalSize += ComputeSizeUtil.computeStringSize(fieldNumberUserName, userName);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberLevel, level);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEp, ep);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxEp, maxEp);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHp, hp);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxHp, maxHp);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGold, gold);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGems, gems);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberXp, xp);
        // Optional fields add size only when present. Under protobuf encoding, a set
        // teleportationLongitude (field 16) adds a two-byte tag plus eight double bytes, so ten
        // bytes in total.
        if(hasTeleportationLatitude) {
            totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberTeleportationLatitude, teleportationLatitude);
        }
        if(hasTeleportationLongitude) {
            totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberTeleportationLongitude, teleportationLongitude);
        }
        if(hasTeleportedUntil) {
            totalSize += ComputeSizeUtil.computeLongSize(fieldNumberTeleportedUntil, teleportedUntil);
        }

        // The RaceType and Gender submessages are counted separately, each with its own tag and
        // length overhead.
        totalSize += computeNestedMessageSize();

        return totalSize;
    }

    /**
     * Wraps each nested message's own computeSize in the tag and length-prefix size that
     * computeMessageSize adds. This mirrors the writeMessage and writeFields pairs in writeFields.
     */
    private int computeNestedMessageSize() {
        int messageSize = 0;

        messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberRaceType, raceType.computeSize());
        messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberGender, gender.computeSize());

        return messageSize;
    }

    /**
    * Write fields for this {@link LastAttackerUser} to {@link OutputWriter}
    * @param output The {@link OutputWriter} to write to
    */
    public void writeFields(OutputWriter output) throws IOException {
        // Fields are emitted in ascending field-number order, and the optional ones are written
        // only when their flag is set, matching computeSize.
        output.writeInt(fieldNumberUserId, userId);
        output.writeString(fieldNumberUserName, userName);
        output.writeDouble(fieldNumberLatitude, latitude);
        output.writeDouble(fieldNumberLongitude, longitude);
        // Writes the tag and length header using the submessage's computed size. The submessage's
        // fields must then follow immediately, so these two calls must stay paired and in this
        // order.
        output.writeMessage(fieldNumberRaceType, raceType.computeSize());
        raceType.writeFields(output);
        output.writeMessage(fieldNumberGender, gender.computeSize());
        gender.writeFields(output);
        output.writeInt(fieldNumberLevel, level);
        output.writeInt(fieldNumberEp, ep);
        output.writeInt(fieldNumberMaxEp, maxEp);
        output.writeInt(fieldNumberHp, hp);
        output.writeInt(fieldNumberMaxHp, maxHp);
        output.writeInt(fieldNumberGold, gold);
        output.writeInt(fieldNumberGems, gems);
        output.writeInt(fieldNumberXp, xp);
        // Unset optional fields produce no bytes, so a reader sees them as absent rather than
        // zero.
        if(hasTeleportationLatitude) {
            output.writeDouble(fieldNumberTeleportationLatitude, teleportationLatitude);
        }
        if(hasTeleportationLongitude) {
            output.writeDouble(fieldNumberTeleportationLongitude, teleportationLongitude);
        }
        if(hasTeleportedUntil) {
            output.writeLong(fieldNumberTeleportedUntil, teleportedUntil);
        }
        // Flush any pending data from OutputWriter
        output.writeData();
    }

    // == Parsers
    static LastAttackerUser parseFields(InputReader input) throws IOException {
        // Reads the first tag before the loop. A non-positive field number ends the message, which
        // also covers empty input, where no fields are read before build runs.
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = newBuilder();

        // Fields may arrive in any order. A repeated scalar field simply calls its setter again,
        // so the last value read wins.
        while (fieldNumber > 0) {
            // skip field if data not recognized
            if (!populateBuilderWithField(input, builder, fieldNumber)) {
                // Reads past the content of a field this message does not know, keeping the reader
                // aligned on the next tag instead of failing.
                input.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(input);
        }
        // Throws UninitializedMessageException if the input lacked any required field, even though
        // parsing itself succeeded.
        return builder.build();
    }

    static int getNextFieldNumber(InputReader input) throws IOException {
        // Kept as a separate method so the nested parsing loops below can call it on their
        // sub-readers.
        return input.getNextFieldNumber();
    }

    /**
     * Returns true only when the field number matched a known case and its value was consumed. On
     * false, nothing has been read for that field, and the caller decides whether to skip it or
     * stop.
     */
    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
        boolean found = true;
        switch (fieldNumber) {
            case fieldNumberUserId:
                builder.setUserId(input.readInt(fieldNumber));
                break;

            case fieldNumberUserName:
                builder.setUserName(input.readString(fieldNumber));
                break;

            case fieldNumberLatitude:
                builder.setLatitude(input.readDouble(fieldNumber));
                break;

            case fieldNumberLongitude:
                builder.setLongitude(input.readDouble(fieldNumber));
                break;

            case fieldNumberRaceType:
                // readMessages yields the raw bytes of each embedded RaceType as a Vector of byte
                // arrays. Each one is parsed into its own builder, and every setRaceType call
                // replaces the previous one, so the last entry decides the value.
                Vector arrRaceType = input.readMessages(fieldNumberRaceType);
                byte[] binRaceType;
                for (int i = 0; i < arrRaceType.size(); i++) {
                    binRaceType = (byte [])arrRaceType.elementAt(i);
                    RaceType.Builder raceTypeBuilder = RaceType.newBuilder();
                    boolean finished = false;
                    // The sub-reader shares the same static unknown-tag handler as the outer
                    // parse.
                    InputReader subInputReader = new InputReader(binRaceType, unknownTagHandler);
                    // Unlike parseFields, this loop performs no skip: it stops at the first field
                    // number that RaceType.populateBuilderWithField does not handle.
                    while (!finished) {
                        int raceTypeFieldNumber = getNextFieldNumber(subInputReader);
                        finished = !RaceType.populateBuilderWithField(subInputReader, raceTypeBuilder, raceTypeFieldNumber);
                    }
                    binRaceType = null;
                    // RaceType's own build runs here, so its validation applies before the value
                    // reaches this builder.
                    builder.setRaceType(raceTypeBuilder.build());
                }
                break;

            case fieldNumberGender:
                Vector arrGender = input.readMessages(fieldNumberGender);
                byte[] binGender;
                for (int i = 0; i < arrGender.size(); i++) {
                    binGender = (byte [])arrGender.elementAt(i);
                    Gender.Builder genderBuilder = Gender.newBuilder();
                    boolean finished = false;
                    // Same pattern as RaceType: each embedded Gender is parsed from its own byte
                    // array with a fresh builder, and the last one read is kept.
                    InputReader subInputReader = new InputReader(binGender, unknownTagHandler);
                    while (!finished) {
                        int genderFieldNumber = getNextFieldNumber(subInputReader);
                        finished = !Gender.populateBuilderWithField(subInputReader, genderBuilder, genderFieldNumber);
                    }
                    binGender = null;
                    builder.setGender(genderBuilder.build());
                }
                break;

            case fieldNumberLevel:
                builder.setLevel(input.readInt(fieldNumber));
                break;

            case fieldNumberEp:
                builder.setEp(input.readInt(fieldNumber));
                break;

            case fieldNumberMaxEp:
                builder.setMaxEp(input.readInt(fieldNumber));
                break;

            case fieldNumberHp:
                builder.setHp(input.readInt(fieldNumber));
                break;

            case fieldNumberMaxHp:
                builder.setMaxHp(input.readInt(fieldNumber));
                break;

            case fieldNumberGold:
                builder.setGold(input.readInt(fieldNumber));
                break;

            case fieldNumberGems:
                builder.setGems(input.readInt(fieldNumber));
                break;

            case fieldNumberXp:
                builder.setXp(input.readInt(fieldNumber));
                break;

            case fieldNumberTeleportationLatitude:
                builder.setTeleportationLatitude(input.readDouble(fieldNumber));
                break;

            case fieldNumberTeleportationLongitude:
                builder.setTeleportationLongitude(input.readDouble(fieldNumber));
                break;

            case fieldNumberTeleportedUntil:
                builder.setTeleportedUntil(input.readLong(fieldNumber));
                break;

            default:
                // An unknown number leaves the builder untouched and reports false, so parseFields
                // skips the field's content.
                found = false;
        }
        return found;
    }

    // == UnknownTagHandler implementation
    /**
    * Set the unknownTagHandler for this message (default is unknown field skipper {@link DefaultUnknownTagHandlerImpl}) )
    * @param unknownTagHandler Use unknownTagHandler to parse messages with unknown fields.
    */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        // Static, so the handler applies to every later parse of this type, including the
        // sub-readers for RaceType and Gender, in all threads.
        LastAttackerUser.unknownTagHandler = unknownTagHandler;
    }

    // == Reading method
    /**
    * Read {@link LastAttackerUser} from byte[]
    * @param data The data to read from
    * @return The {@link LastAttackerUser} read
    * @throws IOException
    */
    public static LastAttackerUser parseFrom(byte[] data) throws IOException {
        // Parses the whole array as one message. Trailing fields beyond the known numbers are
        // skipped, not rejected.
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    /**
    * Read {@link LastAttackerUser} from InputStream
    * @param in The stream to read from
    * @return The {@link LastAttackerUser} read
    * @throws IOException
    */
    public static LastAttackerUser parseFrom(InputStream in) throws IOException {
        // Reads fields from the stream until the reader returns a non-positive field number.
        return parseFields(new InputReader(in, unknownTagHandler));
    }

    /**
    * Read {@link LastAttackerUser} from a delimited InputStream
    * @param in The stream to read from
    * @return The {@link LastAttackerUser} read
    * @throws IOException
    */
    public static LastAttackerUser parseDelimitedFrom(InputStream in) throws IOException {
        // Reads the length prefix first. DelimitedInputStream then limits parsing to that many
        // bytes, so several messages can be read back to back from one stream.
        int size = DelimitedSizeUtil.readDelimitedSize(in);
        return parseFields(new InputReader(new DelimitedInputStream(in, size), unknownTagHandler));
    }

    /**
     * Mutable and not synchronised. Setters can be called in any order and repeatedly, and build
     * can be called more than once, each time producing a new instance from the current state.
     */
    public static class Builder {
        private int userId;
        private String userName;
        private double latitude;
        private double longitude;
        private RaceType raceType;
        private Gender gender;
        private int level;
        private int ep;
        private int maxEp;
        private int hp;
        private int maxHp;
        private int gold;
        private int gems;
        private int xp;
        private double teleportationLatitude;
        private double teleportationLongitude;
        private long teleportedUntil;
        /**
         * Each flag becomes true on the first call to its setter and is never reset. The
         * constructor reads these flags to decide whether the message is complete.
         */
        private boolean hasUserId = false;
        private boolean hasUserName = false;
        private boolean hasLatitude = false;
        private boolean hasLongitude = false;
        private boolean hasRaceType = false;
        private boolean hasGender = false;
        private boolean hasLevel = false;
        private boolean hasEp = false;
        private boolean hasMaxEp = false;
        private boolean hasHp = false;
        private boolean hasMaxHp = false;
        private boolean hasGold = false;
        private boolean hasGems = false;
        private boolean hasXp = false;
        private boolean hasTeleportationLatitude = false;
        private boolean hasTeleportationLongitude = false;
        private boolean hasTeleportedUntil = false;

        /**
         * Private, so builders are obtained only through newBuilder.
         */
        private Builder() {}

        /**
         * Every setter stores its value, marks its flag, and returns this so that calls can be
         * chained.
         */
        public Builder setUserId(int userId) {
            this.userId = userId;
            hasUserId = true;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            hasUserName = true;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            hasLatitude = true;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            hasLongitude = true;
            return this;
        }

        /**
         * Storing null still marks the field present, because only the flag is checked by the
         * constructor.
         */
        public Builder setRaceType(RaceType raceType) {
            this.raceType = raceType;
            hasRaceType = true;
            return this;
        }

        public Builder setGender(Gender gender) {
            this.gender = gender;
            hasGender = true;
            return this;
        }

        public Builder setLevel(int level) {
            this.level = level;
            hasLevel = true;
            return this;
        }

        public Builder setEp(int ep) {
            this.ep = ep;
            hasEp = true;
            return this;
        }

        public Builder setMaxEp(int maxEp) {
            this.maxEp = maxEp;
            hasMaxEp = true;
            return this;
        }

        public Builder setHp(int hp) {
            this.hp = hp;
            hasHp = true;
            return this;
        }

        public Builder setMaxHp(int maxHp) {
            this.maxHp = maxHp;
            hasMaxHp = true;
            return this;
        }

        public Builder setGold(int gold) {
            this.gold = gold;
            hasGold = true;
            return this;
        }

        public Builder setGems(int gems) {
            this.gems = gems;
            hasGems = true;
            return this;
        }

        public Builder setXp(int xp) {
            this.xp = xp;
            hasXp = true;
            return this;
        }

        /**
         * Setting an optional field, even to 0.0, makes it appear in toString, computeSize and
         * writeFields.
         */
        public Builder setTeleportationLatitude(double teleportationLatitude) {
            this.teleportationLatitude = teleportationLatitude;
            hasTeleportationLatitude = true;
            return this;
        }

        public Builder setTeleportationLongitude(double teleportationLongitude) {
            this.teleportationLongitude = teleportationLongitude;
            hasTeleportationLongitude = true;
            return this;
        }

        public Builder setTeleportedUntil(long teleportedUntil) {
            this.teleportedUntil = teleportedUntil;
            hasTeleportedUntil = true;
            return this;
        }

        /**
         * Delegates all validation to the constructor, which throws if any required setter was
         * never called.
         */
        public LastAttackerUser build() {
            return new LastAttackerUser(this);
        }

    }
}
