/*
 * Holds a reply with one required boolean and one optional long id, and converts it to and from
 * protobuf wire format through the J2ME protobuf library. Instances are immutable and come only
 * from Builder, whose build call rejects a missing success value. parseFrom and parseDelimitedFrom
 * wrap the input in an InputReader and pass it to parseFields, which loops over field numbers and
 * routes known ones through populateBuilderWithField into a Builder. computeSize and writeFields
 * must test the same presence flag so the computed size matches the bytes written.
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

public final class BuryItemResponse extends AbstractOutputWriter {

	/**
	 * Static, so it is shared by every parse of this class; setUnknownTagHandler replaces it for
	 * all later parseFrom and parseDelimitedFrom calls, not for one message.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	private static final int fieldNumberSuccess = 1;
	private static final int fieldNumberUserItemId = 2;
	
	private final boolean success;
	private final long userItemId;
	private final boolean hasUserItemId;
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	
	/**
	 * Use BuryItemResponse.newBuilder() to construct.
	 */
	private BuryItemResponse(Builder builder) {
		// Only success is required; a parsed message lacking field 1 fails here with
		// UninitializedMessageException, while userItemId may be absent.
		if(!builder.hasSuccess) {
			throw new UninitializedMessageException(
	"Not all required fields were included (false = not included in message),  success:" + builder.hasSuccess);
		}
		success = builder.success;
		userItemId = builder.userItemId;
		hasUserItemId = builder.hasUserItemId;
	}
	
	public boolean getSuccess() {
		return success;
	}
	
	public long getUserItemId() {
		return userItemId;
	}
	
	public boolean hasUserItemId() {
		return hasUserItemId;
	}
	
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "success = " + success + "   ";
		if(hasUserItemId) {
			retValue += "userItemId = " + userItemId + "   ";
		}
		retValue += ")";
		return retValue;
	}
	
	/**
	 * Counts the same fields writeFields writes, under the same hasUserItemId test; a field added
	 * to one method but not the other makes the size disagree with the output.
	 */
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeBooleanSize(BuryItemResponse.fieldNumberSuccess, success);
		if(hasUserItemId) {
			totalSize += ComputeSizeUtil.computeLongSize(BuryItemResponse.fieldNumberUserItemId, userItemId);
		}
		totalSize += computeNestedMessageSize();
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int totalSize = 0;
		
		return totalSize;
	}
	
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeBoolean(BuryItemResponse.fieldNumberSuccess, success);
		if(hasUserItemId) {
			writer.writeLong(BuryItemResponse.fieldNumberUserItemId, userItemId);
		}
		writer.writeData();
	}
	
	static BuryItemResponse parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = BuryItemResponse.newBuilder();
		// Stops at the first field number that is not positive. For input holding fields 1, 2 and
		// an unrecognised 3, field 1 sets success, field 2 sets userItemId, field 3 goes to the
		// reader call below, then the loop ends and build checks success. A repeated field
		// overwrites the earlier value.
		while(nextFieldNumber > 0) {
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
	 * Returns false for any number other than 1 or 2, which makes parseFields pass that field to
	 * the reader instead of the builder.
	 */
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
		switch(fieldNumber) {
			case fieldNumberSuccess:
				builder.setSuccess(reader.readBoolean(fieldNumber));
				return true;
			case fieldNumberUserItemId:
				builder.setUserItemId(reader.readLong(fieldNumber));
				return true;
			default:
				return false;
		}
	}
	
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		BuryItemResponse.unknownTagHandler = unknownTagHandler;
	}
	
	public static BuryItemResponse parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}
	
	public static BuryItemResponse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	/**
	 * Reads a length prefix first and wraps the stream with that limit, so parsing is bounded to
	 * this message's bytes.
	 */
	public static BuryItemResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}
	

	/**
	 * Each setter stores the value and marks it present; build may be called more than once, each
	 * call making a new message from the current values.
	 */
	public static class Builder {
		private boolean hasSuccess = false;
		private boolean success;
		private boolean hasUserItemId = false;
		private long userItemId;
		
		private Builder() {
		}
		
		public Builder setSuccess(boolean success) {
			this.success = success;
			hasSuccess = true;
			return this;
		}
		
		public Builder setUserItemId(long userItemId) {
			this.userItemId = userItemId;
			hasUserItemId = true;
			return this;
		}
		
		/**
		 * @throws UninitializedMessageException if required fields are missing
		 */
		public BuryItemResponse build() {
			return new BuryItemResponse(this);
		}
	}
	
}
