/*
 * Holds an immutable protobuf message with two required integers, id and progress, and an optional
 * string, tasksProgress, and converts it to and from bytes. Instances come only from
 * Builder.build, whose private constructor rejects a builder lacking either required value;
 * parseFields fills the same builder, so decoded input missing id or progress fails the same way.
 * computeSize and writeFields cover field 3 only when hasTasksProgress is set. Every parse entry
 * point hands the static unknownTagHandler to the InputReader it creates.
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

public final class AchvInfo extends AbstractOutputWriter {

    private static final int fieldNumberId = 1;
    private static final int fieldNumberProgress = 2;
    private static final int fieldNumberTasksProgress = 3;

    /**
     * Shared by every parse of this class; a handler set through setUnknownTagHandler applies only
     * to readers created after the call.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();


    private final int id;
    private final int progress;
    private final String tasksProgress;
    /**
     * Presence of field 3 is tracked here rather than inferred from tasksProgress, so toString,
     * computeSize and writeFields skip the field exactly when it was never set.
     */
    private final boolean hasTasksProgress;

    public static Builder newBuilder() {
        return new Builder();
    }

    private AchvInfo(Builder builder) {
        // Both required flags are checked before any value is copied; the exception text lists
        // each flag, e.g. id:true progress:false.
        if (!builder.hasId || !builder.hasProgress) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
                    " id:" + builder.hasId + " progress:" + builder.hasProgress);
        }
        id = builder.id;
        progress = builder.progress;
        tasksProgress = builder.tasksProgress;
        hasTasksProgress = builder.hasTasksProgress;
    }

    public int getId() {
        return id;
    }

    public int getProgress() {
        return progress;
    }

    public String getTasksProgress() {
        // Null when field 3 was never set, since the builder leaves the String at its default, so
        // check hasTasksProgress first.
        return tasksProgress;
    }

    public boolean hasTasksProgress() {
        return hasTasksProgress;
    }

    /**
     * For id 5 and progress 40 without tasks, this yields the class name followed by (id = 5
     * progress = 40   ).
     */
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "id = " + id + "   ";
        retValue += "progress = " + progress + "   ";
        if (hasTasksProgress) {
            retValue += "tasksProgress = " + tasksProgress + "   ";
        }
        retValue += ")";
        return retValue;
    }

    /**
     * Adds tag-plus-value sizes per field: id 5 and progress 40 take 2 bytes each, and
     * tasksProgress "ab" adds tag, length and two characters for 4, giving 8.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberId, id);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberProgress, progress);
        if (hasTasksProgress) {
            totalSize += ComputeSizeUtil.computeStringSize(fieldNumberTasksProgress, tasksProgress);
        }
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int totalSize = 0;

        return totalSize;
    }

    /**
     * Mirrors computeSize field for field, including the hasTasksProgress check, so the written
     * bytes match the computed size.
     */
    public void writeFields(OutputWriter writer) throws IOException {
        writer.writeInt(fieldNumberId, id);
        writer.writeInt(fieldNumberProgress, progress);
        if (hasTasksProgress) {
            writer.writeString(fieldNumberTasksProgress, tasksProgress);
        }

        writer.writeData();
    }

    /**
     * Reads tags until the reader reports a non-positive field number. A repeated field overwrites
     * the earlier value, so the last one wins. Empty input reaches build with no required fields
     * and throws UninitializedMessageException.
     */
    static AchvInfo parseFields(InputReader reader) throws IOException {
        int fieldNumber = getNextFieldNumber(reader);
        Builder builder = AchvInfo.newBuilder();
        while (fieldNumber > 0) {
            boolean populatedBuilder = populateBuilderWithField(reader, builder, fieldNumber);
            if (!populatedBuilder) {
                // Unrecognised field: its content is read here so the next getNextFieldNumber call
                // starts at the following tag.
                reader.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(reader);
        }
        return builder.build();
    }

    static int getNextFieldNumber(InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }

    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
        boolean success = true;
        switch (fieldNumber) {
            case fieldNumberId:
                builder.setId(reader.readInt(fieldNumber));
                break;
            case fieldNumberProgress:
                builder.setProgress(reader.readInt(fieldNumber));
                break;
            case fieldNumberTasksProgress:
                builder.setTasksProgress(reader.readString(fieldNumber));
                break;
            default:
                success = false;
        }
        return success;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        AchvInfo.unknownTagHandler = unknownTagHandler;
    }

    public static AchvInfo parseFrom(byte[] byteArray) throws IOException {
        return parseFields(new InputReader(byteArray, unknownTagHandler));
    }

    public static AchvInfo parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /**
     * Reads the length prefix first and bounds the parse by it instead of by the end of the
     * stream.
     */
    public static AchvInfo parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
        return parseFields(new InputReader(delimitedInputStream, unknownTagHandler));
    }

    /**
     * Each setter records the value and a presence flag; build may be called repeatedly, each call
     * creating a new instance from the current values.
     */
    public static class Builder {

        private int id;
        private int progress;
        private String tasksProgress;

        private boolean hasId = false;
        private boolean hasProgress = false;
        private boolean hasTasksProgress = false;

        private Builder() {
        }

        public Builder setId(int id) {
            this.id = id;
            this.hasId = true;
            return this;
        }

        public Builder setProgress(int progress) {
            this.progress = progress;
            this.hasProgress = true;
            return this;
        }

        public Builder setTasksProgress(String tasksProgress) {
            this.tasksProgress = tasksProgress;
            this.hasTasksProgress = true;
            return this;
        }

        public AchvInfo build() {
            return new AchvInfo(this);
        }

    }
}
