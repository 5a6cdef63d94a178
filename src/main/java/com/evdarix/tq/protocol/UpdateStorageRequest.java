/*
 * Holds a storage update request with a required session id, a required flag for including online
 * storage, and a list of SetItemSlot entries, and converts it to and from the protobuf wire
 * format. Instances are made only through Builder, whose build call rejects a message lacking
 * either required field. For output, computeSize and writeFields walk fields 1, 2 and 3 in the
 * same order. For input, parseFrom or parseDelimitedFrom wraps the data in an InputReader,
 * parseFields pulls field numbers one at a time, and populateBuilderWithField routes each one to
 * the builder, decoding every item as its own nested SetItemSlot message.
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

/**
 * 更新仓储请求协议
 */
public final class UpdateStorageRequest extends AbstractOutputWriter {

	/**
	 * Field numbers are the wire tags, and the same constants drive writing, size computation and
	 * the parse switch, so changing one changes the format on both sides.
	 */
	private static final int fieldNumberSessionId = 1;
	private final long sessionId;
	private static final int fieldNumberIncludeOnlineStorage = 2;
	private final boolean includeOnlineStorage;
	private static final int fieldNumberItems = 3;
	/**
	 * Holds SetItemSlot elements; it is the very Vector the builder held, not a copy, so later
	 * additions through that builder also show up here.
	 */
	private final Vector items;

	public static class Builder {
		
		/**
		 * The has flags record whether a setter ran, so the constructor can tell an unset required
		 * field from one set to false or 0.
		 */
		private boolean hasSessionId = false;
		private long sessionId;

		private boolean hasIncludeOnlineStorage = false;
		private boolean includeOnlineStorage;

		/**
		 * hasItems is set by both item setters but never checked, so a request with an empty item
		 * list is valid.
		 */
		private boolean hasItems = false;
		private Vector items = new Vector();

		private Builder() {
		}

		public UpdateStorageRequest build() {
			return new UpdateStorageRequest(this);
		}

		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			this.hasSessionId = true;
			return this;
		}

		public Builder setIncludeOnlineStorage(boolean includeOnlineStorage) {
			this.includeOnlineStorage = includeOnlineStorage;
			this.hasIncludeOnlineStorage = true;
			return this;
		}

		/**
		 * Replaces the whole list; any later addElementItems call appends to this supplied Vector.
		 */
		public Builder setItems(Vector items) {
			if (!hasItems) {
				hasItems = true;
			}
			this.items = items;
			return this;
		}

		public Builder addElementItems(SetItemSlot element) {
			if (!hasItems) {
				hasItems = true;
			}
			this.items.addElement(element);
			return this;
		}

	}

	public static Builder newBuilder() {
		return new Builder();
	}

	private UpdateStorageRequest(Builder builder) {
		// Example: setting only sessionId makes build throw with a message ending in
		// sessionId:true includeOnlineStorage:false.
		if (!builder.hasSessionId || !builder.hasIncludeOnlineStorage) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
					+ " sessionId:" + builder.hasSessionId + " includeOnlineStorage:" + builder.hasIncludeOnlineStorage
			);
		}

		sessionId = builder.sessionId;
		includeOnlineStorage = builder.includeOnlineStorage;
		items = builder.items;
	}

	public long getSessionId() {
		return sessionId;
	}

	public boolean getIncludeOnlineStorage() {
		return includeOnlineStorage;
	}

	public Vector getItems() {
		return items;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "sessionId = " + sessionId + "   ";
		retValue += "includeOnlineStorage = " + includeOnlineStorage + "   ";
		retValue += "items = " + items + "   ";
		retValue += ")";

		return retValue;
	}

	/**
	 * Both scalar fields are always counted, even when sessionId is 0 or the flag is false,
	 * because writeFields always writes them too; the total must match what writeFields emits.
	 */
	public int computeSize() {
		int totalSize = 0;

		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, this.sessionId);
		totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberIncludeOnlineStorage, this.includeOnlineStorage);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;
		// 8 is the data type code for nested messages
		messageSize += ComputeSizeUtil.computeListSize(fieldNumberItems, 8, this.items);
		return messageSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeLong(fieldNumberSessionId, sessionId);
		writer.writeBoolean(fieldNumberIncludeOnlineStorage, includeOnlineStorage);
		// Items go last as field 3, each as a nested message; writeData is the final call, after
		// every field.
		writer.writeList(fieldNumberItems, 8, items);
		writer.writeData();
	}

	static UpdateStorageRequest parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		// Reads until the reader yields a field number of 0 or less; a number the switch does not
		// match is handed back to the reader, so it can read past that field's content before the
		// next tag is fetched.
		while (nextFieldNumber > 0) {
			if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}

		// A stream missing field 1 or 2 fails here with UninitializedMessageException; a repeated
		// scalar field simply overwrites, so the last value wins.
		return builder.build();
	}

	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
			case fieldNumberSessionId:
				builder.setSessionId(reader.readLong(fieldNumber));
				break;
			case fieldNumberIncludeOnlineStorage:
				builder.setIncludeOnlineStorage(reader.readBoolean(fieldNumber));
				break;
			case fieldNumberItems:
					// readMessages returns each repeated item as raw bytes, and every item gets
					// its own InputReader that shares this class's unknown tag handler.
					Vector vcItems = reader.readMessages(fieldNumber);
					for (int i = 0; i < vcItems.size(); i++) {
						byte[] eachBinData = (byte[])vcItems.elementAt(i);
						SetItemSlot.Builder builderItems = SetItemSlot.newBuilder();
						InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
						int nestedFieldItems = 0;
						boolean boolItems = true;
						// Pulls nested fields until SetItemSlot.populateBuilderWithField first
						// returns false.
						while (boolItems) {
							nestedFieldItems = getNextFieldNumber(innerInputReader);
							boolItems = SetItemSlot.populateBuilderWithField(innerInputReader, builderItems, nestedFieldItems);
						}
						eachBinData = null;
						// Each decoded item is appended in wire order.
						builder.addElementItems(builderItems.build());
					}
				break;
			default:
				fieldFound = false;
				break;
		}
		return fieldFound;
	}

	// parse
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		UpdateStorageRequest.unknownTagHandler = unknownTagHandler;
	}

	public static UpdateStorageRequest parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static UpdateStorageRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	public static UpdateStorageRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The size prefix bounds the reader to exactly one message, which leaves any bytes after
		// it on the stream.
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}
}
