/*
 * Carries account registration data and converts it to and from protocol buffer wire format. The
 * data is a session id, a user id, an snUserId, a nested SNType message, email, password,
 * passwordMd5 and an optional imageUrl. Builder collects the values with presence flags, and build
 * rejects the object unless the seven required fields were set; only imageUrl may be absent.
 * computeSize and writeFields encode the fields, embedding snType as a nested message sized by
 * SNType.computeSize. parseFields loops over the tags, and populateBuilderWithField decodes the
 * nested snType bytes with a separate InputReader and SNType's own field handler.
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

public final class RegisterAccountRequest extends AbstractOutputWriter {
	private static final int fieldNumberSessionId = 1;
	private static final int fieldNumberUserId = 2;
	private static final int fieldNumberSnUserId = 3;
	private static final int fieldNumberSnType = 4;
	private static final int fieldNumberEmail = 5;
	private static final int fieldNumberPassword = 6;
	private static final int fieldNumberPasswordMd5 = 7;
	private static final int fieldNumberImageUrl = 8;

	/**
	 * Used both for the outer reader and for each reader created over nested snType bytes;
	 * replacing it affects only InputReaders created afterwards.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	private final long sessionId;
	private final int userId;
	private final String snUserId;
	private final SNType snType;
	private final String email;
	private final String password;
	private final String passwordMd5;
	private final String imageUrl;
	/**
	 * Records whether the optional imageUrl was set. When it is false, imageUrl is null and is
	 * left out of computeSize, writeFields and toString.
	 */
	private final boolean hasImageUrl;

	
	 	public static Builder newBuilder() { 
	 		return new Builder();
	 	}
	 	
	 	/**
	 	 * Checks every required flag but not hasImageUrl. A builder missing only email, for
	 	 * example, throws with email:false in the message and every other flag true.
	 	 */
	 	private RegisterAccountRequest(Builder builder) {
	 		if (!builder.hasSessionId || !builder.hasUserId || !builder.hasSnUserId || !builder.hasSnType || !builder.hasEmail || !builder.hasPassword || !builder.hasPasswordMd5) {
	 			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
	 			+ " sessionId:" + builder.hasSessionId + " userId:" + builder.hasUserId + " snUserId:" + builder.hasSnUserId + " snType:" + builder.hasSnType + " email:" + builder.hasEmail + " password:" + builder.hasPassword + " passwordMd5:" + builder.hasPasswordMd5);
	 		}
	 		sessionId = builder.sessionId; 
	 		userId = builder.userId; 
	 		snUserId = builder.snUserId; 
	 		snType = builder.snType; 
	 		email = builder.email; 
	 		password = builder.password; 
	 		passwordMd5 = builder.passwordMd5; 
	 		imageUrl = builder.imageUrl; 
	 		hasImageUrl = builder.hasImageUrl; 
	 	}
	 	
	
		public long getSessionId() {
			return sessionId;
		}
		
		public int getUserId() {
			return userId;
		}
		
		public String getSnUserId() {
			return snUserId;
		}
		
		public SNType getSnType() {
			return snType;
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
		
		public String getImageUrl() {
			return imageUrl;
		}
		
		public boolean hasImageUrl() {
			return hasImageUrl;
		}
		
		
		
		public static class Builder {
			private long sessionId;
			private int userId;
			private String snUserId;
			private SNType snType;
			private String email;
			private String password;
			private String passwordMd5;
			private String imageUrl;
	
			/**
			 * Each setter turns its flag on even when given null, so build accepts a null string
			 * or SNType as present.
			 */
			private boolean hasSessionId = false;
			private boolean hasUserId = false;
			private boolean hasSnUserId = false;
			private boolean hasSnType = false;
			private boolean hasEmail = false;
			private boolean hasPassword = false;
			private boolean hasPasswordMd5 = false;
			private boolean hasImageUrl = false;
	
			private Builder() {};
	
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
			
			public Builder setSnUserId(String snUserId) {
				this.snUserId = snUserId;
				hasSnUserId = true;
				return this;
			}
			
			public Builder setSnType(SNType snType) {
				this.snType = snType;
				hasSnType = true;
				return this;
			}
			
			public Builder setEmail(String email) {
				this.email = email;
				hasEmail = true;
				return this;
			}
			
			public Builder setPassword(String password) {
				this.password = password;
				hasPassword = true;
				return this;
			}
			
			public Builder setPasswordMd5(String passwordMd5) {
				this.passwordMd5 = passwordMd5;
				hasPasswordMd5 = true;
				return this;
			}
			
			public Builder setImageUrl(String imageUrl) {
				this.imageUrl = imageUrl;
				hasImageUrl = true;
				return this;
			}
			
	
			public RegisterAccountRequest build() {
				return new RegisterAccountRequest(this);
			}
		} 
		 
		public String toString() {
		String retValue = "";
		retValue += getClass().getName()+"(";
		retValue += "sessionId = " + sessionId + "   ";
		retValue += "userId = " + userId + "   ";
		retValue += "snUserId = " + snUserId + "   ";
		retValue += "snType = " + snType + "   ";
		retValue += "email = " + email + "   ";
		retValue += "password = " + password + "   ";
		retValue += "passwordMd5 = " + passwordMd5 + "   ";
		if(hasImageUrl) {
		retValue += "imageUrl = " + imageUrl + "   ";
		}
		retValue += ")";
		return retValue;
		}	 	
		/**
		 * Must equal the number of bytes writeFields produces. The snType contribution comes from
		 * computeNestedMessageSize, and imageUrl is counted only when it was set.
		 */
		public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberSnUserId, snUserId);
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberEmail, email);
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberPassword, password);
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberPasswordMd5, passwordMd5);
		if (hasImageUrl) {
			totalSize += ComputeSizeUtil.computeStringSize(fieldNumberImageUrl, imageUrl);
		}
		totalSize += computeNestedMessageSize();
	
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int messageSize = 0;
	
	
			// Added unconditionally because snType is required; computeMessageSize counts the
			// nested message together with its field-4 tag.
			messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberSnType, snType.computeSize());
		return messageSize;
	}
		/**
		 * Writes the fields in field-number order 1 to 8, with snType placed at position 4,
		 * between snUserId and email.
		 */
		public void writeFields(OutputWriter writer) throws IOException {
		writer.writeLong(fieldNumberSessionId, sessionId);
		writer.writeInt(fieldNumberUserId, userId);
		writer.writeString(fieldNumberSnUserId, snUserId);
	
	
			// Writes the nested header carrying SNType.computeSize, followed by SNType's own
			// fields. That size must equal what snType.writeFields emits, or a reader will
			// mis-frame every field after it.
			writer.writeMessage(fieldNumberSnType, snType.computeSize());
			snType.writeFields(writer);
		
		writer.writeString(fieldNumberEmail, email);
		writer.writeString(fieldNumberPassword, password);
		writer.writeString(fieldNumberPasswordMd5, passwordMd5);
		if (hasImageUrl) {
			writer.writeString(fieldNumberImageUrl, imageUrl);
		}
		writer.writeData();
	}
	
		/**
		 * Reads a tag, then stores or skips its field, and repeats until the field number is 0 or
		 * less. It then builds the object, which throws if any required field never arrived.
		 */
		static RegisterAccountRequest parseFields(InputReader reader) throws IOException {
		int fieldNumber = getNextFieldNumber(reader);
		Builder builder = RegisterAccountRequest.newBuilder();
	
		while(fieldNumber > 0) {
			boolean isFieldValidAndPopulated = populateBuilderWithField(reader, builder, fieldNumber);
	
			if(!isFieldValidAndPopulated) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
	
			fieldNumber = getNextFieldNumber(reader);
		}
	
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}
	
	static boolean populateBuilderWithField(final InputReader reader, Builder builder, int fieldNumber) throws IOException {
		boolean isFieldValidAndPopulated = true;
	
		switch(fieldNumber) {
			case fieldNumberSessionId:
				builder.setSessionId(reader.readLong(fieldNumber));
				break;
			case fieldNumberUserId:
				builder.setUserId(reader.readInt(fieldNumber));
				break;
			case fieldNumberSnUserId:
				builder.setSnUserId(reader.readString(fieldNumber));
				break;
				case fieldNumberSnType:
					// readMessages returns the raw bytes of nested messages for this tag. Each
					// element is decoded into a fresh SNType and passed to setSnType, so if
					// several are present the last one wins.
					Vector vcSnType = reader.readMessages(fieldNumber);
					for(int i = 0; i < vcSnType.size(); i++) {
						byte[] eachBinData = (byte[]) vcSnType.elementAt(i);
	
						SNType.Builder builderSnType = SNType.newBuilder();
						InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
	
						boolean hasMoreFieldsSnType = true;
						// Keeps reading inner tags while SNType.populateBuilderWithField reports a
						// handled field. The first call that returns false ends decoding of this
						// nested message, and no unknown content is skipped here.
						while(hasMoreFieldsSnType) {
							int nestedFieldSnType = getNextFieldNumber(innerInputReader);
							hasMoreFieldsSnType = SNType.populateBuilderWithField(innerInputReader, builderSnType, nestedFieldSnType);
						}
						eachBinData = null;
	
						builder.setSnType(builderSnType.build());
					};
					break;
			case fieldNumberEmail:
				builder.setEmail(reader.readString(fieldNumber));
				break;
			case fieldNumberPassword:
				builder.setPassword(reader.readString(fieldNumber));
				break;
			case fieldNumberPasswordMd5:
				builder.setPasswordMd5(reader.readString(fieldNumber));
				break;
			case fieldNumberImageUrl:
				builder.setImageUrl(reader.readString(fieldNumber));
				break;
	
			// Any field number outside 1 to 8 lands here; parseFields then consumes and discards
			// that field's content.
			default:
				isFieldValidAndPopulated = false;
				break;
		}
	
		return isFieldValidAndPopulated;
	}
	
	/**
	 * Changes the handler for this class only. It applies to readers constructed afterwards,
	 * including the inner readers for snType.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		RegisterAccountRequest.unknownTagHandler = unknownTagHandler;
	}
	
	public static RegisterAccountRequest parseFrom(byte[] data) throws IOException{
		return parseFields(new InputReader(data, unknownTagHandler) );
	}
	
	public static RegisterAccountRequest parseFrom(InputStream inputStream) throws IOException{
		return parseFields(new InputReader(inputStream, unknownTagHandler) );
	}
	
	/**
	 * Reads a length prefix, then bounds the reader to that many bytes so the stream is left
	 * positioned at the next delimited message.
	 */
	public static RegisterAccountRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}
}
