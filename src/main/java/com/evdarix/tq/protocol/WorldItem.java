/*
 * WorldItem is an immutable protobuf message with five required fields (worldItemId, itemId, name,
 * latitude, longitude) and five optional ones, each optional field paired with a has-flag. Objects
 * are made only through Builder: setters record each value and mark it present, and build() runs
 * the private constructor, which rejects any missing required field. The parse methods wrap bytes
 * or a stream in an InputReader and loop over tags, feeding each known field into a Builder.
 * Serialization goes the other way through computeSize and writeFields, which must cover the same
 * fields under the same conditions.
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

public final class WorldItem extends AbstractOutputWriter {
	
	//Field numbers
	private final static int fieldNumberWorldItemId = 1;
	/**
	 * These constants are the tags written by writeFields and matched in populateBuilderWithField,
	 * so changing a number changes the wire format and breaks exchange with peers that use the old
	 * numbers.
	 */
	private final static int fieldNumberItemId = 2;
	private final static int fieldNumberName = 3;
	private final static int fieldNumberLatitude = 4;
	private final static int fieldNumberLongitude = 5;
	private final static int fieldNumberSecondsToDeletion = 6;
	private final static int fieldNumberAmount = 7;
	private final static int fieldNumberImageId = 8;
	private final static int fieldNumberColorOverlay = 9;
	private final static int fieldNumberHslModifier = 10;
	
	/**
	 * Static and shared by every parse call on this class, so replacing it through
	 * setUnknownTagHandler affects all later parses in the process.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	/**
	 * All state is final and set once in the constructor, so an instance never changes after
	 * build().
	 */
	private final long worldItemId;
	private final int itemId;
	private final String name;
	private final double latitude;
	private final double longitude;
	private final long secondsToDeletion;
	/**
	 * Each optional value has a flag because a primitive cannot show absence: without it, an unset
	 * amount and an amount of 0 would look the same.
	 */
	private final boolean hasSecondsToDeletion;
	private final int amount;
	private final boolean hasAmount;
	private final int imageId;
	private final boolean hasImageId;
	private final long colorOverlay;
	private final boolean hasColorOverlay;
	private final int hslModifier;
	private final boolean hasHslModifier;
	
	//builder
	public static Builder newBuilder() {
		return new Builder();
	}
	
	/**
	 * Any of the five required fields missing makes construction fail with
	 * UninitializedMessageException; the message lists each flag so the missing one can be seen.
	 */
	private WorldItem(Builder builder) {
	    if (!builder.hasWorldItemId || !builder.hasItemId || !builder.hasName || !builder.hasLatitude || !builder.hasLongitude) {
	        throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " worldItemId:" + builder.hasWorldItemId + " itemId:" + builder.hasItemId + " name:" + builder.hasName + " latitude:" + builder.hasLatitude + " longitude:" + builder.hasLongitude);
	    }

	    this.worldItemId = builder.worldItemId;
	    this.itemId = builder.itemId;
	    this.name = builder.name;
	    this.latitude = builder.latitude;
	    this.longitude = builder.longitude;
	    // Optional fields are copied together with their flags, and an unset one keeps the
	    // builder's default of zero.
	    this.secondsToDeletion = builder.secondsToDeletion;
	    this.hasSecondsToDeletion = builder.hasSecondsToDeletion;
	    this.amount = builder.amount;
	    this.hasAmount = builder.hasAmount;
	    this.imageId = builder.imageId;
	    this.hasImageId = builder.hasImageId;
	    this.colorOverlay = builder.colorOverlay;
	    this.hasColorOverlay = builder.hasColorOverlay;
	    this.hslModifier = builder.hslModifier;
	    this.hasHslModifier = builder.hasHslModifier;
	}
	
	public long getWorldItemId() {
		return worldItemId;
	}
	
	public int getItemId() {
		return itemId;
	}

	public String getName() {
		return name;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	/**
	 * Returns 0 when the field was never set; callers must check hasSecondsToDeletion to tell that
	 * apart from a real 0. The other optional getters work the same way.
	 */
	public long getSecondsToDeletion() {
		return secondsToDeletion;
	}
	
	public boolean hasSecondsToDeletion() {
		return hasSecondsToDeletion;
	}
	
	public int getAmount() {
		return amount;
	}
	
	public boolean hasAmount() {
		return hasAmount;
	}
	
	public int getImageId() {
		return imageId;
	}
	
	public boolean hasImageId() {
		return hasImageId;
	}
	
	public long getColorOverlay() {
		return colorOverlay;
	}
	
	public boolean hasColorOverlay() {
		return hasColorOverlay;
	}
	
	public int getHslModifier() {
		return hslModifier;
	}
	
	public boolean hasHslModifier() {
		return hasHslModifier;
	}

	//utility functions
	public String toString() {
		// Required fields are always printed; optional ones appear only when their flag is set, so
		// a message with only required fields prints just five entries.
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "worldItemId = " + this.worldItemId + "   ";
		retValue += "itemId = " + this.itemId + "   ";
		retValue += "name = " + this.name + "   ";
		retValue += "latitude = " + this.latitude + "   ";
		retValue += "longitude = " + this.longitude + "   ";
		if (hasSecondsToDeletion) {
			retValue += "secondsToDeletion = " + this.secondsToDeletion + "   ";
		}
		if (hasAmount) {
		    retValue += "amount = " + this.amount + "   ";
		}
		if (hasImageId) {
			retValue += "imageId = " + this.imageId + "   ";
		}
		if (hasColorOverlay) {
			retValue += "colorOverlay = " + this.colorOverlay + "   ";
		}
		if (hasHslModifier) {
			retValue += "hslModifier = " + this.hslModifier + "   ";
		}
		retValue += ")";
		return retValue;
	}
	
	/**************************
     * Serialize
     **************************/
	
	/**
	 * Compute the size of this object in bytes when encoded
	 */
	public int computeSize() {
	    // The result must equal the byte count writeFields produces, since a length prefix for
	    // delimited output depends on it.
	    int totalSize = 0;
	    
	    totalSize += ComputeSizeUtil.computeLongSize(fieldNumberWorldItemId, worldItemId);
	    totalSize += ComputeSizeUtil.computeIntSize(fieldNumberItemId, itemId);
	    totalSize += ComputeSizeUtil.computeStringSize(fieldNumberName, name);
	    // A double takes one tag byte (field numbers up to 15 fit in one byte) plus eight data
	    // bytes, so latitude adds 9 and longitude adds 9.
	    totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
	    totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
	    
	    // These conditions must match those in writeFields exactly; counting a field that is not
	    // written, or the reverse, makes the computed size wrong.
	    if (hasSecondsToDeletion) {
	    	totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSecondsToDeletion, secondsToDeletion);
	    }
	    if (hasAmount) {
	    	totalSize += ComputeSizeUtil.computeIntSize(fieldNumberAmount, amount);
	    }
	    if (hasImageId) {
	    	totalSize += ComputeSizeUtil.computeIntSize(fieldNumberImageId, imageId);
	    }
	    if (hasColorOverlay) {
	    	totalSize += ComputeSizeUtil.computeLongSize(fieldNumberColorOverlay, colorOverlay);
	    }
	    if (hasHslModifier) {
	    	totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHslModifier, hslModifier);
	    }
	    
	    totalSize += computeNestedMessageSize();
	    return totalSize;
	}
	
	private int computeNestedMessageSize() {
		// There are no nested message fields, so this always contributes 0.
		int totalSize = 0;
	    
	    return totalSize;
	}
	
	/**
	 * Write fields of this object to the given output writer
	 */
    public void writeFields(OutputWriter output) throws IOException {
    	// Fields are written in ascending field-number order, required ones unconditionally.
    	output.writeLong(fieldNumberWorldItemId, worldItemId);
    	output.writeInt(fieldNumberItemId, itemId);
    	output.writeString(fieldNumberName, name);
    	output.writeDouble(fieldNumberLatitude, latitude);
    	output.writeDouble(fieldNumberLongitude, longitude);
    	
    	if (hasSecondsToDeletion) {
    		output.writeLong(fieldNumberSecondsToDeletion, secondsToDeletion);
    	}
    	if (hasAmount) {
    		output.writeInt(fieldNumberAmount, amount);
    	}
    	if (hasImageId) {
    		output.writeInt(fieldNumberImageId, imageId);
    	}
    	if (hasColorOverlay) {
    		output.writeLong(fieldNumberColorOverlay, colorOverlay);
    	}
    	if (hasHslModifier) {
    		output.writeInt(fieldNumberHslModifier, hslModifier);
    	}
    	// Called last, after every field has been handed to the writer.
    	output.writeData();
    }
    
    /**
     * Create a new object from the given InputReader
     */
    static WorldItem parseFields(InputReader input) throws IOException {
    	// The first field number is read before the loop so that an empty input skips it and goes
    	// straight to build(), which then fails because required fields are missing.
    	int fieldNumber = getNextFieldNumber(input);
    	Builder builder = newBuilder();
    	// Reading continues while the reader yields a positive field number; a value of zero or
    	// below ends the message.
    	while(fieldNumber > 0) {
    		boolean fieldFound = populateBuilderWithField(input, builder, fieldNumber);
    		
    		// A tag this class does not know has not been consumed yet, so its content is read
    		// past here to keep the reader aligned with the next tag.
    		if (!fieldFound) {
    			input.getPreviousTagDataTypeAndReadContent();
    		}
    		
    		fieldNumber = getNextFieldNumber(input);
    	}
    	
    	// Throws UninitializedMessageException if the input lacked any required field, even when
    	// every field it did contain parsed.
    	return builder.build();
    }
    
    static int getNextFieldNumber(InputReader input) throws IOException {
    	return input.getNextFieldNumber();
    }
    
    /**
	 * Read the given field into the builder; returns false for unknown field numbers
	 */
    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
    	// Stays true for every tag listed below; only the default branch clears it.
    	boolean fieldFound = true;
    	
    	switch(fieldNumber) {
		    case fieldNumberWorldItemId:
		    	// If a field number repeats in the input, the later setter call overwrites the
		    	// earlier value, so the last occurrence wins.
		    	builder.setWorldItemId(input.readLong(fieldNumber));
		    	break;
		    case fieldNumberItemId:
		    	builder.setItemId(input.readInt(fieldNumber));
		    	break;
		    case fieldNumberName:
		    	builder.setName(input.readString(fieldNumber));
		    	break;
		    case fieldNumberLatitude:
		    	builder.setLatitude(input.readDouble(fieldNumber));
		    	break;
		    case fieldNumberLongitude:
		    	builder.setLongitude(input.readDouble(fieldNumber));
		    	break;
		    case fieldNumberSecondsToDeletion:
		    	builder.setSecondsToDeletion(input.readLong(fieldNumber));
		    	break;
		    case fieldNumberAmount:
		    	builder.setAmount(input.readInt(fieldNumber));
		    	break;
		    case fieldNumberImageId:
		    	builder.setImageId(input.readInt(fieldNumber));
		    	break;
		    case fieldNumberColorOverlay:
		    	builder.setColorOverlay(input.readLong(fieldNumber));
		    	break;
		    case fieldNumberHslModifier:
		    	builder.setHslModifier(input.readInt(fieldNumber));
		    	break;
		    // Unknown numbers are reported back to parseFields instead of failing, so newer peers
		    // can add fields without breaking this reader.
		    default:
		    	fieldFound = false;
		    	break;
	    }
    	
    	return fieldFound;
    }
    
    /**
     * Set a new tag handler which is called when unknown tags are reached. This method must be set before calling parseFrom(...) or parseDelimitedFrom(...)
     * @param unknownTagHandler the new unknown tag handler
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
    	// Changes the handler for all WorldItem parsing, not for a single call.
    	WorldItem.unknownTagHandler = unknownTagHandler;
    }

    /**
     * Create a new object from a byte array
     * @param data Byte array to parse
     * @return New object
     */
    public static WorldItem parseFrom(byte[] data) throws IOException {
    	// Parses the whole array as one message.
    	return parseFields(new InputReader(data, unknownTagHandler));
    }

    /** 
     * Create a new object from an InputStream
     * @param inputStream InputStream to parse
     * @return New object
     */
    public static WorldItem parseFrom(InputStream inputStream) throws IOException {
    	// Reads fields until the reader ends the message, so the stream should hold this one
    	// message only.
    	return parseFields(new InputReader(inputStream, unknownTagHandler));
    }

    /** 
     * Parse a new object with its encoded size
     * @param inputStream InputStream to parse
     * @return New object
     */
    public static WorldItem parseDelimitedFrom(InputStream inputStream) throws IOException {
    	// Reads the length prefix first, then limits the reader to that many bytes, so several
    	// delimited messages can follow each other on one stream.
    	int messageSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
    	return parseFields(new InputReader(new DelimitedInputStream(inputStream, messageSize), unknownTagHandler));
    }
    
    
    /**
     * Builder class for the WorldItem
     */
    public static class Builder {
    	/**
    	 * Values start at Java defaults (0, 0.0, null) until a setter runs.
    	 */
    	private long worldItemId;
    	private int itemId;
    	private String name;
    	private double latitude;
    	private double longitude;
    	private long secondsToDeletion;
    	private int amount;
    	private int imageId;
    	private long colorOverlay;
    	private int hslModifier;
    	
    	/**
    	 * Flags flip to true in each setter and are never reset, so a builder reused for a second
    	 * build() keeps earlier values.
    	 */
    	private boolean hasWorldItemId = false;
    	private boolean hasItemId = false;
    	private boolean hasName = false;
    	private boolean hasLatitude = false;
    	private boolean hasLongitude = false;
    	private boolean hasSecondsToDeletion = false;
    	private boolean hasAmount = false;
    	private boolean hasImageId = false;
    	private boolean hasColorOverlay = false;
    	private boolean hasHslModifier = false;
    	
    	/**
    	 * Private so that callers must go through newBuilder().
    	 */
    	private Builder() {
    	}
    	
    	/**
    	 * Every setter returns this so calls can be chained before build().
    	 */
    	public Builder setWorldItemId(long worldItemId) {
			this.worldItemId = worldItemId;
			this.hasWorldItemId = true;
			return this;
		}
    	
    	public Builder setItemId(int itemId) {
			this.itemId = itemId;
			this.hasItemId = true;
			return this;
		}
    	
    	public Builder setName(String name) {
			this.name = name;
			this.hasName = true;
			return this;
		}
    	
    	public Builder setLatitude(double latitude) {
			this.latitude = latitude;
			this.hasLatitude = true;
			return this;
		}
    	
    	public Builder setLongitude(double longitude) {
			this.longitude = longitude;
			this.hasLongitude = true;
			return this;
		}
    	
    	public Builder setSecondsToDeletion(long secondsToDeletion) {
			this.secondsToDeletion = secondsToDeletion;
			this.hasSecondsToDeletion = true;
			return this;
		}
    	
    	public Builder setAmount(int amount) {
			this.amount = amount;
			this.hasAmount = true;
			return this;
		}
    	
    	public Builder setImageId(int imageId) {
			this.imageId = imageId;
			this.hasImageId = true;
			return this;
		}
    	
    	public Builder setColorOverlay(long colorOverlay) {
			this.colorOverlay = colorOverlay;
			this.hasColorOverlay = true;
			return this;
		}
    	
    	public Builder setHslModifier(int hslModifier) {
			this.hslModifier = hslModifier;
			this.hasHslModifier = true;
			return this;
		}
    	
    	/**
         * Build a new object
         * @return New object
         * @throws UninitializedMessageException if required fields are not set
         */
		public WorldItem build() {
			// Validation happens in the WorldItem constructor, so any number of builds can be
			// tried; each checks the builder's current state.
			return new WorldItem(this);
		}    	
    }
}
