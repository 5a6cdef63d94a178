/*
 * Carries an account-creation request and converts it to and from protobuf bytes: a nested SNType
 * message, several strings, two int codes, two coordinates and an optional image URL. Builder
 * records a has-flag per field, and the private constructor demands every field except imageUrl.
 * It also copies hasImageUrl, so the URL is sized, written and printed only when set. parseFields
 * dispatches each tag to populateBuilderWithField, which decodes tag 1 by handing its bytes to
 * SNType's own populateBuilderWithField. computeSize and writeFields must agree field for field.
 * The nested snType size is counted in computeNestedMessageSize and written as a length header
 * before its body.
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

public final class CreateAccountRequest extends AbstractOutputWriter {
	//fields
	private final SNType snType;
	private final String snUserId;
	private final String userName;
	private final String email;
	private final String password;
	private final String passwordMd5;
	private final int gender;
	private final int raceType;
	private final double home_latitude;
	private final double home_longitude;
	private final String imageUrl;
	/**
	 * True only when setImageUrl was called on the builder; it decides whether field 11 is
	 * counted, written and shown.
	 */
	private final boolean hasImageUrl;

	//field numbers
	private static final int fieldNumberSnType = 1;
	private static final int fieldNumberSnUserId = 2;
	private static final int fieldNumberUserName = 3;
	private static final int fieldNumberEmail = 4;
	private static final int fieldNumberPassword = 5;
	private static final int fieldNumberPasswordMd5 = 6;
	private static final int fieldNumberGender = 7;
	private static final int fieldNumberRaceType = 8;
	private static final int fieldNumberHome_latitude = 9;
	private static final int fieldNumberHome_longitude = 10;
	private static final int fieldNumberImageUrl = 11;

	//use newBuilder() in code instead of this contructor
	private CreateAccountRequest(final Builder builder) {
		// Ten required flags are checked together, and imageUrl is the only field allowed to be
		// absent. Missing any one throws, and the message lists every flag so the caller sees
		// which were not set.
		if(!builder.hasSnType || !builder.hasSnUserId || !builder.hasUserName || !builder.hasEmail || !builder.hasPassword || !builder.hasPasswordMd5 || !builder.hasGender || !builder.hasRaceType || !builder.hasHome_latitude || !builder.hasHome_longitude) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
				+ " snType:" + builder.hasSnType
				+ " snUserId:" + builder.hasSnUserId
				+ " userName:" + builder.hasUserName
				+ " email:" + builder.hasEmail
				+ " password:" + builder.hasPassword
				+ " passwordMd5:" + builder.hasPasswordMd5
				+ " gender:" + builder.hasGender
				+ " raceType:" + builder.hasRaceType
				+ " home_latitude:" + builder.hasHome_latitude
				+ " home_longitude:" + builder.hasHome_longitude);
		}

		snType = builder.snType;
		snUserId = builder.snUserId;
		userName = builder.userName;
		email = builder.email;
		password = builder.password;
		passwordMd5 = builder.passwordMd5;
		gender = builder.gender;
		raceType = builder.raceType;
		home_latitude = builder.home_latitude;
		home_longitude = builder.home_longitude;
		imageUrl = builder.imageUrl;
		hasImageUrl = builder.hasImageUrl;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public SNType getSnType() {
		return snType;
	}

	public String getSnUserId() {
		return snUserId;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getPasswordMd5() {
		return passwordMd5;
	}

	public int getGender() {
		return gender;
	}

	public int getRaceType() {
		return raceType;
	}

	public double getHome_latitude() {
		return home_latitude;
	}

	public double getHome_longitude() {
		return home_longitude;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public boolean hasImageUrl() {
		return hasImageUrl;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "snType = " + snType + "   ";
		retValue += "snUserId = " + snUserId + "   ";
		retValue += "userName = " + userName + "   ";
		retValue += "email = " + email + "   ";
		retValue += "password = " + password + "   ";
		retValue += "passwordMd5 = " + passwordMd5 + "   ";
		retValue += "gender = " + gender + "   ";
		retValue += "raceType = " + raceType + "   ";
		retValue += "home_latitude = " + home_latitude + "   ";
		retValue += "home_longitude = " + home_longitude + "   ";
		if(hasImageUrl) {
			retValue += "imageUrl = " + imageUrl + "   ";
		}
		return retValue + ")";
	}

	/**
	 * Adds one entry per field, in the same order and under the same conditions as writeFields.
	 * Under the wire format, gender = 1 costs 2 bytes (a tag plus a one-byte varint). Each double
	 * costs 9 bytes (a tag plus 8 fixed bytes), so the two coordinates always add 18. Strings cost
	 * a tag, a length prefix and their encoded bytes.
	 */
	public int computeSize() {
		int totalSize = 0;

		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberSnUserId, snUserId);

		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberUserName, userName);

		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberEmail, email);

		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberPassword, password);

		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberPasswordMd5, passwordMd5);

		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGender, gender);

		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberRaceType, raceType);

		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberHome_latitude, home_latitude);

		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberHome_longitude, home_longitude);

		// The same hasImageUrl condition guards writeFields, so the computed size and the bytes
		// written agree.
		if(hasImageUrl) {
			totalSize += ComputeSizeUtil.computeStringSize(fieldNumberImageUrl, imageUrl);
		}

		totalSize += computeNestedMessageSize();

		return totalSize;
	}

	/**
	 * Counts field 1 as a tag, a length prefix and the body size reported by snType.computeSize().
	 * A 6-byte body, for instance, gives 1 + 1 + 6 = 8.
	 */
	private int computeNestedMessageSize() {
		int messageSize = 0;

		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberSnType, snType.computeSize());

		return messageSize;
	}

	/**
	 * snType goes first as field 1. Its header carries snType.computeSize() as the length, and
	 * snType.writeFields then writes the body into the same writer. That length must equal what
	 * snType actually writes, or a reader misplaces every later field.
	 */
	public void writeFields(final OutputWriter output) throws IOException {
		output.writeMessage(fieldNumberSnType, snType.computeSize());
		snType.writeFields(output);

		output.writeString(fieldNumberSnUserId, snUserId);
		output.writeString(fieldNumberUserName, userName);
		output.writeString(fieldNumberEmail, email);
		output.writeString(fieldNumberPassword, password);
		output.writeString(fieldNumberPasswordMd5, passwordMd5);
		output.writeInt(fieldNumberGender, gender);
		output.writeInt(fieldNumberRaceType, raceType);
		output.writeDouble(fieldNumberHome_latitude, home_latitude);
		output.writeDouble(fieldNumberHome_longitude, home_longitude);
		if(hasImageUrl) {
			output.writeString(fieldNumberImageUrl, imageUrl);
		}

		output.writeData();
	}

	static CreateAccountRequest parseFields(final InputReader input) throws IOException {
		int tag = getNextFieldNumber(input);
		final Builder builder = newBuilder();

		// Stops when getNextFieldNumber returns 0 or less. Tags not handled below make the reader
		// consume their content, so parsing continues at the next tag.
		while (tag > 0) {
			if(! populateBuilderWithField(input, builder, tag) ) {
				input.getPreviousTagDataTypeAndReadContent();
			}
			tag = getNextFieldNumber(input);
		}

		return builder.build();
	}

	static int getNextFieldNumber(final InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}

	@SuppressWarnings("unchecked")
	static boolean populateBuilderWithField(final InputReader input, final Builder builder, final int tag) throws IOException {
		boolean fieldFound = true;
		switch (tag) {
			case fieldNumberSnType:
				// readMessages returns the raw bytes of each field-1 occurrence as a byte array,
				// and each is decoded separately.
				final Vector /*<byte[]>*/ vcSnType = input.readMessages(tag);
				for (int i = 0; i < vcSnType.size(); i++) {
					final byte[] eachBinData = (byte[]) vcSnType.elementAt(i);
					final SNType.Builder builderSnType = SNType.newBuilder();
					// The inner reader shares this class's unknownTagHandler, so a handler set
					// here also applies to nested SNType bytes.
					final InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
					boolean boolSnType = true;
					// Feeds tags from the inner reader to SNType.populateBuilderWithField until it
					// returns false. Decoding of this SNType stops at the first field it reports
					// as unhandled. Unlike parseFields, nothing is skipped here.
					while (boolSnType) {
						final int nestedFieldSnType = getNextFieldNumber(innerInputReader);
						boolSnType = SNType.populateBuilderWithField(innerInputReader, builderSnType, nestedFieldSnType);
					}
					// Each occurrence replaces the previous SNType, so when field 1 repeats, the
					// last one is kept.
					builder.setSnType(builderSnType.build());
				}
				break;

			case fieldNumberSnUserId:
				builder.setSnUserId(input.readString(tag));
				break;

			case fieldNumberUserName:
				builder.setUserName(input.readString(tag));
				break;

			case fieldNumberEmail:
				builder.setEmail(input.readString(tag));
				break;

			case fieldNumberPassword:
				builder.setPassword(input.readString(tag));
				break;

			case fieldNumberPasswordMd5:
				builder.setPasswordMd5(input.readString(tag));
				break;

			case fieldNumberGender:
				builder.setGender(input.readInt(tag));
				break;

			case fieldNumberRaceType:
				builder.setRaceType(input.readInt(tag));
				break;

			case fieldNumberHome_latitude:
				builder.setHome_latitude(input.readDouble(tag));
				break;

			case fieldNumberHome_longitude:
				builder.setHome_longitude(input.readDouble(tag));
				break;

			case fieldNumberImageUrl:
				builder.setImageUrl(input.readString(tag));
				break;

			// Returns false without reading, so parseFields can skip the unknown field's content.
			default:
				fieldFound = false;
				break;
		}
		return fieldFound;
	}

	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	public static void setUnknownTagHandler(final UnknownTagHandler unknownTagHandler) {
		CreateAccountRequest.unknownTagHandler = unknownTagHandler;
	}

	public static CreateAccountRequest parseFrom(final byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static CreateAccountRequest parseFrom(final InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * The size prefix bounds the reader to that many bytes, leaving later data on the stream for
	 * the next message.
	 */
	public static CreateAccountRequest parseDelimitedFrom(final InputStream inputStream) throws IOException {
		final int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}

	// =================== BUILDER ===================
	public static class Builder {
		private SNType snType;
		private String snUserId;
		private String userName;
		private String email;
		private String password;
		private String passwordMd5;
		private int gender;
		private int raceType;
		private double home_latitude;
		private double home_longitude;
		private String imageUrl;

		/**
		 * One flag per field, checked by the message constructor. hasImageUrl is also copied so
		 * the built message knows whether the optional URL was set.
		 */
		private boolean hasSnType = false;
		private boolean hasSnUserId = false;
		private boolean hasUserName = false;
		private boolean hasEmail = false;
		private boolean hasPassword = false;
		private boolean hasPasswordMd5 = false;
		private boolean hasGender = false;
		private boolean hasRaceType = false;
		private boolean hasHome_latitude = false;
		private boolean hasHome_longitude = false;
		private boolean hasImageUrl = false;

		private Builder() {}

		public Builder setSnType(final SNType snType) {
			this.snType = snType;
			hasSnType = true;
			return this;
		}
		
		public Builder setSnUserId(final String snUserId) {
			this.snUserId = snUserId;
			hasSnUserId = true;
			return this;
		}
		
		public Builder setUserName(final String userName) {
			this.userName = userName;
			hasUserName = true;
			return this;
		}
		
		public Builder setEmail(final String email) {
			this.email = email;
			hasEmail = true;
			return this;
		}
		
		public Builder setPassword(final String password) {
			this.password = password;
			hasPassword = true;
			return this;
		}
		
		public Builder setPasswordMd5(final String passwordMd5) {
			this.passwordMd5 = passwordMd5;
			hasPasswordMd5 = true;
			return this;
		}
		
		public Builder setGender(final int gender) {
			this.gender = gender;
			hasGender = true;
			return this;
		}
		
		public Builder setRaceType(final int raceType) {
			this.raceType = raceType;
			hasRaceType = true;
			return this;
		}
		
		public Builder setHome_latitude(final double home_latitude) {
			this.home_latitude = home_latitude;
			hasHome_latitude = true;
			return this;
		}
		
		public Builder setHome_longitude(final double home_longitude) {
			this.home_longitude = home_longitude;
			hasHome_longitude = true;
			return this;
		}
		
		public Builder setImageUrl(final String imageUrl) {
			this.imageUrl = imageUrl;
			hasImageUrl = true;
			return this;
		}
		
		public CreateAccountRequest build() {
			return new CreateAccountRequest(this);
		}
	}

	//enums
	public static class RaceType {
		public static int DAY = 1;
		public static int NIGHT = 2;

		/**
		 * Maps 1 and 2 to their names and returns an empty string for any other value.
		 */
		public static String getStringValue(final int value) {
			String retValue;
			switch (value) {
				case 1:
					retValue = "DAY";
					break;
				case 2:
					retValue = "NIGHT";
					break;
				default:
					retValue = "";
					break;
			}
			return retValue;
		}
	}

	/**
	 * Integer codes meant for the gender field. setGender accepts any int without checking against
	 * them.
	 */
	public static class GenderEnum {
		public static int MALE = 1;
		public static int FEMALE = 2;

		public static String getStringValue(final int value) {
			String retValue;
			switch (value) {
				case 1:
					retValue = "MALE";
					break;
				case 2:
					retValue = "FEMALE";
					break;
				default:
					retValue = "";
					break;
			}
			return retValue;
		}
	}

}
