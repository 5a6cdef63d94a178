/*
 * Models a login request with two required fields, a nested SNType at field 1 and a user id string
 * at field 2, plus an optional digest string at field 3 and an optional int at field 4. Each
 * optional field carries a has-flag that decides whether computeSize counts it, writeFields writes
 * it and toString shows it, so the size and write paths must skip the same fields. Parsing loops
 * over tags, hands each to populateBuilderWithField and builds at the end, where missing required
 * fields raise UninitializedMessageException. Field 1 is decoded by a nested reader driven through
 * SNType's own field logic.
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

public final class LoginRequest extends AbstractOutputWriter {
	
	/**
	 * Field numbers used by the parser switch; computeSize and writeFields repeat them as
	 * literals, so both places must change together.
	 */
	private static final int fieldNumberSnType = 1;
	private static final int fieldNumberSnUserId = 2;
	private static final int fieldNumberPasswordMd5 = 3;
	private static final int fieldNumberStringTableVersion = 4;
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	private final SNType snType;
	private final String snUserId;
	private final String passwordMd5;
	/**
	 * These flags keep an absent field distinct from an empty string or a zero value.
	 */
	private final boolean hasPasswordMd5;
	private final int stringTableVersion;
	private final boolean hasStringTableVersion;
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	private LoginRequest(Builder builder) {
		// Example: a builder given only setSnUserId fails here, and the message ends with "
		// snType:false snUserId:true".
		if (!(builder.hasSnType && builder.hasSnUserId)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
				 +  " snType:" + builder.hasSnType +  " snUserId:" + builder.hasSnUserId);
		}
		snType = builder.snType;
		snUserId = builder.snUserId;
		passwordMd5 = builder.passwordMd5;
		hasPasswordMd5 = builder.hasPasswordMd5;
		stringTableVersion = builder.stringTableVersion;
		hasStringTableVersion = builder.hasStringTableVersion;
	}
	
	public SNType getSnType() {
		return this.snType;
	}
	
	public String getSnUserId() {
		return this.snUserId;
	}
	
	public String getPasswordMd5() {
		return this.passwordMd5;
	}
	
	public boolean hasPasswordMd5() {
		return this.hasPasswordMd5;
	}
	
	public int getStringTableVersion() {
		return this.stringTableVersion;
	}
	
	public boolean hasStringTableVersion() {
		return this.hasStringTableVersion;
	}
	
	@Override
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "snType = " + this.snType + "   ";
		retValue += "snUserId = " + this.snUserId + "   ";
		if (this.hasPasswordMd5) {
			// The digest itself is never printed, only a mask, so logging a request does not show
			// it.
			retValue += "passwordMd5 = ****   ";
		}
		if (this.hasStringTableVersion) {
			retValue += "stringTableVersion = " + this.stringTableVersion + "   ";
		}
		retValue += ")";
		return retValue;
	}
	
	@Override
	public int computeSize() {
		int totalSize = 0;
		// Field 2 is counted unconditionally because it is required; field 1 is added through
		// computeNestedMessageSize.
		totalSize += ComputeSizeUtil.computeStringSize(2, snUserId);
		if (hasPasswordMd5) {
			totalSize += ComputeSizeUtil.computeStringSize(3, passwordMd5);
		}
		if (hasStringTableVersion) {
			totalSize += ComputeSizeUtil.computeIntSize(4, stringTableVersion);
		}
		totalSize += computeNestedMessageSize();
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int messageSize = 0;
		// Counts tag, length prefix and nested body for field 1; it calls snType.computeSize(), so
		// snType must not be null here.
		messageSize += ComputeSizeUtil.computeMessageSize(1, snType.computeSize());
		return messageSize;
	}
	
	@Override
	public void writeFields(OutputWriter output) throws IOException {
		// Writes the field 1 header with the nested length, then the nested fields inline; both
		// come from the same snType, so the declared length matches the bytes written.
		output.writeMessage(1, snType.computeSize());
		snType.writeFields(output);
		output.writeString(2, snUserId);
		if (hasPasswordMd5) {
			output.writeString(3, passwordMd5);
		}
		if (hasStringTableVersion) {
			output.writeInt(4, stringTableVersion);
		}
		// Called once, after all fields have been written in order 1 to 4.
		output.writeData();
	}
	
	static LoginRequest parseFields(InputReader input) throws IOException {
		int nextFieldNumber = getNextFieldNumber(input);
		Builder builder = newBuilder();
		while (nextFieldNumber > 0) {
			if (!populateBuilderWithField(input, builder, nextFieldNumber)){
				input.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(input);
		}
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}
	
	static boolean populateBuilderWithField(InputReader input, Builder builder, int nextFieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (nextFieldNumber) {
			case fieldNumberSnType:
				// readMessages yields the raw bytes of each field-1 occurrence; each is decoded
				// into a fresh SNType and passed to setSnType, so with several occurrences the
				// last one is kept.
				Vector vcSnType = input.readMessages(nextFieldNumber);
				for (int i=0; i < vcSnType.size(); i++) {
					byte[] eachBinData = (byte[]) vcSnType.elementAt(i);
					SNType.Builder builderSnType = SNType.newBuilder();
					// The inner reader uses LoginRequest's unknown-tag handler, not one belonging
					// to SNType.
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
					
					boolean boolSnType = true;
					int nestedFieldSnType = 0;
					// Feeds nested fields to SNType's populateBuilderWithField until it returns
					// false; unlike parseFields, nothing here skips an unrecognized nested field,
					// so the first rejected field number ends the loop.
					while (boolSnType) {
						nestedFieldSnType = getNextFieldNumber(innerInputReader);
						boolSnType = SNType.populateBuilderWithField(innerInputReader, builderSnType, nestedFieldSnType);
					}
					
					eachBinData = null;
					
					builder.setSnType(builderSnType.build());
				}
				
				break;
			case fieldNumberSnUserId:
				builder.setSnUserId(input.readString(nextFieldNumber));
				break;
			case fieldNumberPasswordMd5:
				builder.setPasswordMd5(input.readString(nextFieldNumber));
				break;
			case fieldNumberStringTableVersion:
				// A repeated field 4 overwrites the earlier value, as with the other scalar
				// fields.
				builder.setStringTableVersion(input.readInt(nextFieldNumber));
				break;
			default:
				fieldFound = false;
				break;
		}
		return fieldFound;
	}
	
	/**
	 * Takes effect for readers created after the call, including the nested SNType readers built
	 * in populateBuilderWithField.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		LoginRequest.unknownTagHandler = unknownTagHandler;
	}

	public static LoginRequest parseFrom(byte[] buf) throws IOException {
		return parseFields(new InputReader(buf, unknownTagHandler));
	}
	
	public static LoginRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	public static LoginRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The length prefix bounds the reader, so bytes after this message stay in the stream for
		// the next read.
		int totalBytes = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, totalBytes), unknownTagHandler));
	}
	
	public static class Builder {
		
		private SNType snType;
		private String snUserId;
		private String passwordMd5;
		private int stringTableVersion;
		
		/**
		 * All flags start false; each setter sets its flag even for a null argument, and only the
		 * LoginRequest constructor reads them.
		 */
		private boolean hasSnType = false;
		private boolean hasSnUserId = false;
		private boolean hasPasswordMd5 = false;
		private boolean hasStringTableVersion = false;
		
		
		private Builder() {
		}
		
		public Builder setSnType(SNType snType) {
			this.snType = snType;
			this.hasSnType = true;
			return this;
		}
		
		public Builder setSnUserId(String snUserId) {
			this.snUserId = snUserId;
			this.hasSnUserId = true;
			return this;
		}
		
		public Builder setPasswordMd5(String passwordMd5) {
			this.passwordMd5 = passwordMd5;
			this.hasPasswordMd5 = true;
			return this;
		}
		
		public Builder setStringTableVersion(int stringTableVersion) {
			this.stringTableVersion = stringTableVersion;
			this.hasStringTableVersion = true;
			return this;
		}
		
		public LoginRequest build() {
			return new LoginRequest(this);
		}
	}
}
