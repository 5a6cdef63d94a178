/*
 * Holds an immutable message of eleven required int values, a user id plus minimum and maximum
 * pairs for attack, head, body, legs and block, and converts it to and from protobuf wire form.
 * Values are gathered in the nested Builder, whose build() rejects the message unless every one of
 * the eleven setters has been called. Serialisation goes through computeSize and writeFields,
 * which emit the fields in field-number order from 1 to 11. Parsing enters through parseFrom or
 * parseDelimitedFrom, which wrap the input in an InputReader using the shared static
 * unknownTagHandler; parseFields then loops over the tags, hands each to populateBuilderWithField
 * and finally calls build().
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

public final class GetAttackAndDefenseResponse extends AbstractOutputWriter {
    /**
     * Wire field numbers; each must be unique and match the other side's schema, since
     * populateBuilderWithField switches on them and computeSize and writeFields tag every value
     * with them.
     */
    private final static int fieldNumberUserId = 1;
    private final static int fieldNumberMinAttack = 2;
    private final static int fieldNumberMaxAttack = 3;
    private final static int fieldNumberMinHead = 4;
    private final static int fieldNumberMaxHead = 5;
    private final static int fieldNumberMinBody = 6;
    private final static int fieldNumberMaxBody = 7;
    private final static int fieldNumberMinLegs = 8;
    private final static int fieldNumberMaxLegs = 9;
    private final static int fieldNumberMinBlock = 10;
    private final static int fieldNumberMaxBlock = 11;

    /**
     * Copied once from the Builder in the constructor and never changed afterwards, so an instance
     * does not change after it is built.
     */
    private final int userId;
    private final int minAttack;
    private final int maxAttack;
    private final int minHead;
    private final int maxHead;
    private final int minBody;
    private final int maxBody;
    private final int minLegs;
    private final int maxLegs;
    private final int minBlock;
    private final int maxBlock;

    /**
     * Static and shared by all parses of this class; it is passed in when each InputReader is
     * created, so setUnknownTagHandler affects only readers created afterwards.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    /**
     * The only way to obtain a Builder, since its constructor is private.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Checks the Builder's has-flags rather than the values, so a field explicitly set to zero
     * counts as present while an unset one does not.
     */
    private GetAttackAndDefenseResponse(Builder builder) {
        if (!builder.hasUserId || !builder.hasMinAttack || !builder.hasMaxAttack 
            	|| !builder.hasMinHead || !builder.hasMaxHead
            || !builder.hasMinBody || !builder.hasMaxBody
            || !builder.hasMinLegs || !builder.hasMaxLegs
            || !builder.hasMinBlock || !builder.hasMaxBlock) {
            // The message lists every flag so a caller can see which fields were missing; for
            // example a builder on which only setUserId(7) was called reports userId:true and
            // false for the other ten.
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
                    " userId:" + builder.hasUserId + " minAttack:" + builder.hasMinAttack 
                    + " maxAttack:" + builder.hasMaxAttack 
                    + " minHead:" + builder.hasMinHead + " maxHead:" + builder.hasMaxHead
                    + " minBody:" + builder.hasMinBody + " maxBody:" + builder.hasMaxBody
                    + " minLegs:" + builder.hasMinLegs + " maxLegs:" + builder.hasMaxLegs
                    + " minBlock:" + builder.hasMinBlock + " maxBlock:" + builder.hasMaxBlock);
        }
        // Reached only when all eleven flags are true, so no default zero from an unset Builder
        // field can end up in the message.
        this.userId = builder.userId;
        this.minAttack = builder.minAttack;
        this.maxAttack = builder.maxAttack;
        this.minHead = builder.minHead;
        this.maxHead = builder.maxHead;
        this.minBody = builder.minBody;
        this.maxBody = builder.maxBody;
        this.minLegs = builder.minLegs;
        this.maxLegs = builder.maxLegs;
        this.minBlock = builder.minBlock;
        this.maxBlock = builder.maxBlock;
    }

    /**
     * Plain accessors; each returns a value that was explicitly set on the Builder, because the
     * constructor rejects unset fields.
     */
    public int getUserId() {
        return this.userId;
    }

    public int getMinAttack() {
        return this.minAttack;
    }

    public int getMaxAttack() {
        return this.maxAttack;
    }

    public int getMinHead() {
        return this.minHead;
    }

    public int getMaxHead() {
        return this.maxHead;
    }

    public int getMinBody() {
        return this.minBody;
    }

    public int getMaxBody() {
        return this.maxBody;
    }
    
    public int getMinLegs() {
        return this.minLegs;
    }

    public int getMaxLegs() {
        return this.maxLegs;
    }

    public int getMinBlock() {
        return this.minBlock;
    }

    public int getMaxBlock() {
        return this.maxBlock;
    }


    /**
     * Builds a debug string by concatenation, for example
     * com.evdarix.tq.protocol.GetAttackAndDefenseResponse(userId = 7   minAttack = 1   ...
     * maxBlock = 9   ), with three spaces after each value.
     */
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "userId = " + userId + "   ";
        retValue += "minAttack = " + minAttack + "   ";
        retValue += "maxAttack = " + maxAttack + "   ";
        retValue += "minHead = " + minHead + "   ";
        retValue += "maxHead = " + maxHead + "   ";
        retValue += "minBody = " + minBody + "   ";
        retValue += "maxBody = " + maxBody + "   ";
        retValue += "minLegs = " + minLegs + "   ";
        retValue += "maxLegs = " + maxLegs + "   ";
        retValue += "minBlock = " + minBlock + "   ";
        retValue += "maxBlock = " + maxBlock + "   ";
        retValue += ")";
        return retValue;
    }

    /**
    * Compute the sizes of all fields.
    */
    public int computeSize() {
        // Sums the encoded size of each field; the field numbers and the int size routine must
        // match those used in writeFields or the size and the written bytes would disagree. With
        // standard protobuf varint encoding a field number from 1 to 15 and a value from 0 to 127
        // take two bytes, so eleven such small values give 22.
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMinAttack, minAttack);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxAttack, maxAttack);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMinHead, minHead);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxHead, maxHead);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMinBody, minBody);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxBody, maxBody);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMinLegs, minLegs);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxLegs, maxLegs);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMinBlock, minBlock);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxBlock, maxBlock);
        // Adds zero, since computeNestedMessageSize has no message-typed fields to count in this
        // class.
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    /**
    * Precompute all nested messages sizes.
    */
    private int computeNestedMessageSize() {
        int nestedMessagesSize = 0;
        return nestedMessagesSize;
    }

    /**
    * Write all fields to the given OutputWriter.
    */
    public void writeFields(OutputWriter writer) throws IOException {
        // Writes every field unconditionally, in field-number order, with the same numbers and int
        // type that computeSize used.
        writer.writeInt(fieldNumberUserId, userId);
        writer.writeInt(fieldNumberMinAttack, minAttack);
        writer.writeInt(fieldNumberMaxAttack, maxAttack);
        writer.writeInt(fieldNumberMinHead, minHead);
        writer.writeInt(fieldNumberMaxHead, maxHead);
        writer.writeInt(fieldNumberMinBody, minBody);
        writer.writeInt(fieldNumberMaxBody, maxBody);
        writer.writeInt(fieldNumberMinLegs, minLegs);
        writer.writeInt(fieldNumberMaxLegs, maxLegs);
        writer.writeInt(fieldNumberMinBlock, minBlock);
        writer.writeInt(fieldNumberMaxBlock, maxBlock);
        // Called only after all eleven fields have been passed to the writer.
        writer.writeData();
    }

    /**
    * Parse all fields found in the given InputReader.
    */
    static GetAttackAndDefenseResponse parseFields(InputReader reader) throws IOException {
        // Reads the first field number before creating the Builder; a non-positive number ends the
        // loop at once, and build() then throws because no required field was set.
        int nextFieldNumber = getNextFieldNumber(reader);
        Builder builder = newBuilder();
        while (nextFieldNumber > 0) {
            boolean isValidTag = populateBuilderWithField(reader, builder, nextFieldNumber);
            // A false result means the number is not one of 1 to 11;
            // getPreviousTagDataTypeAndReadContent is then called for that tag before the next
            // field number is read, so an unknown field does not end the parse.
            if (!isValidTag) {
                reader.getPreviousTagDataTypeAndReadContent();
            }
            nextFieldNumber = getNextFieldNumber(reader);
        }
        // Throws UninitializedMessageException if any of the eleven fields never appeared in the
        // input; a field seen twice keeps its last value because each setter overwrites.
        return builder.build();
    }

    /**
    * Wrapper for InputReader.getNextFieldNumber().
    */
    static int getNextFieldNumber(InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }

    /**
    * Populate the Builder with the next field.
    */
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
        // Reads one int for a known field number and stores it in the Builder; for any other
        // number it returns false without reading, leaving that tag to the caller.
        boolean parsed = true;
        switch (fieldNumber) {
            case fieldNumberUserId:
                builder.setUserId(reader.readInt(fieldNumberUserId));
                break;
            case fieldNumberMinAttack:
                builder.setMinAttack(reader.readInt(fieldNumberMinAttack));
                break;
            case fieldNumberMaxAttack:
                builder.setMaxAttack(reader.readInt(fieldNumberMaxAttack));
                break;
            case fieldNumberMinHead:
                builder.setMinHead(reader.readInt(fieldNumberMinHead));
                break;
            case fieldNumberMaxHead:
                builder.setMaxHead(reader.readInt(fieldNumberMaxHead));
                break;
            case fieldNumberMinBody:
                builder.setMinBody(reader.readInt(fieldNumberMinBody));
                break;
            case fieldNumberMaxBody:
                builder.setMaxBody(reader.readInt(fieldNumberMaxBody));
                break;
            case fieldNumberMinLegs:
                builder.setMinLegs(reader.readInt(fieldNumberMinLegs));
                break;
            case fieldNumberMaxLegs:
                builder.setMaxLegs(reader.readInt(fieldNumberMaxLegs));
                break;
            case fieldNumberMinBlock:
                builder.setMinBlock(reader.readInt(fieldNumberMinBlock));
                break;
            case fieldNumberMaxBlock:
                builder.setMaxBlock(reader.readInt(fieldNumberMaxBlock));
                break;

            default:
                parsed = false;
        }
        return parsed;
    }

    /**
    * Set a different unknownTagHandler than the default one.
    * Can be used to handle received tags that's not specified in the .proto file.
    */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        // Static, so this changes the handler for every later parse of this class, not just the
        // next one.
        GetAttackAndDefenseResponse.unknownTagHandler = unknownTagHandler;
    }

    /**
    * Parse the given byte array and returns the resulting object.
    */
    public static GetAttackAndDefenseResponse parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    /**
    * Parse the given InputStream and returns the resulting object.
    */
    public static GetAttackAndDefenseResponse parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /**
    * Parse the next delimited Object from the given InputStream and return the resulting object.
    */
    public static GetAttackAndDefenseResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        // Reads the size prefix first, so the prefix is not parsed as a field, then passes that
        // size to DelimitedInputStream for the reader to parse from.
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedSize), unknownTagHandler));
    }

    /**
     * Mutable collector of field values; each value has a matching has-flag that build() checks,
     * so presence is tracked apart from the value itself.
     */
    public static class Builder {
        private int userId;
        private int minAttack;
        private int maxAttack;
        private int minHead;
        private int maxHead;
        private int minBody;
        private int maxBody;
        private int minLegs;
        private int maxLegs;
        private int minBlock;
        private int maxBlock;

        /**
         * Flags start false and are set only by the matching setter; a zero value therefore still
         * counts as set once its setter has run.
         */
        private boolean hasUserId = false;
        private boolean hasMinAttack = false;
        private boolean hasMaxAttack = false;
        private boolean hasMinHead = false;
        private boolean hasMaxHead = false;
        private boolean hasMinBody = false;
        private boolean hasMaxBody = false;
        private boolean hasMinLegs = false;
        private boolean hasMaxLegs = false;
        private boolean hasMinBlock = false;
        private boolean hasMaxBlock = false;

        private Builder() {
        }

        /**
         * Setters return this so calls can be chained, for example
         * newBuilder().setUserId(7).setMinAttack(1).
         */
        public Builder setUserId(int userId) {
            this.userId = userId;
            hasUserId = true;
            return this;
        }

        public Builder setMinAttack(int minAttack) {
            this.minAttack = minAttack;
            hasMinAttack = true;
            return this;
        }

        public Builder setMaxAttack(int maxAttack) {
            this.maxAttack = maxAttack;
            hasMaxAttack = true;
            return this;
        }

        public Builder setMinHead(int minHead) {
            this.minHead = minHead;
            hasMinHead = true;
            return this;
        }

        public Builder setMaxHead(int maxHead) {
            this.maxHead = maxHead;
            hasMaxHead = true;
            return this;
        }

        public Builder setMinBody(int minBody) {
            this.minBody = minBody;
            hasMinBody = true;
            return this;
        }

        public Builder setMaxBody(int maxBody) {
            this.maxBody = maxBody;
            hasMaxBody = true;
            return this;
        }

        public Builder setMinLegs(int minLegs) {
            this.minLegs = minLegs;
            hasMinLegs = true;
            return this;
        }

        public Builder setMaxLegs(int maxLegs) {
            this.maxLegs = maxLegs;
            hasMaxLegs = true;
            return this;
        }

        public Builder setMinBlock(int minBlock) {
            this.minBlock = minBlock;
            hasMinBlock = true;
            return this;
        }

        public Builder setMaxBlock(int maxBlock) {
            this.maxBlock = maxBlock;
            hasMaxBlock = true;
            return this;
        }

        /**
         * Each call creates a new message from the current int values, so the Builder can be
         * changed afterwards without affecting messages already built.
         */
        public GetAttackAndDefenseResponse build() {
            return new GetAttackAndDefenseResponse(this);
        }
    }

}
