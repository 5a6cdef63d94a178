/*
 * Holds one user record with twelve required fields, four optional ones tracked by has-flags, and
 * a repeated list of integer item ids, and converts it to and from the protobuf wire format
 * through the Java ME protobuf library. Values are collected in the nested Builder, and build()
 * refuses to produce an object unless every required flag is set. On output, computeSize totals
 * the encoded bytes and writeFields emits them, with the three nested messages written as a size
 * header followed by their own fields. On input, the parseFrom variants wrap the source in an
 * InputReader that shares one static unknown-tag handler, then parseFields feeds each field number
 * to populateBuilderWithField until the reader signals the end.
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

public final class User extends AbstractOutputWriter {

	/**
	 * Wire field numbers shared by the size, write and parse paths; changing one breaks
	 * compatibility with already encoded data.
	 */
	private static final int fieldNumberUserId = 1;
	private static final int fieldNumberUserName = 2;
	private static final int fieldNumberLatitude = 3;
	private static final int fieldNumberLongitude = 4;
	private static final int fieldNumberRaceType = 5;
	private static final int fieldNumberGender = 6;
	private static final int fieldNumberLevel = 7;
	private static final int fieldNumberEp = 8;
	private static final int fieldNumberMaxEp = 9;
	private static final int fieldNumberHp = 10;
	private static final int fieldNumberMaxHp = 11;
	private static final int fieldNumberBearing = 12;
	private static final int fieldNumberItemsIds = 13;
	private static final int fieldNumberInvisibleUntil = 14;
	private static final int fieldNumberTeleportationLatitude = 15;
	private static final int fieldNumberTeleportationLongitude = 16;
	private static final int fieldNumberTeleportedUntil = 17;

	private final int userId;
	private final String userName;
	private final double latitude;
	private final double longitude;
	private final RaceType raceType;
	private final Gender gender;
	private final int level;
	private final int ep;
	private final int maxEp;
	private final int hp;
	private final int maxHp;
	private final Bearing bearing;
	/**
	 * Shares its Vector reference with the Builder that built this object, so elements added
	 * through that builder afterwards also show up here.
	 */
	private final Vector itemsIds;
	/**
	 * The four optional values pair with a has-flag because an unset field still holds Java's
	 * default of 0 or 0.0, which cannot be told apart from a real zero.
	 */
	private final long invisibleUntil;
	private final boolean hasInvisibleUntil;
	private final double teleportationLatitude;
	private final boolean hasTeleportationLatitude;
	private final double teleportationLongitude;
	private final boolean hasTeleportationLongitude;
	private final long teleportedUntil;
	private final boolean hasTeleportedUntil;

	/**
	 * Static, so it is shared by every parse in the process, including the inner readers made for
	 * nested messages.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static Builder newBuilder() {
		return new Builder();

	}

	private User(Builder builder) {
		// Only these twelve fields are checked; the list and the four optional fields may be
		// absent. For example, a builder missing only bearing produces a message ending in
		// "bearing:false".
		if(!builder.hasUserId || !builder.hasUserName || !builder.hasLatitude || !builder.hasLongitude || !builder.hasRaceType || !builder.hasGender || !builder.hasLevel || !builder.hasEp || !builder.hasMaxEp || !builder.hasHp || !builder.hasMaxHp || !builder.hasBearing) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " userId:" + builder.hasUserId +" userName:" + builder.hasUserName +" latitude:" + builder.hasLatitude +" longitude:" + builder.hasLongitude +" raceType:" + builder.hasRaceType +" gender:" + builder.hasGender +" level:" + builder.hasLevel +" ep:" + builder.hasEp +" maxEp:" + builder.hasMaxEp +" hp:" + builder.hasHp +" maxHp:" + builder.hasMaxHp +" bearing:" + builder.hasBearing);
		}

		userId = builder.userId;
		userName = builder.userName;
		latitude = builder.latitude;
		longitude = builder.longitude;
		raceType = builder.raceType;
		gender = builder.gender;
		level = builder.level;
		ep = builder.ep;
		maxEp = builder.maxEp;
		hp = builder.hp;
		maxHp = builder.maxHp;
		bearing = builder.bearing;
		itemsIds = builder.itemsIds;
		invisibleUntil = builder.invisibleUntil;
		hasInvisibleUntil = builder.hasInvisibleUntil;
		teleportationLatitude = builder.teleportationLatitude;
		hasTeleportationLatitude = builder.hasTeleportationLatitude;
		teleportationLongitude = builder.teleportationLongitude;
		hasTeleportationLongitude = builder.hasTeleportationLongitude;
		teleportedUntil = builder.teleportedUntil;
		hasTeleportedUntil = builder.hasTeleportedUntil;
	}

	public int getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public RaceType getRaceType() {
		return raceType;
	}

	public Gender getGender() {
		return gender;
	}

	public int getLevel() {
		return level;
	}

	public int getEp() {
		return ep;
	}

	public int getMaxEp() {
		return maxEp;
	}

	public int getHp() {
		return hp;
	}

	public int getMaxHp() {
		return maxHp;
	}

	public Bearing getBearing() {
		return bearing;
	}

	/**
	 * Returns the internal Vector itself, holding Integer elements, so changes made by the caller
	 * alter this message.
	 */
	public Vector getItemsIds() {
		return itemsIds;
	}

	/**
	 * Returns 0 when the field was never set; check hasInvisibleUntil first. The same holds for
	 * the other three optional getters.
	 */
	public long getInvisibleUntil() {
		return invisibleUntil;
	}

	public boolean hasInvisibleUntil() {
		return hasInvisibleUntil;
	}

	public double getTeleportationLatitude() {
		return teleportationLatitude;
	}

	public boolean hasTeleportationLatitude() {
		return hasTeleportationLatitude;
	}

	public double getTeleportationLongitude() {
		return teleportationLongitude;
	}

	public boolean hasTeleportationLongitude() {
		return hasTeleportationLongitude;
	}

	public long getTeleportedUntil() {
		return teleportedUntil;
	}

	public boolean hasTeleportedUntil() {
		return hasTeleportedUntil;
	}

	/**
	 * Required fields and the list always appear; each optional field is appended only when its
	 * has-flag is true, so an unset value does not print as a misleading 0.
	 */
	public String toString() {
		String retValue = "";
		retValue += getClass().getName() + "(";
		retValue += "userId" + " = " + userId + "   ";
		retValue += "userName" + " = " + userName + "   ";
		retValue += "latitude" + " = " + latitude + "   ";
		retValue += "longitude" + " = " + longitude + "   ";
		retValue += "raceType" + " = " + raceType + "   ";
		retValue += "gender" + " = " + gender + "   ";
		retValue += "level" + " = " + level + "   ";
		retValue += "ep" + " = " + ep + "   ";
		retValue += "maxEp" + " = " + maxEp + "   ";
		retValue += "hp" + " = " + hp + "   ";
		retValue += "maxHp" + " = " + maxHp + "   ";
		retValue += "bearing" + " = " + bearing + "   ";
		retValue += "itemsIds" + " = " + itemsIds + "   ";
		if(hasInvisibleUntil)		retValue += "invisibleUntil" + " = " + invisibleUntil + "   ";
		if(hasTeleportationLatitude)		retValue += "teleportationLatitude" + " = " + teleportationLatitude + "   ";
		if(hasTeleportationLongitude)		retValue += "teleportationLongitude" + " = " + teleportationLongitude + "   ";
		if(hasTeleportedUntil)		retValue += "teleportedUntil" + " = " + teleportedUntil + "   ";
		retValue += ")";
		return retValue;
	}

	/**
	 * Must count exactly the bytes writeFields emits, because nested messages are prefixed with
	 * this size when this message is nested in another. Fields may be summed in any order, but the
	 * same conditions must be used.
	 */
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberUserName, userName);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberLevel, level);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEp, ep);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxEp, maxEp);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHp, hp);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberMaxHp, maxHp);
		// The argument 2 must match the one passed to writeList in writeFields, or the computed
		// size and the written bytes would differ.
		totalSize += ComputeSizeUtil.computeListSize(fieldNumberItemsIds, 2, itemsIds);
		if(hasInvisibleUntil) {
			totalSize += ComputeSizeUtil.computeLongSize(fieldNumberInvisibleUntil, invisibleUntil);
		}
		if(hasTeleportationLatitude) {
			totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberTeleportationLatitude, teleportationLatitude);
		}
		if(hasTeleportationLongitude) {
			totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberTeleportationLongitude, teleportationLongitude);
		}
		if(hasTeleportedUntil) {
			totalSize += ComputeSizeUtil.computeLongSize(fieldNumberTeleportedUntil, teleportedUntil);
		}

		// The three nested messages are counted separately, each as its own computeSize plus the
		// field header and length prefix.
		return totalSize + computeNestedMessageSize();
	}

	/**
	 * Calls computeSize on raceType, gender and bearing, which build() guarantees are set; a null
	 * passed to their setters would still fail here.
	 */
	private int computeNestedMessageSize() {
		int messageSize = 0;
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberRaceType, raceType.computeSize());
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberGender, gender.computeSize());
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberBearing, bearing.computeSize());
		return messageSize;
	}

	/**
	 * Writes fields in ascending field-number order, except that the optional ones are skipped
	 * when their has-flag is false.
	 */
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeInt(fieldNumberUserId, userId);
		writer.writeString(fieldNumberUserName, userName);
		writer.writeDouble(fieldNumberLatitude, latitude);
		writer.writeDouble(fieldNumberLongitude, longitude);
		// The length prefix must come before the nested fields, and it is taken from the nested
		// computeSize so that a reader knows where the inner message ends.
		writer.writeMessage(fieldNumberRaceType, raceType.computeSize());
		raceType.writeFields(writer);
		writer.writeMessage(fieldNumberGender, gender.computeSize());
		gender.writeFields(writer);
		writer.writeInt(fieldNumberLevel, level);
		writer.writeInt(fieldNumberEp, ep);
		writer.writeInt(fieldNumberMaxEp, maxEp);
		writer.writeInt(fieldNumberHp, hp);
		writer.writeInt(fieldNumberMaxHp, maxHp);
		writer.writeMessage(fieldNumberBearing, bearing.computeSize());
		bearing.writeFields(writer);
		writer.writeList(fieldNumberItemsIds, 2, itemsIds);
		if(hasInvisibleUntil)
			writer.writeLong(fieldNumberInvisibleUntil, invisibleUntil);
		if(hasTeleportationLatitude)
			writer.writeDouble(fieldNumberTeleportationLatitude, teleportationLatitude);
		if(hasTeleportationLongitude)
			writer.writeDouble(fieldNumberTeleportationLongitude, teleportationLongitude);
		if(hasTeleportedUntil)
			writer.writeLong(fieldNumberTeleportedUntil, teleportedUntil);
		// Comes after every field write, including those of the nested messages.
		writer.writeData();
	}

	/**
	 * Stops when the reader returns a field number of zero or less. Recognised fields go to the
	 * builder; unrecognised ones are read and discarded so the stream stays in step. build() then
	 * throws if any required field never arrived.
	 */
	static User parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		boolean found;
		Builder builder = User.newBuilder();

		while(nextFieldNumber > 0) {
			found = populateBuilderWithField(reader, builder, nextFieldNumber);
			if(!found) {
				// Consumes the content of the unmatched tag using the wire type read with it;
				// without this, the next read would start in the middle of that field's data.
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
	 * Returns false for any field number not listed, which parseFields uses to skip the field. A
	 * scalar field that repeats in the input keeps its last value, because each setter overwrites
	 * the previous one.
	 */
	static boolean populateBuilderWithField(InputReader reader, User.Builder builder, int fieldNumber) throws IOException {
		boolean found = true;

		switch (fieldNumber) {
		case fieldNumberUserId: {
			builder.setUserId(reader.readInt(fieldNumber));
			break;
		}
		case fieldNumberUserName: {
			builder.setUserName(reader.readString(fieldNumber));
			break;
		}
		case fieldNumberLatitude: {
			builder.setLatitude(reader.readDouble(fieldNumber));
			break;
		}
		case fieldNumberLongitude: {
			builder.setLongitude(reader.readDouble(fieldNumber));
			break;
		}
		case fieldNumberRaceType: {
			// Each element is the raw bytes of one embedded message, and each one is decoded with
			// a fresh InputReader that uses the shared tag handler.
			Vector vcRaceType = reader.readMessages(fieldNumberRaceType);
			for(int i = 0; i < vcRaceType.size(); i++) {
				byte[] eachBinData = (byte[])vcRaceType.elementAt(i);
				RaceType.Builder builderRaceType = RaceType.newBuilder();
				InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
				boolean boolRaceType = true;
				int nestedFieldRaceType;

				// Reads nested field numbers until RaceType's own populateBuilderWithField reports
				// one it does not handle, which also covers the end of the bytes.
				while(boolRaceType) {
					nestedFieldRaceType = getNextFieldNumber(innerInputReader);
					boolRaceType = RaceType.populateBuilderWithField(innerInputReader, builderRaceType, nestedFieldRaceType);
				}
				eachBinData = null;
				// Called once per element, so if the vector holds two RaceType messages, the
				// second one replaces the first.
				builder.setRaceType(builderRaceType.build());
			}
			break;
		}
		case fieldNumberGender: {
			// Decoded the same way as raceType: one inner reader per embedded message, with the
			// last one winning.
			Vector vcGender = reader.readMessages(fieldNumberGender);
			for(int i = 0; i < vcGender.size(); i++) {
				byte[] eachBinData = (byte[])vcGender.elementAt(i);
				Gender.Builder builderGender = Gender.newBuilder();
				InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
				boolean boolGender = true;
				int nestedFieldGender;

				while(boolGender) {
					nestedFieldGender = getNextFieldNumber(innerInputReader);
					boolGender = Gender.populateBuilderWithField(innerInputReader, builderGender, nestedFieldGender);
				}
				eachBinData = null;
				builder.setGender(builderGender.build());
			}
			break;
		}
		case fieldNumberLevel: {
			builder.setLevel(reader.readInt(fieldNumber));
			break;
		}
		case fieldNumberEp: {
			builder.setEp(reader.readInt(fieldNumber));
			break;
		}
		case fieldNumberMaxEp: {
			builder.setMaxEp(reader.readInt(fieldNumber));
			break;
		}
		case fieldNumberHp: {
			builder.setHp(reader.readInt(fieldNumber));
			break;
		}
		case fieldNumberMaxHp: {
			builder.setMaxHp(reader.readInt(fieldNumber));
			break;
		}
		case fieldNumberBearing: {
			// Decoded the same way as raceType and gender, with the last embedded message winning.
			Vector vcBearing = reader.readMessages(fieldNumberBearing);
			for(int i = 0; i < vcBearing.size(); i++) {
				byte[] eachBinData = (byte[])vcBearing.elementAt(i);
				Bearing.Builder builderBearing = Bearing.newBuilder();
				InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
				boolean boolBearing = true;
				int nestedFieldBearing;

				while(boolBearing) {
					nestedFieldBearing = getNextFieldNumber(innerInputReader);
					boolBearing = Bearing.populateBuilderWithField(innerInputReader, builderBearing, nestedFieldBearing);
				}
				eachBinData = null;
				builder.setBearing(builderBearing.build());
			}
			break;
		}
		case fieldNumberItemsIds: {
			// Each occurrence of field 13 adds one element, so three occurrences with values 4, 9
			// and 4 produce the list [4, 9, 4], duplicates included.
			builder.addElementItemsIds(reader.readInt(fieldNumber));
			break;
		}
		case fieldNumberInvisibleUntil: {
			builder.setInvisibleUntil(reader.readLong(fieldNumber));
			break;
		}
		case fieldNumberTeleportationLatitude: {
			builder.setTeleportationLatitude(reader.readDouble(fieldNumber));
			break;
		}
		case fieldNumberTeleportationLongitude: {
			builder.setTeleportationLongitude(reader.readDouble(fieldNumber));
			break;
		}
		case fieldNumberTeleportedUntil: {
			builder.setTeleportedUntil(reader.readLong(fieldNumber));
			break;
		}
		default: {
			found = false;
			break;
		}
		}

		return found;
	}

	/**
	 * Replaces the handler for all later parses of User, including nested messages; parses already
	 * running keep the handler their readers were created with.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		User.unknownTagHandler = unknownTagHandler;
	}

	public static User parseFrom(byte[] data) throws IOException {
		return User.parseFields(new InputReader(data, unknownTagHandler));
	}

	public static User parseFrom(InputStream inputStream) throws IOException {
		return User.parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Reads a length prefix first and limits the reader to that many bytes, so several delimited
	 * messages can be read one after another from the same stream.
	 */
	public static User parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);

		return User.parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}
	/**
	 * Collects field values and has-flags; setters return the builder so calls can be chained, and
	 * build() checks the twelve required flags.
	 */
	public static class Builder {
		private int userId;
		private String userName;
		private double latitude;
		private double longitude;
		private RaceType raceType;
		private Gender gender;
		private int level;
		private int ep;
		private int maxEp;
		private int hp;
		private int maxHp;
		private Bearing bearing;
		private long invisibleUntil;
		private double teleportationLatitude;
		private double teleportationLongitude;
		private long teleportedUntil;
		private boolean hasUserId = false;
		private boolean hasUserName = false;
		private boolean hasLatitude = false;
		private boolean hasLongitude = false;
		private boolean hasRaceType = false;
		private boolean hasGender = false;
		private boolean hasLevel = false;
		private boolean hasEp = false;
		private boolean hasMaxEp = false;
		private boolean hasHp = false;
		private boolean hasMaxHp = false;
		private boolean hasBearing = false;
		/**
		 * Starts empty, so a message built without items still has a non-null list to size and
		 * write.
		 */
		private Vector itemsIds = new Vector();
		private boolean hasItemsIds = false;
		private boolean hasInvisibleUntil = false;
		private boolean hasTeleportationLatitude = false;
		private boolean hasTeleportationLongitude = false;
		private boolean hasTeleportedUntil = false;

		private Builder() {
		}

		/**
		 * Each setter stores its value and raises the matching has-flag; nothing is validated, so
		 * a null string or nested message still counts as set.
		 */
		public Builder setUserId(int userId) {
			this.userId = userId;
			hasUserId = true;
			return this;
		}

		public Builder setUserName(String userName) {
			this.userName = userName;
			hasUserName = true;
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

		public Builder setRaceType(RaceType raceType) {
			this.raceType = raceType;
			hasRaceType = true;
			return this;
		}

		public Builder setGender(Gender gender) {
			this.gender = gender;
			hasGender = true;
			return this;
		}

		public Builder setLevel(int level) {
			this.level = level;
			hasLevel = true;
			return this;
		}

		public Builder setEp(int ep) {
			this.ep = ep;
			hasEp = true;
			return this;
		}

		public Builder setMaxEp(int maxEp) {
			this.maxEp = maxEp;
			hasMaxEp = true;
			return this;
		}

		public Builder setHp(int hp) {
			this.hp = hp;
			hasHp = true;
			return this;
		}

		public Builder setMaxHp(int maxHp) {
			this.maxHp = maxHp;
			hasMaxHp = true;
			return this;
		}

		public Builder setBearing(Bearing bearing) {
			this.bearing = bearing;
			hasBearing = true;
			return this;
		}

		/**
		 * Replaces the list with the caller's Vector, which is not copied; later
		 * addElementItemsIds calls append to that same Vector.
		 */
		public Builder setItemsIds(Vector itemsIds) {
			if(!hasItemsIds) {
				hasItemsIds = true;
			}
			this.itemsIds = itemsIds;
			return this;
		}

		/**
		 * Boxes the int as an Integer, because the Vector holds objects.
		 */
		public Builder addElementItemsIds(int element) {
			if(!hasItemsIds) {
				hasItemsIds = true;
			}
			itemsIds.addElement(new Integer(element));
			return this;
		}

		public Builder setInvisibleUntil(long invisibleUntil) {
			this.invisibleUntil = invisibleUntil;
			hasInvisibleUntil = true;
			return this;
		}

		public Builder setTeleportationLatitude(double teleportationLatitude) {
			this.teleportationLatitude = teleportationLatitude;
			hasTeleportationLatitude = true;
			return this;
		}

		public Builder setTeleportationLongitude(double teleportationLongitude) {
			this.teleportationLongitude = teleportationLongitude;
			hasTeleportationLongitude = true;
			return this;
		}

		public Builder setTeleportedUntil(long teleportedUntil) {
			this.teleportedUntil = teleportedUntil;
			hasTeleportedUntil = true;
			return this;
		}

		/**
		 * Each call makes a new User, but all of them share the builder's current itemsIds Vector.
		 */
		public User build() {
			return new User(this);
		}
	}
}
