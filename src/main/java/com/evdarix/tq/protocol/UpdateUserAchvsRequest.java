/*
 * Defines the request message that carries a session id, a user id, a list of UpdateUserAchv
 * entries and an optional last finished achievement id, and converts it to and from the protobuf
 * wire format through the javame protobuf library. Callers fill a Builder, and build() runs the
 * private constructor, which rejects a message that lacks the session id or the user id.
 * Serializing takes computeSize and writeFields, which must agree on which fields are present.
 * Parsing goes from parseFrom or parseDelimitedFrom through parseFields, which hands each tag to
 * populateBuilderWithField and then calls build(). Every parse of this class shares the static
 * unknownTagHandler.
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

public final class UpdateUserAchvsRequest extends AbstractOutputWriter {
    
    public static Builder newBuilder() {
        return new Builder();
    }
    
    /**
     * Holds one value and one has-flag per field. build() passes the whole builder to the private
     * constructor, which reads those flags directly.
     */
    public static class Builder {
        private boolean hasSessionId = false;
        private long sessionId;
        private boolean hasUserId = false;
        private int userId;
        private boolean hasAchvs = false;
        /**
         * Starts as an empty Vector so that addElementAchvs works without a prior setAchvs call.
         * hasAchvs is set here but never copied into the message.
         */
        private Vector achvs = new Vector();
        private boolean hasLastFinishedAchievementId = false;
        private int lastFinishedAchievementId;
        
        private Builder() {
            super();
        }
        
        public Builder setSessionId(long sessionId) {
            this.sessionId = sessionId;
            hasSessionId = true;
            return this;
        }
        
        public Builder setUserId(int userId) {
            this.userId = userId;
            hasUserId = true;
            return this;
        }
        
        /**
         * Replaces the Vector reference rather than copying its contents. Later addElementAchvs
         * calls therefore append to the caller's own Vector.
         */
        public Builder setAchvs(Vector achvs) {
            if (!hasAchvs) {
                 hasAchvs = true;
            }
            this.achvs = achvs;
            return this;
        }
        
        public Builder addElementAchvs(UpdateUserAchv element) {
            if (!hasAchvs) {
                hasAchvs = true;
            }
            this.achvs.addElement(element);
            return this;
        }
        
        public Builder setLastFinishedAchievementId(int lastFinishedAchievementId) {
            this.lastFinishedAchievementId = lastFinishedAchievementId;
            hasLastFinishedAchievementId = true;
            return this;
        }
        
        public UpdateUserAchvsRequest build() {
            return new UpdateUserAchvsRequest(this);
        }
    }
    
    /**
     * Only sessionId and userId are checked. Calling only setSessionId, for example, gives a
     * message ending in " sessionId:true userId:false".
     */
    private UpdateUserAchvsRequest(Builder builder) {
        super();
        if (!builder.hasSessionId || !builder.hasUserId) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                     + " sessionId:" + builder.hasSessionId + " userId:" + builder.hasUserId);
        }
        sessionId = builder.sessionId;
        userId = builder.userId;
        // The message keeps the builder's Vector itself. getAchvs returns that same object, so
        // elements added after build() change what computeSize and writeFields see.
        achvs = builder.achvs;
        lastFinishedAchievementId = builder.lastFinishedAchievementId;
        hasLastFinishedAchievementId = builder.hasLastFinishedAchievementId;
    }
    
    private final long sessionId;
    public long getSessionId() {
        return sessionId;
    }
    
    private final int userId;
    public int getUserId() {
        return userId;
    }
    
    private final Vector achvs;
    public Vector getAchvs() {
        return achvs;
    }
    
    private final int lastFinishedAchievementId;
    public int getLastFinishedAchievementId() {
        return lastFinishedAchievementId;
    }
    
    /**
     * Only field 4 has a has-flag. Fields 1 and 2 cannot be absent once built, and the list is
     * always written, empty or not.
     */
    private final boolean hasLastFinishedAchievementId;
    public boolean hasLastFinishedAchievementId() {
        return hasLastFinishedAchievementId;
    }

    
    /**
     * Optional field 4 appears only when its flag is set. The list is printed through
     * Vector.toString, which calls toString on each element.
     */
    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "sessionId = " + sessionId + "   ";
        retValue += "userId = " + userId + "   ";
        retValue += "achvs = " + achvs + "   ";
        if (hasLastFinishedAchievementId) {
            retValue += "lastFinishedAchievementId = " + lastFinishedAchievementId + "   ";
        }
        retValue += ")";
        return retValue;
    }
    
    /**
     * Must count exactly what writeFields emits: fields 1, 2 and 3 always, and field 4 under the
     * same flag. With the flag false, the total covers fields 1 to 3 only. The order of addition
     * does not matter because only the sum is used.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeLongSize(com.evdarix.tq.protocol.UpdateUserAchvsRequest.fieldNumberSessionId, sessionId);
        totalSize += ComputeSizeUtil.computeIntSize(com.evdarix.tq.protocol.UpdateUserAchvsRequest.fieldNumberUserId, userId);
        if (hasLastFinishedAchievementId) {
            totalSize += ComputeSizeUtil.computeIntSize(com.evdarix.tq.protocol.UpdateUserAchvsRequest.fieldNumberLastFinishedAchievementId, lastFinishedAchievementId);
        }
        totalSize += computeNestedMessageSize();
        return totalSize;
    }
    
    private int computeNestedMessageSize() {
        int messageSize = 0;
        // 8: the list elements are nested messages
        messageSize += ComputeSizeUtil.computeListSize(com.evdarix.tq.protocol.UpdateUserAchvsRequest.fieldNumberAchvs, 8, achvs);
        return messageSize;
    }
    
    /**
     * Emits fields in tag order 1 to 4 and finishes with writer.writeData() once all fields are
     * queued. The 8 passed to writeList must match the one used in computeNestedMessageSize.
     */
    public void writeFields(OutputWriter writer) throws IOException {
        writer.writeLong(com.evdarix.tq.protocol.UpdateUserAchvsRequest.fieldNumberSessionId, sessionId);
        writer.writeInt(com.evdarix.tq.protocol.UpdateUserAchvsRequest.fieldNumberUserId, userId);
        writer.writeList(com.evdarix.tq.protocol.UpdateUserAchvsRequest.fieldNumberAchvs, 8, achvs);
        if (hasLastFinishedAchievementId) {
            writer.writeInt(com.evdarix.tq.protocol.UpdateUserAchvsRequest.fieldNumberLastFinishedAchievementId, lastFinishedAchievementId);
        }
        writer.writeData();
    }
    
    /**
     * Tag numbers shared by computeSize, writeFields and the parse switch. A changed number must
     * change in all three places.
     */
    private static final int fieldNumberSessionId = 1;
    private static final int fieldNumberUserId = 2;
    private static final int fieldNumberAchvs = 3;
    private static final int fieldNumberLastFinishedAchievementId = 4;
    
    /**
     * Loops until getNextFieldNumber returns 0 or less. A tag the switch does not know is skipped
     * by reading its content, so data with tags 1, 2 and 7 yields a message built from 1 and 2.
     * build() throws UninitializedMessageException if tag 1 or tag 2 never appeared.
     */
    static UpdateUserAchvsRequest parseFields(InputReader reader) throws IOException {
        Builder builder = UpdateUserAchvsRequest.newBuilder();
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
     * Returns false for any number outside the switch. parseFields then skips that field, and
     * callers that decode this type as a nested message stop their loop. A repeated scalar tag
     * keeps its last value because the setters overwrite.
     */
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
        boolean fieldFound = true;
        switch (fieldNumber) {
            case fieldNumberSessionId:
                builder.setSessionId(reader.readLong(fieldNumberSessionId));
                break;
            case fieldNumberUserId:
                builder.setUserId(reader.readInt(fieldNumberUserId));
                break;
            case fieldNumberAchvs: 
                // readMessages returns one raw byte array per list element. Each array is decoded
                // with its own InputReader that uses this class's handler.
                Vector vcAchvs = reader.readMessages(fieldNumberAchvs);
                for (int i = 0; i < vcAchvs.size(); ++i) {
                    byte[] eachBinData = (byte[]) vcAchvs.elementAt(i);
                    UpdateUserAchv.Builder builderAchvs = UpdateUserAchv.newBuilder();
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean boolAchvs = true;
                    // The loop ends the first time UpdateUserAchv.populateBuilderWithField returns
                    // false. Unlike parseFields, there is no skip step here.
                    while (boolAchvs) {
                        int nestedFieldAchvs = getNextFieldNumber(innerInputReader);
                        boolAchvs = UpdateUserAchv.populateBuilderWithField(innerInputReader, builderAchvs, nestedFieldAchvs);
                    }
                    eachBinData = null;
                    // Elements are appended in wire order, and several occurrences of tag 3
                    // accumulate into one list.
                    builder.addElementAchvs(builderAchvs.build());
                }
                break;
            case fieldNumberLastFinishedAchievementId:
                builder.setLastFinishedAchievementId(reader.readInt(fieldNumberLastFinishedAchievementId));
                break;
            default:
                fieldFound = false;
                break;
        }
        return fieldFound;
    }
    
    /**
     * Static, so the handler is shared by every parse of this class, nested readers included.
     * Replacing it affects all later parses.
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
    
    public static UpdateUserAchvsRequest parseFrom(byte[] data) throws IOException {
        return parseFields(new InputReader(data, unknownTagHandler));
    }
    
    /**
     * Consumes fields until the reader reports none left, so the stream should hold just this one
     * message.
     */
    public static UpdateUserAchvsRequest parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(inputReader);
    }
    
    /**
     * Reads a length prefix first and caps the stream at that many bytes. Parsing stops at the
     * message end, and later bytes remain for the next call.
     */
    public static UpdateUserAchvsRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
        InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
        return parseFields(inputReader);
    }
    
}
