/*
 * Decodes and encodes a storage response in protobuf wire form through the javame protobuf
 * library: four required int dimensions plus a repeated list of UserItem messages. Callers fill a
 * Builder, whose setters record which fields were given, and build() passes that builder to the
 * private constructor, which rejects any missing dimension. parseFrom and parseDelimitedFrom wrap
 * the input in an InputReader and hand it to parseFields. parseFields feeds each field to
 * populateBuilderWithField and ends with build(). The static unknownTagHandler is shared by every
 * parse of this class, including the inner readers made for nested items.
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

public final class GetUserStorageResponse extends AbstractOutputWriter{
    /**
     * Wire field numbers; they must match the peer's schema and the case labels in
     * populateBuilderWithField, because a changed number turns that field into an unknown tag that
     * parseFields skips.
     */
    private static final int fieldNumberStorageWidth = 1;
    private static final int fieldNumberStorageHeight = 2;
    private static final int fieldNumberOnlineStorageWidth = 3;
    private static final int fieldNumberOnlineStorageHeight = 4;
    private static final int fieldNumberItems = 5;
    
    /**
     * Shared across all instances and threads; it is handed to the outer reader and to every inner
     * reader built for an item, and setUnknownTagHandler replaces it for all later parses.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    
    private final int storageWidth;
    private final int storageHeight;
    private final int onlineStorageWidth;
    private final int onlineStorageHeight;
    /**
     * Holds the builder's own Vector reference, not a copy, so elements added through that builder
     * after build() also show up here and through getItems.
     */
    private final Vector items;
    
    public static Builder newBuilder() { 
        return new Builder(); 
    }
    
    private GetUserStorageResponse(Builder builder) {
        super();
        // items is not checked, so a message with no items is valid, while a missing dimension
        // throws before any field is assigned; setting only storageWidth gives a message reading
        // storageWidth:true and the other three false.
        if (!builder.hasStorageWidth || 
                !builder.hasStorageHeight || 
                !builder.hasOnlineStorageWidth || 
                !builder.hasOnlineStorageHeight) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message)," +  
                    "  storageWidth:" + builder.hasStorageWidth + 
                    " storageHeight:" + builder.hasStorageHeight + 
                    " onlineStorageWidth:" + builder.hasOnlineStorageWidth + 
                    " onlineStorageHeight:" + builder.hasOnlineStorageHeight); 
        } 
   
        storageWidth = builder.storageWidth;
        storageHeight = builder.storageHeight;
        onlineStorageWidth = builder.onlineStorageWidth;
        onlineStorageHeight = builder.onlineStorageHeight;
        items = builder.items;
    }
    
    
    public int getStorageWidth() {
        return storageWidth;
    }
    public int getStorageHeight() {
        return storageHeight;
    }
    public int getOnlineStorageWidth() {
        return onlineStorageWidth;
    }
    public int getOnlineStorageHeight() {
        return onlineStorageHeight;
    }
    public Vector getItems() {
        return items;
    }
    
    /**
     * Joins each field as name = value followed by three spaces; widths 4 and 3 start the text as
     * the full class name, then (storageWidth = 4   storageHeight = 3 ... and items prints through
     * Vector.toString.
     */
    public String toString() {
        String retValue = ""; 
        retValue += getClass().getName() + "("; 
 
        retValue += "storageWidth" + " = " + this.storageWidth + "   "; 
        retValue += "storageHeight" + " = " + this.storageHeight + "   "; 
        retValue += "onlineStorageWidth" + " = " + this.onlineStorageWidth + "   "; 
        retValue += "onlineStorageHeight" + " = " + this.onlineStorageHeight + "   "; 
        retValue += "items" + " = " + this.items + "   "; 
 
        return retValue + ")"; 
    } 
 
    
    /**
     * Returns the byte count writeFields will emit: the four scalar fields plus the item list. In
     * standard protobuf varint encoding, storageWidth 10 under field 1 costs one tag byte plus one
     * value byte, 2 bytes.
     */
    public int computeSize() { 
        int totalSize = 0; 
 
        
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberStorageWidth, storageWidth); 
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberStorageHeight, storageHeight); 
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberOnlineStorageWidth, onlineStorageWidth); 
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberOnlineStorageHeight, onlineStorageHeight); 
 
        
        totalSize += computeNestedMessageSize(); 
 
        return totalSize; 
    } 
 
    
    private int computeNestedMessageSize() { 
        int messageSize = 0; 
 
        
        // Covers every UserItem in items under field 5; the same 8 is passed to writeList in
        // writeFields, so the two calls must change together or the computed size stops matching
        // the output.
        messageSize += ComputeSizeUtil.computeListSize(fieldNumberItems, 8, items); 
 
        return messageSize; 
    } 
 
    
    /**
     * Emits the fields in field-number order and then calls writeData to finish; the bytes written
     * must add up to what computeSize returns.
     */
    public void writeFields(OutputWriter outputWriter) throws IOException { 
        
        outputWriter.writeInt(fieldNumberStorageWidth, this.storageWidth); 
        outputWriter.writeInt(fieldNumberStorageHeight, this.storageHeight); 
        outputWriter.writeInt(fieldNumberOnlineStorageWidth, this.onlineStorageWidth); 
        outputWriter.writeInt(fieldNumberOnlineStorageHeight, this.onlineStorageHeight); 
        outputWriter.writeList(fieldNumberItems, 8, this.items); 
 
        outputWriter.writeData(); 
    } 

    
    /**
     * Reads field numbers until the reader returns zero or less, which ends the message. Known
     * fields go into the builder and unknown ones are consumed and dropped. A repeated scalar
     * keeps its last value, while each items occurrence appends. build() then enforces the
     * required dimensions, so a stream missing one throws UninitializedMessageException.
     */
    static GetUserStorageResponse parseFields(InputReader reader) throws IOException { 
    
        int fieldNumber = getNextFieldNumber(reader); 
        GetUserStorageResponse.Builder builder = newBuilder(); 
        
        while (fieldNumber > 0) { 
            boolean parsed = populateBuilderWithField(reader, builder, fieldNumber); 
            
            // If message contained unknown tag, skip it 
            if (!parsed) { 
                // Reads past the payload of the tag just seen, so the next getNextFieldNumber
                // starts on a real tag instead of misreading payload bytes as tags.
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
            case fieldNumberStorageWidth:
                
                builder.setStorageWidth(reader.readInt(fieldNumber)); 
            break; 
            case fieldNumberStorageHeight:
                
                builder.setStorageHeight(reader.readInt(fieldNumber)); 
            break; 
            case fieldNumberOnlineStorageWidth:
                
                builder.setOnlineStorageWidth(reader.readInt(fieldNumber)); 
            break; 
            case fieldNumberOnlineStorageHeight:
                
                builder.setOnlineStorageHeight(reader.readInt(fieldNumber)); 
            break; 
            case fieldNumberItems:
                
                // readMessages yields the raw bytes of each embedded item; each one is decoded by
                // its own InputReader into a fresh UserItem.Builder and appended to this builder.
                Vector vcItems = reader.readMessages(fieldNumber); 
 
                for (int i=0; i<vcItems.size(); i++) { 
                    byte[] eachBinData = (byte[])vcItems.elementAt(i); 
                    UserItem.Builder builderItems = UserItem.newBuilder(); 
 
                    InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler); 
                    boolean boolItems = true; 
 
                    // Unlike parseFields, this loop skips nothing: it goes on only while
                    // UserItem.populateBuilderWithField accepts the field number, so the first
                    // number it returns false for ends this item.
                    while(boolItems) { 
                        int nestedFieldItems = getNextFieldNumber(innerInputReader); 
                        boolItems = UserItem.populateBuilderWithField(innerInputReader, builderItems, nestedFieldItems); 
                    } 
 
                    eachBinData = null; 
                    byte[] releasedData = eachBinData; 
 
                    UserItem messageItems = (UserItem)builderItems.build(); 
                    builder.addElementItems(messageItems); 
                } 
            break; 
            
            default: 
                fieldFound = false; 
                break; 
        } 
 
        return fieldFound; 
    } 
    
    // Override unknown tag handler 
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) { 
        // Changes the handler for every InputReader created after this call in any thread, since
        // each parse reads this static when it builds its reader.
        GetUserStorageResponse.unknownTagHandler = unknownTagHandler; 
    } 
 
    // parseFrom methods   
    public static GetUserStorageResponse parseFrom(byte[] b) throws IOException { 
        return parseFields(new InputReader(b, unknownTagHandler)); 
    } 
 
    public static GetUserStorageResponse parseFrom(InputStream is) throws IOException { 
        return parseFields(new InputReader(is, unknownTagHandler)); 
    } 
 
    public static GetUserStorageResponse parseDelimitedFrom(InputStream is) throws IOException { 
        // The stream starts with a size prefix; wrapping it in DelimitedInputStream with that size
        // limits parseFields to this one message's messageSize bytes.
        int messageSize = DelimitedSizeUtil.readDelimitedSize(is); 
        return parseFields(new InputReader(new DelimitedInputStream(is, messageSize), unknownTagHandler)); 
    } 

    /**
     * Collects values with one has-flag per field; only the flags decide whether build() succeeds,
     * so a dimension set to 0 still counts as present.
     */
    public static class Builder {
        private boolean hasStorageWidth = false;
        private boolean hasStorageHeight = false;
        private boolean hasOnlineStorageWidth = false;
        private boolean hasOnlineStorageHeight = false;
        private boolean hasItems = false;
        
        private int storageWidth;
        private int storageHeight;
        private int onlineStorageWidth;
        private int onlineStorageHeight;
        private Vector items = new Vector();
        
        private Builder() {
            super();
        }
        
        public Builder setStorageWidth(int storageWidth) {
            this.storageWidth = storageWidth;
            hasStorageWidth = true;
            return this;
        }
        public Builder setStorageHeight(int storageHeight) {
            this.storageHeight = storageHeight;
            hasStorageHeight = true;
            return this;
        }
        public Builder setOnlineStorageWidth(int onlineStorageWidth) {
            this.onlineStorageWidth = onlineStorageWidth;
            hasOnlineStorageWidth = true;
            return this;
        }
        public Builder setOnlineStorageHeight(int onlineStorageHeight) {
            this.onlineStorageHeight = onlineStorageHeight;
            hasOnlineStorageHeight = true;
            return this;
        }
        /**
         * Replaces the current list outright, including elements already added with
         * addElementItems, and the built message will use this exact Vector.
         */
        public Builder setItems(Vector items) {
            if (!hasItems) {
                hasItems = true;
            }
            this.items = items;
            return this;
        }

        /**
         * Appends to whichever Vector is current, so after setItems the caller's own Vector grows.
         */
        public Builder addElementItems(UserItem element) { 
             if (!hasItems) { 
                hasItems = true; 
            } 
            items.addElement(element); 
            return this; 
        } 
        
        /**
         * May be called more than once; every result shares this builder's items Vector.
         */
        public GetUserStorageResponse build() {
            return new GetUserStorageResponse(this);
        }
    }
}
