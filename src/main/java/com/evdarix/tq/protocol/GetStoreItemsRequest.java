/*
 * Defines a request message with five required scalar fields: a 64-bit session id and four 32-bit
 * ints for user, item type, page size and page number. A Builder collects the values along with a
 * flag per field. The private constructor refuses to build unless all five flags are set, so both
 * hand-built and parsed messages must carry every field. Parsing runs from parseFrom or
 * parseDelimitedFrom into parseFields, which sends each field number to the matching setter.
 * writeFields emits the fields in numeric order, computeSize sums their encoded sizes, and
 * ItemType supplies names for the item type codes.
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

public final class GetStoreItemsRequest extends AbstractOutputWriter {
	private static final int fieldNumberSessionId = 1;
	private static final int fieldNumberUserId = 2;
	private static final int fieldNumberItemsType = 3;
	private static final int fieldNumberItemsPerPage = 4;
	private static final int fieldNumberPageNumber = 5;
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	private final long sessionId;
	private final int userId;
	private final int itemsType;
	private final int itemsPerPage;
	private final int pageNumber;

	private GetStoreItemsRequest(Builder builder) {
		// Any missing field throws UninitializedMessageException, and its text lists each flag;
		// for example, a builder given everything but pageNumber reports pageNumber:false and the
		// rest true.
		if (!builder.hasSessionId || !builder.hasUserId || !builder.hasItemsType || !builder.hasItemsPerPage || !builder.hasPageNumber) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
					+ " sessionId:" + builder.hasSessionId + " userId:" + builder.hasUserId + " itemsType:" + builder.hasItemsType + " itemsPerPage:" + builder.hasItemsPerPage + " pageNumber:" + builder.hasPageNumber);
		}
		this.sessionId = builder.sessionId;
		this.userId = builder.userId;
		this.itemsType = builder.itemsType;
		this.itemsPerPage = builder.itemsPerPage;
		this.pageNumber = builder.pageNumber;
	}

	/**
	 * <code>required int64 sessionId = 1;</code>
	 */
	public long getSessionId() {
		return sessionId;
	}

	/**
	 * <code>required int32 userId = 2;</code>
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * <code>required int32 itemsType = 3;</code>
	 */
	public int getItemsType() {
		return itemsType;
	}

	/**
	 * <code>required int32 itemsPerPage = 4;</code>
	 */
	public int getItemsPerPage() {
		return itemsPerPage;
	}

	/**
	 * <code>required int32 pageNumber = 5;</code>
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * itemsType in this message is a plain int; these constants only name the codes 1 to 4, and
	 * nothing ties the field to them.
	 */
	public static class ItemType {
		public static int ITEM = 1;
		public static int ARMOR = 2;
		public static int WEAPON = 3;
		public static int SPELL = 4;

		/**
		 * Maps a code to its name by literal value, not by reading the static fields. For example,
		 * getStringValue(3) returns WEAPON, and any code outside 1 to 4, such as 0 or 7, returns
		 * an empty string.
		 */
		public static String getStringValue(int value) {
			String retValue = "";
			switch (value) {
				case 1:
					retValue = "ITEM";
					break;
				case 2:
					retValue = "ARMOR";
					break;
				case 3:
					retValue = "WEAPON";
					break;
				case 4:
					retValue = "SPELL";
					break;
				default:
					retValue = "";
					break;
			}
			return retValue;
		}

	}

	@Override
	public String toString() {
		String retValue = "";
		retValue = retValue + this.getClass().getName() + "(";
		retValue = retValue + "sessionId = " + this.sessionId + "   ";
		retValue = retValue + "userId = " + this.userId + "   ";
		retValue = retValue + "itemsType = " + this.itemsType + "   ";
		retValue = retValue + "itemsPerPage = " + this.itemsPerPage + "   ";
		retValue = retValue + "pageNumber = " + this.pageNumber + "   ";
		retValue += ")";
		return retValue;
	}

	/**
	 * Must stay equal to the byte count writeFields produces, since a parent message writes this
	 * value as the length prefix before the body, as GetStoreItemsResponse does for its nested
	 * item type. Adding a field means adding it both here and in writeFields.
	 */
	@Override
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeLongSize(1, sessionId);
		totalSize += ComputeSizeUtil.computeIntSize(2, userId);
		totalSize += ComputeSizeUtil.computeIntSize(3, itemsType);
		totalSize += ComputeSizeUtil.computeIntSize(4, itemsPerPage);
		totalSize += ComputeSizeUtil.computeIntSize(5, pageNumber);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	/**
	 * Returns zero because every field is a scalar; computeSize still adds it so the structure
	 * matches messages with nested fields.
	 */
	private int computeNestedMessageSize() {
		int messageSize = 0;
		return messageSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeLong(fieldNumberSessionId, sessionId);
		writer.writeInt(fieldNumberUserId, userId);
		writer.writeInt(fieldNumberItemsType, itemsType);
		writer.writeInt(fieldNumberItemsPerPage, itemsPerPage);
		writer.writeInt(fieldNumberPageNumber, pageNumber);
		writer.writeData();
	}

	/**
	 * Loops until the reader yields a field number of zero or less, and an unrecognised number is
	 * handed back so the reader consumes its content before the next tag. build() at the end
	 * throws if the input lacked any of the five fields, and a field that appears twice keeps its
	 * last value.
	 */
	static GetStoreItemsRequest parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);

		Builder builder = newBuilder();
		while (nextFieldNumber > 0) {
			if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}
		return builder.build();
	}

	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;

		switch (fieldNumber) {
			case fieldNumberSessionId:
				// readLong, not readInt, because field 1 is int64; the setter records the flag
				// that build() checks.
				builder.setSessionId(reader.readLong(fieldNumber));
				break;
			case fieldNumberUserId:
				builder.setUserId(reader.readInt(fieldNumber));
				break;
			case fieldNumberItemsType:
				builder.setItemsType(reader.readInt(fieldNumber));
				break;
			case fieldNumberItemsPerPage:
				builder.setItemsPerPage(reader.readInt(fieldNumber));
				break;
			case fieldNumberPageNumber:
				builder.setPageNumber(reader.readInt(fieldNumber));
				break;
			default:
				fieldFound = false;
		}
		return fieldFound;
	}


	/**
	 * Changes the handler for every parse of this class that starts afterwards.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		GetStoreItemsRequest.unknownTagHandler = unknownTagHandler;
	}

	public static GetStoreItemsRequest parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static GetStoreItemsRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	public static GetStoreItemsRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}

	public static class Builder {
		private long sessionId;
		private boolean hasSessionId = false;
		private int userId;
		private boolean hasUserId = false;
		private int itemsType;
		private boolean hasItemsType = false;
		private int itemsPerPage;
		private boolean hasItemsPerPage = false;
		private int pageNumber;
		private boolean hasPageNumber = false;

		private Builder() {
		}

		/**
		 * Each setter stores its value and raises the matching has-flag; calling one twice just
		 * overwrites the value.
		 */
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

		public Builder setItemsType(int itemsType) {
			this.itemsType = itemsType;
			hasItemsType = true;
			return this;
		}

		public Builder setItemsPerPage(int itemsPerPage) {
			this.itemsPerPage = itemsPerPage;
			hasItemsPerPage = true;
			return this;
		}

		public Builder setPageNumber(int pageNumber) {
			this.pageNumber = pageNumber;
			hasPageNumber = true;
			return this;
		}


		/**
		 * Fails with UninitializedMessageException unless all five setters have been called.
		 */
		public GetStoreItemsRequest build() {
			return new GetStoreItemsRequest(this);
		}
	}
}
