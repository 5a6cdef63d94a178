/*
 * Defines a message that carries a required User plus an optional arena id, arena name and leave
 * flag, and converts it to and from the protobuf wire format through the javame protobuf library.
 * Callers fill a Builder, and the private constructor rejects a message with no user. computeSize
 * and writeFields both nest the User by asking it for its own size and then its own fields, and
 * they include each optional field only when its has-flag is set. Parsing goes from parseFrom or
 * parseDelimitedFrom through parseFields and populateBuilderWithField, with the user decoded from
 * its own byte array. All parses share the static unknownTagHandler.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class UpdateUserLocation extends AbstractOutputWriter {
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    /**
     * Keeps one value and one has-flag per field. The constructor reads the flags to decide what
     * is required and what is present.
     */
    public static class Builder {
        private boolean hasUser = false;
        private User user;
        private boolean hasArenaId = false;
        private int arenaId;
        private boolean hasArenaName = false;
        private String arenaName;
        private boolean hasLeaveArena = false;
        private boolean leaveArena;
        
        private Builder() {
            super();
        }
        
        public Builder setUser(User user) {
            this.user = user;
            hasUser = true;
            return this;
        }
        
        public Builder setArenaId(int arenaId) {
            this.arenaId = arenaId;
            hasArenaId = true;
            return this;
        }
        
        public Builder setArenaName(String arenaName) {
            this.arenaName = arenaName;
            hasArenaName = true;
            return this;
        }
        
        public Builder setLeaveArena(boolean leaveArena) {
            this.leaveArena = leaveArena;
            hasLeaveArena = true;
            return this;
        }
        
        public UpdateUserLocation build() {
            return new UpdateUserLocation(this);
        }
    }
    
    /**
     * Only the user is required. A builder with just setArenaId called makes build() throw with
     * the text " user:false".
     */
    private UpdateUserLocation(Builder builder) {
        super();
        if (!builder.hasUser) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                     + " user:" + builder.hasUser);
        }
        // hasUser is not copied because the check above guarantees it. The three optional fields
        // each carry their flag into the message.
        user = builder.user;
        arenaId = builder.arenaId;
        hasArenaId = builder.hasArenaId;
        arenaName = builder.arenaName;
        hasArenaName = builder.hasArenaName;
        leaveArena = builder.leaveArena;
        hasLeaveArena = builder.hasLeaveArena;
    }
    
    private final User user;
    public User getUser() {
        return user;
    }
    
    private final int arenaId;
    public int getArenaId() {
        return arenaId;
    }
    
    /**
     * The has-flags let a reader tell an unset field from a set default value. An arenaId of 0,
     * for example, is present only if hasArenaId is true.
     */
    private final boolean hasArenaId;
    public boolean hasArenaId() {
        return hasArenaId;
    }

    
    private final String arenaName;
    public String getArenaName() {
        return arenaName;
    }
    
    private final boolean hasArenaName;
    public boolean hasArenaName() {
        return hasArenaName;
    }

    
    private final boolean leaveArena;
    public boolean getLeaveArena() {
        return leaveArena;
    }
    
    private final boolean hasLeaveArena;
    public boolean hasLeaveArena() {
        return hasLeaveArena;
    }

    
    /**
     * Always prints the user and lists each optional field only when its flag is set.
     */
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "user = " + user + "   ";
        if (hasArenaId) {
            retValue += "arenaId = " + arenaId + "   ";
        }
        if (hasArenaName) {
            retValue += "arenaName = " + arenaName + "   ";
        }
        if (hasLeaveArena) {
            retValue += "leaveArena = " + leaveArena + "   ";
        }
        retValue += ")";
        return retValue;
    }
    
    /**
     * Adds each optional field under the same flag writeFields uses, then the nested user. With no
     * optional fields set, the size is the user's framed size alone.
     */
    public int computeSize() {
        int totalSize = 0;
        if (hasArenaId) {
            totalSize += ComputeSizeUtil.computeIntSize(com.evdarix.tq.protocol.UpdateUserLocation.fieldNumberArenaId, arenaId);
        }
        if (hasArenaName) {
            totalSize += ComputeSizeUtil.computeStringSize(com.evdarix.tq.protocol.UpdateUserLocation.fieldNumberArenaName, arenaName);
        }
        if (hasLeaveArena) {
            totalSize += ComputeSizeUtil.computeBooleanSize(com.evdarix.tq.protocol.UpdateUserLocation.fieldNumberLeaveArena, leaveArena);
        }
        totalSize += computeNestedMessageSize();
        return totalSize;
    }
    
    /**
     * Frames the user's own computeSize under tag 1. writeFields recomputes that size, so the
     * user's size is computed twice per serialization.
     */
    private int computeNestedMessageSize() {
        int messageSize = 0;
        int messageSizeUser = user.computeSize();
        messageSize += ComputeSizeUtil.computeMessageSize(com.evdarix.tq.protocol.UpdateUserLocation.fieldNumberUser, messageSizeUser);
        return messageSize;
    }
    
    /**
     * Writes the tag 1 header with the user's size, then lets the user write its fields into this
     * same writer. The size in the header must equal the bytes the user writes. The optional
     * fields follow in tag order.
     */
    public void writeFields(OutputWriter writer) throws IOException {
        writer.writeMessage(com.evdarix.tq.protocol.UpdateUserLocation.fieldNumberUser, user.computeSize());
        user.writeFields(writer);
        if (hasArenaId) {
            writer.writeInt(com.evdarix.tq.protocol.UpdateUserLocation.fieldNumberArenaId, arenaId);
        }
        if (hasArenaName) {
            writer.writeString(com.evdarix.tq.protocol.UpdateUserLocation.fieldNumberArenaName, arenaName);
        }
        if (hasLeaveArena) {
            writer.writeBoolean(com.evdarix.tq.protocol.UpdateUserLocation.fieldNumberLeaveArena, leaveArena);
        }
        writer.writeData();
    }
    
    /**
     * Tag numbers used by sizing, writing and the parse switch alike. A change must be made in all
     * three places.
     */
    private static final int fieldNumberUser = 1;
    private static final int fieldNumberArenaId = 2;
    private static final int fieldNumberArenaName = 3;
    private static final int fieldNumberLeaveArena = 4;
    
    /**
     * Reads tags until getNextFieldNumber returns 0 or less and skips unknown ones by reading
     * their content. build() throws if no tag 1 was seen.
     */
    static UpdateUserLocation parseFields(InputReader reader) throws IOException {
        Builder builder = UpdateUserLocation.newBuilder();
        int fieldNumber = getNextFieldNumber(reader);
        while (fieldNumber > 0) {
            final boolean fieldFound = populateBuilderWithField(reader, builder, fieldNumber);
            if (!fieldFound) {
                // Read the data for the skipped field (unknown field)
                reader.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(reader);
        }
        return builder.build();
    }
    
    static int getNextFieldNumber(InputReader reader) throws IOException {
        return reader.getNextFieldNumber();
    }
    
    /**
     * Returns false for any tag outside 1 to 4, which parseFields treats as a field to skip.
     */
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
        boolean fieldFound = true;
        switch (fieldNumber) {
            case fieldNumberUser: 
                // Each occurrence arrives as its own byte array and is decoded by a separate
                // reader.
                Vector vcUser = reader.readMessages(fieldNumberUser);
                for (int i = 0; i < vcUser.size(); ++i) {
                    byte[] eachBinData = (byte[]) vcUser.elementAt(i);
                    User.Builder builderUser = User.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolUser = true;
                    // Ends the first time User.populateBuilderWithField returns false, with no
                    // skip step.
                    while (boolUser) {
                        int nestedFieldUser = getNextFieldNumber(innerInputReader);
                        boolUser = User.populateBuilderWithField(innerInputReader, builderUser, nestedFieldUser);
                    }
                    eachBinData = null;
                    // setUser overwrites, so if tag 1 appears twice, the second user replaces the
                    // first.
                    builder.setUser(builderUser.build());
                }
                break;
            // Scalar optional tags also overwrite, so the last occurrence of tags 2, 3 or 4 wins
            // and sets the matching has-flag.
            case fieldNumberArenaId:
                builder.setArenaId(reader.readInt(fieldNumberArenaId));
                break;
            case fieldNumberArenaName:
                builder.setArenaName(reader.readString(fieldNumberArenaName));
                break;
            case fieldNumberLeaveArena:
                builder.setLeaveArena(reader.readBoolean(fieldNumberLeaveArena));
                break;
            default:
                fieldFound = false;
                break;
        }
        return fieldFound;
    }
    
    /**
     * Static and shared by every parse of this class, including the reader used for the nested
     * user.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    
    /**
     * Sets a handler for unknown tags found when deserializing a message. Unknown tags are tags that do not map to any
     * fields in this message.
     *
     * By default a {@link DefaultUnknownTagHandlerImpl} is used.
     *
     * @param handler Unknown tag handler
     */
    public static void setUnknownTagHandler(UnknownTagHandler handler) {
        unknownTagHandler = handler;
    }
    
    public static UpdateUserLocation parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }
    
    /**
     * Reads fields until the reader reports none left, so the stream should hold this one message
     * only.
     */
    public static UpdateUserLocation parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(inputReader);
    }
    
    /**
     * The length prefix limits the parse to one message and leaves any following bytes unread.
     */
    public static UpdateUserLocation parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
        InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
        return parseFields(inputReader);
    }
    
}
