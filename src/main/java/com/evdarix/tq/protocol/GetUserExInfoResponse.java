/*
 * Holds an immutable response with eleven required fields (ids, counters, two doubles and a level)
 * plus one optional boolean isOnline, and converts it to and from protobuf wire bytes. A Builder
 * records a presence flag per field, and its build() hands off to the private constructor, which
 * rejects the builder unless all eleven required flags are set. For encoding, computeSize and
 * writeFields walk the fields in the same order and both skip field 12 when it is absent. For
 * decoding, parseFrom and parseDelimitedFrom create an InputReader with the class-wide
 * unknownTagHandler, and parseFields loops over tags, routing each known number through
 * populateBuilderWithField before calling build().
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

//返回的用户信息的数据

public final class GetUserExInfoResponse extends AbstractOutputWriter {
	//Fields
	private final int userId;
	/**
	 * These constants drive the switch in populateBuilderWithField, while computeSize and
	 * writeFields repeat the same numbers as literals 1 to 12, so all three must agree.
	 */
	private final static int fieldNumberUserId = 1;
	private final int gold;
	private final static int fieldNumberGold = 2;
	private final int gems;
	private final static int fieldNumberGems = 3;
	private final int xp;
	private final static int fieldNumberXp = 4;
	private final int hp;
	private final static int fieldNumberHp = 5;
	private final int ep;
	private final static int fieldNumberEp = 6;
	private final int maxHp;
	private final static int fieldNumberMaxHp = 7;
	private final int maxEp;
	private final static int fieldNumberMaxEp = 8;
	private final double latitude;
	private final static int fieldNumberLatitude = 9;
	private final double longitude;
	private final static int fieldNumberLongitude = 10;
	private final int level;
	private final static int fieldNumberLevel = 11;
	private final boolean isOnline;
	/**
	 * Only isOnline keeps its presence flag after construction, because it is the one field the
	 * encoder and toString may leave out.
	 */
	private final boolean hasIsOnline;
	private final static int fieldNumberIsOnline = 12;
	
	
	//Builder
	public static class Builder {
		//Fields and default initialization
		private int userId;
		/**
		 * Each flag turns true in its setter and never goes back to false, and the constructor
		 * reads the flags rather than the values because every value type has a valid default of
		 * 0, 0.0 or false.
		 */
		private boolean hasUserId = false;
		private int gold;
		private boolean hasGold = false;
		private int gems;
		private boolean hasGems = false;
		private int xp;
		private boolean hasXp = false;
		private int hp;
		private boolean hasHp = false;
		private int ep;
		private boolean hasEp = false;
		private int maxHp;
		private boolean hasMaxHp = false;
		private int maxEp;
		private boolean hasMaxEp = false;
		private double latitude;
		private boolean hasLatitude = false;
		private double longitude;
		private boolean hasLongitude = false;
		private int level;
		private boolean hasLevel = false;
		private boolean isOnline;
		private boolean hasIsOnline = false;
		
		
		
		
		private Builder() {
			//Private constructor to hide the default constructor
		}
		
		/**
		 * Every setter overwrites any earlier value and returns this, so during parsing a repeated
		 * field keeps its last value and calls can be chained.
		 */
		public Builder setUserId(int userId) {
			this.userId = userId;
			this.hasUserId = true;
			return this;
		}
		
		public Builder setGold(int gold) {
			this.gold = gold;
			this.hasGold = true;
			return this;
		}
		
		public Builder setGems(int gems) {
			this.gems = gems;
			this.hasGems = true;
			return this;
		}
		
		public Builder setXp(int xp) {
			this.xp = xp;
			this.hasXp = true;
			return this;
		}
		
		public Builder setHp(int hp) {
			this.hp = hp;
			this.hasHp = true;
			return this;
		}
		
		public Builder setEp(int ep) {
			this.ep = ep;
			this.hasEp = true;
			return this;
		}
		
		public Builder setMaxHp(int maxHp) {
			this.maxHp = maxHp;
			this.hasMaxHp = true;
			return this;
		}
		
		public Builder setMaxEp(int maxEp) {
			this.maxEp = maxEp;
			this.hasMaxEp = true;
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
		
		public Builder setLevel(int level) {
			this.level = level;
			this.hasLevel = true;
			return this;
		}
		
		/**
		 * The constructor does not require this setter; without it the built message reports
		 * hasIsOnline() false and getIsOnline() false.
		 */
		public Builder setIsOnline(boolean isOnline) {
			this.isOnline = isOnline;
			this.hasIsOnline = true;
			return this;
		}
		
		
		
		public GetUserExInfoResponse build() {
			return new GetUserExInfoResponse(this); 
		}
	}
	
	public static Builder newBuilder() {
		return new Builder();
	}


	/*
	 * Constructor taking a Builder as parameter and initializing fields.
	 */
	 private GetUserExInfoResponse(Builder builder) {
		// The check needs all eleven required flags and ignores hasIsOnline. For example, a
		// builder missing only setLevel fails with "level:false" at the end of the message, and
		// every other flag shows true.
		if (builder.hasUserId && builder.hasGold && builder.hasGems && builder.hasXp && builder.hasHp && builder.hasEp && builder.hasMaxHp && builder.hasMaxEp && builder.hasLatitude && builder.hasLongitude && builder.hasLevel) {
			this.userId = builder.userId;
			this.gold = builder.gold;
			this.gems = builder.gems;
			this.xp = builder.xp;
			this.hp = builder.hp;
			this.ep = builder.ep;
			this.maxHp = builder.maxHp;
			this.maxEp = builder.maxEp;
			this.latitude = builder.latitude;
			this.longitude = builder.longitude;
			this.level = builder.level;
			this.isOnline = builder.isOnline;
			// Copying the flag is what lets computeSize, writeFields and toString omit field 12
			// for a message built without it.
			this.hasIsOnline = builder.hasIsOnline;
			
		}
		else {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  userId:" + builder.hasUserId + " gold:" + builder.hasGold + " gems:" + builder.hasGems + " xp:" + builder.hasXp + " hp:" + builder.hasHp + " ep:" + builder.hasEp + " maxHp:" + builder.hasMaxHp + " maxEp:" + builder.hasMaxEp + " latitude:" + builder.hasLatitude + " longitude:" + builder.hasLongitude + " level:" + builder.hasLevel);
		}
	}

	public int getUserId() {
		return userId;
	}
	
	public int getGold() {
		return gold;
	}
	
	public int getGems() {
		return gems;
	}
	
	public int getXp() {
		return xp;
	}
	
	public int getHp() {
		return hp;
	}
	
	public int getEp() {
		return ep;
	}
	
	public int getMaxHp() {
		return maxHp;
	}
	
	public int getMaxEp() {
		return maxEp;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public int getLevel() {
		return level;
	}
	
	/**
	 * Callers that need to tell "offline" from "not sent" must check hasIsOnline() first, because
	 * both cases return false here.
	 */
	public boolean getIsOnline() {
		return isOnline;
	}
	
	public boolean hasIsOnline() {
		return hasIsOnline;
	}
	
	

	public String toString() {
		String retValue = "";
		retValue += getClass().getName() + "(";
		retValue += "userId = " + userId + "   ";
		retValue += "gold = " + gold + "   ";
		retValue += "gems = " + gems + "   ";
		retValue += "xp = " + xp + "   ";
		retValue += "hp = " + hp + "   ";
		retValue += "ep = " + ep + "   ";
		retValue += "maxHp = " + maxHp + "   ";
		retValue += "maxEp = " + maxEp + "   ";
		retValue += "latitude = " + latitude + "   ";
		retValue += "longitude = " + longitude + "   ";
		retValue += "level = " + level + "   ";
		// isOnline is printed only when present, so its absence from the string means the field
		// was never set rather than false.
		if (hasIsOnline) {
			retValue += "isOnline = " + isOnline + "   ";
		}
		
		retValue += ")"; 
		return retValue;
	}

	/**
	 * The fixed-width fields are easy to check: latitude and longitude each take a one-byte tag
	 * plus an 8-byte double, so 9 bytes each, and field 12 adds 2 bytes only when hasIsOnline is
	 * true. Keep the conditions here identical to writeFields, or the size will not match the
	 * bytes written.
	 */
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeIntSize(1, userId);
		totalSize += ComputeSizeUtil.computeIntSize(2, gold);
		totalSize += ComputeSizeUtil.computeIntSize(3, gems);
		totalSize += ComputeSizeUtil.computeIntSize(4, xp);
		totalSize += ComputeSizeUtil.computeIntSize(5, hp);
		totalSize += ComputeSizeUtil.computeIntSize(6, ep);
		totalSize += ComputeSizeUtil.computeIntSize(7, maxHp);
		totalSize += ComputeSizeUtil.computeIntSize(8, maxEp);
		totalSize += ComputeSizeUtil.computeDoubleSize(9, latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(10, longitude);
		totalSize += ComputeSizeUtil.computeIntSize(11, level);
		if (hasIsOnline) {
			totalSize += ComputeSizeUtil.computeBooleanSize(12, isOnline);
		}
		
		
		//Nested message size
		totalSize += computeNestedMessageSize();
		
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;
		return totalSize;
	}

	/**
	 * Fields are written in ascending number order with the same types as computeSize. Field 12 is
	 * written only when present, and writeData is called once after every field.
	 */
	public void writeFields(OutputWriter output) throws IOException {
		output.writeInt(1, userId);
		output.writeInt(2, gold);
		output.writeInt(3, gems);
		output.writeInt(4, xp);
		output.writeInt(5, hp);
		output.writeInt(6, ep);
		output.writeInt(7, maxHp);
		output.writeInt(8, maxEp);
		output.writeDouble(9, latitude);
		output.writeDouble(10, longitude);
		output.writeInt(11, level);
		if (hasIsOnline) {
			output.writeBoolean(12, isOnline);
		}
		
		
		output.writeData();
	}


	/*
	 * Parses the bytes from the InputReader into an instance of GetUserExInfoResponse
	 */
	 static GetUserExInfoResponse parseFields(InputReader inputReader) throws IOException {
		// Fields may arrive in any order, because required-field checking happens only in build()
		// after the loop. A message that ends early, or an empty input, reaches the constructor
		// and throws UninitializedMessageException.
		int fieldNumber = getNextFieldNumber(inputReader);
		Builder builder = newBuilder();

		while (fieldNumber > 0) {
			boolean found = populateBuilderWithField(inputReader, builder, fieldNumber);
			if (!found) {
				// Consuming the value of a field number this class does not know keeps the reader
				// aligned on the next tag.
				inputReader.getPreviousTagDataTypeAndReadContent();
			}
			
			fieldNumber = getNextFieldNumber(inputReader);
		}
		
		GetUserExInfoResponse message = builder.build();
		
		return message;
	}

	static int getNextFieldNumber(InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}

	/**
	 * Each case reads with the type that writeFields used for that number: readDouble for 9 and
	 * 10, readBoolean for 12, and readInt for the rest. Unknown numbers return false without
	 * reading, so the caller must consume the value.
	 */
	static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
		boolean found = true;
		switch (fieldNumber) {
			case fieldNumberUserId : 
				builder.setUserId(inputReader.readInt(fieldNumber));
				 break; 
			case fieldNumberGold : 
				builder.setGold(inputReader.readInt(fieldNumber));
				 break; 
			case fieldNumberGems : 
				builder.setGems(inputReader.readInt(fieldNumber));
				 break; 
			case fieldNumberXp : 
				builder.setXp(inputReader.readInt(fieldNumber));
				 break; 
			case fieldNumberHp : 
				builder.setHp(inputReader.readInt(fieldNumber));
				 break; 
			case fieldNumberEp : 
				builder.setEp(inputReader.readInt(fieldNumber));
				 break; 
			case fieldNumberMaxHp : 
				builder.setMaxHp(inputReader.readInt(fieldNumber));
				 break; 
			case fieldNumberMaxEp : 
				builder.setMaxEp(inputReader.readInt(fieldNumber));
				 break; 
			case fieldNumberLatitude : 
				builder.setLatitude(inputReader.readDouble(fieldNumber));
				 break; 
			case fieldNumberLongitude : 
				builder.setLongitude(inputReader.readDouble(fieldNumber));
				 break; 
			case fieldNumberLevel : 
				builder.setLevel(inputReader.readInt(fieldNumber));
				 break; 
			case fieldNumberIsOnline : 
				builder.setIsOnline(inputReader.readBoolean(fieldNumber));
				 break; 
			
			default:
				found = false;
				break;
		}
		
		return found;
	}


	/**
	 * One handler serves every parse of this class, and the current value is captured when each
	 * InputReader is constructed.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	public static void setUnknownTagHandler(UnknownTagHandler newUnknownTagHandler) {
		unknownTagHandler = newUnknownTagHandler;
	}
	
	
	
	/*
	 * Public method to parse a byte array to an instance of GetUserExInfoResponse
	 */
	public static GetUserExInfoResponse parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}
	
	/*
	 * Public method to parse an InputStream to an instance of GetUserExInfoResponse
	 */
	public static GetUserExInfoResponse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	/*
	 * Public method to parse a length-delimited InputStream to an instance of GetUserExInfoResponse
	 */
	public static GetUserExInfoResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		// DelimitedInputStream limits parsing to the size read from the prefix, so a stream
		// carrying several messages can be read one at a time.
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		InputReader inputReader = new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler);
		
		return parseFields(inputReader);
	}

}
