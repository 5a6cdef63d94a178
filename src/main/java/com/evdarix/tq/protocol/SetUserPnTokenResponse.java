/*
 * Holds a reply carrying one required boolean, success, and converts it to and from the protobuf
 * wire format with the javame protobuf library. Builder records the value together with a
 * has-flag, and build() passes it to the private constructor, which throws
 * UninitializedMessageException if success was never set. computeSize and writeFields use field
 * number 1. parseFrom and parseDelimitedFrom create an InputReader with the shared static
 * unknown-tag handler and run parseFields, which loops over tags into a fresh Builder and then
 * calls build().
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

public final class SetUserPnTokenResponse extends AbstractOutputWriter
{
    /**
     * Field number matched in populateBuilderWithField; computeSize and writeFields repeat it as
     * the literal 1.
     */
    private static final int fieldNumberSuccess = 1;

    /**
     * Static, so every reader created by this class's parse methods uses the same handler until
     * setUnknownTagHandler replaces it.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final boolean success;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    /**
     * Checks the has-flag rather than the value, so a success of false is accepted as long as it
     * was explicitly set.
     */
    private SetUserPnTokenResponse(Builder builder)
    {
        if(!(builder.hasSuccess))
        {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                    + " success:" + builder.hasSuccess);
        }

        success = builder.success;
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
        retValue += ")";
        
        return retValue;
    }
    
    /**
     * Counts the tag plus the encoded boolean for field 1; the nested part adds zero because there
     * is no nested message.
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

    /**
     * Writes the single field and then calls writeData; the field number must stay equal to the
     * one used in computeSize.
     */
    public void writeFields(OutputWriter writer) throws IOException
    {
        writer.writeBoolean(1, success);

        writer.writeData();
    }

    /**
     * An empty input, or one without field 1, ends with build() throwing; a repeated field 1 keeps
     * the last value read, and unknown fields are read and skipped.
     */
    static SetUserPnTokenResponse parseFields(InputReader reader) throws IOException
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
     * Returns false for every number except 1, which makes parseFields discard that field's
     * content.
     */
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int nextFieldNumber) throws IOException
    {
        boolean fieldFound = true;
        switch(nextFieldNumber)
        {
            case fieldNumberSuccess:
                builder.setSuccess(reader.readBoolean(nextFieldNumber));
            	break;
            default:
                fieldFound = false;
        }
        return fieldFound;
    }
    
    public static void setUnknownTagHandler(UnknownTagHandler newUnknownTagHandler)
    {
        unknownTagHandler = newUnknownTagHandler;
    }

    public static SetUserPnTokenResponse parseFrom(byte[] message) throws IOException
    {
        InputReader reader = new InputReader(message, unknownTagHandler);
        return SetUserPnTokenResponse.parseFields(reader);
    }

    public static SetUserPnTokenResponse parseFrom(InputStream inputStream) throws IOException
    {
        InputReader reader = new InputReader(inputStream, unknownTagHandler);
        return SetUserPnTokenResponse.parseFields(reader);
    }

    /**
     * Limits the reader to the length given by the prefix, so later bytes on the stream are left
     * unread.
     */
    public static SetUserPnTokenResponse parseDelimitedFrom(InputStream inputStream) throws IOException
    {
        int messageSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        InputReader reader = new InputReader(new DelimitedInputStream(inputStream, messageSize), unknownTagHandler);
        return SetUserPnTokenResponse.parseFields(reader);
    }

    public static class Builder
    {
        private boolean hasSuccess = false;
        private boolean success;

        private Builder()
        {
            super();
        }

        /**
         * Sets the flag as well as the value, which is what lets build() succeed.
         */
        public Builder setSuccess(boolean success)
        {
            this.success = success;
            hasSuccess = true;
            return this;
        }

        public SetUserPnTokenResponse build()
        {
            return new SetUserPnTokenResponse(this);
        }
    }
}
