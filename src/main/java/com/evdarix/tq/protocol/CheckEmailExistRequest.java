/*
 * Carries one required email string as a protobuf-style request message, built through its Builder
 * and encoded by computeSize and writeFields as field 1. Parsing through parseFrom or
 * parseDelimitedFrom runs the parseFields tag loop, which stores field 1, reads past any other
 * field and then calls build. Because build throws UninitializedMessageException when no email was
 * set, input without field 1 fails to parse. One static unknown-tag handler serves every parse of
 * this class.
 */
package com.evdarix.tq.protocol;

public final class CheckEmailExistRequest extends net.jarlehansen.protobuf.javame.AbstractOutputWriter {
    private final String email;

    public String getEmail() { return email; }

    private static final int fieldNumberEmail = 1;

    /**
     * Rejects a builder whose setEmail was never called; setEmail(null) still passes this check.
     */
    private CheckEmailExistRequest(Builder builder) {
        if (!builder.hasEmail) {
            throw new net.jarlehansen.protobuf.javame.UninitializedMessageException("Not all required fields were included (false = not included in message), " + 
             " email:" + builder.hasEmail 
            );
        }
        email = builder.email;
    }

    public String toString() {
        String retValue = "";
        retValue = retValue + getClass().getName() + "(";
        retValue = retValue + "email = " + email + "   ";
        retValue = retValue + ")";
        return retValue;
    }

    /**
     * The total is the cost of field 1 holding the email string; computeNestedMessageSize adds 0
     * because there are no sub-messages.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += net.jarlehansen.protobuf.javame.ComputeSizeUtil.computeStringSize(1, email);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int messageSize = 0;
        return messageSize;
    }

    /**
     * Must emit exactly the bytes counted by computeSize, since that count is used as the length
     * when this request is embedded.
     */
    public void writeFields(net.jarlehansen.protobuf.javame.output.OutputWriter writer) throws java.io.IOException {
        writer.writeString(1, email);
        writer.writeData(); // should always be called as the last data written in this method
    }

    public static Builder newBuilder() { return new Builder(); }
    /**
     * setEmail both stores the value and raises hasEmail; a second call overwrites the first
     * address.
     */
    public static class Builder {
        private boolean hasEmail = false;
        private String email;
        public Builder setEmail(String email) { this.email = email; this.hasEmail = true; return this; }

        public CheckEmailExistRequest build() { return new CheckEmailExistRequest(this); }
    }

    // When using static parseFrom, set this before parsing it. The reader in parseFields will get it from there
    private static net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler unknownTagHandler = net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl.newInstance();

    /**
     * Loops while getNextFieldNumber is positive. A repeated field 1 overwrites the earlier value,
     * so the last email in the input wins, and any other field number has its content read and
     * dropped before the next tag.
     */
    static CheckEmailExistRequest parseFields(net.jarlehansen.protobuf.javame.input.InputReader reader) throws java.io.IOException {
        int nextFieldNumber = getNextFieldNumber(reader);

        final CheckEmailExistRequest.Builder builder = CheckEmailExistRequest.newBuilder();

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
     * Returns false for every number except 1, telling parseFields to consume that field itself.
     */
    static boolean populateBuilderWithField(net.jarlehansen.protobuf.javame.input.InputReader reader, Builder builder, int fieldNumber) throws java.io.IOException {
        boolean fieldFound = true;

        switch(fieldNumber) {
            case 1:
                builder.setEmail(reader.readString(fieldNumber));
                break;
            default:
                fieldFound = false;
                break;
        }

        return fieldFound;
    }

    /**
     * Static: affects every later parse of this class from any caller, but not a reader already
     * built.
     */
    public static void setUnknownTagHandler(net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler unknownTagHandler) {
        CheckEmailExistRequest.unknownTagHandler = unknownTagHandler;
    }

    public static CheckEmailExistRequest parseFrom(final byte[] data) throws java.io.IOException {
        return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(data, unknownTagHandler));
    }

    public static CheckEmailExistRequest parseFrom(final java.io.InputStream inputStream) throws java.io.IOException {
        return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(inputStream, unknownTagHandler));
    }

    /**
     * Reads the length prefix, then parses only that many bytes, leaving the rest of the stream
     * for the next message.
     */
    public static CheckEmailExistRequest parseDelimitedFrom(final java.io.InputStream inputStream) throws java.io.IOException {
        int limit = net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil.readDelimitedSize(inputStream);
        final java.io.InputStream delimitedInputStream = new net.jarlehansen.protobuf.javame.input.DelimitedInputStream(inputStream, limit);
        return parseFields(new net.jarlehansen.protobuf.javame.input.InputReader(delimitedInputStream, unknownTagHandler));
    }
}
