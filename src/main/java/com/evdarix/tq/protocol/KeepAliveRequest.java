/*
 * Represents a one-field message holding a long session id, built through a Builder, sized,
 * written and parsed the same way as the other protocol messages here. Parsing pulls field numbers
 * from an InputReader until one is 0 or less, fills a Builder through populateBuilderWithField,
 * and calls build(), which throws UninitializedMessageException if the session id never arrived.
 * The static unknown tag handler is shared across all parses.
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

/**
 * Keep alive message carrying the client session id.
 */
public final class KeepAliveRequest extends AbstractOutputWriter {
	private static final int fieldNumberSessionId = 1;
	/**
	 * Stored as a long, so computeSize and writeFields use the long variants rather than the int
	 * ones used for int fields.
	 */
	private final long sessionId;
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance(); 

	public static Builder newBuilder() {
		return new Builder();
	}

	private KeepAliveRequest(Builder builder) {
		// Empty input, or input with only unknown fields, leaves hasSessionId false, so parsing
		// such data throws rather than returning session id 0.
		if (builder.hasSessionId == false) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
				" sessionId:" + builder.hasSessionId);
		}

		this.sessionId = builder.sessionId;
	}

	public long getSessionId() {
		return this.sessionId;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "sessionId = " + this.sessionId + "   ";
		retValue += ")";
		return retValue;
	}

	public int computeSize() {
		int totalSize = 0;
		// Field number 1 here equals fieldNumberSessionId, and keeping the two equal keeps the
		// computed size in step with what writeFields emits.
		totalSize += ComputeSizeUtil.computeLongSize(1, this.sessionId);

		totalSize += this.computeNestedMessageSize();

		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;

		return totalSize;
	}

	public void writeFields(OutputWriter output) throws IOException {
		output.writeLong(fieldNumberSessionId, sessionId);

		output.writeData();
	}

	static KeepAliveRequest parseFields(InputReader input) throws IOException {
		int fieldNumber = getNextFieldNumber(input);
		Builder builder = newBuilder();

		while (fieldNumber > 0) {
			boolean found = populateBuilderWithField(input, builder, fieldNumber);
			// When the number is not 1 the builder is unchanged, and the reader is asked to
			// consume that field's data before the next field number is read.
			if (found == false) {
				input.getPreviousTagDataTypeAndReadContent(); // Get previous tag and read content. Used if an unknown tag is found (which is not defined in the proto file).
			}

			fieldNumber = getNextFieldNumber(input);
		}

		return builder.build();
	}

	static int getNextFieldNumber(InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;

		switch(fieldNumber) {
			case fieldNumberSessionId:
				builder.setSessionId(input.readLong(fieldNumber));
				break;

			default:
				fieldFound = false;
				break;
		}

		return fieldFound;

	}

	/**
	 * Affects every later parseFrom and parseDelimitedFrom call on this class, because the handler
	 * is captured when each InputReader is constructed.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		KeepAliveRequest.unknownTagHandler = unknownTagHandler;
	}

	public static KeepAliveRequest parseFrom(final byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static KeepAliveRequest parseFrom(final InputStream input) throws IOException {
		return parseFields(new InputReader(input, unknownTagHandler));
	}

    public static KeepAliveRequest parseDelimitedFrom(final InputStream input) throws IOException {
        final int size = DelimitedSizeUtil.readDelimitedSize(input);
        final DelimitedInputStream delimitedInput = new DelimitedInputStream(input, size);
        return parseFrom(delimitedInput);
    }	
	
	public static class Builder {
		private boolean hasSessionId = false; // indicates whether the builder property was set or not
		private long sessionId;

		private Builder() {
		}

		/**
		 * Setting a value, even 0, marks the field present; calling it again overwrites the
		 * earlier value.
		 */
		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			this.hasSessionId = true;
			return this;
		}

		public KeepAliveRequest build() {
			return new KeepAliveRequest(this);
		}
	}
}
