/*
 * Carries the reply that an operation was out of range: the operation code, the user's current
 * latitude and longitude, and an optional error text. OpType maps operation codes to their names.
 * Construction goes through Builder and the private constructor, which demands the three required
 * fields. The error travels with a hasError flag that computeSize, writeFields and toString each
 * check, so an absent error is neither counted, written nor printed. Parsing fills a Builder from
 * InputReader tags and finishes with build(), so decoding enforces the same required fields.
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

public final class OpOutOfRangeResponse extends AbstractOutputWriter {
	/**
	 * Shared by every parse of this class; setUnknownTagHandler changes it for readers built
	 * afterwards, because each InputReader takes the handler at construction.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	/**
	 * Plain int codes for opType; setOpType accepts any int and nothing checks it against these.
	 */
	public static class OpType {
		public static int SCAN_ITEMS = 1;
		public static int SCAN_CREATURES = 2;
		public static int DIG = 3;
		public static int PICK_ITEM = 4;
		public static int ATTACK_USER = 5;
		public static int ATTACK_CREATURE = 6;
		public static int USE_SPELL = 7;
		public static int SELL_ITEM = 8;
		public static int MINI_TELEPORTATION = 9;
		public static int ATTACK_TOO_EARLY = 10;
		public static int SCAN = 11;

		/**
		 * Maps a code to its constant name, e.g. 9 gives MINI_TELEPORTATION, and any value outside
		 * 1 to 11 returns an empty string. The cases use literal numbers rather than the fields,
		 * so a new or renumbered constant needs its case changed by hand.
		 */
		public static String getStringValue(int enumValue) {
			String retValue;
			switch (enumValue) {
			case 1:
				retValue = "SCAN_ITEMS";
				break;
			case 2:
				retValue = "SCAN_CREATURES";
				break;
			case 3:
				retValue = "DIG";
				break;
			case 4:
				retValue = "PICK_ITEM";
				break;
			case 5:
				retValue = "ATTACK_USER";
				break;
			case 6:
				retValue = "ATTACK_CREATURE";
				break;
			case 7:
				retValue = "USE_SPELL";
				break;
			case 8:
				retValue = "SELL_ITEM";
				break;
			case 9:
				retValue = "MINI_TELEPORTATION";
				break;
			case 10:
				retValue = "ATTACK_TOO_EARLY";
				break;
			case 11:
				retValue = "SCAN";
				break;
			default:
				retValue = "";
				break;
			}
			return retValue;
		}
	}

	private final int opType;
	private final double currentUserLatitude;
	private final double currentUserLongitude;
	/**
	 * Stays null unless setError ran; hasError records whether it ran.
	 */
	private final String error;
	private final boolean hasError;
	private static final int fieldNumberOpType = 1;
	private static final int fieldNumberCurrentUserLatitude = 2;
	private static final int fieldNumberCurrentUserLongitude = 3;
	private static final int fieldNumberError = 4;

	public static Builder newBuilder() {
		return new Builder();
	}

	private OpOutOfRangeResponse(Builder builder) {
		// Only opType and the two coordinates are required; a missing error is allowed and leaves
		// hasError false.
		if (!(builder.hasOpType) || !(builder.hasCurrentUserLatitude) || !(builder.hasCurrentUserLongitude)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  opType:" + builder.hasOpType
					+ " currentUserLatitude:" + builder.hasCurrentUserLatitude + " currentUserLongitude:" + builder.hasCurrentUserLongitude);
		}
		this.opType = builder.opType;
		this.currentUserLatitude = builder.currentUserLatitude;
		this.currentUserLongitude = builder.currentUserLongitude;
		this.error = builder.error;
		this.hasError = builder.hasError;
	}

	public int getOpType() {
		return opType;
	}

	public double getCurrentUserLatitude() {
		return currentUserLatitude;
	}

	public double getCurrentUserLongitude() {
		return currentUserLongitude;
	}

	public String getError() {
		return error;
	}

	public boolean hasError() {
		return hasError;
	}

	@Override
	public String toString() {
		String retValue = "";
		retValue = retValue + getClass().getName() + "(";
		retValue = retValue + "opType = " + opType + "   ";
		retValue = retValue + "currentUserLatitude = " + currentUserLatitude + "   ";
		retValue = retValue + "currentUserLongitude = " + currentUserLongitude + "   ";
		if (hasError) {
			retValue = retValue + "error = " + error + "   ";
		}
		retValue = retValue + ")";
		return retValue;
	}

	@Override
	public int computeSize() {
		int totalSize = 0;

		// opType is sized as a varint, e.g. code 9 takes one tag byte plus one value byte, and
		// each coordinate takes one tag byte plus eight, so without an error the total is 2 + 9 +
		// 9 = 20.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberOpType, opType);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberCurrentUserLatitude, currentUserLatitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberCurrentUserLongitude, currentUserLongitude);
		// Same hasError gate as writeFields, so the size matches the bytes written. An error of
		// "far" would add a tag byte, a length byte and three characters, giving 25.
		if (hasError) {
			totalSize += ComputeSizeUtil.computeStringSize(fieldNumberError, error);
		}

		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;

		return totalSize;
	}

	@Override
	public void writeFields(OutputWriter output) throws IOException {
		// Order follows the field numbers; keep any change in step with computeSize.
		output.writeInt(fieldNumberOpType, opType);
		output.writeDouble(fieldNumberCurrentUserLatitude, currentUserLatitude);
		output.writeDouble(fieldNumberCurrentUserLongitude, currentUserLongitude);
		if (hasError) {
			output.writeString(fieldNumberError, error);
		}

		output.writeData();
	}

	static OpOutOfRangeResponse parseFields(InputReader input) throws IOException {
		int tag = getNextFieldNumber(input);
		Builder builder = newBuilder();
		// Stops when the reader reports a field number of zero or less; a repeated field keeps its
		// last value.
		for (; tag > 0; tag = getNextFieldNumber(input)) {
			boolean fieldSet = populateBuilderWithField(input, builder, tag);
			if (!fieldSet) {
				// An unknown field number goes back to the reader to read its content, so the next
				// tag lines up.
				input.getPreviousTagDataTypeAndReadContent();
			}
		}
		// Throws UninitializedMessageException when opType or either coordinate never appeared,
		// even if an error was read.
		return builder.build();
	}

	static int getNextFieldNumber(InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
		case fieldNumberOpType:
			builder.setOpType(input.readInt(fieldNumber));
			break;
		case fieldNumberCurrentUserLatitude:
			builder.setCurrentUserLatitude(input.readDouble(fieldNumber));
			break;
		case fieldNumberCurrentUserLongitude:
			builder.setCurrentUserLongitude(input.readDouble(fieldNumber));
			break;
		// Field 4 is optional: reading it calls setError, which also sets hasError, so a decoded
		// message reports an error only when one was on the wire.
		case fieldNumberError:
			builder.setError(input.readString(fieldNumber));
			break;
		default:
			fieldFound = false;
			break; // Do nothing
		}

		return fieldFound;
	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		OpOutOfRangeResponse.unknownTagHandler = unknownTagHandler;
	}

	public static OpOutOfRangeResponse parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static OpOutOfRangeResponse parseFrom(InputStream instream) throws IOException {
		return parseFields(new InputReader(instream, unknownTagHandler));
	}

	/**
	 * Reads the length prefix, then confines parsing to that many bytes so the rest of the stream
	 * stays for the next message.
	 */
	public static OpOutOfRangeResponse parseDelimitedFrom(InputStream instream) throws IOException {
		int delimitedSize = DelimitedSizeUtil.readDelimitedSize(instream);
		return parseFields(new InputReader(new DelimitedInputStream(instream, delimitedSize), unknownTagHandler));
	}

	/**
	 * error starts null with hasError false; each other value is paired with a flag the
	 * constructor checks.
	 */
	public static class Builder {
		private boolean hasOpType = false;
		private int opType;
		private boolean hasCurrentUserLatitude = false;
		private double currentUserLatitude;
		private boolean hasCurrentUserLongitude = false;
		private double currentUserLongitude;
		private boolean hasError = false;
		private String error;

		private Builder() {
		}

		public Builder setOpType(int opType) {
			this.opType = opType;
			this.hasOpType = true;
			return this;
		}

		public Builder setCurrentUserLatitude(double currentUserLatitude) {
			this.currentUserLatitude = currentUserLatitude;
			this.hasCurrentUserLatitude = true;
			return this;
		}

		public Builder setCurrentUserLongitude(double currentUserLongitude) {
			this.currentUserLongitude = currentUserLongitude;
			this.hasCurrentUserLongitude = true;
			return this;
		}

		/**
		 * Sets hasError whatever the argument is, so the flag means this setter ran.
		 */
		public Builder setError(String error) {
			this.error = error;
			this.hasError = true;
			return this;
		}

		public OpOutOfRangeResponse build() {
			return new OpOutOfRangeResponse(this);
		}
	}
}
