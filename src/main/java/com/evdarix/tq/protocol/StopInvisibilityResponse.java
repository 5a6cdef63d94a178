/*
 * Carries a single required user id as a protocol-buffer message. A Builder collects the value,
 * and build passes it to the private constructor, which rejects a builder whose id was never set.
 * For output, computeSize and writeFields encode the id as field 1. For input, each parse entry
 * point creates an InputReader with the shared unknown-tag handler and hands it to parseFields,
 * which loops over tags, keeps field 1 and reads past anything else.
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

public final class StopInvisibilityResponse extends AbstractOutputWriter {
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Field 1 is the only tag this message writes or accepts.
	 */
	private static final int fieldNumberUserId = 1;

	private final int userId;

	public static Builder newBuilder() { return new Builder(); }

	private StopInvisibilityResponse(Builder builder) {
		// A payload with no field 1, even an empty one, reaches build with the flag unset and
		// fails here.
		if(!builder.hasUserId) 
			throw new UninitializedMessageException("Not all required fields were included" +
		" (false = not included in message), " + " userId:" + builder.hasUserId);
		userId = builder.userId;
	}

	public int getUserId() {return userId;}


	public String toString(){
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "userId = " + userId + "   ";
		retValue += ")";
		return retValue;
	}

	public int computeSize() {
		int totalSize = 0;
		// Under varint encoding a user id of 1 costs two bytes, one for the tag and one for the
		// value, while larger ids need more value bytes.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId,  userId);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;
		return messageSize;
	}

	public void writeFields(OutputWriter output) throws IOException {
		output.writeInt(fieldNumberUserId, userId);
		output.writeData();
	}

	static StopInvisibilityResponse parseFields(InputReader reader) throws IOException {
		int fieldNumber = getNextFieldNumber(reader);
		StopInvisibilityResponse.Builder builder = StopInvisibilityResponse.newBuilder();
		// The first field number is read before the loop, so an input with no tags skips the loop
		// and goes straight to build.
		while (fieldNumber > 0) {
			if(!populateBuilderWithField(reader,  builder,  fieldNumber)) {
				// Consumes the content of a field this message does not define, so parsing can go
				// on with the next tag.
				reader.getPreviousTagDataTypeAndReadContent();
			}
			fieldNumber = getNextFieldNumber(reader);
		}

		return builder.build();
	}


	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader reader, StopInvisibilityResponse.Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
		case StopInvisibilityResponse.fieldNumberUserId:
			// If field 1 appears more than once, each occurrence overwrites the builder's value,
			// so the last one wins.
			builder.setUserId(reader.readInt(fieldNumber));
			break;
		default:
			fieldFound = false;
			break;
		}

		return fieldFound;
	}

	/**
	 * The handler is static, so the change applies to every later parse of this class.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {StopInvisibilityResponse.unknownTagHandler = unknownTagHandler;}

	public static StopInvisibilityResponse parseFrom(byte[] data) throws IOException {
		InputReader reader = new InputReader(data, StopInvisibilityResponse.unknownTagHandler);
		return StopInvisibilityResponse.parseFields(reader);
	}

	public static StopInvisibilityResponse parseFrom(InputStream inputStream) throws IOException {
		InputReader reader = new InputReader(inputStream, StopInvisibilityResponse.unknownTagHandler);
		return StopInvisibilityResponse.parseFields(reader);
	}

	public static StopInvisibilityResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The size prefix is read first and then bounds the stream, so bytes after this message
		// are left for the caller.
		int totalBytesInMessage = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, totalBytesInMessage);
		InputReader reader = new InputReader(delimitedInputStream, StopInvisibilityResponse.unknownTagHandler);
		return StopInvisibilityResponse.parseFields(reader);
	}

	/**
	 * Builder pattern for construction of type StopInvisibilityResponse.
	 */
	static public class Builder{
		private int userId;

		/**
		 * Tells build whether setUserId was ever called, since the int field alone cannot show
		 * that.
		 */
		private boolean hasUserId = false;


		private Builder() {
		}

		public Builder setUserId(int value) {
			userId = value;
			hasUserId = true;
			return this;
		}



		public StopInvisibilityResponse build() {
			return new StopInvisibilityResponse(this);
		}
	}

}
