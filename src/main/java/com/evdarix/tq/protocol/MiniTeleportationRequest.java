/*
 * Holds a request carrying a session id and a target latitude and longitude, and converts it to
 * and from protobuf wire bytes. Callers fill a Builder, whose build() hands it to the private
 * constructor, which rejects the message if any field is missing. Parsing reads tags from an
 * InputReader into the same kind of Builder and ends with the same build(), so decoded messages
 * obey the same rule. computeSize and writeFields walk the three fields in the same order and must
 * stay in step. All parse entry points share the static unknownTagHandler.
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

public final class MiniTeleportationRequest extends AbstractOutputWriter {
	/**
	 * Shared by every parse of this class; setUnknownTagHandler replaces it for readers created
	 * afterwards, since each InputReader receives the handler when it is constructed.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	private final long sessionId;
	private final double targetLatitude;
	private final double targetLongitude;
	/**
	 * These are the wire tags; writeFields, computeSize and populateBuilderWithField must all use
	 * the same values, or written bytes won't parse back into the right fields.
	 */
	private static final int fieldNumberSessionId = 1;
	private static final int fieldNumberTargetLatitude = 2;
	private static final int fieldNumberTargetLongitude = 3;

	public static Builder newBuilder() {
		return new Builder();
	}

	private MiniTeleportationRequest(Builder builder) {
		// All three fields are required, and the message lists each flag, e.g. a Builder on which
		// only setSessionId ran reports sessionId:true targetLatitude:false targetLongitude:false.
		if (!(builder.hasSessionId) || !(builder.hasTargetLatitude) || !(builder.hasTargetLongitude)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  sessionId:"
					+ builder.hasSessionId + " targetLatitude:" + builder.hasTargetLatitude + " targetLongitude:" + builder.hasTargetLongitude);
		}
		this.sessionId = builder.sessionId;
		this.targetLatitude = builder.targetLatitude;
		this.targetLongitude = builder.targetLongitude;
	}

	public long getSessionId() {
		return sessionId;
	}

	public double getTargetLatitude() {
		return targetLatitude;
	}

	public double getTargetLongitude() {
		return targetLongitude;
	}

	@Override
	public String toString() {
		String retValue = "";
		retValue = retValue + getClass().getName() + "(";
		retValue = retValue + "sessionId = " + sessionId + "   ";
		retValue = retValue + "targetLatitude = " + targetLatitude + "   ";
		retValue = retValue + "targetLongitude = " + targetLongitude + "   ";
		retValue = retValue + ")";
		return retValue;
	}

	@Override
	public int computeSize() {
		int totalSize = 0;

		// Each term is a tag plus an encoded value. Example: sessionId 300 costs one tag byte plus
		// a two-byte varint, and each double costs one tag byte plus eight fixed bytes, giving 3 +
		// 9 + 9 = 21.
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberTargetLatitude, targetLatitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberTargetLongitude, targetLongitude);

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
		// Written in field-number order, matching the terms summed in computeSize; writeData comes
		// after the last field.
		output.writeLong(fieldNumberSessionId, sessionId);
		output.writeDouble(fieldNumberTargetLatitude, targetLatitude);
		output.writeDouble(fieldNumberTargetLongitude, targetLongitude);

		output.writeData();
	}

	static MiniTeleportationRequest parseFields(InputReader input) throws IOException {
		int tag = getNextFieldNumber(input);
		Builder builder = newBuilder();
		// Reads tags until the reader returns a field number of zero or less. A field seen twice
		// keeps the later value, because the setter simply overwrites it.
		for (; tag > 0; tag = getNextFieldNumber(input)) {
			boolean fieldSet = populateBuilderWithField(input, builder, tag);
			// A field number this class doesn't know is handed back to the reader to read its
			// content, so the next tag lines up.
			if (!fieldSet) {
				input.getPreviousTagDataTypeAndReadContent();
			}
		}
		// Throws UninitializedMessageException if the input lacked any of the three fields,
		// including empty input where the loop never runs.
		return builder.build();
	}

	static int getNextFieldNumber(InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
		case fieldNumberSessionId:
			builder.setSessionId(input.readLong(fieldNumber));
			break;
		case fieldNumberTargetLatitude:
			builder.setTargetLatitude(input.readDouble(fieldNumber));
			break;
		case fieldNumberTargetLongitude:
			builder.setTargetLongitude(input.readDouble(fieldNumber));
			break;
		default:
			fieldFound = false;
			break; // Do nothing
		}

		return fieldFound;
	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		MiniTeleportationRequest.unknownTagHandler = unknownTagHandler;
	}

	public static MiniTeleportationRequest parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static MiniTeleportationRequest parseFrom(InputStream instream) throws IOException {
		return parseFields(new InputReader(instream, unknownTagHandler));
	}

	/**
	 * Reads a length prefix first and limits the reader to that many bytes, so several messages
	 * can follow one another on one stream.
	 */
	public static MiniTeleportationRequest parseDelimitedFrom(InputStream instream) throws IOException {
		int delimitedSize = DelimitedSizeUtil.readDelimitedSize(instream);
		return parseFields(new InputReader(new DelimitedInputStream(instream, delimitedSize), unknownTagHandler));
	}

	/**
	 * Tracks for each field whether its setter ran, since zero is a valid value and can't signal
	 * absence. Each build() call makes a new message from the current values.
	 */
	public static class Builder {
		private boolean hasSessionId = false;
		private long sessionId;
		private boolean hasTargetLatitude = false;
		private double targetLatitude;
		private boolean hasTargetLongitude = false;
		private double targetLongitude;

		private Builder() {
		}

		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			this.hasSessionId = true;
			return this;
		}

		public Builder setTargetLatitude(double targetLatitude) {
			this.targetLatitude = targetLatitude;
			this.hasTargetLatitude = true;
			return this;
		}

		public Builder setTargetLongitude(double targetLongitude) {
			this.targetLongitude = targetLongitude;
			this.hasTargetLongitude = true;
			return this;
		}

		public MiniTeleportationRequest build() {
			return new MiniTeleportationRequest(this);
		}
	}
}
