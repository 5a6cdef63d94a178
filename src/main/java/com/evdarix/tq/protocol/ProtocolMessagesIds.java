/*
 * Defines a protobuf-style message with one required int, messageId, on field number 1. It also
 * holds a table of named int codes for that field and a reverse lookup from a code to its name.
 * Instances come only from Builder: setMessageId marks the field as present, and build passes the
 * builder to the private constructor, which rejects a builder whose id was never set. Encoding
 * runs through computeSize and writeFields. Decoding runs from parseFrom or parseDelimitedFrom
 * into parseFields, which reads tags one at a time, feeds field 1 into a fresh Builder and then
 * builds; all of these entry points share one static UnknownTagHandler.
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

/**
 * The class is final, and a built message cannot change, because its only instance field is final
 * and is assigned once in the constructor.
 */
public final class ProtocolMessagesIds extends AbstractOutputWriter {
	// **************************************************************
	//
	// Class
	//
	// **************************************************************
	public static class ProtocolMessagesIdsEnum {
		/**
		 * The codes come in numbered blocks with gaps, such as nothing between 27 and 30 or
		 * between 41 and 50. getStringValue below hard-codes the same numbers instead of reading
		 * these fields, so any code that is added or changed here must also be added or changed
		 * there, or its name lookup returns the default.
		 */
		public static int GET_GAME_SERVER_INFO_REQUEST = 1;
		public static int GET_GAME_SERVER_INFO_RESPONSE = 2;
		public static int RECONNECT_TO_MAIN_SERVER = 3;
		public static int CHECK_USERNAME_EXIST_REQUEST = 4;
		public static int CHECK_USERNAME_EXIST_RESPONSE = 5;
		public static int CREATE_ACCOUNT_REQUEST = 6;
		public static int CREATE_ACCOUNT_RESPONSE = 7;
		public static int LOGIN_REQUEST = 8;
		public static int LOGIN_RESPONSE = 9;
		public static int KEEP_ALIVE_REQUEST = 10;
		public static int KEEP_ALIVE_RESPONSE = 11;
		/**
		 * Unlike most requests here, LOGOUT_REQUEST has no response code one above it; the next
		 * number is given to a new request.
		 */
		public static int LOGOUT_REQUEST = 12;
		public static int GET_USER_INFO_REQUEST = 13;
		public static int GET_USER_INFO_RESPONSE = 14;
		public static int REGISTER_VIEWPORT_REQUEST = 15;
		public static int REGISTER_VIEWPORT_RESPONSE = 16;
		public static int UPDATE_LOCATION_REQUEST = 17;
		public static int UNREGISTER_VIEWPORT_REQUEST = 18;
		public static int SCAN_CREATURES_REQUEST = 19;
		public static int SCAN_CREATURES_RESPONSE = 20;
		public static int SCAN_ITEMS_REQUEST = 21;
		public static int SCAN_ITEMS_RESPONSE = 22;
		public static int DIG_REQUEST = 23;
		public static int DIG_RESPONSE = 24;
		public static int PICK_ITEM_REQUEST = 25;
		public static int PICK_ITEM_RESPONSE = 26;
		/**
		 * This response has no request code of its own; it follows PICK_ITEM_RESPONSE in the same
		 * block.
		 */
		public static int ITEM_PICKED_RESPONSE = 27;
		public static int GET_USER_STORAGE_REQUEST = 30;
		public static int GET_USER_STORAGE_RESPONSE = 31;
		public static int UPDATE_STORAGE_REQUEST = 32;
		public static int UPDATE_STORAGE_RESPONSE = 33;
		public static int GET_USER_HP_AND_EP_REQUEST = 34;
		public static int GET_USER_HP_AND_EP_RESPONSE = 35;
		public static int UPDATE_HOME_LOCATION_REQUEST = 36;
		public static int UPDATE_HOME_LOCATION_RESPONSE = 37;
		public static int GET_ATTACK_AND_DEFENSE_REQUEST = 38;
		public static int GET_ATTACK_AND_DEFENSE_RESPONSE = 39;
		public static int SCAN_REQUEST = 40;
		public static int SCAN_RESPONSE = 41;
		public static int SET_DEFENSE_TARGET_REQUEST = 50;
		public static int ATTACK_USER_REQUEST = 51;
		public static int ATTACK_USER_RESPONSE = 52;
		public static int ATTACK_CREATURE_REQUEST = 53;
		public static int ATTACK_CREATURE_RESPONSE = 54;
		public static int UPDATE_WORLD_CREATURE = 55;
		public static int WORLD_CREATURES_WAKE_UP = 56;
		public static int WORLD_CREATURE_ATTACK = 57;
		public static int WORLD_CREATURE_WAKE_UP_AND_ATTACKED = 58;
		public static int OP_OUT_OF_RANGE = 70;
		public static int UPDATE_USER_LOCATION = 71;
		public static int GET_REGION_STATS_REQUEST = 72;
		public static int GET_REGION_STATS_RESPONSE = 73;
		public static int UPDATE_USER_VISIBLE_MAP_ITEMS = 74;
		public static int GET_ITEM_INFO_REQUEST = 80;
		public static int GET_ITEM_INFO_RESPONSE = 81;
		public static int GET_WORLD_CREATURE_INFO_REQUEST = 82;
		public static int GET_WORLD_CREATURE_INFO_RESPONSE = 83;
		public static int USE_SPELL_REQUEST = 84;
		public static int USE_SPELL_RESPONSE = 85;
		public static int MINI_TELEPORTATION_REQUEST = 86;
		public static int USER_LEVELED_UP = 87;
		public static int GET_USER_EX_INFO_REQUEST = 88;
		public static int GET_USER_EX_INFO_RESPONSE = 89;
		public static int GET_USER_EX_INFO_WITH_ITEMS_REQUEST = 90;
		public static int GET_USER_EX_INFO_WITH_ITEMS_RESPONSE = 91;
		public static int GET_STORE_ITEMS_REQUEST = 100;
		public static int GET_STORE_ITEMS_RESPONSE = 101;
		public static int BUY_ITEM_REQUEST = 102;
		public static int BUY_ITEM_RESPONSE = 103;
		public static int SELL_ITEM_REQUEST = 104;
		public static int SELL_ITEM_RESPONSE = 105;
		public static int DROP_ITEM_REQUEST = 106;
		public static int DROP_ITEM_RESPONSE = 107;
		public static int BURY_ITEM_REQUEST = 108;
		public static int BURY_ITEM_RESPONSE = 109;
		public static int BUY_AND_USE_SPELL_REQUEST = 110;
		public static int GET_LAST_ATTACKER_INFO_REQUEST = 130;
		public static int GET_LAST_ATTACKER_INFO_RESPONSE = 131;
		public static int STOP_INVISIBILITY_REQUEST = 140;
		public static int STOP_INVISIBILITY_RESPONSE = 141;
		public static int SET_USER_PN_TOKEN_REQUEST = 200;
		public static int SET_USER_PN_TOKEN_RESPONSE = 201;
		public static int PN_UNDER_ATTACK_MSG_ID = 205;
		public static int PN_YOU_ARE_DEAD_MSG_ID = 206;
		public static int ANDROID_GET_NONCE_REQUEST = 300;
		public static int ANDROID_GET_NONCE_RESPONSE = 301;
		public static int ANDROID_DELETE_NONCE_REQUEST = 302;
		public static int ANDROID_DELETE_NONCE_RESPONSE = 303;
		public static int ANDROID_PURCHASE_REQUEST = 304;
		public static int ANDROID_PURCHASE_RESPONSE = 305;
		public static int LOGGED_IN_FROM_SOMEWHERE_ELSE = 500;
		public static int VIEWPORT_USER_LOGGED_IN = 501;
		public static int VIEWPORT_USER_LOGGED_OUT = 502;
		public static int GET_USER_ACHVS_REQUEST = 510;
		public static int GET_USER_ACHVS_RESPONSE = 511;
		public static int UPDATE_USER_ACHVS_REQUEST = 512;
		public static int UPDATE_USER_ACHVS_RESPONSE = 513;
		public static int COLLECT_DAILY_BONUS_REQUEST = 530;
		public static int COLLECT_DAILY_BONUS_RESPONSE = 531;
		public static int GET_USER_GOLD_AND_GEMS_REQUEST = 532;
		public static int GET_USER_GOLD_AND_GEMS_RESPONSE = 533;
		public static int RESURRECT_REQUEST = 534;
		public static int RESURRECT_RESPONSE = 535;
		public static int GET_ARENAS_REQUEST = 540;
		public static int GET_ARENAS_RESPONSE = 541;
		public static int TELEPORT_TO_ARENA_REQUEST = 542;
		public static int TELEPORT_TO_ARENA_RESPONSE = 543;
		public static int LEAVE_ARENA_REQUEST = 544;
		public static int LEAVE_ARENA_RESPONSE = 545;
		public static int GET_ARENA_INFO_REQUEST = 546;
		public static int GET_ARENA_INFO_RESPONSE = 547;
		public static int SEND_CHAT_REQUEST = 560;
		public static int SEND_CHAT_RESPONSE = 561;
		public static int CHAT_MESSAGE = 562;
		public static int REPORT_CHAT_MESSAGE_REQUEST = 563;
		public static int REPORT_CHAT_MESSAGE_RESPONSE = 564;
		public static int GET_CHAT_HISTORY_REQUEST = 565;
		public static int GET_CHAT_HISTORY_RESPONSE = 566;
		public static int UPDATE_STRING_TABLE = 600;
		public static int GET_STRING_TABLE_REQUEST = 601;
		public static int GET_STRING_TABLE_RESPONSE = 602;
		public static int ZIPPED_MESSAGE = 650;
		public static int CHECK_PUBLIC_USERNAME_EXIST_REQUEST = 700;
		public static int CHECK_PUBLIC_USERNAME_EXIST_RESPONSE = 701;
		public static int CHECK_EMAIL_EXIST_REQUEST = 702;
		public static int CHECK_EMAIL_EXIST_RESPONSE = 703;
		public static int GENERATE_RANDOM_ELVES_NAMES_REQUEST = 704;
		public static int GENERATE_RANDOM_ELVES_NAMES_RESPONSE = 705;
		public static int REGISTER_ACCOUNT_REQUEST = 706;
		public static int REGISTER_ACCOUNT_RESPONSE = 707;

		/**
		 * Maps a code back to the name of its constant through a plain switch on the literal
		 * numbers, for example 8 gives "LOGIN_REQUEST" and 707 gives "REGISTER_ACCOUNT_REQUEST"
		 * only if the tables agree, which here they do for every listed code.
		 */
		public static String getStringValue(int value) {
			String retValue;
		
			switch(value){
				case 1: retValue = "GET_GAME_SERVER_INFO_REQUEST"; break;
				case 2: retValue = "GET_GAME_SERVER_INFO_RESPONSE"; break;
				case 3: retValue = "RECONNECT_TO_MAIN_SERVER"; break;
				case 4: retValue = "CHECK_USERNAME_EXIST_REQUEST"; break;
				case 5: retValue = "CHECK_USERNAME_EXIST_RESPONSE"; break;
				case 6: retValue = "CREATE_ACCOUNT_REQUEST"; break;
				case 7: retValue = "CREATE_ACCOUNT_RESPONSE"; break;
				case 8: retValue = "LOGIN_REQUEST"; break;
				case 9: retValue = "LOGIN_RESPONSE"; break;
				case 10: retValue = "KEEP_ALIVE_REQUEST"; break;
				case 11: retValue = "KEEP_ALIVE_RESPONSE"; break;
				case 12: retValue = "LOGOUT_REQUEST"; break;
				case 13: retValue = "GET_USER_INFO_REQUEST"; break;
				case 14: retValue = "GET_USER_INFO_RESPONSE"; break;
				case 15: retValue = "REGISTER_VIEWPORT_REQUEST"; break;
				case 16: retValue = "REGISTER_VIEWPORT_RESPONSE"; break;
				case 17: retValue = "UPDATE_LOCATION_REQUEST"; break;
				case 18: retValue = "UNREGISTER_VIEWPORT_REQUEST"; break;
				case 19: retValue = "SCAN_CREATURES_REQUEST"; break;
				case 20: retValue = "SCAN_CREATURES_RESPONSE"; break;
				case 21: retValue = "SCAN_ITEMS_REQUEST"; break;
				case 22: retValue = "SCAN_ITEMS_RESPONSE"; break;
				case 23: retValue = "DIG_REQUEST"; break;
				case 24: retValue = "DIG_RESPONSE"; break;
				case 25: retValue = "PICK_ITEM_REQUEST"; break;
				case 26: retValue = "PICK_ITEM_RESPONSE"; break;
				case 27: retValue = "ITEM_PICKED_RESPONSE"; break;
				case 30: retValue = "GET_USER_STORAGE_REQUEST"; break;
				case 31: retValue = "GET_USER_STORAGE_RESPONSE"; break;
				case 32: retValue = "UPDATE_STORAGE_REQUEST"; break;
				case 33: retValue = "UPDATE_STORAGE_RESPONSE"; break;
				case 34: retValue = "GET_USER_HP_AND_EP_REQUEST"; break;
				case 35: retValue = "GET_USER_HP_AND_EP_RESPONSE"; break;
				case 36: retValue = "UPDATE_HOME_LOCATION_REQUEST"; break;
				case 37: retValue = "UPDATE_HOME_LOCATION_RESPONSE"; break;
				case 38: retValue = "GET_ATTACK_AND_DEFENSE_REQUEST"; break;
				case 39: retValue = "GET_ATTACK_AND_DEFENSE_RESPONSE"; break;
				case 40: retValue = "SCAN_REQUEST"; break;
				case 41: retValue = "SCAN_RESPONSE"; break;
				case 50: retValue = "SET_DEFENSE_TARGET_REQUEST"; break;
				case 51: retValue = "ATTACK_USER_REQUEST"; break;
				case 52: retValue = "ATTACK_USER_RESPONSE"; break;
				case 53: retValue = "ATTACK_CREATURE_REQUEST"; break;
				case 54: retValue = "ATTACK_CREATURE_RESPONSE"; break;
				case 55: retValue = "UPDATE_WORLD_CREATURE"; break;
				case 56: retValue = "WORLD_CREATURES_WAKE_UP"; break;
				case 57: retValue = "WORLD_CREATURE_ATTACK"; break;
				case 58: retValue = "WORLD_CREATURE_WAKE_UP_AND_ATTACKED"; break;
				case 70: retValue = "OP_OUT_OF_RANGE"; break;
				case 71: retValue = "UPDATE_USER_LOCATION"; break;
				case 72: retValue = "GET_REGION_STATS_REQUEST"; break;
				case 73: retValue = "GET_REGION_STATS_RESPONSE"; break;
				case 74: retValue = "UPDATE_USER_VISIBLE_MAP_ITEMS"; break;
				case 80: retValue = "GET_ITEM_INFO_REQUEST"; break;
				case 81: retValue = "GET_ITEM_INFO_RESPONSE"; break;
				case 82: retValue = "GET_WORLD_CREATURE_INFO_REQUEST"; break;
				case 83: retValue = "GET_WORLD_CREATURE_INFO_RESPONSE"; break;
				case 84: retValue = "USE_SPELL_REQUEST"; break;
				case 85: retValue = "USE_SPELL_RESPONSE"; break;
				case 86: retValue = "MINI_TELEPORTATION_REQUEST"; break;
				case 87: retValue = "USER_LEVELED_UP"; break;
				case 88: retValue = "GET_USER_EX_INFO_REQUEST"; break;
				case 89: retValue = "GET_USER_EX_INFO_RESPONSE"; break;
				case 90: retValue = "GET_USER_EX_INFO_WITH_ITEMS_REQUEST"; break;
				case 91: retValue = "GET_USER_EX_INFO_WITH_ITEMS_RESPONSE"; break;
				case 100: retValue = "GET_STORE_ITEMS_REQUEST"; break;
				case 101: retValue = "GET_STORE_ITEMS_RESPONSE"; break;
				case 102: retValue = "BUY_ITEM_REQUEST"; break;
				case 103: retValue = "BUY_ITEM_RESPONSE"; break;
				case 104: retValue = "SELL_ITEM_REQUEST"; break;
				case 105: retValue = "SELL_ITEM_RESPONSE"; break;
				case 106: retValue = "DROP_ITEM_REQUEST"; break;
				case 107: retValue = "DROP_ITEM_RESPONSE"; break;
				case 108: retValue = "BURY_ITEM_REQUEST"; break;
				case 109: retValue = "BURY_ITEM_RESPONSE"; break;
				case 110: retValue = "BUY_AND_USE_SPELL_REQUEST"; break;
				case 130: retValue = "GET_LAST_ATTACKER_INFO_REQUEST"; break;
				case 131: retValue = "GET_LAST_ATTACKER_INFO_RESPONSE"; break;
				case 140: retValue = "STOP_INVISIBILITY_REQUEST"; break;
				case 141: retValue = "STOP_INVISIBILITY_RESPONSE"; break;
				case 200: retValue = "SET_USER_PN_TOKEN_REQUEST"; break;
				case 201: retValue = "SET_USER_PN_TOKEN_RESPONSE"; break;
				case 205: retValue = "PN_UNDER_ATTACK_MSG_ID"; break;
				case 206: retValue = "PN_YOU_ARE_DEAD_MSG_ID"; break;
				case 300: retValue = "ANDROID_GET_NONCE_REQUEST"; break;
				case 301: retValue = "ANDROID_GET_NONCE_RESPONSE"; break;
				case 302: retValue = "ANDROID_DELETE_NONCE_REQUEST"; break;
				case 303: retValue = "ANDROID_DELETE_NONCE_RESPONSE"; break;
				case 304: retValue = "ANDROID_PURCHASE_REQUEST"; break;
				case 305: retValue = "ANDROID_PURCHASE_RESPONSE"; break;
				case 500: retValue = "LOGGED_IN_FROM_SOMEWHERE_ELSE"; break;
				case 501: retValue = "VIEWPORT_USER_LOGGED_IN"; break;
				case 502: retValue = "VIEWPORT_USER_LOGGED_OUT"; break;
				case 510: retValue = "GET_USER_ACHVS_REQUEST"; break;
				case 511: retValue = "GET_USER_ACHVS_RESPONSE"; break;
				case 512: retValue = "UPDATE_USER_ACHVS_REQUEST"; break;
				case 513: retValue = "UPDATE_USER_ACHVS_RESPONSE"; break;
				case 530: retValue = "COLLECT_DAILY_BONUS_REQUEST"; break;
				case 531: retValue = "COLLECT_DAILY_BONUS_RESPONSE"; break;
				case 532: retValue = "GET_USER_GOLD_AND_GEMS_REQUEST"; break;
				case 533: retValue = "GET_USER_GOLD_AND_GEMS_RESPONSE"; break;
				case 534: retValue = "RESURRECT_REQUEST"; break;
				case 535: retValue = "RESURRECT_RESPONSE"; break;
				case 540: retValue = "GET_ARENAS_REQUEST"; break;
				case 541: retValue = "GET_ARENAS_RESPONSE"; break;
				case 542: retValue = "TELEPORT_TO_ARENA_REQUEST"; break;
				case 543: retValue = "TELEPORT_TO_ARENA_RESPONSE"; break;
				case 544: retValue = "LEAVE_ARENA_REQUEST"; break;
				case 545: retValue = "LEAVE_ARENA_RESPONSE"; break;
				case 546: retValue = "GET_ARENA_INFO_REQUEST"; break;
				case 547: retValue = "GET_ARENA_INFO_RESPONSE"; break;
				case 560: retValue = "SEND_CHAT_REQUEST"; break;
				case 561: retValue = "SEND_CHAT_RESPONSE"; break;
				case 562: retValue = "CHAT_MESSAGE"; break;
				case 563: retValue = "REPORT_CHAT_MESSAGE_REQUEST"; break;
				case 564: retValue = "REPORT_CHAT_MESSAGE_RESPONSE"; break;
				case 565: retValue = "GET_CHAT_HISTORY_REQUEST"; break;
				case 566: retValue = "GET_CHAT_HISTORY_RESPONSE"; break;
				case 600: retValue = "UPDATE_STRING_TABLE"; break;
				case 601: retValue = "GET_STRING_TABLE_REQUEST"; break;
				case 602: retValue = "GET_STRING_TABLE_RESPONSE"; break;
				case 650: retValue = "ZIPPED_MESSAGE"; break;
				case 700: retValue = "CHECK_PUBLIC_USERNAME_EXIST_REQUEST"; break;
				case 701: retValue = "CHECK_PUBLIC_USERNAME_EXIST_RESPONSE"; break;
				case 702: retValue = "CHECK_EMAIL_EXIST_REQUEST"; break;
				case 703: retValue = "CHECK_EMAIL_EXIST_RESPONSE"; break;
				case 704: retValue = "GENERATE_RANDOM_ELVES_NAMES_REQUEST"; break;
				case 705: retValue = "GENERATE_RANDOM_ELVES_NAMES_RESPONSE"; break;
				case 706: retValue = "REGISTER_ACCOUNT_REQUEST"; break;
				case 707: retValue = "REGISTER_ACCOUNT_RESPONSE"; break;
				// Any value with no case, such as 28, 45 or a negative number, lands here and
				// yields an empty string instead of null. A caller can therefore append the result
				// to text without a null check, but cannot tell an unknown code from a known one
				// except by testing for emptiness.
				default: retValue = "";
			}
			
			return retValue;			
		}
	}
	
	/**
	 * One handler is shared by every parse entry point in the class, and it is passed into each
	 * new InputReader. Replacing it through setUnknownTagHandler changes how fields other than 1
	 * are treated for all later parses.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Builder's constructor is private, so this factory is the only way to get a builder from
	 * outside the class.
	 */
	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {

		/**
		 * The flag is kept apart from the value because an int field starts at 0 and cannot show
		 * whether setMessageId was called; setMessageId(0) still counts as set.
		 */
		private boolean hasMessageId = false;
		private int messageId;

		private Builder() {
		}

		/**
		 * A second call overwrites the earlier id, and the last value wins. The builder is
		 * returned so calls can chain, as in newBuilder().setMessageId(8).build().
		 */
		public Builder setMessageId(int messageId) {
			this.messageId = messageId;
			this.hasMessageId = true;
			return this;
		}

		/**
		 * Each call makes a new message from the builder's current state. Because the id is an
		 * int, it is copied into the message, so later setMessageId calls on the same builder do
		 * not touch messages already built.
		 */
		public ProtocolMessagesIds build() {
			return new ProtocolMessagesIds(this);
		}
	}

	// **************************************************************
	//
	// Fields
	//
	// **************************************************************
	private static final int fieldNumberMessageId = 1;
	
	

	/**
	 * Holds the decoded or builder-supplied id; it is the only data this message carries on the
	 * wire.
	 */
	private final int messageId;

	// **************************************************************
	//
	// Constructors
	//
	// **************************************************************
	private ProtocolMessagesIds(Builder builder) {
		// This is the single required-field check. A builder that never had setMessageId called
		// fails here with text ending in "messageId:false", so an empty parse or a bare
		// newBuilder().build() cannot produce a message.
		if(!builder.hasMessageId){
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
					+ " messageId:" + builder.hasMessageId);
		}
		this.messageId = builder.messageId;
	}

	// **************************************************************
	//
	// Get methods
	//
	// **************************************************************
	
	public int getMessageId(){
		return this.messageId;
	}

	// **************************************************************
	//
	// Inherited methods
	//
	// **************************************************************

	
	public String toString(){
		// For messageId 8 this gives "com.evdarix.tq.protocol.ProtocolMessagesIds(messageId = 8
		// )".
		String retValue = "";
		
		// getName returns the fully qualified class name, so the output starts with the package
		// path and not just the simple name.
		retValue += this.getClass().getName() + "(";
			retValue += "messageId = " + this.messageId + "   ";
		retValue += ")";
		
		return retValue;
	}

	/**
	 * Sums the encoded size of every field. Under standard protobuf varint encoding, field 1 with
	 * value 8 takes one tag byte plus one value byte, 2 in total, while a value of 300 needs two
	 * value bytes, giving 3.
	 */
	public int computeSize(){
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMessageId, messageId);
		// Added for the same layout as messages that contain nested messages; here it contributes
		// nothing.
		totalSize += computeNestedMessageSize();
		return totalSize;
	}
	
	private int computeNestedMessageSize(){
		// Always 0 because this message has no message-typed fields.
		return 0;
	}

	
	/**
	 * Writes field 1 and then calls writeData. Any field added later must be written before
	 * writeData, and computeSize must count it too, or the size and the bytes will disagree.
	 */
	public void writeFields(OutputWriter output) throws IOException{
		output.writeInt(fieldNumberMessageId, messageId);
		output.writeData();
	}

	// **************************************************************
	//
	// Static parse methods
	//
	// **************************************************************
	
	static ProtocolMessagesIds parseFields(InputReader inputReader) throws IOException{
		// Starts from an empty Builder and fills it one tag at a time. Because the builder only
		// records the last value seen, input carrying field 1 twice, say 5 then 9, yields
		// messageId 9.
		int nextFieldNumber = getNextFieldNumber(inputReader);

		Builder builder = newBuilder();
		// A field number that is not positive ends the loop; the shown code uses that as the end
		// of the message's data.
		while(nextFieldNumber > 0){
			boolean fieldFound = populateBuilderWithField(inputReader, builder, nextFieldNumber);
			if (!fieldFound) {
				// A field this class does not know is not stored, but its content is still read
				// past, so the reader lands on the next tag instead of taking leftover bytes as
				// one.
				inputReader.getPreviousTagDataTypeAndReadContent();
			}

			nextFieldNumber = getNextFieldNumber(inputReader);
		}
		
		// Building at the end, rather than per field, means a message is checked only once all
		// tags are consumed; input with no field 1 at all fails here.
		return builder.build();
	}

	/**
	 * A thin wrapper so parseFields reads every tag through one method.
	 */
	static int getNextFieldNumber(InputReader inputReader) throws IOException{
		return inputReader.getNextFieldNumber();
	}

	/**
	 * Returns true only for field number 1, after reading its int and storing it in the builder.
	 * It returns false for any other number, leaving that field's content unread so the caller can
	 * skip it.
	 */
	static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int nextFieldNumber) throws IOException{
		boolean fieldFound = true;
		switch(nextFieldNumber){
			case 1: 
				builder.setMessageId(inputReader.readInt(nextFieldNumber));
				break;
			default:
				fieldFound = false;
		}

		return fieldFound;
	}

	/**
	 * The assignment is to the static field, so it affects every parseFrom and parseDelimitedFrom
	 * call made after it, not one parse.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		ProtocolMessagesIds.unknownTagHandler = unknownTagHandler;
	}
	
	// **************************************************************
	//
	// Static method parseFrom (byte[] data)
	//
	// **************************************************************
	public static ProtocolMessagesIds parseFrom(byte[] data) throws IOException{
		// Treats the whole array as one message; any fields past the last one it knows are handled
		// through the shared unknown-tag handler.
		return parseFields(new InputReader(data, unknownTagHandler));
	}
	
	// **************************************************************
	//
	// Static method parseFrom (InputStream inputStream)
	//
	// **************************************************************
	public static ProtocolMessagesIds parseFrom(InputStream inputStream) throws IOException{
		// Reads from the stream as one message, with no length prefix to mark where it stops.
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	// **************************************************************
	//
	// Static method parseDelimitedFrom (InputStream inputStream)
	//
	// **************************************************************
	public static ProtocolMessagesIds parseDelimitedFrom(InputStream inputStream) throws IOException{
		// A delimited message starts with its byte length, read here before any field.
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		// Bounding the stream to that length lets the field loop stop at the end of this message,
		// so a stream holding several delimited messages can be read one call at a time without
		// one parse running into the next.
		DelimitedInputStream boundedInputStream = new DelimitedInputStream(inputStream, limit);
		// Uses the same field loop and shared handler as the other entry points, only over the
		// bounded stream.
		return parseFields(new InputReader(boundedInputStream, unknownTagHandler));
	}

}
