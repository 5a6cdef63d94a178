/*
 * Carries a single required session id and converts it to and from protocol buffer bytes,
 * following the same builder, size, write and parse pattern as LoginResponse. The Builder refuses
 * to build without a session id. Parsing reads tags while their number is positive and passes any
 * tag other than 1 back to the reader to skip.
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

public final class LogoutRequest extends AbstractOutputWriter {
	/**
	 * The only known tag; any other tag number is skipped during parsing.
	 */
	private static final int fieldNumberSessionId = 1;
	/**
	 * Shared by every parse of this class; setUnknownTagHandler swaps it only for readers created
	 * afterwards.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	private final long sessionId;
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	private LogoutRequest(Builder builder) {
		final boolean hasSessionId = builder.hasSessionId;
		
		// A message with no tag 1 fails here; for example, parsing input that holds no fields
		// throws UninitializedMessageException reporting sessionId:false.
		if((!hasSessionId)) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
					" sessionId:" + hasSessionId
					);
		}
		
		
		this.sessionId = builder.sessionId;
	}
	
	public long getSessionId() {
		return sessionId;
	}
	
	public String toString() {
		String retValue = "";
		retValue += getClass().getName() + "(";
		retValue += "sessionId = " + sessionId + "   ";
		return retValue + ")";
	}
	
	/**
	 * The size is only the session id field; the nested part stays zero because this message has
	 * no message-typed fields.
	 */
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += computeNestedMessageSize();
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int messageSize = 0;
		return messageSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeLong(fieldNumberSessionId, sessionId);
		writer.writeData();
	}
	
	/**
	 * If tag 1 appears twice, the later value replaces the first, since the setter simply
	 * overwrites it.
	 */
	static LogoutRequest parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		while(nextFieldNumber > 0) {
			final boolean wasFieldRead = populateBuilderWithField(reader, builder, nextFieldNumber);
			if(! wasFieldRead) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}
		
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}
	
	static boolean populateBuilderWithField(InputReader reader, Builder builder, 
				int nextFieldNumber) throws IOException {
		boolean fieldFound = true;
		
		switch (nextFieldNumber) {
			case fieldNumberSessionId: {
				builder.setSessionId(reader.readLong(nextFieldNumber));
				break;
			}
			default: {
				fieldFound = false;
				break;
			}
		}
		return fieldFound;
	}
	
	public static void setUnknownTagHandler(UnknownTagHandler newUnknownTagHandler) {
		unknownTagHandler = newUnknownTagHandler;
	}
	
	public static LogoutRequest parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}
	
	public static LogoutRequest parseFrom(InputStream is) throws IOException {
		return parseFields(new InputReader(is, unknownTagHandler));

	}
	
	/**
	 * Limits reading to the prefixed size, so the next message on the same stream is left
	 * untouched.
	 */
	public static LogoutRequest parseDelimitedFrom(InputStream is) throws IOException {
		final int size = DelimitedSizeUtil.readDelimitedSize(is);
		return parseFields(new InputReader(new DelimitedInputStream(is, size), unknownTagHandler));
	}
	
	public static class Builder {
		private boolean hasSessionId = false;
		private long sessionId;
		
		private Builder() {
			
		}
		
		/**
		 * Marks the one required field as present, which build checks before creating the request.
		 */
		public Builder setSessionId(final long input) {
			this.sessionId = input;
			this.hasSessionId = true;
			return this;
		}

		public LogoutRequest build() {
			return new LogoutRequest(this);
		}
	}
}
