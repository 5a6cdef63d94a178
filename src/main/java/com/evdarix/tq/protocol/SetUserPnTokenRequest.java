/*
 * Holds a push-notification token request with three required fields: a long session id, an int
 * type code and a string token. It converts the request to and from the protobuf wire format
 * through the javame protobuf library. Instances come only from Builder, whose setters record each
 * value with a has-flag; build() passes the builder to the private constructor, which throws
 * UninitializedMessageException unless all three flags are set. Parsing runs from parseFrom or
 * parseDelimitedFrom into parseFields, which fills a fresh Builder and ends with build(), so a
 * message missing a required field fails to parse.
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

public final class SetUserPnTokenRequest extends AbstractOutputWriter
{
    /**
     * Wire field numbers that populateBuilderWithField switches on; computeSize and writeFields
     * use the same numbers as literals 1 to 3, so a change here must be repeated there.
     */
    private static final int fieldNumberSessionId = 1;
    private static final int fieldNumberPnType = 2;
    private static final int fieldNumberPnToken = 3;

    /**
     * Shared by every InputReader the parse methods create; replacing it through
     * setUnknownTagHandler affects only readers created afterwards.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final long sessionId;
    private final int pnType;
    private final String pnToken;

    /**
     * Named codes for the pnType field; getStringValue maps a code back to its name, e.g. 2 gives
     * "IPHONE", and any code other than 1 or 2 gives an empty string.
     */
    public static class PnType
    {
        public static int C2DM = 1;
        public static int IPHONE = 2;
        public static String getStringValue(int enumValue)
        {
            String retValue = "";
            switch (enumValue)
            {
                case 1:
                    retValue = "C2DM";
                    break;
                case 2:
                    retValue = "IPHONE";
                    break;
                default:
                    // Do nothing
            }
            return retValue;
        }
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    /**
     * Copies the builder's values only after checking all three has-flags; the exception text
     * lists each flag, e.g. "sessionId:true pnType:false pnToken:true" when only pnType was never
     * set.
     */
    private SetUserPnTokenRequest(Builder builder)
    {
        if(!(builder.hasSessionId && builder.hasPnType && builder.hasPnToken))
        {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                    + " sessionId:" + builder.hasSessionId +
                    " pnType:" + builder.hasPnType +
                    " pnToken:" + builder.hasPnToken);
        }

        sessionId = builder.sessionId;
        pnType = builder.pnType;
        pnToken = builder.pnToken;
    }

    public long getSessionId()
    {
        return sessionId;
    }

    public int getPnType()
    {
        return pnType;
    }

    public String getPnToken()
    {
        return pnToken;
    }

    /**
     * Prints every field without checking flags, since the constructor guarantees all three are
     * present.
     */
    public String toString()
    {
        String retValue = "";
        
        retValue += this.getClass().getName() + "(";
        retValue += "sessionId = " + sessionId + "   ";
        retValue += "pnType = " + pnType + "   ";
        retValue += "pnToken = " + pnToken + "   ";
        retValue += ")";
        
        return retValue;
    }
    
    /**
     * Sums the tagged encoded size of each field, sizing field 1 as a long and field 2 as an int
     * to match the writer calls in writeFields, so the size reported before writing equals the
     * bytes written.
     */
    public int computeSize()
    {
        int totalSize = 0;

        totalSize += ComputeSizeUtil.computeLongSize(1, sessionId);
        totalSize += ComputeSizeUtil.computeIntSize(2, pnType);
        totalSize += ComputeSizeUtil.computeStringSize(3, pnToken);

        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    /**
     * Returns zero because none of the three fields is a nested message.
     */
    private int computeNestedMessageSize()
    {
        int messageSize = 0;

        return messageSize;
    }

    /**
     * Writes fields in number order 1, 2, 3, and calls writeData once after the last field.
     */
    public void writeFields(OutputWriter writer) throws IOException
    {
        writer.writeLong(1, sessionId);
        writer.writeInt(2, pnType);
        writer.writeString(3, pnToken);

        writer.writeData();
    }

    /**
     * Reads field numbers until the reader returns one not above zero, routing each to
     * populateBuilderWithField. A number it does not recognise has its content read and dropped so
     * the reader reaches the next tag. A repeated field keeps the later value, because the setter
     * overwrites. build() at the end throws if a required field never appeared, which includes
     * empty input.
     */
    static SetUserPnTokenRequest parseFields(InputReader reader) throws IOException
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
     * Returns false for any field number other than 1, 2 or 3, which tells parseFields to skip
     * that field's content.
     */
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int nextFieldNumber) throws IOException
    {
        boolean fieldFound = true;
        switch(nextFieldNumber)
        {
            case fieldNumberSessionId:
                builder.setSessionId(reader.readLong(nextFieldNumber));
            	break;
            case fieldNumberPnType:
                builder.setPnType(reader.readInt(nextFieldNumber));
            	break;
            case fieldNumberPnToken:
                builder.setPnToken(reader.readString(nextFieldNumber));
            	break;
            default:
                fieldFound = false;
        }
        return fieldFound;
    }
    
    /**
     * Changes the static handler for every later parse of this class by any caller.
     */
    public static void setUnknownTagHandler(UnknownTagHandler newUnknownTagHandler)
    {
        unknownTagHandler = newUnknownTagHandler;
    }

    public static SetUserPnTokenRequest parseFrom(byte[] message) throws IOException
    {
        InputReader reader = new InputReader(message, unknownTagHandler);
        return SetUserPnTokenRequest.parseFields(reader);
    }

    public static SetUserPnTokenRequest parseFrom(InputStream inputStream) throws IOException
    {
        InputReader reader = new InputReader(inputStream, unknownTagHandler);
        return SetUserPnTokenRequest.parseFields(reader);
    }

    /**
     * Reads the length prefix first and wraps the stream so parseFields sees only that many bytes;
     * bytes after the message stay in the stream for the next call.
     */
    public static SetUserPnTokenRequest parseDelimitedFrom(InputStream inputStream) throws IOException
    {
        int messageSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        InputReader reader = new InputReader(new DelimitedInputStream(inputStream, messageSize), unknownTagHandler);
        return SetUserPnTokenRequest.parseFields(reader);
    }

    /**
     * Collects values and marks each as present; setters return the builder so calls can be
     * chained, and build() throws as described for the constructor.
     */
    public static class Builder
    {
        private boolean hasSessionId = false;
        private long sessionId;
        private boolean hasPnType = false;
        private int pnType;
        private boolean hasPnToken = false;
        private String pnToken;

        private Builder()
        {
            super();
        }

        public Builder setSessionId(long sessionId)
        {
            this.sessionId = sessionId;
            hasSessionId = true;
            return this;
        }

        public Builder setPnType(int pnType)
        {
            this.pnType = pnType;
            hasPnType = true;
            return this;
        }

        public Builder setPnToken(String pnToken)
        {
            this.pnToken = pnToken;
            hasPnToken = true;
            return this;
        }

        public SetUserPnTokenRequest build()
        {
            return new SetUserPnTokenRequest(this);
        }
    }
}
