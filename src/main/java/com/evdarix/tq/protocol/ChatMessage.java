/*
 * Holds one chat message as an immutable protobuf-style record and converts it to and from the
 * javame protobuf wire format. Values are collected through the nested Builder, whose build call
 * rejects the message unless all ten required fields were set, while the two optional ints carry
 * their own presence flags. Encoding goes through computeSize and writeFields, which embed the
 * RaceType and Gender sub-messages as length-prefixed fields. Decoding enters through parseFrom or
 * parseDelimitedFrom, runs the parseFields tag loop that dispatches each field to
 * populateBuilderWithField, and finishes with Builder.build. Every parse in the class shares one
 * static unknown-tag handler, including the readers made for the two nested messages.
 */
package com.evdarix.tq.protocol;

public final class ChatMessage extends net.jarlehansen.protobuf.javame.AbstractOutputWriter {
    /**
     * Each value field is paired with a fieldNumber constant giving its tag on the wire; the ten
     * fields from messageId to isPrivateMessage are required, so their setters have all been
     * called once construction succeeds.
     */
    private final long messageId;

    public long getMessageId() { return messageId; }

    private static final int fieldNumberMessageId = 1;
    private final int userId;

    public int getUserId() { return userId; }

    private static final int fieldNumberUserId = 2;
    private final String userName;

    public String getUserName() { return userName; }

    private static final int fieldNumberUserName = 3;
    private final RaceType raceType;

    public RaceType getRaceType() { return raceType; }

    private static final int fieldNumberRaceType = 4;
    private final Gender gender;

    public Gender getGender() { return gender; }

    private static final int fieldNumberGender = 5;
    private final int level;

    public int getLevel() { return level; }

    private static final int fieldNumberLevel = 6;
    private final String message;

    public String getMessage() { return message; }

    private static final int fieldNumberMessage = 7;
    private final double latitude;

    public double getLatitude() { return latitude; }

    private static final int fieldNumberLatitude = 8;
    private final double longitude;

    public double getLongitude() { return longitude; }

    private static final int fieldNumberLongitude = 9;
    private final boolean isPrivateMessage;

    public boolean getIsPrivateMessage() { return isPrivateMessage; }

    private static final int fieldNumberIsPrivateMessage = 10;
    /**
     * Optional field: when unset the value is the builder's default of 0, so callers must check
     * hasSecondsFromMessage to tell an absent field from an explicit 0.
     */
    private final int secondsFromMessage;
    private final boolean hasSecondsFromMessage;

    public int getSecondsFromMessage() { return secondsFromMessage; }

    public boolean hasSecondsFromMessage() { return hasSecondsFromMessage; }

    private static final int fieldNumberSecondsFromMessage = 11;
    /**
     * Optional like secondsFromMessage: an unset recipientId reads as 0, and only hasRecipientId
     * says whether it was present.
     */
    private final int recipientId;
    private final boolean hasRecipientId;

    public int getRecipientId() { return recipientId; }

    public boolean hasRecipientId() { return hasRecipientId; }

    private static final int fieldNumberRecipientId = 12;

    /**
     * Copies the builder's values after checking that every required setter was called; calling a
     * setter with null still counts as set. The exception text lists each required flag, so a
     * builder lacking only gender reports gender:false and true for the rest.
     */
    private ChatMessage(Builder builder) {
        if (!builder.hasMessageId || !builder.hasUserId || !builder.hasUserName || !builder.hasRaceType || !builder.hasGender || !builder.hasLevel || !builder.hasMessage || !builder.hasLatitude || !builder.hasLongitude || !builder.hasIsPrivateMessage) {
            throw new net.jarlehansen.protobuf.javame.UninitializedMessageException("Not all required fields were included (false = not included in message), " + 
             " messageId:" + builder.hasMessageId +  " userId:" + builder.hasUserId +  " userName:" + builder.hasUserName +  " raceType:" + builder.hasRaceType +  " gender:" + builder.hasGender +  " level:" + builder.hasLevel +  " message:" + builder.hasMessage +  " latitude:" + builder.hasLatitude +  " longitude:" + builder.hasLongitude +  " isPrivateMessage:" + builder.hasIsPrivateMessage 
            );
        }
        messageId = builder.messageId;
        userId = builder.userId;
        userName = builder.userName;
        raceType = builder.raceType;
        gender = builder.gender;
        level = builder.level;
        message = builder.message;
        latitude = builder.latitude;
        longitude = builder.longitude;
        isPrivateMessage = builder.isPrivateMessage;
        // Each optional value is copied together with its flag so the has-method and the getter
        // stay in step.
        secondsFromMessage = builder.secondsFromMessage;
        hasSecondsFromMessage = builder.hasSecondsFromMessage;
        recipientId = builder.recipientId;
        hasRecipientId = builder.hasRecipientId;
    }

    /**
     * Prints required fields every time and the two optional ones only when their flags are set;
     * the nested raceType and gender appear through their own toString.
     */
    public String toString() {
        String retValue = "";
        retValue = retValue + getClass().getName() + "(";
        retValue = retValue + "messageId = " + messageId + "   ";
        retValue = retValue + "userId = " + userId + "   ";
        retValue = retValue + "userName = " + userName + "   ";
        retValue = retValue + "raceType = " + raceType + "   ";
        retValue = retValue + "gender = " + gender + "   ";
        retValue = retValue + "level = " + level + "   ";
        retValue = retValue + "message = " + message + "   ";
        retValue = retValue + "latitude = " + latitude + "   ";
        retValue = retValue + "longitude = " + longitude + "   ";
        retValue = retValue + "isPrivateMessage = " + isPrivateMessage + "   ";
        if (hasSecondsFromMessage) {  retValue = retValue + "secondsFromMessage = " + secondsFromMessage + "   "; }
        if (hasRecipientId) {  retValue = retValue + "recipientId = " + recipientId + "   "; }
        retValue = retValue + ")";
        return retValue;
    }

    /**
     * Returns the encoded byte count of this message's fields, which must equal what writeFields
     * emits because that count becomes the length prefix when this message is embedded. Scalars
     * are sized here with literal field numbers, the two sub-messages are added by
     * computeNestedMessageSize, and unset optionals add nothing, e.g. a message without
     * recipientId has no field 12 term.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeLongSize(1, messageId);
        totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeIntSize(2, userId);
        totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeStringSize(3, userName);
        totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeIntSize(6, level);
        totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeStringSize(7, message);
        totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeDoubleSize(8, latitude);
        totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeDoubleSize(9, longitude);
        totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeBooleanSize(10, isPrivateMessage);
        if (hasSecondsFromMessage) { totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeIntSize(11, secondsFromMessage); }
        if (hasRecipientId) { totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeIntSize(12, recipientId); }
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    /**
     * Sizes raceType and gender as embedded messages: each term covers the tag, the length prefix
     * and the sub-message body reported by that sub-message's own computeSize.
     */
    private int computeNestedMessageSize() {
        int messageSize = 0;
        messageSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeMessageSize(fieldNumberRaceType, raceType.computeSize());
        messageSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeMessageSize(fieldNumberGender, gender.computeSize());
        return messageSize;
    }

    /**
     * Writes fields in ascending field-number order. Each sub-message goes out as a message header
     * carrying its computeSize length, followed at once by its own fields, so that length and the
     * bytes written must agree or a reader would take later bytes as the wrong tags. Optional
     * fields are written only when their flags are set.
     */
    public void writeFields(net.jarlehansen.protobuf.javame.output.OutputWriter writer) throws java.io.IOException {
        writer.writeLong(1, messageId);
        writer.writeInt(2, userId);
        writer.writeString(3, userName);
        writer.writeMessage(4, raceType.computeSize());
        raceType.writeFields(writer);
        writer.writeMessage(5, gender.computeSize());
        gender.writeFields(writer);
        writer.writeInt(6, level);
        writer.writeString(7, message);
        writer.writeDouble(8, latitude);
        writer.writeDouble(9, longitude);
        writer.writeBoolean(10, isPrivateMessage);
        if (hasSecondsFromMessage) { writer.writeInt(11, secondsFromMessage); }
        if (hasRecipientId) { writer.writeInt(12, recipientId); }
        writer.writeData(); // should always be called as the last data written in this method
    }

    public static Builder newBuilder() { return new Builder(); }
    /**
     * Collects values with one has-flag per field; setters return the builder for chaining, and a
     * repeated call overwrites the earlier value. Each build call makes a new ChatMessage from the
     * builder's current state.
     */
    public static class Builder {
        private boolean hasMessageId = false;
        private long messageId;
        public Builder setMessageId(long messageId) { this.messageId = messageId; this.hasMessageId = true; return this; }
        private boolean hasUserId = false;
        private int userId;
        public Builder setUserId(int userId) { this.userId = userId; this.hasUserId = true; return this; }
        private boolean hasUserName = false;
        private String userName;
        public Builder setUserName(String userName) { this.userName = userName; this.hasUserName = true; return this; }
        private boolean hasRaceType = false;
        private RaceType raceType;
        public Builder setRaceType(RaceType raceType) { this.raceType = raceType; this.hasRaceType = true; return this; }
        private boolean hasGender = false;
        private Gender gender;
        public Builder setGender(Gender gender) { this.gender = gender; this.hasGender = true; return this; }
        private boolean hasLevel = false;
        private int level;
        public Builder setLevel(int level) { this.level = level; this.hasLevel = true; return this; }
        private boolean hasMessage = false;
        private String message;
        public Builder setMessage(String message) { this.message = message; this.hasMessage = true; return this; }
        private boolean hasLatitude = false;
        private double latitude;
        public Builder setLatitude(double latitude) { this.latitude = latitude; this.hasLatitude = true; return this; }
        private boolean hasLongitude = false;
        private double longitude;
        public Builder setLongitude(double longitude) { this.longitude = longitude; this.hasLongitude = true; return this; }
        private boolean hasIsPrivateMessage = false;
        private boolean isPrivateMessage;
        public Builder setIsPrivateMessage(boolean isPrivateMessage) { this.isPrivateMessage = isPrivateMessage; this.hasIsPrivateMessage = true; return this; }
        private boolean hasSecondsFromMessage = false;
        private int secondsFromMessage;
        public Builder setSecondsFromMessage(int secondsFromMessage) { this.secondsFromMessage = secondsFromMessage; this.hasSecondsFromMessage = true; return this; }
        private boolean hasRecipientId = false;
        private int recipientId;
        public Builder setRecipientId(int recipientId) { this.recipientId = recipientId; this.hasRecipientId = true; return this; }

        public ChatMessage build() { return new ChatMessage(this); }
    }

    // When using static parseFrom, set this before parsing it. The reader in parseFields will get it from there
    private static net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler unknownTagHandler = net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl.newInstance();

    /**
     * Reads tags until getNextFieldNumber returns 0 or less, filling a fresh builder. A field
     * populateBuilderWithField does not recognise has its content read by
     * getPreviousTagDataTypeAndReadContent, so the next tag read starts in the right place instead
     * of inside that value. Ends with build, so input lacking a required field throws, e.g. data
     * carrying only fields 1 to 9 fails on isPrivateMessage.
     */
    static ChatMessage parseFields(net.jarlehansen.protobuf.javame.input.InputReader reader) throws java.io.IOException {
        int nextFieldNumber = getNextFieldNumber(reader);

        final ChatMessage.Builder builder = ChatMessage.newBuilder();

        while (nextFieldNumber > 0) {
            if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
                reader.getPreviousTagDataTypeAndReadContent();
            }

            nextFieldNumber = getNextFieldNumber(reader);
        }
        return builder.build();
    }

    /**
     * Shared by the top-level loop in parseFields and the nested RaceType and Gender loops below.
     */
    static int getNextFieldNumber(net.jarlehansen.protobuf.javame.input.InputReader reader) throws java.io.IOException {
        return reader.getNextFieldNumber();
    }

    /**
     * Reads the value for a known field number into the builder and returns true, or returns false
     * without reading anything, leaving the caller to consume that field. Fields 4 and 5 are
     * decoded as embedded messages rather than scalars.
     */
    static boolean populateBuilderWithField(net.jarlehansen.protobuf.javame.input.InputReader reader, Builder builder, int fieldNumber) throws java.io.IOException {
        boolean fieldFound = true;

        switch(fieldNumber) {
            case 1:
                builder.setMessageId(reader.readLong(fieldNumber));
                break;
            case 2:
                builder.setUserId(reader.readInt(fieldNumber));
                break;
            case 3:
                builder.setUserName(reader.readString(fieldNumber));
                break;
            case 4: {
                // readMessages yields the embedded message bytes as a Vector of byte arrays; each
                // is decoded in turn and passed to setRaceType, so when several are present the
                // last one wins.
                java.util.Vector vcRaceType = reader.readMessages(fieldNumber);
                byte[] eachBinData;
                RaceType.Builder builderRaceType;
                boolean boolRaceType;
                int nestedFieldRaceType;

                for (int i=0; i<vcRaceType.size(); i++)
                {
                    eachBinData = (byte[])vcRaceType.elementAt(i);
                    builderRaceType = RaceType.newBuilder();
                    // A separate reader over just these bytes keeps nested tags apart from the
                    // outer input; it is given ChatMessage's static unknownTagHandler, not one
                    // from RaceType.
                    net.jarlehansen.protobuf.javame.input.InputReader innerInputReader = new net.jarlehansen.protobuf.javame.input.InputReader(eachBinData, unknownTagHandler);

                    boolRaceType = true;
                    // Feeds each nested tag to RaceType.populateBuilderWithField and stops at the
                    // first call that returns false.
                    while (boolRaceType) {
                        nestedFieldRaceType = getNextFieldNumber(innerInputReader);
                        boolRaceType = RaceType.populateBuilderWithField(innerInputReader, builderRaceType, nestedFieldRaceType);
                    }
                    eachBinData = null;
                    builder.setRaceType(builderRaceType.build());
                }
                break;
            }
            case 5: {
                java.util.Vector vcGender = reader.readMessages(fieldNumber);
                byte[] eachBinData;
                Gender.Builder builderGender;
                boolean boolGender;
                int nestedFieldGender;

                for (int i=0; i<vcGender.size(); i++)
                {
                    eachBinData = (byte[])vcGender.elementAt(i);
                    builderGender = Gender.newBuilder();
                    // Same nested decoding as for field 4, applied to the Gender sub-message with
                    // the same shared handler; again the last decoded Gender replaces any earlier
                    // one.
                    net.jarlehansen.protobuf.javame.input.InputReader innerInputReader = new net.jarlehansen.protobuf.javame.input.InputReader(eachBinData, unknownTagHandler);

                    boolGender = true;
                    while (boolGender) {
                        nestedFieldGender = getNextFieldNumber(innerInputReader);
                        boolGender = Gender.populateBuilderWithField(innerInputReader, builderGender, nestedFieldGender);
                    }
                    eachBinData = null;
                    builder.setGender(builderGender.build());
                }
                break;
            }
            case 6:
                builder.setLevel(reader.readInt(fieldNumber));
                break;
            case 7:
                builder.setMessage(reader.readString(fieldNumber));
                break;
            case 8:
                builder.setLatitude(reader.readDouble(fieldNumber));
                break;
            case 9:
                builder.setLongitude(reader.readDouble(fieldNumber));
                break;
            case 10:
                builder.setIsPrivateMessage(reader.readBoolean(fieldNumber));
                break;
            case 11:
                builder.setSecondsFromMessage(reader.readInt(fieldNumber));
                break;
            case 12:
                builder.setRecipientId(reader.readInt(fieldNumber));
                break;
            default:
                // A false result makes parseFields read past the unrecognised field instead of
                // storing it.
                fieldFound = false;
                break;
        }

        return fieldFound;
    }

    /**
     * Replaces the handler for all later ChatMessage parses, including their nested readers; a
     * reader already created keeps the handler it was given. The setting is static, so it is
     * shared by every caller in the process.
     */
    public static void setUnknownTagHandler(net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler unknownTagHandler) {
        ChatMessage.unknownTagHandler = unknownTagHandler;
    }

    /**
     * Treats the whole array as one message; parsing stops when the reader reports no further
     * field number.
     */
    public static ChatMessage parseFrom(final byte[] data) throws java.io.IOException {
        return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(data, unknownTagHandler));
    }

    public static ChatMessage parseFrom(final java.io.InputStream inputStream) throws java.io.IOException {
        return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(inputStream, unknownTagHandler));
    }

    /**
     * Reads a length prefix, then limits parsing to that many bytes, so messages written back to
     * back on one stream can be read one call at a time. With a prefix of 12, parseFields sees
     * only the next 12 bytes and the following message's prefix stays unread.
     */
    public static ChatMessage parseDelimitedFrom(final java.io.InputStream inputStream) throws java.io.IOException {
        int limit = net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil.readDelimitedSize(inputStream);
        final java.io.InputStream delimitedInputStream = new net.jarlehansen.protobuf.javame.input.DelimitedInputStream(inputStream, limit);
        return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(delimitedInputStream, unknownTagHandler));
    }
}
