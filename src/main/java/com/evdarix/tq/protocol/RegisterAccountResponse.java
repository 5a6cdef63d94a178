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

/**
 * Immutable message with one required field (success) and three optional ones. Each optional field
 * has a has-flag, so "never set" can be told apart from null or 0. Instances are only made through
 * Builder.
 */
public final class RegisterAccountResponse extends AbstractOutputWriter {
    /**
     * These numbers are the tags on the wire and must match the peer's schema. Renumbering one
     * makes old and new encodings read each other's fields wrongly.
     */
    private static final int fieldNumberSuccess = 1;
    private static final int fieldNumberSnUserId = 2;
    private static final int fieldNumberSnType = 3;
    private static final int fieldNumberPasswordMd5 = 4;
    
    /**
     * One handler is shared by every parse of this class. setUnknownTagHandler swaps it for all
     * later parses, not for one call.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final boolean success;
    private final String snUserId;
    private final boolean hasSnUserId;
    private final int snType;
    private final boolean hasSnType;
    private final String passwordMd5;
    private final boolean hasPasswordMd5;

    public static Builder newBuilder() {
        return new Builder();
    }

    private RegisterAccountResponse(Builder builder) {
        // success has no has-flag on the message. Input lacking field 1 fails here instead of
        // quietly reading as false.
        if (!builder.hasSuccess) throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " success:" + builder.hasSuccess);
        success = builder.success;
        snUserId = builder.snUserId;
        hasSnUserId = builder.hasSnUserId;
        snType = builder.snType;
        hasSnType = builder.hasSnType;
        passwordMd5 = builder.passwordMd5;
        hasPasswordMd5 = builder.hasPasswordMd5;
    }

    public boolean getSuccess() {
        return success;
    }
    
    public String getSnUserId() {
        return snUserId;
    }
    
    public boolean hasSnUserId() {
        return hasSnUserId;
    }
    
    public int getSnType() {
        return snType;
    }
    
    public boolean hasSnType() {
        return hasSnType;
    }
    
    public String getPasswordMd5() {
        return passwordMd5;
    }
    
    public boolean hasPasswordMd5() {
        return hasPasswordMd5;
    }

    /** @return String representation of this object, which can be used for logging. */
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "success = " + success + "   ";
        // Optional fields print only when flagged. A field set to null prints "null", while an
        // unset one is left out.
        if (hasSnUserId) retValue += "snUserId = " + snUserId + "   ";
        if (hasSnType) retValue += "snType = " + snType + "   ";
        if (hasPasswordMd5) retValue += "passwordMd5 = " + passwordMd5 + "   ";

        retValue += ")";
        return retValue;
    }

    /**
     * Calculate the size of this object, i.e. the sum of all the fields. All optional fields which are not set are not included in
     * the calculated size.
     * 
     * @return The size of the object, counted in bytes.
     */
    public int computeSize() {
        int totalSize = 0;

        // The conditions here must match writeFields exactly. Otherwise a length prefix built from
        // this size disagrees with the bytes actually written.
        totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberSuccess, success);
        if (hasSnUserId) totalSize += ComputeSizeUtil.computeStringSize(fieldNumberSnUserId, snUserId);
        if (hasSnType) totalSize += ComputeSizeUtil.computeIntSize(fieldNumberSnType, snType);
        if (hasPasswordMd5) totalSize += ComputeSizeUtil.computeStringSize(fieldNumberPasswordMd5, passwordMd5);
        // There are no message-typed fields, so this always adds 0.
        totalSize += computeNestedMessageSize();

        return totalSize;
    }

    /** Compute the size of the nested message objects. */
    private int computeNestedMessageSize() {
        int totalSize = 0;

        return totalSize;
    }

    /**
     * Write objects to the OutputWriter. All required fields in this object must have been set before it is possible to write to
     * the OutputWriter.
     * 
     * @param output The OutputWriter to write to.
     */
    public void writeFields(OutputWriter output) throws IOException {
        output.writeBoolean(fieldNumberSuccess, success);
        if (hasSnUserId) output.writeString(fieldNumberSnUserId, snUserId);
        if (hasSnType) output.writeInt(fieldNumberSnType, snType);
        if (hasPasswordMd5) output.writeString(fieldNumberPasswordMd5, passwordMd5);

        // Called once, after every field has been passed to the writer.
        output.writeData();
    }

    /**
     * Reads all the data from an InputReader.
     * 
     * @return An fully loaded RegisterAccountResponse object.
     * @throws IOException
     */
    static RegisterAccountResponse parseFields(InputReader input) throws IOException {
        // Fields may arrive in any order. When a number repeats, the builder keeps the last value.
        // A field number of 0 or less ends the loop.
        int fieldNumber = RegisterAccountResponse.getNextFieldNumber(input);

        Builder builder = RegisterAccountResponse.newBuilder();

        while (fieldNumber > 0) {
            // Unknown field numbers still have their content consumed. Without that, the next tag
            // would be read from the middle of the skipped value.
            if (!RegisterAccountResponse.populateBuilderWithField(input, builder, fieldNumber)) input.getPreviousTagDataTypeAndReadContent();
            fieldNumber = RegisterAccountResponse.getNextFieldNumber(input);
        }

        // Throws UninitializedMessageException when field 1 never appeared, including on empty
        // input.
        return builder.build();
    }

    /** Get the next field number as an int for the object to be read. */
    static int getNextFieldNumber(InputReader input) throws IOException {
        return input.getNextFieldNumber();
    }

    /**
     * For the given field number, populate the builder with the correct value.
     * 
     * @return <code>true</code> if a processor was found for the given field number, <code>false</code> otherwise
     */
    static boolean populateBuilderWithField(final InputReader input, final Builder builder, final int fieldNumber) throws IOException {
        switch (fieldNumber) {
            case fieldNumberSuccess:
                builder.setSuccess(input.readBoolean(fieldNumber));
                return true;
            case fieldNumberSnUserId:
                builder.setSnUserId(input.readString(fieldNumber));
                return true;
            case fieldNumberSnType:
                builder.setSnType(input.readInt(fieldNumber));
                return true;
            case fieldNumberPasswordMd5:
                builder.setPasswordMd5(input.readString(fieldNumber));
                return true;
            default:
                return false;
        }
    }

    /**
     * Affects only this class, and every parse that starts afterwards.
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        RegisterAccountResponse.unknownTagHandler = unknownTagHandler;
    }

    /**
     * Create a RegisterAccountResponse object from an array of byte.
     * 
     * @param b The array of byte to read from.
     * @return An fully loaded RegisterAccountResponse object.
     * @throws IOException
     */
    public static RegisterAccountResponse parseFrom(final byte[] b) throws IOException {
        return parseFields(new InputReader(b, unknownTagHandler));
    }

    /**
     * Create a RegisterAccountResponse object from an InputStream.
     * 
     * @param is The InputStream we want to read.
     * @return An fully loaded RegisterAccountResponse object.
     * @throws IOException
     */
    public static RegisterAccountResponse parseFrom(final InputStream is) throws IOException {
        return parseFields(new InputReader(is, unknownTagHandler));
    }

    /**
     * Create a RegisterAccountResponse object from a delimited InputStream (i.e. it starts with the message size).
     * 
     * @param is The InputStream we want to read.
     * @return An fully loaded RegisterAccountResponse object.
     * @throws IOException
     */
    public static RegisterAccountResponse parseDelimitedFrom(final InputStream is) throws IOException {
        // The size prefix is read first. The stream is then wrapped with that length, so parsing
        // ends at the message boundary rather than running into whatever follows.
        final int length = DelimitedSizeUtil.readDelimitedSize(is);
        return parseFields(new InputReader(new DelimitedInputStream(is, length), unknownTagHandler));
    }

    /** Builder object for {@link RegisterAccountResponse}. All required fields must be set before build() can be called. Setting
     * the field multiple times is allowed, but only the last value will be set in the created RegisterAccountResponse object. */
    public static class Builder {
        private boolean success;
        private boolean hasSuccess;

        /** <pre>OptionalField
         *       optional string snUserId = 2;</pre> */
        private String snUserId;
        private boolean hasSnUserId;

        /** <pre>OptionalField
         *       optional int32 snType = 3;</pre> */
        private int snType;
        private boolean hasSnType;

        /** <pre>OptionalField
         *       optional string passwordMd5 = 4;</pre> */
        private String passwordMd5;
        private boolean hasPasswordMd5;

        /**
         * An optional field never set keeps its Java default: null for strings, 0 for snType.
         */
        private Builder() {
            this.hasSuccess = false;
            this.hasSnUserId = false;
            this.hasSnType = false;
            this.hasPasswordMd5 = false;
        }

        public Builder setSuccess(boolean success) {
            this.success = success;
            this.hasSuccess = true;
            return this;
        }

        /**
         * Passing null still marks the field present.
         */
        public Builder setSnUserId(String snUserId) {
            this.snUserId = snUserId;
            this.hasSnUserId = true;
            return this;
        }

        public Builder setSnType(int snType) {
            this.snType = snType;
            this.hasSnType = true;
            return this;
        }

        public Builder setPasswordMd5(String passwordMd5) {
            this.passwordMd5 = passwordMd5;
            this.hasPasswordMd5 = true;
            return this;
        }

        /**
         * The builder is not reset. Each call makes a new message from the builder's current
         * values.
         */
        public RegisterAccountResponse build() {
            return new RegisterAccountResponse(this);
        }
    }
}
