/*
 * Holds one immutable achievement status message with three required fields (an id and two
 * booleans) and converts it to and from the protocol buffers wire format through the javame
 * library. parseFrom and parseDelimitedFrom build an InputReader with the shared unknown-tag
 * handler and pass it to parseFields. parseFields fills a Builder field by field through
 * populateBuilderWithField and ends with build(), which rejects a message that lacks any field.
 * computeSize and writeFields cover the same three fields in field-number order.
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

public final class UpdateUserAchvStatus extends AbstractOutputWriter {
    /**
     * Static and shared by every parse of this class; setUnknownTagHandler replaces it for all
     * later calls, on any thread.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    private static final int fieldNumberAchvId = 1;
    private final int achvId;
    private static final int fieldNumberSuccess = 2;
    private final boolean success;
    private static final int fieldNumberIsFinished = 3;
    private final boolean isFinished;

    public static Builder newBuilder() {
        return new Builder();
    }
    /**
     * All three fields are required, so the message keeps no has flags; e.g. a builder given only
     * success throws with "achvId:false success:true isFinished:false".
     */
    private UpdateUserAchvStatus(Builder builder)
    {
        if (!builder.hasAchvId || !builder.hasSuccess || !builder.hasIsFinished) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + 
                    " achvId:" + builder.hasAchvId + 
                    " success:" + builder.hasSuccess + 
                    " isFinished:" + builder.hasIsFinished);
        }

        this.achvId = builder.achvId;
        this.success = builder.success;
        this.isFinished = builder.isFinished;
    }

    public int getAchvId() {
        return achvId;
    }

    public boolean getSuccess() {
        return success;
    }

    public boolean getIsFinished() {
        return isFinished;
    }

    @Override
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "achvId = " + this.achvId + "   ";
        retValue += "success = " + this.success + "   ";
        retValue += "isFinished = " + this.isFinished + "   ";
        retValue += ")";
        return retValue;
    }

    @Override
    public int computeSize()
    {
        // Covers exactly the fields writeFields writes, all unconditionally, because the
        // constructor guarantees that each was set.
        int totalSize = 0;

        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberAchvId, this.achvId);
        totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberSuccess, this.success);
        totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberIsFinished, this.isFinished);
        // There are no nested message fields, so this adds zero.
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
        // Written in ascending field-number order, matching the terms summed in computeSize.
        output.writeInt(fieldNumberAchvId, this.achvId);
        output.writeBoolean(fieldNumberSuccess, this.success);
        output.writeBoolean(fieldNumberIsFinished, this.isFinished);

        output.writeData();
    }

    /**
     * Loops until the reader returns a field number that is not positive. A repeated field keeps
     * its last value, and build() throws if any of the three fields never arrived.
     */
    static UpdateUserAchvStatus parseFields(InputReader input) throws IOException
    {
        int nextTag = getNextFieldNumber(input);
        Builder builder = newBuilder();

        while (nextTag > 0) {
            boolean handled = populateBuilderWithField(input, builder, nextTag);
            if (!handled) {
                // The reader is asked to read the unknown field's content so the next field number
                // is read from the right place.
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
     * Returns false for any field number other than 1, 2 or 3.
     */
    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException
    {
        boolean fieldFound = true;
        
        switch (fieldNumber) {
            case fieldNumberAchvId:
                builder.setAchvId(input.readInt(fieldNumber));
                break;

            case fieldNumberSuccess:
                builder.setSuccess(input.readBoolean(fieldNumber));
                break;

            case fieldNumberIsFinished:
                builder.setIsFinished(input.readBoolean(fieldNumber));
                break;

            default:
                fieldFound = false;
        }

        return fieldFound;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknowTagHandler)
    {
        UpdateUserAchvStatus.unknownTagHandler = unknowTagHandler;
    }

    public static UpdateUserAchvStatus parseFrom(byte[] byteArray) throws IOException
    {
        return parseFields(new InputReader(byteArray, unknownTagHandler));
    }
    
    public static UpdateUserAchvStatus parseFrom(InputStream inputStream) throws IOException
    {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    public static UpdateUserAchvStatus parseDelimitedFrom(InputStream inputStream) throws IOException
    {
        // The length prefix limits parsing to one message, so the messages that follow on the same
        // stream stay unread.
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedSize), unknownTagHandler));
    }

    /**
     * Uses a builder-pattern for creating a {@link UpdateUserAchvStatus}.<br>
     * <br>
     */
    public static class Builder
    {
        /**
         * A boolean value of false looks the same whether it was set or never set; the has flags
         * record which setters ran, and the required check depends on them.
         */
        private int achvId;
        private boolean hasAchvId = false;
        private boolean success;
        private boolean hasSuccess = false;
        private boolean isFinished;
        private boolean hasIsFinished = false;

        private Builder()
        {
        }

        public Builder setAchvId(int achvId) {
            this.achvId = achvId;
            hasAchvId = true;
            return this;
        }

        public Builder setSuccess(boolean success) {
            this.success = success;
            hasSuccess = true;
            return this;
        }

        public Builder setIsFinished(boolean isFinished) {
            this.isFinished = isFinished;
            hasIsFinished = true;
            return this;
        }


        /**
         * Each call checks the flags again and returns a new message, so one builder can produce
         * several.
         */
        public UpdateUserAchvStatus build()
        {
            return new UpdateUserAchvStatus(this);
        }
    }
}
