/*
 * Pairs a required WorldCreature with a required AttackCreatureResponse in one protocol message.
 * Writing emits each child as a nested message: it writes a header carrying the child's computed
 * size, then lets the child write its own fields. Parsing gathers the raw bytes of each nested
 * field and fills the child's Builder through the child's populateBuilderWithField. It then passes
 * the built child to this class's Builder. Both children must be set, whether by the caller or by
 * the parser, or construction throws.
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

public final class WorldCreatureWakeUpAndAttacked extends AbstractOutputWriter {
	private static final int fieldNumberCreature = 1;
	private static final int fieldNumberAttackInfo = 2;
	/**
	 * The top-level parse methods use this handler, and so do the inner readers created for each
	 * nested message in populateBuilderWithField.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	private final WorldCreature creature;
	private final AttackCreatureResponse attackInfo;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private boolean hasCreature = false;
		private WorldCreature creature;
		private boolean hasAttackInfo = false;
		private AttackCreatureResponse attackInfo;

		private Builder() {}

		public Builder setCreature(WorldCreature creature) {
			this.creature = creature;
			hasCreature = true;
			return this;
		}

		public Builder setAttackInfo(AttackCreatureResponse attackInfo) {
			this.attackInfo = attackInfo;
			hasAttackInfo = true;
			return this;
		}

		public WorldCreatureWakeUpAndAttacked build() {
			return new WorldCreatureWakeUpAndAttacked(this);
		}
	}

	private WorldCreatureWakeUpAndAttacked(Builder builder) {
		// Both flags must be true. The exception text shows which one was missing, for example
		// "creature:true attackInfo:false". A null passed to a setter still counts as set.
		if (!builder.hasCreature || !builder.hasAttackInfo) throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " creature:" + builder.hasCreature
				+ " attackInfo:" + builder.hasAttackInfo);

		this.creature = builder.creature;
		this.attackInfo = builder.attackInfo;
	}

	public WorldCreature getCreature() {
		return creature;
	}

	public AttackCreatureResponse getAttackInfo() {
		return attackInfo;
	}

	public String toString() {
		String retValue = "";

		retValue += getClass().getName() + "(";
		retValue += "creature = " + creature + "   ";
		retValue += "attackInfo = " + attackInfo + "   ";
		retValue += ")";

		return retValue;
	}

	/**
	 * This message has no scalar fields, so its whole size is the two nested messages with their
	 * field headers.
	 */
	public int computeSize() {
		int totalSize = 0;

		// Compute nested message sizes
		totalSize += computeNestedMessageSize();

		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;

		// Child sizes are recomputed on every call rather than cached. writeFields computes them
		// again, so both places see the same values for these final fields.
		totalSize += ComputeSizeUtil.computeMessageSize(fieldNumberCreature, creature.computeSize());
		totalSize += ComputeSizeUtil.computeMessageSize(fieldNumberAttackInfo, attackInfo.computeSize());

		return totalSize;
	}

	public void writeFields(OutputWriter output) throws IOException {
		// The header holding the child's size must come before the child's own fields. Swapping
		// these two calls would place the size after the content it describes.
		output.writeMessage(fieldNumberCreature, creature.computeSize());
		creature.writeFields(output);
		output.writeMessage(fieldNumberAttackInfo, attackInfo.computeSize());
		attackInfo.writeFields(output);
		output.writeData();
	}

	static WorldCreatureWakeUpAndAttacked parseFields(InputReader input) throws IOException {
		int tag = getNextFieldNumber(input);
		Builder builder = WorldCreatureWakeUpAndAttacked.newBuilder();

		// The loop ends when the reader gives a field number of zero or less. Unknown fields are
		// consumed and dropped below.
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
			case fieldNumberCreature:
				// readMessages returns the raw bytes of field 1 as a Vector of byte arrays. Each
				// entry is built and passed to setCreature in turn, so with two entries the second
				// creature replaces the first.
				Vector vcCreature = input.readMessages(fieldNumberCreature);
				for (int i = 0; i < vcCreature.size(); i++) {
					byte[] eachBinData = (byte[]) vcCreature.elementAt(i);
					WorldCreature.Builder builderCreature = WorldCreature.newBuilder();
					boolean boolCreature = true;
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

					// Reads nested fields from this element's bytes until
					// WorldCreature.populateBuilderWithField returns false for a field number it
					// doesn't handle.
					while (boolCreature) {
						int nestedFieldCreature = getNextFieldNumber(innerInputReader);
						boolCreature = WorldCreature.populateBuilderWithField(innerInputReader, builderCreature, nestedFieldCreature);
					}

					eachBinData = null;
					byte[] binData = (byte[]) eachBinData;

					builder.setCreature(builderCreature.build());
				}
				break;
			case fieldNumberAttackInfo:
				// Follows the same steps as the creature case, using field 2 and
				// AttackCreatureResponse's Builder. The last entry read is the one kept.
				Vector vcAttackInfo = input.readMessages(fieldNumberAttackInfo);
				for (int i = 0; i < vcAttackInfo.size(); i++) {
					byte[] eachBinData = (byte[]) vcAttackInfo.elementAt(i);
					AttackCreatureResponse.Builder builderAttackInfo = AttackCreatureResponse.newBuilder();
					boolean boolAttackInfo = true;
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

					while (boolAttackInfo) {
						int nestedFieldAttackInfo = getNextFieldNumber(innerInputReader);
						boolAttackInfo = AttackCreatureResponse.populateBuilderWithField(innerInputReader, builderAttackInfo, nestedFieldAttackInfo);
					}

					eachBinData = null;
					byte[] binData = (byte[]) eachBinData;

					builder.setAttackInfo(builderAttackInfo.build());
				}
				break;
			default:
				foundField = false;
				break;
		}

		return foundField;
	}

	/**
	 * InputReader receives the handler when it is constructed, so the change only affects readers
	 * created after this call, nested ones included.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler newUnknownTagHandler) {
		unknownTagHandler = newUnknownTagHandler;
	}

	public static WorldCreatureWakeUpAndAttacked parseFrom(byte[] data) throws IOException {
		InputReader input = new InputReader(data, unknownTagHandler);
		return parseFields(input);
	}

	public static WorldCreatureWakeUpAndAttacked parseFrom(InputStream inputStream) throws IOException {
		InputReader input = new InputReader(inputStream, unknownTagHandler);
		return parseFields(input);
	}

	/**
	 * Reads a size prefix from the stream first, then parses through a DelimitedInputStream built
	 * with that size. The same stream can hold further messages after this one.
	 */
	public static WorldCreatureWakeUpAndAttacked parseDelimitedFrom(InputStream inputStream) throws IOException {
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, size);
		InputReader input = new InputReader(delimitedInputStream, unknownTagHandler);
		return parseFields(input);
	}
}
