/*
 * Holds an immutable request message that is built through the nested Builder, encoded with
 * computeSize and writeFields, and decoded by the static parse methods. Every parse path wraps its
 * source in an InputReader and passes it to parseFields, which feeds each field into a Builder and
 * calls build at the end. Session, user item, target latitude and target longitude are required,
 * and build rejects a message that lacks any of them. The other three fields carry has-flags, so
 * toString, computeSize and writeFields include them only when they were set.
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

public final class UseSpellRequest extends AbstractOutputWriter {
	/**
	 * These numbers are the protobuf tags written on the wire and matched in
	 * populateBuilderWithField, so changing one makes previously encoded data decode into a
	 * different field or be treated as unknown.
	 */
	private static final int fieldNumberSessionId = 1;
	private static final int fieldNumberUserItemId = 2;
	private static final int fieldNumberTargetLatitude = 3;
	private static final int fieldNumberTargetLongitude = 4;
	private static final int fieldNumberTargetUserId = 5;
	private static final int fieldNumberTargetWorldCreatureId = 6;
	private static final int fieldNumberSpellType = 7;
	/**
	 * Static and shared by every parse call, so setUnknownTagHandler changes how all later parses
	 * treat unrecognised tags.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	private final long sessionId;
	private final long userItemId;
	private final double targetLatitude;
	private final double targetLongitude;
	private final int targetUserId;
	/**
	 * Only the optional fields keep a has-flag here, because the constructor refuses to build
	 * without the four required ones.
	 */
	private final boolean hasTargetUserId;
	private final long targetWorldCreatureId;
	private final boolean hasTargetWorldCreatureId;
	private final int spellType;
	private final boolean hasSpellType;
	
	public static class Builder	{
		private long sessionId;
		private long userItemId;
		private double targetLatitude;
		private double targetLongitude;
		private int targetUserId;
		private long targetWorldCreatureId;
		private int spellType;
		/**
		 * Each flag turns true when its setter runs, and calling a setter again just overwrites
		 * the value.
		 */
		private boolean hasSessionId = false;
		private boolean hasUserItemId = false;
		private boolean hasTargetLatitude = false;
		private boolean hasTargetLongitude = false;
		private boolean hasTargetUserId = false;
		private boolean hasTargetWorldCreatureId = false;
		private boolean hasSpellType = false;

		private Builder() {
		}

		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			this.hasSessionId = true;
			return this;
		}

		public Builder setUserItemId(long userItemId) {
			this.userItemId = userItemId;
			this.hasUserItemId = true;
			return this;
		}

		public Builder setTargetLatitude(double targetLatitude) {
			this.targetLatitude = targetLatitude;
			this.hasTargetLatitude = true;
			return this;
		}

		public Builder setTargetLongitude(double targetLongitude) {
			this.targetLongitude = targetLongitude;
			this.hasTargetLongitude = true;
			return this;
		}

		public Builder setTargetUserId(int targetUserId) {
			this.targetUserId = targetUserId;
			this.hasTargetUserId = true;
			return this;
		}

		public Builder setTargetWorldCreatureId(long targetWorldCreatureId) {
			this.targetWorldCreatureId = targetWorldCreatureId;
			this.hasTargetWorldCreatureId = true;
			return this;
		}

		public Builder setSpellType(int spellType) {
			this.spellType = spellType;
			this.hasSpellType = true;
			return this;
		}

		/**
		 * Throws UninitializedMessageException if any required setter was never called.
		 */
		public UseSpellRequest build() {
			return new UseSpellRequest(this);
		}
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	private UseSpellRequest(Builder builder) {
		// Every missing required field is reported at once, with each flag printed as true or
		// false.
		if(!builder.hasSessionId || !builder.hasUserItemId || !builder.hasTargetLatitude || !builder.hasTargetLongitude) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
					+ " sessionId:" + builder.hasSessionId
					+ " userItemId:" + builder.hasUserItemId
					+ " targetLatitude:" + builder.hasTargetLatitude
					+ " targetLongitude:" + builder.hasTargetLongitude);
		}

		this.sessionId = builder.sessionId;
		this.userItemId = builder.userItemId;
		this.targetLatitude = builder.targetLatitude;
		this.targetLongitude = builder.targetLongitude;
		// Unset optional values are copied too and stay at 0, so callers must check the matching
		// has-method before trusting the value.
		this.targetUserId = builder.targetUserId;
		this.hasTargetUserId = builder.hasTargetUserId;
		this.targetWorldCreatureId = builder.targetWorldCreatureId;
		this.hasTargetWorldCreatureId = builder.hasTargetWorldCreatureId;
		this.spellType = builder.spellType;
		this.hasSpellType = builder.hasSpellType;
	}

	public long getSessionId() {
		return sessionId;
	}

	public long getUserItemId() {
		return userItemId;
	}

	public double getTargetLatitude() {
		return targetLatitude;
	}

	public double getTargetLongitude() {
		return targetLongitude;
	}

	/**
	 * Returns 0 when the field was not set, which cannot be told apart from a real 0 without
	 * hasTargetUserId.
	 */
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

	/**
	 * Required fields always appear, and optional ones only when their has-flag is set, each
	 * followed by three spaces.
	 */
	public String toString() {
		String retValue = "";
		retValue += getClass().getName() + "(";
		retValue += "sessionId = " + this.sessionId + "   ";
		retValue += "userItemId = " + this.userItemId + "   ";
		retValue += "targetLatitude = " + this.targetLatitude + "   ";
		retValue += "targetLongitude = " + this.targetLongitude + "   ";
		if(this.hasTargetUserId) {
			retValue += "targetUserId = " + this.targetUserId + "   ";
		}
		if(this.hasTargetWorldCreatureId) {
			retValue += "targetWorldCreatureId = " + this.targetWorldCreatureId + "   ";
		}
		if(this.hasSpellType) {
			retValue += "spellType = " + this.spellType + "   ";
		}
		retValue += ")";
		return retValue;
	}

	/**
	 * Adds the encoded size of each field, tag included, and must count the same fields as
	 * writeFields or a length prefix would not match the bytes written. Under protobuf encoding a
	 * double with a one-byte tag, such as field 3, takes 1 + 8 = 9 bytes.
	 */
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, this.sessionId);
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberUserItemId, this.userItemId);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberTargetLatitude, this.targetLatitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberTargetLongitude, this.targetLongitude);
		if(this.hasTargetUserId) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberTargetUserId, this.targetUserId);
		}
		if(this.hasTargetWorldCreatureId) {
			totalSize += ComputeSizeUtil.computeLongSize(fieldNumberTargetWorldCreatureId, this.targetWorldCreatureId);
		}
		if(this.hasSpellType) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberSpellType, this.spellType);
		}
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	/**
	 * Always 0, since none of the fields is a nested message.
	 */
	private int computeNestedMessageSize() {
		int nestedSize = 0;
		return nestedSize;
	}

	/**
	 * Writes fields in field-number order using the same has-flag checks as computeSize, and calls
	 * writeData only after the last field.
	 */
	public void writeFields(OutputWriter output) throws IOException {
		output.writeLong(fieldNumberSessionId, this.sessionId);
		output.writeLong(fieldNumberUserItemId, this.userItemId);
		output.writeDouble(fieldNumberTargetLatitude, this.targetLatitude);
		output.writeDouble(fieldNumberTargetLongitude, this.targetLongitude);
		if(this.hasTargetUserId) {
			output.writeInt(fieldNumberTargetUserId, this.targetUserId);
		}
		if(this.hasTargetWorldCreatureId) {
			output.writeLong(fieldNumberTargetWorldCreatureId, this.targetWorldCreatureId);
		}
		if(this.hasSpellType) {
			output.writeInt(fieldNumberSpellType, this.spellType);
		}
		output.writeData();
	}

	/**
	 * Reads until getNextFieldNumber returns a value of 0 or less. If a field number appears
	 * twice, the later value wins because the setter overwrites it, and build at the end throws if
	 * a required field never arrived.
	 */
	static UseSpellRequest parseFields(InputReader inputReader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(inputReader);
		Builder builder = newBuilder();
		while(nextFieldNumber > 0) {
			boolean knownTag = populateBuilderWithField(inputReader, builder, nextFieldNumber);
			if(!knownTag) {
				// The content of an unrecognised field still has to be consumed so the reader
				// lands on the next tag instead of misreading the skipped value as one.
				inputReader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(inputReader);
		}
		return builder.build();
	}

	static int getNextFieldNumber(InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}

	/**
	 * Returns false for any field number outside 1 to 7 and leaves the builder unchanged in that
	 * case.
	 */
	static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int nextFieldNumber) throws IOException {
		boolean knownTag = true;
		switch(nextFieldNumber) {
			case fieldNumberSessionId:
				builder.setSessionId(inputReader.readLong(nextFieldNumber));
				break;
			case fieldNumberUserItemId:
				builder.setUserItemId(inputReader.readLong(nextFieldNumber));
				break;
			case fieldNumberTargetLatitude:
				builder.setTargetLatitude(inputReader.readDouble(nextFieldNumber));
				break;
			case fieldNumberTargetLongitude:
				builder.setTargetLongitude(inputReader.readDouble(nextFieldNumber));
				break;
			case fieldNumberTargetUserId:
				builder.setTargetUserId(inputReader.readInt(nextFieldNumber));
				break;
			case fieldNumberTargetWorldCreatureId:
				builder.setTargetWorldCreatureId(inputReader.readLong(nextFieldNumber));
				break;
			case fieldNumberSpellType:
				builder.setSpellType(inputReader.readInt(nextFieldNumber));
				break;
			default:
				knownTag = false;
				break;
		}
		return knownTag;
	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		UseSpellRequest.unknownTagHandler = unknownTagHandler;
	}

				/**
				 * Parses the whole array as one message, using the shared unknown tag handler.
				 */
				public static UseSpellRequest parseFrom(byte[] b) throws IOException {
		return parseFields(new InputReader(b, unknownTagHandler));
	}

				/**
				 * Reads the stream as a single message with no length prefix, so it parses until
				 * getNextFieldNumber reports no further field.
				 */
				public static UseSpellRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

				/**
				 * Reads the length prefix first, then limits the stream to that many bytes so
				 * parsing stops at this message's end and leaves any following messages unread.
				 */
				public static UseSpellRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, delimitedSize), unknownTagHandler));
	}

		/**
		 * Maps spell type codes 1 to 7 to names, but setSpellType accepts any int without checking
		 * it against these values.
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
					 * Returns the empty string for any code not in 1 to 7, for example 0 or 8.
					 */
					public static String getStringValue(int localValue) {
				String retValue = "";
				switch(localValue) {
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

	}
