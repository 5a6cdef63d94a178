/*
 * Holds a request to pick up an item: a session id, a world item id, an item id and the item's
 * latitude and longitude, all five required. Builder collects the values with a flag per field,
 * and the private constructor, reached only through build(), throws when any flag is unset.
 * computeSize and writeFields cover the five fields in the same order. Parsing feeds InputReader
 * tags through populateBuilderWithField into a Builder before calling build(), so incomplete input
 * fails the same way as an incomplete Builder.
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

public final class PickItemRequest extends AbstractOutputWriter {
	/**
	 * Shared by every parse of this class; setUnknownTagHandler affects only readers created after
	 * the call, since each InputReader receives the handler when built.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	private final long sessionId;
	private final long worldItemId;
	private final int itemId;
	private final double itemLatitude;
	private final double itemlongitude;
	/**
	 * These wire tags must match across computeSize, writeFields and populateBuilderWithField, or
	 * fields will decode into the wrong slots.
	 */
	private static final int fieldNumberSessionId = 1;
	private static final int fieldNumberWorldItemId = 2;
	private static final int fieldNumberItemId = 3;
	private static final int fieldNumberItemLatitude = 4;
	private static final int fieldNumberItemlongitude = 5;

	public static Builder newBuilder() {
		return new Builder();
	}

	private PickItemRequest(Builder builder) {
		// All five are required, and the message lists each flag, e.g. a parse that saw only tags
		// 1 and 2 reports itemId:false itemLatitude:false itemlongitude:false.
		if (!(builder.hasSessionId) || !(builder.hasWorldItemId) || !(builder.hasItemId) || !(builder.hasItemLatitude) || !(builder.hasItemlongitude)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  sessionId:"
					+ builder.hasSessionId + " worldItemId:" + builder.hasWorldItemId + " itemId:" + builder.hasItemId + " itemLatitude:"
					+ builder.hasItemLatitude + " itemlongitude:" + builder.hasItemlongitude);
		}
		this.sessionId = builder.sessionId;
		this.worldItemId = builder.worldItemId;
		this.itemId = builder.itemId;
		this.itemLatitude = builder.itemLatitude;
		this.itemlongitude = builder.itemlongitude;
	}

	public long getSessionId() {
		return sessionId;
	}

	public long getWorldItemId() {
		return worldItemId;
	}

	public int getItemId() {
		return itemId;
	}

	public double getItemLatitude() {
		return itemLatitude;
	}

	public double getItemlongitude() {
		return itemlongitude;
	}

	@Override
	public String toString() {
		String retValue = "";
		retValue = retValue + getClass().getName() + "(";
		retValue = retValue + "sessionId = " + sessionId + "   ";
		retValue = retValue + "worldItemId = " + worldItemId + "   ";
		retValue = retValue + "itemId = " + itemId + "   ";
		retValue = retValue + "itemLatitude = " + itemLatitude + "   ";
		retValue = retValue + "itemlongitude = " + itemlongitude + "   ";
		retValue = retValue + ")";
		return retValue;
	}

	@Override
	public int computeSize() {
		int totalSize = 0;

		// The two ids are longs and itemId is an int, each sized as a varint. Example: sessionId
		// 5, worldItemId 5 and itemId 3 take two bytes each, and each double takes a tag byte plus
		// eight, giving 2 + 2 + 2 + 9 + 9 = 24.
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberWorldItemId, worldItemId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberItemId, itemId);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberItemLatitude, itemLatitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberItemlongitude, itemlongitude);

		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	/**
	 * There are no nested message fields, so this always adds zero.
	 */
	private int computeNestedMessageSize() {
		int totalSize = 0;

		return totalSize;
	}

	@Override
	public void writeFields(OutputWriter output) throws IOException {
		// Same order and the same encodings as computeSize, so the declared size matches the bytes
		// written; writeData follows the last field.
		output.writeLong(fieldNumberSessionId, sessionId);
		output.writeLong(fieldNumberWorldItemId, worldItemId);
		output.writeInt(fieldNumberItemId, itemId);
		output.writeDouble(fieldNumberItemLatitude, itemLatitude);
		output.writeDouble(fieldNumberItemlongitude, itemlongitude);

		output.writeData();
	}

	static PickItemRequest parseFields(InputReader input) throws IOException {
		int tag = getNextFieldNumber(input);
		Builder builder = newBuilder();
		// Loops until the reader gives a field number of zero or less; a repeated tag overwrites
		// the earlier value in the Builder.
		for (; tag > 0; tag = getNextFieldNumber(input)) {
			boolean fieldSet = populateBuilderWithField(input, builder, tag);
			if (!fieldSet) {
				// Unknown field numbers go back to the reader to read their content before the
				// next tag is fetched.
				input.getPreviousTagDataTypeAndReadContent();
			}
		}
		// Throws UninitializedMessageException if any of the five fields never appeared, including
		// for empty input.
		return builder.build();
	}

	static int getNextFieldNumber(InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}

	/**
	 * Returns false only for field numbers outside 1 to 5. Each recognised case reads with the
	 * same type its field is written with: long, int or double.
	 */
	static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
		case fieldNumberSessionId:
			builder.setSessionId(input.readLong(fieldNumber));
			break;
		case fieldNumberWorldItemId:
			builder.setWorldItemId(input.readLong(fieldNumber));
			break;
		case fieldNumberItemId:
			builder.setItemId(input.readInt(fieldNumber));
			break;
		case fieldNumberItemLatitude:
			builder.setItemLatitude(input.readDouble(fieldNumber));
			break;
		case fieldNumberItemlongitude:
			builder.setItemlongitude(input.readDouble(fieldNumber));
			break;
		default:
			fieldFound = false;
			break; // Do nothing
		}

		return fieldFound;
	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		PickItemRequest.unknownTagHandler = unknownTagHandler;
	}

	public static PickItemRequest parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static PickItemRequest parseFrom(InputStream instream) throws IOException {
		return parseFields(new InputReader(instream, unknownTagHandler));
	}

	/**
	 * Reads the length prefix and restricts the reader to that many bytes, so messages can be read
	 * one after another from a single stream.
	 */
	public static PickItemRequest parseDelimitedFrom(InputStream instream) throws IOException {
		int delimitedSize = DelimitedSizeUtil.readDelimitedSize(instream);
		return parseFields(new InputReader(new DelimitedInputStream(instream, delimitedSize), unknownTagHandler));
	}

	/**
	 * Each value has a flag, because an unset field and a field set to zero hold the same number.
	 */
	public static class Builder {
		private boolean hasSessionId = false;
		private long sessionId;
		private boolean hasWorldItemId = false;
		private long worldItemId;
		private boolean hasItemId = false;
		private int itemId;
		private boolean hasItemLatitude = false;
		private double itemLatitude;
		private boolean hasItemlongitude = false;
		private double itemlongitude;

		private Builder() {
		}

		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			this.hasSessionId = true;
			return this;
		}

		public Builder setWorldItemId(long worldItemId) {
			this.worldItemId = worldItemId;
			this.hasWorldItemId = true;
			return this;
		}

		public Builder setItemId(int itemId) {
			this.itemId = itemId;
			this.hasItemId = true;
			return this;
		}

		public Builder setItemLatitude(double itemLatitude) {
			this.itemLatitude = itemLatitude;
			this.hasItemLatitude = true;
			return this;
		}

		public Builder setItemlongitude(double itemlongitude) {
			this.itemlongitude = itemlongitude;
			this.hasItemlongitude = true;
			return this;
		}

		/**
		 * Every call builds a new message from the current values; the Builder can be changed and
		 * built again.
		 */
		public PickItemRequest build() {
			return new PickItemRequest(this);
		}
	}
}
