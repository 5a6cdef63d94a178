/*
 * Holds one immutable achievement update with five required and five optional fields, and turns it
 * into and out of the protocol buffers wire format through the javame library. A Builder collects
 * each value beside a has flag, and the private constructor rejects a builder that lacks any
 * required field. Reading goes from parseFrom or parseDelimitedFrom into parseFields, which wraps
 * the input in an InputReader that uses the shared static unknown-tag handler. parseFields then
 * reads field numbers and hands each one to populateBuilderWithField until input ends, and finally
 * calls build(). Writing depends on computeSize and writeFields emitting the same fields in
 * field-number order, with optional fields only when their flag is set.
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

public final class UpdateUserAchv extends AbstractOutputWriter {
    /**
     * Shared by every parse of this class: the parse methods read it when they create their
     * InputReader, so setUnknownTagHandler changes how unknown fields are handled for all later
     * parses, on any thread.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    /**
     * Field numbers 1 to 10 are the wire tags; being compile-time constants lets
     * populateBuilderWithField use them as switch cases, and renumbering one makes data written
     * under the old number decode into the wrong field.
     */
    private static final int fieldNumberAchvId = 1;
    private final int achvId;
    private static final int fieldNumberIsActivatedOnServer = 2;
    private final boolean isActivatedOnServer;
    private static final int fieldNumberProgress = 3;
    private final int progress;
    private static final int fieldNumberTasksProgress = 4;
    private final String tasksProgress;
    private static final int fieldNumberAmount = 5;
    private final int amount;
    private static final int fieldNumberXp = 6;
    private final int xp;
    /**
     * Each optional field has a has flag; when the flag is false the value is 0 (the Java default
     * carried over from the Builder), and the field is left out of toString, computeSize and
     * writeFields.
     */
    private final boolean hasXp;
    private static final int fieldNumberGold = 7;
    private final int gold;
    private final boolean hasGold;
    private static final int fieldNumberGems = 8;
    private final int gems;
    private final boolean hasGems;
    private static final int fieldNumberNextActiveAchvId = 9;
    private final int nextActiveAchvId;
    private final boolean hasNextActiveAchvId;
    private static final int fieldNumberNextActiveAchvAmount = 10;
    private final int nextActiveAchvAmount;
    private final boolean hasNextActiveAchvAmount;

    public static Builder newBuilder() {
        return new Builder();
    }
    /**
     * Only build() reaches this constructor. All five required flags are tested together so the
     * exception reports every one; e.g. a builder given only achvId and progress reports
     * "achvId:true isActivatedOnServer:false progress:true tasksProgress:false amount:false".
     * Optional fields are not checked.
     */
    private UpdateUserAchv(Builder builder)
    {
        if (!builder.hasAchvId || !builder.hasIsActivatedOnServer || !builder.hasProgress || !builder.hasTasksProgress || !builder.hasAmount) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + 
                    " achvId:" + builder.hasAchvId + 
                    " isActivatedOnServer:" + builder.hasIsActivatedOnServer + 
                    " progress:" + builder.hasProgress + 
                    " tasksProgress:" + builder.hasTasksProgress + 
                    " amount:" + builder.hasAmount);
        }

        // Values and flags are copied out, so later setter calls on the same builder do not change
        // an already built message.
        this.achvId = builder.achvId;
        this.isActivatedOnServer = builder.isActivatedOnServer;
        this.progress = builder.progress;
        this.tasksProgress = builder.tasksProgress;
        this.amount = builder.amount;
        this.xp = builder.xp;
        this.hasXp = builder.hasXp;
        this.gold = builder.gold;
        this.hasGold = builder.hasGold;
        this.gems = builder.gems;
        this.hasGems = builder.hasGems;
        this.nextActiveAchvId = builder.nextActiveAchvId;
        this.hasNextActiveAchvId = builder.hasNextActiveAchvId;
        this.nextActiveAchvAmount = builder.nextActiveAchvAmount;
        this.hasNextActiveAchvAmount = builder.hasNextActiveAchvAmount;
    }

    public int getAchvId() {
        return achvId;
    }

    public boolean getIsActivatedOnServer() {
        return isActivatedOnServer;
    }

    public int getProgress() {
        return progress;
    }

    public String getTasksProgress() {
        return tasksProgress;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * Returns 0 when xp was never set; use hasXp to tell an absent value from a real zero. The
     * other optional getters behave the same way.
     */
    public int getXp() {
        return xp;
    }
    public boolean hasXp() {
        return hasXp;
    }

    public int getGold() {
        return gold;
    }
    public boolean hasGold() {
        return hasGold;
    }

    public int getGems() {
        return gems;
    }
    public boolean hasGems() {
        return hasGems;
    }

    public int getNextActiveAchvId() {
        return nextActiveAchvId;
    }
    public boolean hasNextActiveAchvId() {
        return hasNextActiveAchvId;
    }

    public int getNextActiveAchvAmount() {
        return nextActiveAchvAmount;
    }
    public boolean hasNextActiveAchvAmount() {
        return hasNextActiveAchvAmount;
    }

    @Override
    public String toString() {
        // Required fields are always printed, and optional ones only when their has flag is set;
        // each entry ends with three spaces.
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "achvId = " + this.achvId + "   ";
        retValue += "isActivatedOnServer = " + this.isActivatedOnServer + "   ";
        retValue += "progress = " + this.progress + "   ";
        retValue += "tasksProgress = " + this.tasksProgress + "   ";
        retValue += "amount = " + this.amount + "   ";
        if (hasXp) retValue += "xp = " + this.xp + "   ";
        if (hasGold) retValue += "gold = " + this.gold + "   ";
        if (hasGems) retValue += "gems = " + this.gems + "   ";
        if (hasNextActiveAchvId) retValue += "nextActiveAchvId = " + this.nextActiveAchvId + "   ";
        if (hasNextActiveAchvAmount) retValue += "nextActiveAchvAmount = " + this.nextActiveAchvAmount + "   ";
        retValue += ")";
        return retValue;
    }

    @Override
    public int computeSize()
    {
        // The total must match what writeFields emits, field for field and under the same has
        // conditions, since it stands for the encoded byte count; a field added to one method but
        // not the other makes size and output disagree.
        int totalSize = 0;

        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberAchvId, this.achvId);
        totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberIsActivatedOnServer, this.isActivatedOnServer);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberProgress, this.progress);
        totalSize += ComputeSizeUtil.computeStringSize(fieldNumberTasksProgress, this.tasksProgress);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberAmount, this.amount);
        if (hasXp) {
            totalSize += ComputeSizeUtil.computeIntSize(fieldNumberXp, this.xp);
        }
        if (hasGold) {
            totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGold, this.gold);
        }
        if (hasGems) {
            totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGems, this.gems);
        }
        if (hasNextActiveAchvId) {
            totalSize += ComputeSizeUtil.computeIntSize(fieldNumberNextActiveAchvId, this.nextActiveAchvId);
        }
        if (hasNextActiveAchvAmount) {
            totalSize += ComputeSizeUtil.computeIntSize(fieldNumberNextActiveAchvAmount, this.nextActiveAchvAmount);
        }
        // No field of this message is a nested message, so this adds zero.
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize()
    {
        int totalSize = 0;

        return totalSize;
    }

    @Override
    public void writeFields(OutputWriter output) throws IOException
    {
        // Fields are written in ascending field-number order: the required ones unconditionally,
        // the optional ones only when flagged.
        output.writeInt(fieldNumberAchvId, this.achvId);
        output.writeBoolean(fieldNumberIsActivatedOnServer, this.isActivatedOnServer);
        output.writeInt(fieldNumberProgress, this.progress);
        output.writeString(fieldNumberTasksProgress, this.tasksProgress);
        output.writeInt(fieldNumberAmount, this.amount);
        if (hasXp) {
            output.writeInt(fieldNumberXp, this.xp);
        }
        if (hasGold) {
            output.writeInt(fieldNumberGold, this.gold);
        }
        if (hasGems) {
            output.writeInt(fieldNumberGems, this.gems);
        }
        if (hasNextActiveAchvId) {
            output.writeInt(fieldNumberNextActiveAchvId, this.nextActiveAchvId);
        }
        if (hasNextActiveAchvAmount) {
            output.writeInt(fieldNumberNextActiveAchvAmount, this.nextActiveAchvAmount);
        }

        output.writeData();
    }

    /**
     * Reads field numbers until the reader returns one that is not positive, which ends the
     * message. A field number that appears twice overwrites the earlier value, because the setters
     * only assign. If a required field never arrived, build() throws
     * UninitializedMessageException, so no partial message is returned.
     */
    static UpdateUserAchv parseFields(InputReader input) throws IOException
    {
        int nextTag = getNextFieldNumber(input);
        Builder builder = newBuilder();

        while (nextTag > 0) {
            boolean handled = populateBuilderWithField(input, builder, nextTag);
            if (!handled) {
                // For an unrecognised field number, the reader is asked to read that field's
                // content, so the next getNextFieldNumber starts at the following field rather
                // than inside this one's data.
                input.getPreviousTagDataTypeAndReadContent();
            }
            nextTag = getNextFieldNumber(input);
        }

        return builder.build();
    }
    
    static int getNextFieldNumber(InputReader input) throws IOException
    {
        return input.getNextFieldNumber();
    }
    
    /**
     * Returns false only for field numbers outside 1 to 10, leaving the caller to skip them; known
     * fields go through the matching setter, which also raises its has flag.
     */
    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException
    {
        boolean fieldFound = true;
        
        switch (fieldNumber) {
            case fieldNumberAchvId:
                builder.setAchvId(input.readInt(fieldNumber));
                break;

            case fieldNumberIsActivatedOnServer:
                builder.setIsActivatedOnServer(input.readBoolean(fieldNumber));
                break;

            case fieldNumberProgress:
                builder.setProgress(input.readInt(fieldNumber));
                break;

            case fieldNumberTasksProgress:
                builder.setTasksProgress(input.readString(fieldNumber));
                break;

            case fieldNumberAmount:
                builder.setAmount(input.readInt(fieldNumber));
                break;

            case fieldNumberXp:
                builder.setXp(input.readInt(fieldNumber));
                break;

            case fieldNumberGold:
                builder.setGold(input.readInt(fieldNumber));
                break;

            case fieldNumberGems:
                builder.setGems(input.readInt(fieldNumber));
                break;

            case fieldNumberNextActiveAchvId:
                builder.setNextActiveAchvId(input.readInt(fieldNumber));
                break;

            case fieldNumberNextActiveAchvAmount:
                builder.setNextActiveAchvAmount(input.readInt(fieldNumber));
                break;

            default:
                fieldFound = false;
        }

        return fieldFound;
    }

    /**
     * Replaces the handler for every later parse of this class; a parse already running keeps the
     * InputReader it built.
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknowTagHandler)
    {
        UpdateUserAchv.unknownTagHandler = unknowTagHandler;
    }

    public static UpdateUserAchv parseFrom(byte[] byteArray) throws IOException
    {
        return parseFields(new InputReader(byteArray, unknownTagHandler));
    }
    
    public static UpdateUserAchv parseFrom(InputStream inputStream) throws IOException
    {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /**
     * Reads a length prefix and then parses only that many bytes, so several messages written one
     * after another can be read from one stream in turn.
     */
    public static UpdateUserAchv parseDelimitedFrom(InputStream inputStream) throws IOException
    {
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedSize), unknownTagHandler));
    }

    /**
     * Uses a builder-pattern for creating a {@link UpdateUserAchv}.<br>
     * <br>
     */
    public static class Builder
    {
        /**
         * Each value sits beside a has flag that its setter raises; the flags decide whether
         * required fields count as present and which optional fields are written.
         */
        private int achvId;
        private boolean hasAchvId = false;
        private boolean isActivatedOnServer;
        private boolean hasIsActivatedOnServer = false;
        private int progress;
        private boolean hasProgress = false;
        private String tasksProgress;
        private boolean hasTasksProgress = false;
        private int amount;
        private boolean hasAmount = false;
        private int xp;
        private boolean hasXp = false;
        private int gold;
        private boolean hasGold = false;
        private int gems;
        private boolean hasGems = false;
        private int nextActiveAchvId;
        private boolean hasNextActiveAchvId = false;
        private int nextActiveAchvAmount;
        private boolean hasNextActiveAchvAmount = false;

        private Builder()
        {
        }

        public Builder setAchvId(int achvId) {
            this.achvId = achvId;
            hasAchvId = true;
            return this;
        }

        public Builder setIsActivatedOnServer(boolean isActivatedOnServer) {
            this.isActivatedOnServer = isActivatedOnServer;
            hasIsActivatedOnServer = true;
            return this;
        }

        public Builder setProgress(int progress) {
            this.progress = progress;
            hasProgress = true;
            return this;
        }

        /**
         * The flag is raised even for null, so a null tasksProgress still passes the required
         * check in the constructor.
         */
        public Builder setTasksProgress(String tasksProgress) {
            this.tasksProgress = tasksProgress;
            hasTasksProgress = true;
            return this;
        }

        public Builder setAmount(int amount) {
            this.amount = amount;
            hasAmount = true;
            return this;
        }

        /**
         * Passing 0 still marks xp as present, so it is written and printed; only a never-called
         * setter leaves it out.
         */
        public Builder setXp(int xp) {
            this.xp = xp;
            this.hasXp = true;
            return this;
        }

        public Builder setGold(int gold) {
            this.gold = gold;
            this.hasGold = true;
            return this;
        }

        public Builder setGems(int gems) {
            this.gems = gems;
            this.hasGems = true;
            return this;
        }

        public Builder setNextActiveAchvId(int nextActiveAchvId) {
            this.nextActiveAchvId = nextActiveAchvId;
            this.hasNextActiveAchvId = true;
            return this;
        }

        public Builder setNextActiveAchvAmount(int nextActiveAchvAmount) {
            this.nextActiveAchvAmount = nextActiveAchvAmount;
            this.hasNextActiveAchvAmount = true;
            return this;
        }


        /**
         * Can be called more than once; each call checks the flags again and makes a new message
         * from the builder's current values.
         */
        public UpdateUserAchv build()
        {
            return new UpdateUserAchv(this);
        }
    }
}
