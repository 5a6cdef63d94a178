/*
 * Decodes and encodes a world creature's state in protobuf wire form through the javame protobuf
 * library: an id, an embedded Creature message, hit points and two double coordinates, all
 * required. Builder collects values with per-field flags, and the private constructor rejects any
 * field that was never set. On output, computeSize and writeFields both pull the embedded size
 * from creature.computeSize(), and writeFields delegates the creature body to
 * Creature.writeFields. On input, parseFields dispatches each field through
 * populateBuilderWithField, which decodes the embedded bytes with a nested reader sharing the
 * static unknownTagHandler.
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

public final class GetWorldCreatureInfoResponse extends AbstractOutputWriter{
    private static final int fieldNumberWorldCreatureId = 1;
    private static final int fieldNumberCreature = 2;
    private static final int fieldNumberHp = 3;
    private static final int fieldNumberLatitude = 4;
    private static final int fieldNumberLongitude = 5;
    
    /**
     * Shared by all parses of this class, including the inner reader built for the embedded
     * Creature.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    
    private final long worldCreatureId;
    private final Creature creature;
    private final int hp;
    private final double latitude;
    private final double longitude;
    
    public static Builder newBuilder() { 
        return new Builder(); 
    }
    
    private GetWorldCreatureInfoResponse(Builder builder) {
        super();
        // All five fields are required, so a builder lacking only the creature throws with
        // creature:false and the others true.
        if (!builder.hasWorldCreatureId || 
                !builder.hasCreature || 
                !builder.hasHp || 
                !builder.hasLatitude || 
                !builder.hasLongitude) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message)," +  
                    "  worldCreatureId:" + builder.hasWorldCreatureId + 
                    " creature:" + builder.hasCreature + 
                    " hp:" + builder.hasHp + 
                    " latitude:" + builder.hasLatitude + 
                    " longitude:" + builder.hasLongitude); 
        } 
   
        worldCreatureId = builder.worldCreatureId;
        creature = builder.creature;
        hp = builder.hp;
        latitude = builder.latitude;
        longitude = builder.longitude;
    }
    
    
    public long getWorldCreatureId() {
        return worldCreatureId;
    }
    public Creature getCreature() {
        return creature;
    }
    public int getHp() {
        return hp;
    }
    public double getLatitude() {
        return latitude;
    }
    public double getLongitude() {
        return longitude;
    }
    
    /**
     * Each field appears as name = value followed by three spaces, and creature prints through its
     * own toString.
     */
    public String toString() {
        String retValue = ""; 
        retValue += getClass().getName() + "("; 
 
        retValue += "worldCreatureId" + " = " + this.worldCreatureId + "   "; 
        retValue += "creature" + " = " + this.creature + "   "; 
        retValue += "hp" + " = " + this.hp + "   "; 
        retValue += "latitude" + " = " + this.latitude + "   "; 
        retValue += "longitude" + " = " + this.longitude + "   "; 
 
        return retValue + ")"; 
    } 
 
    
    /**
     * The double coordinates have a fixed width, so in standard protobuf each costs a one-byte tag
     * plus 8 bytes, 9 bytes, whatever its value; the id and hp are varints that grow with their
     * value.
     */
    public int computeSize() { 
        int totalSize = 0; 
 
        
        totalSize += ComputeSizeUtil.computeLongSize(fieldNumberWorldCreatureId, worldCreatureId); 
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHp, hp); 
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude); 
        totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude); 
 
        
        totalSize += computeNestedMessageSize(); 
 
        return totalSize; 
    } 
 
    
    private int computeNestedMessageSize() { 
        int messageSize = 0; 
 
        
        // Sizes field 2 as a length-delimited message: in standard protobuf that is the creature's
        // byte count plus its length varint plus one tag byte, so a 20-byte creature costs 22.
        messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberCreature, creature.computeSize()); 
 
        return messageSize; 
    } 
 
    
    public void writeFields(OutputWriter outputWriter) throws IOException { 
        
        outputWriter.writeLong(fieldNumberWorldCreatureId, this.worldCreatureId); 
        // The length prefix has to go out before creature.writeFields writes the body, and it uses
        // the same computeSize value that computeNestedMessageSize counts, keeping the total in
        // step with the bytes written.
        outputWriter.writeMessage(fieldNumberCreature, this.creature.computeSize()); 
        creature.writeFields(outputWriter); 
        outputWriter.writeInt(fieldNumberHp, this.hp); 
        outputWriter.writeDouble(fieldNumberLatitude, this.latitude); 
        outputWriter.writeDouble(fieldNumberLongitude, this.longitude); 
 
        outputWriter.writeData(); 
    } 

    
    /**
     * Loops until the reader reports a field number of zero or less, skipping unknown tags. A
     * repeated field keeps its last value, and build() throws UninitializedMessageException if any
     * of the five fields never arrived.
     */
    static GetWorldCreatureInfoResponse parseFields(InputReader reader) throws IOException { 
    
        int fieldNumber = getNextFieldNumber(reader); 
        GetWorldCreatureInfoResponse.Builder builder = newBuilder(); 
        
        while (fieldNumber > 0) { 
            boolean parsed = populateBuilderWithField(reader, builder, fieldNumber); 
            
            // If message contained unknown tag, skip it 
            if (!parsed) { 
                reader.getPreviousTagDataTypeAndReadContent(); 
            } 
            
            fieldNumber = getNextFieldNumber(reader); 
        } 
        
        return builder.build(); 
    } 
    
    static int getNextFieldNumber(InputReader reader) throws IOException { 
        return reader.getNextFieldNumber(); 
    } 
    
    static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) 
            throws IOException { 
 
        boolean fieldFound = true; 
 
        switch (fieldNumber) { 
            case fieldNumberWorldCreatureId:
                
                builder.setWorldCreatureId(reader.readLong(fieldNumber)); 
            break; 
            case fieldNumberCreature:
                
                // Each occurrence of field 2 is decoded into a new Creature and handed to
                // setCreature, so when several arrive the last one wins.
                Vector vcCreature = reader.readMessages(fieldNumber); 
 
                for (int i=0; i<vcCreature.size(); i++) { 
                    byte[] eachBinData = (byte[])vcCreature.elementAt(i); 
                    Creature.Builder builderCreature = Creature.newBuilder(); 
 
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler); 
                    boolean boolCreature = true; 
 
                    // Reading stops at the first field number Creature.populateBuilderWithField
                    // returns false for; unlike the outer loop, nothing is skipped here.
                    while(boolCreature) { 
                        int nestedFieldCreature = getNextFieldNumber(innerInputReader); 
                        boolCreature = Creature.populateBuilderWithField(innerInputReader, builderCreature, nestedFieldCreature); 
                    } 
 
                    eachBinData = null; 
                    byte[] releasedData = eachBinData; 
 
                    Creature messageCreature = (Creature)builderCreature.build(); 
                    builder.setCreature(messageCreature); 
                } 
            break; 
            case fieldNumberHp:
                
                builder.setHp(reader.readInt(fieldNumber)); 
            break; 
            case fieldNumberLatitude:
                
                builder.setLatitude(reader.readDouble(fieldNumber)); 
            break; 
            case fieldNumberLongitude:
                
                builder.setLongitude(reader.readDouble(fieldNumber)); 
            break; 
            
            default: 
                fieldFound = false; 
                break; 
        } 
 
        return fieldFound; 
    } 
    
    // Override unknown tag handler 
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) { 
        // Changes the handler for every later parse in any thread, including the nested Creature
        // readers.
        GetWorldCreatureInfoResponse.unknownTagHandler = unknownTagHandler; 
    } 
 
    // parseFrom methods   
    public static GetWorldCreatureInfoResponse parseFrom(byte[] b) throws IOException { 
        return parseFields(new InputReader(b, unknownTagHandler)); 
    } 
 
    public static GetWorldCreatureInfoResponse parseFrom(InputStream is) throws IOException { 
        return parseFields(new InputReader(is, unknownTagHandler)); 
    } 
 
    public static GetWorldCreatureInfoResponse parseDelimitedFrom(InputStream is) throws IOException { 
        // Reads the size prefix, then limits parsing to that many bytes so only this message is
        // consumed from is.
        int messageSize = DelimitedSizeUtil.readDelimitedSize(is); 
        return parseFields(new InputReader(new DelimitedInputStream(is, messageSize), unknownTagHandler)); 
    } 

    /**
     * Each setter stores its value and raises its flag; build() checks the flags, so a hp of 0 or
     * coordinates of 0.0 that were set explicitly still count as present.
     */
    public static class Builder {
        private boolean hasWorldCreatureId = false;
        private boolean hasCreature = false;
        private boolean hasHp = false;
        private boolean hasLatitude = false;
        private boolean hasLongitude = false;
        
        private long worldCreatureId;
        private Creature creature;
        private int hp;
        private double latitude;
        private double longitude;
        
        private Builder() {
            super();
        }
        
        public Builder setWorldCreatureId(long worldCreatureId) {
            this.worldCreatureId = worldCreatureId;
            hasWorldCreatureId = true;
            return this;
        }
        public Builder setCreature(Creature creature) {
            this.creature = creature;
            hasCreature = true;
            return this;
        }
        public Builder setHp(int hp) {
            this.hp = hp;
            hasHp = true;
            return this;
        }
        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            hasLatitude = true;
            return this;
        }
        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            hasLongitude = true;
            return this;
        }
        
        public GetWorldCreatureInfoResponse build() {
            return new GetWorldCreatureInfoResponse(this);
        }
    }
}
