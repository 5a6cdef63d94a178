/*
 * Holds the reply to a last-attacker query: a required timestamp plus an optional nested
 * LastAttackerUser and an optional nested LastAttackerCreature, each tracked by its own presence
 * flag. A Builder collects the values, build checks that the timestamp was set, and the result
 * cannot be changed. computeSize adds the fixed field to the nested sizes, and writeFields writes
 * the same fields in the same order, putting each nested message after its length. parseFields
 * loops over top-level fields. For fields 2 and 3 it runs a second loop over each nested body
 * using the nested class's own populateBuilderWithField. One static unknown-tag handler serves
 * every parse, nested readers included.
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

public final class GetLastAttackerInfoResponse extends AbstractOutputWriter {

	private final static int fieldNumberLastAttackedTime = 1;
	private final long lastAttackedTime;

	private final static int fieldNumberLastAttackerUser = 2;
	private final LastAttackerUser lastAttackerUser;
	/**
	 * Presence is kept in a flag rather than inferred from null. toString,
	 * computeNestedMessageSize and writeFields test only the flag, so a flag set with a null value
	 * fails on dereference; pass real objects to the setters.
	 */
	private final boolean hasLastAttackerUser;

	private final static int fieldNumberLastAttackerCreature = 3;
	private final LastAttackerCreature lastAttackerCreature;
	private final boolean hasLastAttackerCreature;

	/**
	 * Given both to the top-level reader and to each inner reader built for a nested message body.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static class Builder {
		private long lastAttackedTime;
		private boolean hasLastAttackedTime = false;
		private LastAttackerUser lastAttackerUser;
		private boolean hasLastAttackerUser = false;
		private LastAttackerCreature lastAttackerCreature;
		private boolean hasLastAttackerCreature = false;


		private Builder() {}

		public Builder setLastAttackedTime(long lastAttackedTime) {
			this.lastAttackedTime = lastAttackedTime;
			hasLastAttackedTime = true;
			return this;
		}
		public Builder setLastAttackerUser(LastAttackerUser lastAttackerUser) {
			this.lastAttackerUser = lastAttackerUser;
			hasLastAttackerUser = true;
			return this;
		}
		public Builder setLastAttackerCreature(LastAttackerCreature lastAttackerCreature) {
			this.lastAttackerCreature = lastAttackerCreature;
			hasLastAttackerCreature = true;
			return this;
		}


		public GetLastAttackerInfoResponse build() {
			return new GetLastAttackerInfoResponse(this);
		}
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	private GetLastAttackerInfoResponse(Builder builder) {
		// Only lastAttackedTime is required; either nested message, both, or neither may be
		// absent.
		if (!(builder.hasLastAttackedTime)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
			+ " lastAttackedTime:" +  builder.hasLastAttackedTime
			);
		}
		this.lastAttackedTime = builder.lastAttackedTime;
		this.lastAttackerUser = builder.lastAttackerUser;
		this.hasLastAttackerUser = builder.hasLastAttackerUser;
		this.lastAttackerCreature = builder.lastAttackerCreature;
		this.hasLastAttackerCreature = builder.hasLastAttackerCreature;

	}


	public long getLastAttackedTime() {
		return this.lastAttackedTime;
	}
	public LastAttackerUser getLastAttackerUser() {
		return this.lastAttackerUser;
	}
	public boolean hasLastAttackerUser() {
		return this.hasLastAttackerUser;
	}
	public LastAttackerCreature getLastAttackerCreature() {
		return this.lastAttackerCreature;
	}
	public boolean hasLastAttackerCreature() {
		return this.hasLastAttackerCreature;
	}



	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "lastAttackedTime = " + this.lastAttackedTime + "   ";
			if (this.hasLastAttackerUser) {
				retValue += "lastAttackerUser = " + this.lastAttackerUser + "   ";
			}
			if (this.hasLastAttackerCreature) {
				retValue += "lastAttackerCreature = " + this.lastAttackerCreature + "   ";
			}

		return retValue + ")";
	}

	public int computeSize() {
		int totalSize = 0;

		// The literal 1 has to stay equal to fieldNumberLastAttackedTime, because writeFields uses
		// the constant while this line uses the number.
		totalSize += ComputeSizeUtil.computeLongSize(1, this.lastAttackedTime);


		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;
		if (this.hasLastAttackerUser) {
			// Nested size counts the tag and the length prefix on top of the body size from the
			// nested computeSize. For example, under standard encoding a 20-byte body under field
			// 2 adds 1 tag byte, 1 length byte and 20 body bytes, 22 in all.
			messageSize += ComputeSizeUtil.computeMessageSize(2, lastAttackerUser.computeSize());
		}
		if (this.hasLastAttackerCreature) {
			messageSize += ComputeSizeUtil.computeMessageSize(3, lastAttackerCreature.computeSize());
		}
		return messageSize;
	}

	public void writeFields(OutputWriter outputWriter) throws IOException {
		//Field: long lastAttackedTime = 1
		outputWriter.writeLong(fieldNumberLastAttackedTime, lastAttackedTime);
		//Field: optional LastAttackerUser lastAttackerUser = 2
		if (this.hasLastAttackerUser) {
			// The length written here comes from computeSize, so the nested writeFields that
			// follows has to emit exactly that many bytes or readers will misframe everything
			// after it.
			outputWriter.writeMessage(fieldNumberLastAttackerUser, lastAttackerUser.computeSize());
			lastAttackerUser.writeFields(outputWriter);
		}
		//Field: optional LastAttackerCreature lastAttackerCreature = 3
		if (this.hasLastAttackerCreature) {
			outputWriter.writeMessage(fieldNumberLastAttackerCreature, lastAttackerCreature.computeSize());
			lastAttackerCreature.writeFields(outputWriter);
		}


		outputWriter.writeData();
	}

	static GetLastAttackerInfoResponse parseFields(InputReader inputReader) throws IOException {
		int fieldNumber = getNextFieldNumber(inputReader);
		Builder builder = newBuilder();

		//read fields
		while (fieldNumber > 0) {
			boolean fieldFound = populateBuilderWithField(inputReader, builder, fieldNumber);
			if (!fieldFound) {
				// Unknown top-level fields are read past so the next tag is found at the right
				// offset.
				inputReader.getPreviousTagDataTypeAndReadContent(); //data is not recognized -> read forward
			}

			fieldNumber = getNextFieldNumber(inputReader);
		}
		// A reply lacking field 1 throws here even when nested messages were read successfully.
		return builder.build();
	}

	static int getNextFieldNumber(InputReader inputReader) throws IOException {
		return inputReader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
			case fieldNumberLastAttackedTime:
				builder.setLastAttackedTime(inputReader.readLong(fieldNumber));
				break;
			case fieldNumberLastAttackerUser:
				{
					// Each vector element is the raw body of one nested message. If several
					// arrive, each is built and handed to the setter in turn, so only the last one
					// is kept.
					Vector vcLastAttackerUser = inputReader.readMessages(fieldNumberLastAttackerUser);
					for (int i = 0; i < vcLastAttackerUser.size(); ++i) {
						byte[] eachBinData = (byte[])vcLastAttackerUser.elementAt(i);
						LastAttackerUser.Builder builderLastAttackerUser = LastAttackerUser.newBuilder();
						InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
						boolean boolLastAttackerUser = true;
						int nestedFieldLastAttackerUser;
						// This inner loop stops the first time the nested populateBuilderWithField
						// returns false. Unlike parseFields it does not read past unrecognised
						// data, so reading of that nested body ends there.
						while (boolLastAttackerUser) {
							nestedFieldLastAttackerUser = getNextFieldNumber(innerInputReader);
							boolLastAttackerUser = LastAttackerUser.populateBuilderWithField(innerInputReader, builderLastAttackerUser, nestedFieldLastAttackerUser);
						}
						eachBinData = null;
						// The setter also turns on hasLastAttackerUser, so a received user is
						// written out again by writeFields and counted by computeSize.
						builder.setLastAttackerUser(builderLastAttackerUser.build());
					}
				}
				break;
			case fieldNumberLastAttackerCreature:
				{
					Vector vcLastAttackerCreature = inputReader.readMessages(fieldNumberLastAttackerCreature);
					for (int i = 0; i < vcLastAttackerCreature.size(); ++i) {
						byte[] eachBinData = (byte[])vcLastAttackerCreature.elementAt(i);
						LastAttackerCreature.Builder builderLastAttackerCreature = LastAttackerCreature.newBuilder();
						InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
						boolean boolLastAttackerCreature = true;
						int nestedFieldLastAttackerCreature;
						while (boolLastAttackerCreature) {
							nestedFieldLastAttackerCreature = getNextFieldNumber(innerInputReader);
							boolLastAttackerCreature = LastAttackerCreature.populateBuilderWithField(innerInputReader, builderLastAttackerCreature, nestedFieldLastAttackerCreature);
						}
						eachBinData = null;
						// Same as for the user: the last creature body in the vector wins, and
						// hasLastAttackerCreature becomes true.
						builder.setLastAttackerCreature(builderLastAttackerCreature.build());
					}
				}
				break;

			default:
				fieldFound = false;
		}
		return fieldFound;
	}


	/**
	 * Set all the unknown tags with a specified unknown tag handler
	 * Default unknown tag handler is DefaultUnknownTagHandlerImpl
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		GetLastAttackerInfoResponse.unknownTagHandler = unknownTagHandler;
	}


	public static GetLastAttackerInfoResponse parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static GetLastAttackerInfoResponse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	public static GetLastAttackerInfoResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		final int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}
}
