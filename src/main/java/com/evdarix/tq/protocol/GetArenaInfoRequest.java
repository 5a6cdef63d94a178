/*
 * Defines a protocol-buffer message with three required fields: a long sessionId as field 1 and
 * integers arenaId and timeRange as fields 2 and 3. The nested TimeRangeEnum lists the intended
 * codes for timeRange, though the message stores any int. A Builder gathers the values with
 * presence flags, and its build call throws unless all three were set. computeSize and writeFields
 * encode the same three fields. parseFrom and parseDelimitedFrom hand an InputReader, built with
 * the class's static unknown tag handler, to parseFields, which loops over tags into a Builder.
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

public final class GetArenaInfoRequest extends AbstractOutputWriter {
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Codes 1 to 5 for timeRange; neither the builder nor the parser checks that a value is one of
	 * them.
	 */
	public static class TimeRangeEnum {
		public static int LAST_DAY = 1;
		public static int LAST_WEEK = 2;
		public static int LAST_MONTH = 3;
		public static int ALL_TIME = 4;
		public static int ONLINE_USERS = 5;

		/**
		 * Example: 4 maps to ALL_TIME; 0, 6 or any other value outside 1 to 5 gives an empty
		 * string.
		 */
		public static String getStringValue(final int value) {
			String retValue;
			switch (value) {
			case 1:
				retValue = "LAST_DAY";
				break;
			case 2:
				retValue = "LAST_WEEK";
				break;
			case 3:
				retValue = "LAST_MONTH";
				break;
			case 4:
				retValue = "ALL_TIME";
				break;
			case 5:
				retValue = "ONLINE_USERS";
				break;
			default:
				retValue = "";
			}
			return retValue;
		}
	}

	// Field numbers
	private final static int fieldNumberSessionId = 1;
	/**
	 * Field 1 uses the long encoding while fields 2 and 3 use the int encoding; size, write and
	 * read calls each pick the matching method per field.
	 */
	private final static int fieldNumberArenaId = 2;
	private final static int fieldNumberTimeRange = 3;

	// Fields
	private final long sessionId;
	private final int arenaId;
	private final int timeRange;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Each flag records whether its setter ran, so a value of 0 set on purpose still passes
		 * the required-field check.
		 */
		private boolean hasSessionId = false;
		private long sessionId;
		private boolean hasArenaId = false;
		private int arenaId;
		private boolean hasTimeRange = false;
		private int timeRange;

		private Builder() {}

		public Builder setSessionId(final long sessionId) {
			this.sessionId = sessionId;
			hasSessionId = true;
			return this;
		}

		public Builder setArenaId(final int arenaId) {
			this.arenaId = arenaId;
			hasArenaId = true;
			return this;
		}

		public Builder setTimeRange(final int timeRange) {
			this.timeRange = timeRange;
			hasTimeRange = true;
			return this;
		}

		public GetArenaInfoRequest build() {
			return new GetArenaInfoRequest(this);
		}
	}

	private GetArenaInfoRequest(final Builder builder) {
		// Build fails if any of the three flags is false; for example, a builder missing only
		// arenaId produces a message with arenaId:false.
		if (!(builder.hasSessionId &&
			  builder.hasArenaId &&
			  builder.hasTimeRange)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " sessionId:" + builder.hasSessionId + " arenaId:" + builder.hasArenaId + " timeRange:" + builder.hasTimeRange);
		}

		sessionId = builder.sessionId;
		arenaId = builder.arenaId;
		timeRange = builder.timeRange;
	}

	public long getSessionId() {
		return sessionId;
	}

	public int getArenaId() {
		return arenaId;
	}

	public int getTimeRange() {
		return timeRange;
	}

	public String toString() {
		String retValue = "";
		retValue = retValue + getClass().getName() + "(";
		// With sessionId 42, arenaId 3 and timeRange 5 this gives the class name followed by
		// (sessionId = 42   arenaId = 3   timeRange = 5   ).
		retValue = retValue + "sessionId = " + sessionId + "   ";
		retValue = retValue + "arenaId = " + arenaId + "   ";
		retValue = retValue + "timeRange = " + timeRange + "   ";
		retValue = retValue + ")";
		return retValue;
	}

	@Override
	public int computeSize() {
		int totalSize = 0;
		// The long size call matches the writeLong and readLong calls for field 1; changing one
		// without the others would break the encoding.
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberArenaId, arenaId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberTimeRange, timeRange);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;
		return totalSize;
	}

	@Override
	public void writeFields(final OutputWriter output) throws IOException {
		// Fields are written in number order, and writeData is called only after all three.
		output.writeLong(fieldNumberSessionId, sessionId);
		output.writeInt(fieldNumberArenaId, arenaId);
		output.writeInt(fieldNumberTimeRange, timeRange);
		output.writeData();
	}

	/**
	 * Loops until the reader gives a field number of zero or less; fields may come in any order,
	 * and if one is repeated the later value replaces the earlier one.
	 */
	static GetArenaInfoRequest parseFields(final InputReader reader) throws IOException {
		int fieldNumber = getNextFieldNumber(reader);

		Builder newBuilder = newBuilder();
		while (fieldNumber > 0) {
			boolean isFieldProcessed = populateBuilderWithField(reader, newBuilder, fieldNumber);
			if (!isFieldProcessed) {
				// For numbers other than 1 to 3 the reader reads past the field's content, so
				// unknown fields do not derail the loop.
				reader.getPreviousTagDataTypeAndReadContent();
			}
			// Prepare the next fieldNumber
			fieldNumber = getNextFieldNumber(reader);
		}
		return newBuilder.build();
	}

	static int getNextFieldNumber(final InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(final InputReader reader, final Builder builder, final int fieldNumber) throws IOException {
		boolean isFieldProcessed = true;
		switch (fieldNumber) {
		// Each case reads with the type its field was written with, long for field 1 and int for
		// the rest.
		case fieldNumberSessionId:
			builder.setSessionId(reader.readLong(fieldNumber));
			break;
		case fieldNumberArenaId:
			builder.setArenaId(reader.readInt(fieldNumber));
			break;
		case fieldNumberTimeRange:
			builder.setTimeRange(reader.readInt(fieldNumber));
			break;
		default:
			isFieldProcessed = false;
			break;
		}
		return isFieldProcessed;
	}

	/**
	 * By default {@link DefaultUnknownTagHandlerImpl} is used. If another behaviour is wanted, use a custom {@link UnknownTagHandler}.
	 * 
	 * @param myUnknownTagHandler the customized unknown tag handler implementation.
	 */
	public static void setUnknownTagHandler(final UnknownTagHandler myUnknownTagHandler) {
		// A static setting shared by every parse of this class; readers created after this call
		// use the new handler.
		GetArenaInfoRequest.unknownTagHandler = myUnknownTagHandler;
	}

	public static GetArenaInfoRequest parseFrom(final byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static GetArenaInfoRequest parseFrom(final InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	public static GetArenaInfoRequest parseDelimitedFrom(final InputStream input) throws IOException {
		// The stream is capped at the prefixed size, so the parse stops at this message's end and
		// the following bytes stay available to the caller.
		final int size = DelimitedSizeUtil.readDelimitedSize(input);
		return parseFields(new InputReader(new DelimitedInputStream(input, size), unknownTagHandler));
	}
}
