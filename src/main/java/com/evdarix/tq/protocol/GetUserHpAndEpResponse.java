/*
 * Carries two required int values, hp and ep, and converts them to and from the protobuf wire
 * format as fields 1 and 2. A Builder collects both, and build refuses to produce a message unless
 * each was set. computeSize and writeFields then size and emit them in field order. parseFrom and
 * parseDelimitedFrom hand an InputReader to parseFields, which dispatches each tag through
 * populateBuilderWithField and steps over unrecognised ones before building.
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

public final class GetUserHpAndEpResponse extends AbstractOutputWriter {

	private final int hp;
	private final int ep;

	private static final int fieldNumberHp = 1;
	private static final int fieldNumberEp = 2;

	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl
			.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	private GetUserHpAndEpResponse(Builder builder) {
		// Either flag missing throws, and the message reports both, so a builder with only hp set
		// produces " hp:true ep:false".
		if (builder.hasHp == false || builder.hasEp == false) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
							+ " hp:" + builder.hasHp + " ep:" + builder.hasEp);
		}

		this.hp = builder.hp;
		this.ep = builder.ep;
	}

	public int getHp() {
		return this.hp;
	}

	public int getEp() {
		return this.ep;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "hp = " + this.hp + "   ";
		retValue += "ep = " + this.ep + "   ";
		retValue += ")";
		return retValue;
	}

	public int computeSize() {
		int totalSize = 0;

		// Each field adds its tag byte and varint bytes: hp 100 costs 1 + 1 = 2 and ep 150 costs 1
		// + 2 = 3, for a total of 5.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHp, hp);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEp, ep);

		totalSize += computeNestedMessageSize();
		
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int nestedMessageSize = 0;
		
		return nestedMessageSize;
	}

	public void writeFields(OutputWriter outputWriter) throws IOException {
		outputWriter.writeInt(fieldNumberHp, hp);
		outputWriter.writeInt(fieldNumberEp, ep);
		outputWriter.writeData();
	}

	static GetUserHpAndEpResponse parseFields(InputReader inputReader) throws IOException {
		int fieldNumber = getNextFieldNumber(inputReader);
		Builder builder = GetUserHpAndEpResponse.newBuilder();

		while (fieldNumber > 0) {
			// A false result means the number was neither 1 nor 2; reading its content moves the
			// reader past it so the next tag is found correctly.
			if (populateBuilderWithField(inputReader, builder, fieldNumber) == false) {
				// Field not defined - use unknown tag handler
				inputReader.getPreviousTagDataTypeAndReadContent();
			}
			fieldNumber = getNextFieldNumber(inputReader);
		}

		return builder.build();
	}

	static int getNextFieldNumber(InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader inputReader, Builder builder,
			int fieldNumber) throws IOException {
		boolean fieldFound = true;

		switch (fieldNumber) {
			case fieldNumberHp:
				// A repeated hp or ep tag simply calls the setter again, so the later value
				// replaces the earlier one.
				builder.setHp(inputReader.readInt(fieldNumber));
			break;
			case fieldNumberEp:
				builder.setEp(inputReader.readInt(fieldNumber));
			break;
			default:
				fieldFound = false;
			break;
		}
		
		return fieldFound;
	}

	/**
	 * The handler is static, so this changes it for every later parse of this class rather than
	 * for one reader.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler handler) {
		unknownTagHandler = handler;
	}

	public static GetUserHpAndEpResponse parseFrom(byte[] arr) throws IOException {
		return parseFields(new InputReader(arr, unknownTagHandler));
	}
	
	public static GetUserHpAndEpResponse parseFrom(InputStream in) throws IOException {
		return parseFields(new InputReader(in, unknownTagHandler));
	}

	public static GetUserHpAndEpResponse parseDelimitedFrom(InputStream in) throws IOException {
		int size = DelimitedSizeUtil.readDelimitedSize(in);
		// The DelimitedInputStream stops at the prefixed size, so parsing ends at this message's
		// boundary instead of running into the bytes that follow.
		return parseFields(new InputReader(new DelimitedInputStream(in, size), unknownTagHandler));
	}

	public static class Builder {

		private int hp;
		private int ep;

		/**
		 * Both flags start false; they let build tell a value set to 0 from one never set, since
		 * both leave the int field at 0.
		 */
		private boolean hasHp = false;
		private boolean hasEp = false;

		private Builder() {
		}

		public Builder setHp(int hp) {
			this.hp = hp;
			this.hasHp = true;
			return this;
		}

		public Builder setEp(int ep) {
			this.ep = ep;
			this.hasEp = true;
			return this;
		}

		// Build the message with the current state of this builder
		public GetUserHpAndEpResponse build() {
			return new GetUserHpAndEpResponse(this);
		}
	}

}
