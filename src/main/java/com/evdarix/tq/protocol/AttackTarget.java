/*
 * Holds one required integer naming the body area an attack aims at, with codes listed in the
 * nested AttackTargetEnum, and encodes it as a one-field protocol-buffer message. It works as a
 * top-level message through its parse methods. It is also the nested message for the attack and
 * defense targets of an attack request, whose parser calls populateBuilderWithField and
 * getNextFieldNumber directly on a reader over the embedded bytes.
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

public final class AttackTarget extends AbstractOutputWriter {
    private final static int fieldNumberTarget = 1;
    private final int target;
    /**
     * Used only by this class's own parse methods; the nested parse in AttackCreatureRequest
     * supplies that class's handler instead.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    public static class AttackTargetEnum {

        public static int HEAD = 1;
        public static int BODY = 2;
        public static int LEGS = 3;
        public static int UNKNOWN = 4;

        /**
         * Matches on the literal codes 1 to 4; other codes give an empty string rather than null.
         * For example, 3 gives "LEGS" and 0 gives "".
         */
        public static String getStringValue(int value) {
            String retValue;
            switch (value) {
                case 1:
                    retValue = "HEAD";
                    break;
                case 2:
                    retValue = "BODY";
                    break;
                case 3:
                    retValue = "LEGS";
                    break;
                case 4:
                    retValue = "UNKNOWN";
                    break;
                default:
                    retValue = "";
                    break;
            }
            return retValue;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private AttackTarget(Builder builder) {
        // The only field is required, so bytes carrying no field 1 fail here when built.
        if (builder.hasTarget == false) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " target:" + builder.hasTarget);
        }
        this.target = builder.target;
    }

    public int getTarget() {
        return target;
    }

    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "target = " + target + "   ";
        return retValue += ")";
    }

    /**
     * Under standard varint encoding, a target code from 0 to 127 in field 1 costs 2 bytes: one
     * tag byte and one value byte.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberTarget, target);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int messageSize = 0;
        return messageSize;
    }

    public void writeFields(OutputWriter output) throws IOException {
        output.writeInt(fieldNumberTarget, target);
        output.writeData();
    }

    /**
     * Reads until the field number is not positive; a repeated target field overwrites the earlier
     * value.
     */
    static AttackTarget parseFields(InputReader calledClassInputReader) throws IOException {
        int nextId = getNextFieldNumber(calledClassInputReader);
        Builder calledClassBuilder = AttackTarget.newBuilder();
        while (nextId > 0) {
            boolean boolIsComplexObject = populateBuilderWithField(calledClassInputReader, calledClassBuilder, nextId);
            if (boolIsComplexObject == false) {
                calledClassInputReader.getPreviousTagDataTypeAndReadContent();
            }
            nextId = getNextFieldNumber(calledClassInputReader);
        }
        return calledClassBuilder.build();
    }

    static int getNextFieldNumber(InputReader calledClassInputReader) throws IOException {
        return calledClassInputReader.getNextFieldNumber();
    }

    /**
     * Returns false for any field number other than 1, including an end marker. The nested loop in
     * AttackCreatureRequest relies on that false to stop, while parseFields uses it to consume the
     * unknown value.
     */
    static boolean populateBuilderWithField(InputReader calledClassInputReader, Builder calledClassBuilder, int nextFieldNumber) throws IOException {
        boolean isComplexObject = true;
        switch (nextFieldNumber) {
            case fieldNumberTarget:
                calledClassBuilder.setTarget(calledClassInputReader.readInt(fieldNumberTarget));
                break;
            default:
                isComplexObject = false;
                break;
        }
        return isComplexObject;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        AttackTarget.unknownTagHandler = unknownTagHandler;
    }

    public static AttackTarget parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    public static AttackTarget parseFrom(InputStream inputStream) throws IOException {
        return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    public static AttackTarget parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
    }

    public static class Builder {

        private boolean hasTarget = false;
        private int target;

        private Builder() {
        }

        /**
         * Sets the flag so the constructor accepts the value, even when it is zero.
         */
        public Builder setTarget(int target) {
            this.target = target;
            hasTarget = true;
            return this;
        }

        public AttackTarget build() {
            return new AttackTarget(this);
        }
    }
}
