/*
 * Holds one required integer creature state as a protocol message that the Java ME protobuf
 * library can size, write and parse. Callers set the value through the Builder. Parsing turns
 * bytes or a stream into an InputReader and feeds each field into a fresh Builder. Both paths end
 * in the same constructor check, so a message never exists without a state. The nested
 * CreatureState class maps the numeric states to their names.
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

public final class WorldCreatureState extends AbstractOutputWriter {
	private static final int fieldNumberState = 1;
	/**
	 * Every parse entry point of this class shares this handler. Replacing it through
	 * setUnknownTagHandler affects later parses of this class only; the other message classes keep
	 * their own handler field.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	private final int state;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Records whether setState was called, because zero is a valid int and can't mark the
		 * value as absent.
		 */
		private boolean hasState = false;
		private int state;

		private Builder() {}

		public Builder setState(int state) {
			this.state = state;
			hasState = true;
			return this;
		}

		public WorldCreatureState build() {
			return new WorldCreatureState(this);
		}
	}

	private WorldCreatureState(Builder builder) {
		// A builder that never saw setState fails here. This also makes a parsed input with no
		// field 1 throw from build in parseFields.
		if (!builder.hasState) throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " state:" + builder.hasState);

		this.state = builder.state;
	}

	public int getState() {
		return state;
	}

	public String toString() {
		String retValue = "";

		retValue += getClass().getName() + "(";
		retValue += "state = " + state + "   ";
		retValue += ")";

		return retValue;
	}

	public int computeSize() {
		int totalSize = 0;

		// Field 1 is the only field this message has, so the whole size comes from encoding it.
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberState, state);

		// Compute nested message sizes
		totalSize += computeNestedMessageSize();

		return totalSize;
	}

	/**
	 * This message has no nested message fields, so this always adds zero to computeSize.
	 */
	private int computeNestedMessageSize() {
		int totalSize = 0;

		return totalSize;
	}

	public void writeFields(OutputWriter output) throws IOException {
		// Writes only field 1, which matches what computeSize counts.
		output.writeInt(fieldNumberState, state);
		output.writeData();
	}

	static WorldCreatureState parseFields(InputReader input) throws IOException {
		int tag = getNextFieldNumber(input);
		Builder builder = WorldCreatureState.newBuilder();

		// The loop ends when the reader gives a field number of zero or less. If field 1 appears
		// twice, setState runs twice and the last value wins.
		while (tag > 0) {
			// Fields this class doesn't recognise still have their content read, so the reader
			// stays positioned at the next tag.
			if (!populateBuilderWithField(input, builder, tag)) {
				// Skip the content of an unknown field
				input.getPreviousTagDataTypeAndReadContent();
			}

			tag = getNextFieldNumber(input);
		}

		return builder.build();
	}

	static int getNextFieldNumber(InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader input, Builder builder, int tag) throws IOException {
		boolean foundField = true;

		switch (tag) {
			case fieldNumberState:
				builder.setState(input.readInt(tag));
				break;
			default:
				foundField = false;
				break;
		}

		return foundField;
	}

	public static void setUnknownTagHandler(UnknownTagHandler newUnknownTagHandler) {
		unknownTagHandler = newUnknownTagHandler;
	}

	public static WorldCreatureState parseFrom(byte[] data) throws IOException {
		InputReader input = new InputReader(data, unknownTagHandler);
		return parseFields(input);
	}

	public static WorldCreatureState parseFrom(InputStream inputStream) throws IOException {
		InputReader input = new InputReader(inputStream, unknownTagHandler);
		return parseFields(input);
	}

	public static WorldCreatureState parseDelimitedFrom(InputStream inputStream) throws IOException {
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
		InputReader input = new InputReader(delimitedInputStream, unknownTagHandler);
		return parseFields(input);
	}

	public static class CreatureState {
		public static int WanderAround = 1;
		public static int Angry = 2;
		public static int Chasing = 3;
		public static int Attacking = 4;
		public static int RunningAway = 5;
		public static int Dead = 6;

		/**
		 * Switches on the literals 1 to 6 rather than on the fields above. Any other value, for
		 * example 0 or 7, falls through and returns the empty string.
		 */
		public static String getStringValue(int value) {
			String retValue = "";

			switch (value) {
				case 1:
					retValue = "WanderAround";
					break;
				case 2:
					retValue = "Angry";
					break;
				case 3:
					retValue = "Chasing";
					break;
				case 4:
					retValue = "Attacking";
					break;
				case 5:
					retValue = "RunningAway";
					break;
				case 6:
					retValue = "Dead";
					break;
			}

			return retValue;
		}
	}
}
