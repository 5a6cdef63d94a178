/*
 * Describes a spell with four optional int fields (maximum level, energy cost, duration, casting
 * time), a required nested SpellType message and a required int opValue. It converts them to and
 * from the protobuf wire format with the javame protobuf library. The immutable object keeps a
 * has-flag for each optional field, so toString, computeSize and writeFields include only fields
 * that were set, while the required ones are always sized and written. Builder gathers values and
 * flags, and the private constructor throws UninitializedMessageException unless spellType and
 * opValue were set. Parsing decodes field 5 by filling a SpellType builder with SpellType's own
 * field handler.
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

public final class SpellInfo extends AbstractOutputWriter
{
    /**
     * Field numbers matched in populateBuilderWithField; computeSize and writeFields repeat them
     * as literals, so both places must change together.
     */
    private static final int fieldNumberMaximumLevel = 1;
    private static final int fieldNumberEnergyCost = 2;
    private static final int fieldNumberDuration = 3;
    private static final int fieldNumberCastingTime = 4;
    private static final int fieldNumberSpellType = 5;
    private static final int fieldNumberOpValue = 6;

    /**
     * Used for the outer reader and also for each nested reader built while decoding field 5.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    /**
     * Optional fields are paired with has-flags because an unset field and one sent as zero would
     * otherwise look the same; spellType and opValue need no flag since the constructor requires
     * them.
     */
    private final int maximumLevel;
    private final boolean hasMaximumLevel;
    private final int energyCost;
    private final boolean hasEnergyCost;
    private final int duration;
    private final boolean hasDuration;
    private final int castingTime;
    private final boolean hasCastingTime;
    private final SpellType spellType;
    private final int opValue;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    /**
     * Only spellType and opValue are checked; the optional values and their flags are copied as
     * they stand, so an unset optional keeps its default of zero with a false flag.
     */
    private SpellInfo(Builder builder)
    {
        if(!(builder.hasSpellType && builder.hasOpValue))
        {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                    + " spellType:" + builder.hasSpellType +
                    " opValue:" + builder.hasOpValue);
        }

        maximumLevel = builder.maximumLevel;
        hasMaximumLevel = builder.hasMaximumLevel;
        energyCost = builder.energyCost;
        hasEnergyCost = builder.hasEnergyCost;
        duration = builder.duration;
        hasDuration = builder.hasDuration;
        castingTime = builder.castingTime;
        hasCastingTime = builder.hasCastingTime;
        spellType = builder.spellType;
        opValue = builder.opValue;
    }

    public int getMaximumLevel()
    {
        return maximumLevel;
    }

    public boolean hasMaximumLevel()
    {
        return hasMaximumLevel;
    }

    public int getEnergyCost()
    {
        return energyCost;
    }

    public boolean hasEnergyCost()
    {
        return hasEnergyCost;
    }

    public int getDuration()
    {
        return duration;
    }

    public boolean hasDuration()
    {
        return hasDuration;
    }

    public int getCastingTime()
    {
        return castingTime;
    }

    public boolean hasCastingTime()
    {
        return hasCastingTime;
    }

    public SpellType getSpellType()
    {
        return spellType;
    }

    public int getOpValue()
    {
        return opValue;
    }

    /**
     * Omits each optional field whose flag is false; spellType is printed through its own
     * toString.
     */
    public String toString()
    {
        String retValue = "";
        
        retValue += this.getClass().getName() + "(";
        if(hasMaximumLevel)
        {
            retValue += "maximumLevel = " + maximumLevel + "   ";
        }
        if(hasEnergyCost)
        {
            retValue += "energyCost = " + energyCost + "   ";
        }
        if(hasDuration)
        {
            retValue += "duration = " + duration + "   ";
        }
        if(hasCastingTime)
        {
            retValue += "castingTime = " + castingTime + "   ";
        }
        retValue += "spellType = " + spellType + "   ";
        retValue += "opValue = " + opValue + "   ";
        retValue += ")";
        
        return retValue;
    }
    
    /**
     * Optional fields count only when flagged. For example, with only duration set, the total is
     * the sizes of fields 3 and 6 plus the nested field 5 from computeNestedMessageSize.
     */
    public int computeSize()
    {
        int totalSize = 0;
        
        if(hasMaximumLevel)
        {
            totalSize += ComputeSizeUtil.computeIntSize(1, maximumLevel);
        }
        if(hasEnergyCost)
        {
            totalSize += ComputeSizeUtil.computeIntSize(2, energyCost);
        }
        if(hasDuration)
        {
            totalSize += ComputeSizeUtil.computeIntSize(3, duration);
        }
        if(hasCastingTime)
        {
            totalSize += ComputeSizeUtil.computeIntSize(4, castingTime);
        }
        totalSize += ComputeSizeUtil.computeIntSize(6, opValue);

        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    /**
     * Sizes field 5 by passing spellType.computeSize() to computeMessageSize, which accounts for
     * the nested bytes under tag 5; spellType cannot be missing because the constructor requires
     * it.
     */
    private int computeNestedMessageSize()
    {
        int messageSize = 0;
        
        messageSize += ComputeSizeUtil.computeMessageSize(5, spellType.computeSize());

        return messageSize;
    }

    /**
     * Writes fields in number order, skipping unflagged optionals. Field 5 is a header carrying
     * spellType's size, followed by spellType writing its own fields into the same writer, so that
     * size must equal what spellType.writeFields emits.
     */
    public void writeFields(OutputWriter writer) throws IOException
    {
        if (hasMaximumLevel)
        {
            writer.writeInt(1, maximumLevel);
        }

        if (hasEnergyCost)
        {
            writer.writeInt(2, energyCost);
        }

        if (hasDuration)
        {
            writer.writeInt(3, duration);
        }

        if (hasCastingTime)
        {
            writer.writeInt(4, castingTime);
        }

        writer.writeMessage(5, spellType.computeSize());
        spellType.writeFields(writer);

        writer.writeInt(6, opValue);

        writer.writeData();
    }

    /**
     * Same tag loop as the other messages: unknown fields are skipped, repeated fields keep the
     * last value, and build() throws if spellType or opValue never arrived.
     */
    static SpellInfo parseFields(InputReader reader) throws IOException
    {
        int nextFieldNumber = getNextFieldNumber(reader);
        Builder builder = newBuilder();
        while (nextFieldNumber > 0)
        {
            boolean fieldFound = populateBuilderWithField(reader, builder, nextFieldNumber);
            if (!fieldFound)
            {
                // Skip the content of an unknown field
                reader.getPreviousTagDataTypeAndReadContent();
            }

            nextFieldNumber = getNextFieldNumber(reader);
        }

        return builder.build();
    }

    
    static int getNextFieldNumber(InputReader reader) throws IOException
    {
        int nextFieldNumber = reader.getNextFieldNumber();
        return nextFieldNumber;
    }

    /**
     * Returns false only through the default branch, i.e. for numbers outside 1 to 6, so
     * parseFields skips their content.
     */
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int nextFieldNumber) throws IOException
    {
        boolean fieldFound = true;
        switch(nextFieldNumber)
        {
            case fieldNumberMaximumLevel:
                builder.setMaximumLevel(reader.readInt(nextFieldNumber));
            	break;
            case fieldNumberEnergyCost:
                builder.setEnergyCost(reader.readInt(nextFieldNumber));
            	break;
            case fieldNumberDuration:
                builder.setDuration(reader.readInt(nextFieldNumber));
            	break;
            case fieldNumberCastingTime:
                builder.setCastingTime(reader.readInt(nextFieldNumber));
            	break;
            case fieldNumberSpellType:
                // Extract message
                Vector vcSpellType = reader.readMessages(fieldNumberSpellType);
                // readMessages returns a Vector of raw byte arrays for field 5; each element is
                // decoded on its own and passed to setSpellType, so when several appear the last
                // one is kept.
                for (int i = 0; i < vcSpellType.size(); ++i)
                {
                    byte[] eachBinData = (byte[])vcSpellType.elementAt(i);
                    // Build message
                    SpellType.Builder builderSpellType = SpellType.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolSpellType = true;
                    // Reads nested tags until SpellType.populateBuilderWithField returns false on
                    // a field number it does not handle, which also covers the number returned at
                    // the end of the nested bytes.
                    while (boolSpellType)
                    {
                        int nestedFieldSpellType = getNextFieldNumber(innerInputReader);
                        boolSpellType = SpellType.populateBuilderWithField(innerInputReader, builderSpellType, nestedFieldSpellType);
                    }
                    // Clears the local reference to the element's bytes once they are decoded.
                    eachBinData = null;
                    builder.setSpellType(builderSpellType.build());
                }
            	break;
            case fieldNumberOpValue:
                builder.setOpValue(reader.readInt(nextFieldNumber));
            	break;
            default:
                fieldFound = false;
        }
        return fieldFound;
    }
    
    /**
     * Affects later parses of this class, including the nested readers created for field 5.
     */
    public static void setUnknownTagHandler(UnknownTagHandler newUnknownTagHandler)
    {
        unknownTagHandler = newUnknownTagHandler;
    }

    public static SpellInfo parseFrom(byte[] message) throws IOException
    {
        InputReader reader = new InputReader(message, unknownTagHandler);
        return SpellInfo.parseFields(reader);
    }

    public static SpellInfo parseFrom(InputStream inputStream) throws IOException
    {
        InputReader reader = new InputReader(inputStream, unknownTagHandler);
        return SpellInfo.parseFields(reader);
    }

    /**
     * Reads the size prefix and confines parsing to that many bytes, leaving the rest of the
     * stream for the caller.
     */
    public static SpellInfo parseDelimitedFrom(InputStream inputStream) throws IOException
    {
        int messageSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        InputReader reader = new InputReader(new DelimitedInputStream(inputStream, messageSize), unknownTagHandler);
        return SpellInfo.parseFields(reader);
    }

    /**
     * Every field starts unset. The has-flags of the four optional fields are copied into the
     * message, while those for spellType and opValue are only checked by the constructor.
     */
    public static class Builder
    {
        private boolean hasMaximumLevel = false;
        private int maximumLevel;
        private boolean hasEnergyCost = false;
        private int energyCost;
        private boolean hasDuration = false;
        private int duration;
        private boolean hasCastingTime = false;
        private int castingTime;
        private boolean hasSpellType = false;
        private SpellType spellType;
        private boolean hasOpValue = false;
        private int opValue;

        private Builder()
        {
            super();
        }

        public Builder setMaximumLevel(int maximumLevel)
        {
            this.maximumLevel = maximumLevel;
            hasMaximumLevel = true;
            return this;
        }

        public Builder setEnergyCost(int energyCost)
        {
            this.energyCost = energyCost;
            hasEnergyCost = true;
            return this;
        }

        public Builder setDuration(int duration)
        {
            this.duration = duration;
            hasDuration = true;
            return this;
        }

        public Builder setCastingTime(int castingTime)
        {
            this.castingTime = castingTime;
            hasCastingTime = true;
            return this;
        }

        /**
         * Stores the given SpellType and marks it present; parsing calls this once per decoded
         * field 5 element.
         */
        public Builder setSpellType(SpellType spellType)
        {
            this.spellType = spellType;
            hasSpellType = true;
            return this;
        }

        public Builder setOpValue(int opValue)
        {
            this.opValue = opValue;
            hasOpValue = true;
            return this;
        }

        public SpellInfo build()
        {
            return new SpellInfo(this);
        }
    }
}
