/*
 * Wraps a single required boolean, success, for the javame protobuf library. Builder stores the
 * value and its has flag, and building without calling setSuccess throws
 * UninitializedMessageException. parseFields loops over tags, routes field 1 to setSuccess, skips
 * others and then builds, so a payload lacking field 1 fails to parse.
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

public final class ReportChatMessageResponse extends AbstractOutputWriter
{
    /**
     * Shared by every parse of this type, and replaced for all later parses by
     * setUnknownTagHandler.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final boolean success;
    private static final int fieldNumberSuccess = 1;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    private ReportChatMessageResponse(Builder builder)
    {
        // The flag, not the value, is checked, so success set to false passes.
        if(!builder.hasSuccess)
        {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                + " success:" + builder.hasSuccess);
        }
        this.success = builder.success;
    }

    public boolean getSuccess()
    {
        return success;
    }

    public String toString()
    {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "success = " + success + "   ";
        return retValue + ")";
    }

    /**
     * Only field 1 contributes, and the nested part is zero since there are no nested fields; this
     * must stay in step with writeFields.
     */
    public int computeSize()
    {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeBooleanSize(1, success);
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
        output.writeBoolean(1, success);
        output.writeData();
    }

    static ReportChatMessageResponse parseFields(InputReader input) throws IOException
    {
        // A non-positive field number ends the loop, and empty input throws from build because
        // success was never set.
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = newBuilder();
        while(fieldNumber > 0)
        {
            if(!populateBuilderWithField(input, builder, fieldNumber))
            {
                // Unknown field numbers have their content consumed so the next tag read starts
                // cleanly.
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
                // If field 1 appears more than once, the last value read wins.
                builder.setSuccess(input.readBoolean(fieldNumber));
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
        ReportChatMessageResponse.unknownTagHandler = unknownTagHandler;
    }

    public static ReportChatMessageResponse parseFrom(byte[] data) throws IOException
    {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    public static ReportChatMessageResponse parseFrom(InputStream input) throws IOException
    {
        return parseFields(new InputReader(input, unknownTagHandler));
    }

    public static ReportChatMessageResponse parseDelimitedFrom(InputStream input) throws IOException
    {
        int size = DelimitedSizeUtil.readDelimitedSize(input);
        return parseFields(new InputReader(new DelimitedInputStream(input, size), unknownTagHandler));
    }

    public static class Builder
    {
        /**
         * Paired with hasSuccess so that false because it was set can be told apart from never
         * set.
         */
        private boolean success;
        private boolean hasSuccess = false;

        private Builder()
        {
        }

        /**
        * @param success required
        */
        public Builder setSuccess(boolean success)
        {
            this.success = success;
            hasSuccess = true;
            return this;
        }

        public ReportChatMessageResponse build()
        {
            return new ReportChatMessageResponse(this);
        }
    }

}
