/*
 * Carries a request with four required fields (a long session id, an int item id and two double
 * coordinates) plus six optional int or long fields, and converts it to and from protobuf wire
 * format through the J2ME protobuf library. Builder collects values with presence flags; the
 * private constructor copies them and rejects a build missing any required field. parseFrom and
 * parseDelimitedFrom feed an InputReader into parseFields, which dispatches each field number
 * through populateBuilderWithField. computeSize and writeFields walk the fields in number order
 * under the same presence tests, and SpellTypeEnum maps spellType codes 1 to 7 to names.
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

public final class BuyAndUseSpellRequest extends AbstractOutputWriter {

	/**
	 * Static, so one handler serves every parse of this class; setUnknownTagHandler swaps it for
	 * all later parses at once.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	/**
	 * These numbers are the wire tags; populateBuilderWithField switches on them, so each must
	 * stay unique, and changing one changes which bytes are read and written for that field.
	 */
	private static final int fieldNumberSessionId = 1;
	private static final int fieldNumberItemId = 2;
	private static final int fieldNumberTargetLatitude = 3;
	private static final int fieldNumberTargetLongitude = 4;
	private static final int fieldNumberTargetUserId = 5;
	private static final int fieldNumberTargetWorldCreatureId = 6;
	private static final int fieldNumberSpellType = 7;
	private static final int fieldNumberUserGoldAmount = 8;
	private static final int fieldNumberUserGemsAmount = 9;
	private static final int fieldNumberItemPrice = 10;
	
	private final long sessionId;
	private final int itemId;
	private final double targetLatitude;
	private final double targetLongitude;
	private final int targetUserId;
	/**
	 * Each has flag pairs with the value before it; an unset optional field keeps 0, so only the
	 * flag tells an absent value from a real zero.
	 */
	private final boolean hasTargetUserId;
	private final long targetWorldCreatureId;
	private final boolean hasTargetWorldCreatureId;
	private final int spellType;
	private final boolean hasSpellType;
	private final int userGoldAmount;
	private final boolean hasUserGoldAmount;
	private final int userGemsAmount;
	private final boolean hasUserGemsAmount;
	private final int itemPrice;
	private final boolean hasItemPrice;
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	
	/**
	 * Use BuyAndUseSpellRequest.newBuilder() to construct.
	 */
	private BuyAndUseSpellRequest(Builder builder) {
		// Optional fields are never checked here. Example: a builder with sessionId, itemId and
		// targetLatitude set but no longitude throws, and the message lists each required flag,
		// ending with targetLongitude:false.
		if(!builder.hasSessionId || !builder.hasItemId || !builder.hasTargetLatitude || !builder.hasTargetLongitude) {
			throw new UninitializedMessageException(
	"Not all required fields were included (false = not included in message),  sessionId:" + builder.hasSessionId + " itemId:" + builder.hasItemId + " targetLatitude:" + builder.hasTargetLatitude + " targetLongitude:" + builder.hasTargetLongitude);
		}
		sessionId = builder.sessionId;
		itemId = builder.itemId;
		targetLatitude = builder.targetLatitude;
		targetLongitude = builder.targetLongitude;
		targetUserId = builder.targetUserId;
		hasTargetUserId = builder.hasTargetUserId;
		targetWorldCreatureId = builder.targetWorldCreatureId;
		hasTargetWorldCreatureId = builder.hasTargetWorldCreatureId;
		spellType = builder.spellType;
		hasSpellType = builder.hasSpellType;
		userGoldAmount = builder.userGoldAmount;
		hasUserGoldAmount = builder.hasUserGoldAmount;
		userGemsAmount = builder.userGemsAmount;
		hasUserGemsAmount = builder.hasUserGemsAmount;
		itemPrice = builder.itemPrice;
		hasItemPrice = builder.hasItemPrice;
	}
	
	public long getSessionId() {
		return sessionId;
	}
	
	public int getItemId() {
		return itemId;
	}
	
	public double getTargetLatitude() {
		return targetLatitude;
	}
	
	public double getTargetLongitude() {
		return targetLongitude;
	}
	
	public int getTargetUserId() {
		return targetUserId;
	}
	
	public boolean hasTargetUserId() {
		return hasTargetUserId;
	}
	
	public long getTargetWorldCreatureId() {
		return targetWorldCreatureId;
	}
	
	public boolean hasTargetWorldCreatureId() {
		return hasTargetWorldCreatureId;
	}
	
	public int getSpellType() {
		return spellType;
	}
	
	public boolean hasSpellType() {
		return hasSpellType;
	}
	
	public int getUserGoldAmount() {
		return userGoldAmount;
	}
	
	public boolean hasUserGoldAmount() {
		return hasUserGoldAmount;
	}
	
	public int getUserGemsAmount() {
		return userGemsAmount;
	}
	
	public boolean hasUserGemsAmount() {
		return hasUserGemsAmount;
	}
	
	public int getItemPrice() {
		return itemPrice;
	}
	
	public boolean hasItemPrice() {
		return hasItemPrice;
	}
	
	/**
	 * Required fields are always shown; each optional field appears only when its flag is set, so
	 * a request with only required fields and spellType 3 shows five name = value pairs.
	 */
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "sessionId = " + sessionId + "   ";
		retValue += "itemId = " + itemId + "   ";
		retValue += "targetLatitude = " + targetLatitude + "   ";
		retValue += "targetLongitude = " + targetLongitude + "   ";
		if(hasTargetUserId) {
			retValue += "targetUserId = " + targetUserId + "   ";
		}
		if(hasTargetWorldCreatureId) {
			retValue += "targetWorldCreatureId = " + targetWorldCreatureId + "   ";
		}
		if(hasSpellType) {
			retValue += "spellType = " + spellType + "   ";
		}
		if(hasUserGoldAmount) {
			retValue += "userGoldAmount = " + userGoldAmount + "   ";
		}
		if(hasUserGemsAmount) {
			retValue += "userGemsAmount = " + userGemsAmount + "   ";
		}
		if(hasItemPrice) {
			retValue += "itemPrice = " + itemPrice + "   ";
		}
		retValue += ")";
		return retValue;
	}
	
	/**
	 * The four required fields are always counted and each optional one only when flagged,
	 * matching writeFields line for line; both methods must change together or the size will
	 * disagree with the bytes written.
	 */
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeLongSize(BuyAndUseSpellRequest.fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeIntSize(BuyAndUseSpellRequest.fieldNumberItemId, itemId);
		totalSize += ComputeSizeUtil.computeDoubleSize(BuyAndUseSpellRequest.fieldNumberTargetLatitude, targetLatitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(BuyAndUseSpellRequest.fieldNumberTargetLongitude, targetLongitude);
		if(hasTargetUserId) {
			totalSize += ComputeSizeUtil.computeIntSize(BuyAndUseSpellRequest.fieldNumberTargetUserId, targetUserId);
		}
		if(hasTargetWorldCreatureId) {
			totalSize += ComputeSizeUtil.computeLongSize(BuyAndUseSpellRequest.fieldNumberTargetWorldCreatureId, targetWorldCreatureId);
		}
		if(hasSpellType) {
			totalSize += ComputeSizeUtil.computeIntSize(BuyAndUseSpellRequest.fieldNumberSpellType, spellType);
		}
		if(hasUserGoldAmount) {
			totalSize += ComputeSizeUtil.computeIntSize(BuyAndUseSpellRequest.fieldNumberUserGoldAmount, userGoldAmount);
		}
		if(hasUserGemsAmount) {
			totalSize += ComputeSizeUtil.computeIntSize(BuyAndUseSpellRequest.fieldNumberUserGemsAmount, userGemsAmount);
		}
		if(hasItemPrice) {
			totalSize += ComputeSizeUtil.computeIntSize(BuyAndUseSpellRequest.fieldNumberItemPrice, itemPrice);
		}
		totalSize += computeNestedMessageSize();
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int totalSize = 0;
		
		return totalSize;
	}
	
	/**
	 * Writes the required fields unconditionally and the flagged optional fields in field-number
	 * order, then calls writeData once after the last field.
	 */
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeLong(BuyAndUseSpellRequest.fieldNumberSessionId, sessionId);
		writer.writeInt(BuyAndUseSpellRequest.fieldNumberItemId, itemId);
		writer.writeDouble(BuyAndUseSpellRequest.fieldNumberTargetLatitude, targetLatitude);
		writer.writeDouble(BuyAndUseSpellRequest.fieldNumberTargetLongitude, targetLongitude);
		if(hasTargetUserId) {
			writer.writeInt(BuyAndUseSpellRequest.fieldNumberTargetUserId, targetUserId);
		}
		if(hasTargetWorldCreatureId) {
			writer.writeLong(BuyAndUseSpellRequest.fieldNumberTargetWorldCreatureId, targetWorldCreatureId);
		}
		if(hasSpellType) {
			writer.writeInt(BuyAndUseSpellRequest.fieldNumberSpellType, spellType);
		}
		if(hasUserGoldAmount) {
			writer.writeInt(BuyAndUseSpellRequest.fieldNumberUserGoldAmount, userGoldAmount);
		}
		if(hasUserGemsAmount) {
			writer.writeInt(BuyAndUseSpellRequest.fieldNumberUserGemsAmount, userGemsAmount);
		}
		if(hasItemPrice) {
			writer.writeInt(BuyAndUseSpellRequest.fieldNumberItemPrice, itemPrice);
		}
		writer.writeData();
	}
	
	static BuyAndUseSpellRequest parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = BuyAndUseSpellRequest.newBuilder();
		// Runs until the next field number is not positive. Example: input with only fields 1, 2
		// and 7 sets sessionId, itemId and spellType, ends the loop, and then build throws because
		// latitude and longitude were never set. A field seen twice keeps its last value.
		while(nextFieldNumber > 0) {
			// A false result means the number matched no case, so the reader, not the builder,
			// deals with that field's content.
			if(!populateBuilderWithField(reader, builder, nextFieldNumber)) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}
	
	/**
	 * Each case reads with the type that writeFields uses for the same field: long for 1 and 6,
	 * double for 3 and 4, int for the rest; a mismatch would misread the field's content.
	 */
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
		switch(fieldNumber) {
			case fieldNumberSessionId:
				builder.setSessionId(reader.readLong(fieldNumber));
				return true;
			case fieldNumberItemId:
				builder.setItemId(reader.readInt(fieldNumber));
				return true;
			case fieldNumberTargetLatitude:
				builder.setTargetLatitude(reader.readDouble(fieldNumber));
				return true;
			case fieldNumberTargetLongitude:
				builder.setTargetLongitude(reader.readDouble(fieldNumber));
				return true;
			case fieldNumberTargetUserId:
				builder.setTargetUserId(reader.readInt(fieldNumber));
				return true;
			case fieldNumberTargetWorldCreatureId:
				builder.setTargetWorldCreatureId(reader.readLong(fieldNumber));
				return true;
			case fieldNumberSpellType:
				builder.setSpellType(reader.readInt(fieldNumber));
				return true;
			case fieldNumberUserGoldAmount:
				builder.setUserGoldAmount(reader.readInt(fieldNumber));
				return true;
			case fieldNumberUserGemsAmount:
				builder.setUserGemsAmount(reader.readInt(fieldNumber));
				return true;
			case fieldNumberItemPrice:
				builder.setItemPrice(reader.readInt(fieldNumber));
				return true;
			default:
				return false;
		}
	}
	
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		BuyAndUseSpellRequest.unknownTagHandler = unknownTagHandler;
	}
	
	public static BuyAndUseSpellRequest parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}
	
	public static BuyAndUseSpellRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	/**
	 * Reads a length prefix first and bounds the reader to that many bytes through
	 * DelimitedInputStream, so only this message's bytes are parsed.
	 */
	public static BuyAndUseSpellRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}
	
	
	/**
	 * Codes 1 to 7 are the values expected in spellType; nothing in this class checks that a set
	 * or parsed spellType is one of them.
	 */
	public static class SpellTypeEnum {
		public static int ATTACK = 1;
		public static int DEFENSE = 2;
		public static int INVISIBILITY = 3;
		public static int HEALING = 4;
		public static int ENERGY_REFILL = 5;
		public static int RESUSCITATION = 6;
		public static int TELEPORTATION = 7;
		
		/**
		 * Matches on the literal numbers rather than the fields above, and returns an empty string
		 * for any value outside 1 to 7, such as 0 or 8.
		 */
		public static String getStringValue(int value) {
			String retValue = "";
			switch(value) {
				case 1:
					retValue = "ATTACK";
					break;
				case 2:
					retValue = "DEFENSE";
					break;
				case 3:
					retValue = "INVISIBILITY";
					break;
				case 4:
					retValue = "HEALING";
					break;
				case 5:
					retValue = "ENERGY_REFILL";
					break;
				case 6:
					retValue = "RESUSCITATION";
					break;
				case 7:
					retValue = "TELEPORTATION";
					break;
			}
			return retValue;
		}
	}
	

	/**
	 * Every field starts unset; setters store a value and mark it present, and any setter may be
	 * called again to overwrite.
	 */
	public static class Builder {
		private boolean hasSessionId = false;
		private long sessionId;
		private boolean hasItemId = false;
		private int itemId;
		private boolean hasTargetLatitude = false;
		private double targetLatitude;
		private boolean hasTargetLongitude = false;
		private double targetLongitude;
		private boolean hasTargetUserId = false;
		private int targetUserId;
		private boolean hasTargetWorldCreatureId = false;
		private long targetWorldCreatureId;
		private boolean hasSpellType = false;
		private int spellType;
		private boolean hasUserGoldAmount = false;
		private int userGoldAmount;
		private boolean hasUserGemsAmount = false;
		private int userGemsAmount;
		private boolean hasItemPrice = false;
		private int itemPrice;
		
		private Builder() {
		}
		
		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			hasSessionId = true;
			return this;
		}
		
		public Builder setItemId(int itemId) {
			this.itemId = itemId;
			hasItemId = true;
			return this;
		}
		
		public Builder setTargetLatitude(double targetLatitude) {
			this.targetLatitude = targetLatitude;
			hasTargetLatitude = true;
			return this;
		}
		
		public Builder setTargetLongitude(double targetLongitude) {
			this.targetLongitude = targetLongitude;
			hasTargetLongitude = true;
			return this;
		}
		
		public Builder setTargetUserId(int targetUserId) {
			this.targetUserId = targetUserId;
			hasTargetUserId = true;
			return this;
		}
		
		public Builder setTargetWorldCreatureId(long targetWorldCreatureId) {
			this.targetWorldCreatureId = targetWorldCreatureId;
			hasTargetWorldCreatureId = true;
			return this;
		}
		
		public Builder setSpellType(int spellType) {
			this.spellType = spellType;
			hasSpellType = true;
			return this;
		}
		
		public Builder setUserGoldAmount(int userGoldAmount) {
			this.userGoldAmount = userGoldAmount;
			hasUserGoldAmount = true;
			return this;
		}
		
		public Builder setUserGemsAmount(int userGemsAmount) {
			this.userGemsAmount = userGemsAmount;
			hasUserGemsAmount = true;
			return this;
		}
		
		public Builder setItemPrice(int itemPrice) {
			this.itemPrice = itemPrice;
			hasItemPrice = true;
			return this;
		}
		
		/**
		 * @throws UninitializedMessageException if required fields are missing
		 */
		public BuyAndUseSpellRequest build() {
			return new BuyAndUseSpellRequest(this);
		}
	}
	
}
