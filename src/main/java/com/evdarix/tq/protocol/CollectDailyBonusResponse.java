/*
 * Holds a daily-bonus reply made of two required values, a gold amount and a success flag, and
 * converts it to and from protobuf wire bytes. Instances come only from Builder.build(), whose
 * constructor rejects a builder missing either value. The parse entry points wrap the input in an
 * InputReader that uses the shared static unknownTagHandler, and parseFields then feeds each tag
 * into a Builder. computeSize and writeFields walk the same two fields in field-number order.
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

public final class CollectDailyBonusResponse extends AbstractOutputWriter {
	//fields
	private final long gold;
	private final boolean success;

	//field numbers
	private static final int fieldNumberGold = 1;
	private static final int fieldNumberSuccess = 2;

	//use newBuilder() in code instead of this contructor
	private CollectDailyBonusResponse(final Builder builder) {
		// Both flags must be true. A parse whose input lacks tag 1 or tag 2 fails here, inside
		// builder.build(), and the message shows which flag was false.
		if(!builder.hasGold || !builder.hasSuccess) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
				+ " gold:" + builder.hasGold
				+ " success:" + builder.hasSuccess);
		}

		gold = builder.gold;
		success = builder.success;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public long getGold() {
		return gold;
	}

	public boolean getSuccess() {
		return success;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "gold = " + gold + "   ";
		retValue += "success = " + success + "   ";
		return retValue + ")";
	}

	/**
	 * Sums tag-plus-value sizes under the protobuf wire format and must match what writeFields
	 * emits. For example, gold = 5 and success = true each take one tag byte plus one value byte,
	 * giving 4.
	 */
	public int computeSize() {
		int totalSize = 0;

		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberGold, gold);

		totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberSuccess, success);

		totalSize += computeNestedMessageSize();

		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;

		return messageSize;
	}

	public void writeFields(final OutputWriter output) throws IOException {
		output.writeLong(fieldNumberGold, gold);
		output.writeBoolean(fieldNumberSuccess, success);

		output.writeData();
	}

	static CollectDailyBonusResponse parseFields(final InputReader input) throws IOException {
		int tag = getNextFieldNumber(input);
		final Builder builder = newBuilder();

		// Reads until getNextFieldNumber returns 0 or less. For a tag this class does not know,
		// populateBuilderWithField returns false and the reader then consumes that field's
		// content. A repeated tag overwrites the earlier value, so the last one wins.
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

	/**
	 * Returns false for any tag other than 1 or 2 without reading its content, leaving the skip to
	 * parseFields.
	 */
	static boolean populateBuilderWithField(final InputReader input, final Builder builder, final int tag) throws IOException {
		boolean fieldFound = true;
		switch (tag) {
			case fieldNumberGold:
				builder.setGold(input.readLong(tag));
				break;

			case fieldNumberSuccess:
				builder.setSuccess(input.readBoolean(tag));
				break;

			default:
				fieldFound = false;
				break;
		}
		return fieldFound;
	}

	/**
	 * Shared by every parse of this class. Each InputReader receives it when created, so
	 * setUnknownTagHandler affects only parses started afterwards.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	public static void setUnknownTagHandler(final UnknownTagHandler unknownTagHandler) {
		CollectDailyBonusResponse.unknownTagHandler = unknownTagHandler;
	}

	public static CollectDailyBonusResponse parseFrom(final byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static CollectDailyBonusResponse parseFrom(final InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * The size prefix limits the reader to that many bytes, so data after this message stays on
	 * the stream.
	 */
	public static CollectDailyBonusResponse parseDelimitedFrom(final InputStream inputStream) throws IOException {
		final int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}

	// =================== BUILDER ===================
	public static class Builder {
		private long gold;
		private boolean success;

		/**
		 * These flags let the constructor tell an unset field from one set to 0 or false.
		 */
		private boolean hasGold = false;
		private boolean hasSuccess = false;

		private Builder() {}

		public Builder setGold(final long gold) {
			this.gold = gold;
			hasGold = true;
			return this;
		}
		
		public Builder setSuccess(final boolean success) {
			this.success = success;
			hasSuccess = true;
			return this;
		}

		public CollectDailyBonusResponse build() {
			return new CollectDailyBonusResponse(this);
		}
	}
}
