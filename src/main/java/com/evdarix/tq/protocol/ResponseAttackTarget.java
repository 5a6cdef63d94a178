/*
 * Carries one required int, target, and serialises it with the javame protobuf library, using the
 * same builder, size, write and parse steps as the other messages in the package. AttackTargetEnum
 * supplies int constants for the values 1 to 4 and maps them back to names. The target field
 * itself is a plain int, and nothing in the parse or build path checks that it is one of those
 * constants.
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

public final class ResponseAttackTarget extends AbstractOutputWriter
{
    /**
     * Static and shared, so setUnknownTagHandler changes it for every later parse of this type.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final int target;
    private static final int fieldNumberTarget = 1;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    private ResponseAttackTarget(Builder builder)
    {
        // Throws only when setTarget was never called; a target of 0, or any other int, is
        // accepted once set.
        if(!builder.hasTarget)
        {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                + " target:" + builder.hasTarget);
        }
        this.target = builder.target;
    }

    public int getTarget()
    {
        return target;
    }

    public String toString()
    {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "target = " + target + "   ";
        return retValue + ")";
    }

    /**
     * Only field 1 is counted and the nested size is zero, matching the single writeInt in
     * writeFields.
     */
    public int computeSize()
    {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeIntSize(1, target);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize()
    {
        int messageSize = 0;
        return messageSize;
    }

    public void writeFields(OutputWriter output) throws IOException
    {
        output.writeInt(1, target);
        output.writeData();
    }

    static ResponseAttackTarget parseFields(InputReader input) throws IOException
    {
        // The loop ends on a non-positive field number, and empty input throws from build because
        // target was never set.
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = newBuilder();
        while(fieldNumber > 0)
        {
            if(!populateBuilderWithField(input, builder, fieldNumber))
            {
                // Unknown field numbers have their content consumed so parsing stays aligned on
                // tags.
                input.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(input);
        }
        return builder.build();
    }

    static int getNextFieldNumber(InputReader input) throws IOException
    {
        return input.getNextFieldNumber();
    }

    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException
    {
        boolean fieldFound = true;
        switch(fieldNumber)
        {
            case 1:
            {
                // A repeated field 1 keeps the last value read.
                builder.setTarget(input.readInt(fieldNumber));
                break;
            }
            default:
            {
                fieldFound = false;
            }
        }
        return fieldFound;
    }

    public static void setUnknownTagHandler(final UnknownTagHandler unknownTagHandler)
    {
        ResponseAttackTarget.unknownTagHandler = unknownTagHandler;
    }

    public static ResponseAttackTarget parseFrom(byte[] data) throws IOException
    {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    public static ResponseAttackTarget parseFrom(InputStream input) throws IOException
    {
        return parseFields(new InputReader(input, unknownTagHandler));
    }

    public static ResponseAttackTarget parseDelimitedFrom(InputStream input) throws IOException
    {
        int size = DelimitedSizeUtil.readDelimitedSize(input);
        return parseFields(new InputReader(new DelimitedInputStream(input, size), unknownTagHandler));
    }

    public static class Builder
    {
        private int target;
        private boolean hasTarget = false;

        private Builder()
        {
        }

        public Builder setTarget(int target)
        {
            this.target = target;
            hasTarget = true;
            return this;
        }

        public ResponseAttackTarget build()
        {
            return new ResponseAttackTarget(this);
        }
    }

    /**
     * Uses int constants rather than a Java enum, so they compare directly with getTarget().
     */
    public static class AttackTargetEnum
    {

        /**
         * These are public static but not final, and getStringValue switches on the literals 1 to
         * 4, so it returns the same names even if these fields are reassigned.
         */
        public static int HEAD = 1;

        public static int BODY = 2;

        public static int LEGS = 3;

        public static int UNKNOWN = 4;

        /**
         * Returns the name for 1 to 4 and retVal's empty string for anything else; for example,
         * getStringValue(3) gives LEGS and getStringValue(0) gives an empty string.
         */
        public static String getStringValue(int value)
        {
            String retVal = "";
            switch(value)
            {
                case 1:
                    return "HEAD";

                case 2:
                    return "BODY";

                case 3:
                    return "LEGS";

                case 4:
                    return "UNKNOWN";

                default:
                    return retVal;
            }
        }
    }

}
