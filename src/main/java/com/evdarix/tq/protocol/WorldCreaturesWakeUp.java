/*
 * Carries a list of WorldCreature messages as repeated field 1, with no required field, so an
 * empty message still builds, sizes and writes. The Builder collects creatures either by replacing
 * its whole Vector or by appending one creature at a time. It then hands that same Vector to the
 * message. Parsing decodes each nested creature and appends it through addElementCreatures in the
 * order read.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class WorldCreaturesWakeUp extends AbstractOutputWriter {
	private static final int fieldNumberCreatures = 1;
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	/**
	 * Holds the Vector the Builder used, not a copy. Changes made later through getCreatures or
	 * through the same Builder show up in this message.
	 */
	private final Vector creatures;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private boolean hasCreatures = false;
		/**
		 * Starts empty, so a builder that receives no calls produces a message with zero
		 * creatures.
		 */
		private Vector creatures = new Vector();

		private Builder() {}

		/**
		 * Replaces the whole list with the caller's Vector. Later addElementCreatures calls then
		 * append into that same caller-owned Vector.
		 */
		public Builder setCreatures(Vector creatures) {
			if (!hasCreatures) {
				hasCreatures = true;
			}
			this.creatures = creatures;
			return this;
		}

		public Builder addElementCreatures(WorldCreature element) {
			if (!hasCreatures) {
				hasCreatures = true;
			}
			this.creatures.addElement(element);
			return this;
		}

		public WorldCreaturesWakeUp build() {
			return new WorldCreaturesWakeUp(this);
		}
	}

	private WorldCreaturesWakeUp(Builder builder) {
		this.creatures = builder.creatures;
	}

	public Vector getCreatures() {
		return creatures;
	}

	public String toString() {
		String retValue = "";

		retValue += getClass().getName() + "(";
		retValue += "creatures = " + creatures + "   ";
		retValue += ")";

		return retValue;
	}

	public int computeSize() {
		int totalSize = 0;

		// Compute nested message sizes
		totalSize += computeNestedMessageSize();

		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;

		// Sizes the Vector as one list. The second argument must stay identical to the one passed
		// to writeList, so the computed size matches the bytes actually written.
		totalSize += ComputeSizeUtil.computeListSize(fieldNumberCreatures, 8, creatures);

		return totalSize;
	}

	public void writeFields(OutputWriter output) throws IOException {
		// Writes the list with the same field number and list argument that computeSize uses.
		output.writeList(fieldNumberCreatures, 8, creatures);
		output.writeData();
	}

	static WorldCreaturesWakeUp parseFields(InputReader input) throws IOException {
		int tag = getNextFieldNumber(input);
		Builder builder = WorldCreaturesWakeUp.newBuilder();

		// The loop ends when the reader gives a field number of zero or less. Fields other than 1
		// are consumed and dropped.
		while (tag > 0) {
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
			case fieldNumberCreatures:
				// Each entry becomes its own element, unlike a singular field where the last entry
				// would win. For example, two creature entries produce a Vector of size 2 in wire
				// order.
				Vector vcCreatures = input.readMessages(fieldNumberCreatures);
				for (int i = 0; i < vcCreatures.size(); i++) {
					byte[] eachBinData = (byte[]) vcCreatures.elementAt(i);
					WorldCreature.Builder builderCreatures = WorldCreature.newBuilder();
					boolean boolCreatures = true;
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

					// Reads this element's nested fields until
					// WorldCreature.populateBuilderWithField returns false for a field number it
					// doesn't handle.
					while (boolCreatures) {
						int nestedFieldCreatures = getNextFieldNumber(innerInputReader);
						boolCreatures = WorldCreature.populateBuilderWithField(innerInputReader, builderCreatures, nestedFieldCreatures);
					}

					eachBinData = null;
					byte[] binData = (byte[]) eachBinData;

					// Appends to the Builder's current Vector, so creatures from repeated
					// occurrences of field 1 accumulate.
					builder.addElementCreatures(builderCreatures.build());
				}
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

	public static WorldCreaturesWakeUp parseFrom(byte[] data) throws IOException {
		InputReader input = new InputReader(data, unknownTagHandler);
		return parseFields(input);
	}

	public static WorldCreaturesWakeUp parseFrom(InputStream inputStream) throws IOException {
		InputReader input = new InputReader(inputStream, unknownTagHandler);
		return parseFields(input);
	}

	/**
	 * Reads a size prefix first and parses only through a DelimitedInputStream built with that
	 * size. The stream can then continue with later messages.
	 */
	public static WorldCreaturesWakeUp parseDelimitedFrom(InputStream inputStream) throws IOException {
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
		InputReader input = new InputReader(delimitedInputStream, unknownTagHandler);
		return parseFields(input);
	}
}
