/*
 * Carries one required boolean, exist, as a protobuf-style response message that answers whether
 * an email is already known. Instances come only from the Builder, whose build throws
 * UninitializedMessageException unless setExist was called, and are encoded by computeSize and
 * writeFields as field 1. Decoding through parseFrom or parseDelimitedFrom runs the parseFields
 * tag loop, which stores field 1, reads past other fields and then builds. A single static
 * unknown-tag handler is shared by every parse of this class.
 */
package com.evdarix.tq.protocol;

public final class CheckEmailExistResponse extends net.jarlehansen.protobuf.javame.AbstractOutputWriter {
    private final boolean exist;

    public boolean getExist() { return exist; }

    private static final int fieldNumberExist = 1;

    /**
     * Fails unless setExist was called; an explicit false counts as set, so only a missing field
     * is rejected, not a false value.
     */
    private CheckEmailExistResponse(Builder builder) {
        if (!builder.hasExist) {
            throw new net.jarlehansen.protobuf.javame.UninitializedMessageException("Not all required fields were included (false = not included in message), " + 
             " exist:" + builder.hasExist 
            );
        }
        exist = builder.exist;
    }

    public String toString() {
        String retValue = "";
        retValue = retValue + getClass().getName() + "(";
        retValue = retValue + "exist = " + exist + "   ";
        retValue = retValue + ")";
        return retValue;
    }

    /**
     * Sizes field 1 as a boolean; computeNestedMessageSize contributes 0 because there are no
     * sub-messages.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeBooleanSize(1, exist);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int messageSize = 0;
        return messageSize;
    }

    /**
     * The flag is written even when false, since the field is required, and must match the count
     * from computeSize.
     */
    public void writeFields(net.jarlehansen.protobuf.javame.output.OutputWriter writer) throws java.io.IOException {
        writer.writeBoolean(1, exist);
        writer.writeData(); // should always be called as the last data written in this method
    }

    public static Builder newBuilder() { return new Builder(); }
    /**
     * hasExist records whether setExist ran, which the plain boolean cannot show because its
     * default false is also a valid answer.
     */
    public static class Builder {
        private boolean hasExist = false;
        private boolean exist;
        public Builder setExist(boolean exist) { this.exist = exist; this.hasExist = true; return this; }

        public CheckEmailExistResponse build() { return new CheckEmailExistResponse(this); }
    }

    // When using static parseFrom, set this before parsing it. The reader in parseFields will get it from there
    private static net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler unknownTagHandler = net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl.newInstance();

    /**
     * Reads tags while getNextFieldNumber is positive; a repeated field 1 leaves the last value
     * read, and any other field number is read past so the next tag starts in the right place.
     * Input carrying no field 1 throws from build.
     */
    static CheckEmailExistResponse parseFields(net.jarlehansen.protobuf.javame.input.InputReader reader) throws java.io.IOException {
        int nextFieldNumber = getNextFieldNumber(reader);

        final CheckEmailExistResponse.Builder builder = CheckEmailExistResponse.newBuilder();

        while (nextFieldNumber > 0) {
            if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
                reader.getPreviousTagDataTypeAndReadContent();
            }

            nextFieldNumber = getNextFieldNumber(reader);
        }
        return builder.build();
    }

    static int getNextFieldNumber(net.jarlehansen.protobuf.javame.input.InputReader reader) throws java.io.IOException {
        return reader.getNextFieldNumber();
    }

    /**
     * Only field 1 is recognised; false for any other number makes the caller read that field's
     * content itself.
     */
    static boolean populateBuilderWithField(net.jarlehansen.protobuf.javame.input.InputReader reader, Builder builder, int fieldNumber) throws java.io.IOException {
        boolean fieldFound = true;

        switch(fieldNumber) {
            case 1:
                builder.setExist(reader.readBoolean(fieldNumber));
                break;
            default:
                fieldFound = false;
                break;
        }

        return fieldFound;
    }

    /**
     * Static: later parses of this class by any caller use the new handler, while readers already
     * built keep theirs.
     */
    public static void setUnknownTagHandler(net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler unknownTagHandler) {
        CheckEmailExistResponse.unknownTagHandler = unknownTagHandler;
    }

    public static CheckEmailExistResponse parseFrom(final byte[] data) throws java.io.IOException {
        return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(data, unknownTagHandler));
    }

    public static CheckEmailExistResponse parseFrom(final java.io.InputStream inputStream) throws java.io.IOException {
        return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(inputStream, unknownTagHandler));
    }

    /**
     * Limits parsing to the length given by the prefix, so back-to-back delimited responses on one
     * stream are read one per call.
     */
    public static CheckEmailExistResponse parseDelimitedFrom(final java.io.InputStream inputStream) throws java.io.IOException {
        int limit = net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil.readDelimitedSize(inputStream);
        final java.io.InputStream delimitedInputStream = new net.jarlehansen.protobuf.javame.input.DelimitedInputStream(inputStream, limit);
        return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(delimitedInputStream, unknownTagHandler));
    }
}
