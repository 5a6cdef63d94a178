/*
 * Carries three required numbers (a long sessionId, an int userId and a long messageId) and
 * serialises them with the javame protobuf library. Builder records each value along with a has
 * flag, and the private constructor refuses to build unless all three were set. Parsing reads tags
 * in a loop, routes fields 1 to 3 to the matching setter, skips any other field and then calls
 * build, so a payload missing a field fails with an exception from parse.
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

public final class ReportChatMessageRequest extends AbstractOutputWriter
{
    /**
     * Shared by all parses of this type, and setUnknownTagHandler swaps it for every later call.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final long sessionId;
    private static final int fieldNumberSessionId = 1;
    private final int userId;
    private static final int fieldNumberUserId = 2;
    private final long messageId;
    private static final int fieldNumberMessageId = 3;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    private ReportChatMessageRequest(Builder builder)
    {
        // Checks all three flags at once and reports each of them, so the message reads, for
        // example, sessionId:true userId:true messageId:false when only the first two setters ran.
        if(!builder.hasSessionId || !builder.hasUserId || !builder.hasMessageId)
        {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                + " sessionId:" + builder.hasSessionId
                + " userId:" + builder.hasUserId
                + " messageId:" + builder.hasMessageId);
        }
        this.sessionId = builder.sessionId;
        this.userId = builder.userId;
        this.messageId = builder.messageId;
    }

    public long getSessionId()
    {
        return sessionId;
    }

    public int getUserId()
    {
        return userId;
    }

    public long getMessageId()
    {
        return messageId;
    }

    public String toString()
    {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "sessionId = " + sessionId + "   ";
        retValue += "userId = " + userId + "   ";
        retValue += "messageId = " + messageId + "   ";
        return retValue + ")";
    }

    /**
     * Adds the encoded size of each field under its number. The nested part is always zero because
     * this message has no nested fields, and the fields listed here must match writeFields.
     */
    public int computeSize()
    {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeLongSize(1, sessionId);
        totalSize += ComputeSizeUtil.computeIntSize(2, userId);
        totalSize += ComputeSizeUtil.computeLongSize(3, messageId);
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
        // Writes fields 1, 2 and 3 with the same types computeSize counts: long, int, long.
        output.writeLong(1, sessionId);
        output.writeInt(2, userId);
        output.writeLong(3, messageId);
        output.writeData();
    }

    static ReportChatMessageRequest parseFields(InputReader input) throws IOException
    {
        // A non-positive field number ends the loop; empty input reaches build with no field set
        // and throws UninitializedMessageException.
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = newBuilder();
        while(fieldNumber > 0)
        {
            if(!populateBuilderWithField(input, builder, fieldNumber))
            {
                // Hands unknown field numbers back to the reader to consume their content, which
                // keeps the loop aligned on tags.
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
        // Field order on the wire does not matter, and a field number seen twice overwrites the
        // earlier value because each setter simply assigns.
        switch(fieldNumber)
        {
            case 1:
            {
                builder.setSessionId(input.readLong(fieldNumber));
                break;
            }
            case 2:
            {
                builder.setUserId(input.readInt(fieldNumber));
                break;
            }
            case 3:
            {
                builder.setMessageId(input.readLong(fieldNumber));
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
        ReportChatMessageRequest.unknownTagHandler = unknownTagHandler;
    }

    public static ReportChatMessageRequest parseFrom(byte[] data) throws IOException
    {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    public static ReportChatMessageRequest parseFrom(InputStream input) throws IOException
    {
        return parseFields(new InputReader(input, unknownTagHandler));
    }

    public static ReportChatMessageRequest parseDelimitedFrom(InputStream input) throws IOException
    {
        int size = DelimitedSizeUtil.readDelimitedSize(input);
        return parseFields(new InputReader(new DelimitedInputStream(input, size), unknownTagHandler));
    }

    public static class Builder
    {
        /**
         * Each value starts at its Java default. The has flag, not the value, shows whether a
         * setter ran, so zero is a valid value once set.
         */
        private long sessionId;
        private boolean hasSessionId = false;
        private int userId;
        private boolean hasUserId = false;
        private long messageId;
        private boolean hasMessageId = false;

        private Builder()
        {
        }

        /**
        * @param sessionId required
        */
        public Builder setSessionId(long sessionId)
        {
            this.sessionId = sessionId;
            hasSessionId = true;
            return this;
        }

        /**
        * @param userId required
        */
        public Builder setUserId(int userId)
        {
            this.userId = userId;
            hasUserId = true;
            return this;
        }

        /**
        * @param messageId required
        */
        public Builder setMessageId(long messageId)
        {
            this.messageId = messageId;
            hasMessageId = true;
            return this;
        }

        /**
         * Throws UninitializedMessageException if any of the three setters was never called.
         */
        public ReportChatMessageRequest build()
        {
            return new ReportChatMessageRequest(this);
        }
    }

}
