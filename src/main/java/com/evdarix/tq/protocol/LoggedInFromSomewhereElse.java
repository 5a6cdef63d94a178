/*
 * Carries one required string, the IP, as a protobuf-style message. A Builder collects the value,
 * and the private constructor rejects a build without it. A built instance can report its encoded
 * size and write itself to an OutputWriter. Parsing runs the other way: it wraps bytes or a stream
 * in an InputReader, reads tags until none remain, feeds recognized ones into a Builder and builds
 * at the end, so a message lacking field 1 fails only after the whole input is read. One static
 * unknown-tag handler serves all three parse entry points.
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

public final class LoggedInFromSomewhereElse extends AbstractOutputWriter {
	
	/**
	 * Wire field number of ip; computeSize and writeFields use the literal 1 instead, so a change
	 * here must be made there too.
	 */
	private static final int fieldNumberIp = 1;
	/**
	 * Static and mutable, so every parse started after setUnknownTagHandler uses whichever handler
	 * was set last.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	private final String ip;
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	private LoggedInFromSomewhereElse(Builder builder) {
		// Presence is decided by the has-flag, not the value; setIp sets the flag even when given
		// null.
		if (!(builder.hasIp)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
				 +  " ip:" + builder.hasIp);
		}
		ip = builder.ip;
	}
	
	public String getIp() {
		return this.ip;
	}
	
	@Override
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "ip = " + this.ip + "   ";
		retValue += ")";
		return retValue;
	}
	
	@Override
	public int computeSize() {
		int totalSize = 0;
		// Counts the tag plus the length-prefixed string for field 1; there are no nested
		// messages, so the helper below adds zero.
		totalSize += ComputeSizeUtil.computeStringSize(1, ip);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int messageSize = 0;
		return messageSize;
	}
	
	@Override
	public void writeFields(OutputWriter output) throws IOException {
		output.writeString(1, ip);
		output.writeData();
	}
	
	static LoggedInFromSomewhereElse parseFields(InputReader input) throws IOException {
		int nextFieldNumber = getNextFieldNumber(input);
		Builder builder = newBuilder();
		// A field number of zero or less ends the loop; a repeated field 1 just overwrites ip, so
		// the last value read wins.
		while (nextFieldNumber > 0) {
			if (!populateBuilderWithField(input, builder, nextFieldNumber)){
				// Consumes the content of the unrecognized field so the next call starts at the
				// following tag.
				input.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(input);
		}
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}
	
	static boolean populateBuilderWithField(InputReader input, Builder builder, int nextFieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (nextFieldNumber) {
			case fieldNumberIp:
				builder.setIp(input.readString(nextFieldNumber));
				break;
			default:
				fieldFound = false;
				break;
		}
		return fieldFound;
	}
	
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		LoggedInFromSomewhereElse.unknownTagHandler = unknownTagHandler;
	}

	public static LoggedInFromSomewhereElse parseFrom(byte[] buf) throws IOException {
		return parseFields(new InputReader(buf, unknownTagHandler));
	}
	
	public static LoggedInFromSomewhereElse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	public static LoggedInFromSomewhereElse parseDelimitedFrom(InputStream inputStream) throws IOException {
		// Reads the length prefix first, then limits the reader to exactly that many bytes, so
		// parsing stops at the message boundary and later bytes stay in the stream.
		int totalBytes = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, totalBytes), unknownTagHandler));
	}
	
	public static class Builder {
		
		private String ip;
		
		private boolean hasIp = false;
		
		
		private Builder() {
		}
		
		public Builder setIp(String ip) {
			this.ip = ip;
			this.hasIp = true;
			return this;
		}
		
		public LoggedInFromSomewhereElse build() {
			return new LoggedInFromSomewhereElse(this);
		}
	}
}
