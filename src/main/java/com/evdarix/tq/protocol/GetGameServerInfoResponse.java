/*
 * Holds a response carrying a required string ip and int port, encoded and decoded as protobuf
 * through the javame protobuf library. Builder collects the values, and its build call reaches the
 * private constructor, which refuses to create a response unless both setters ran. Writing uses
 * computeSize and then writeFields. Parsing runs parseFrom or parseDelimitedFrom into parseFields,
 * which loops over tags and dispatches each to populateBuilderWithField.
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

public final class GetGameServerInfoResponse extends AbstractOutputWriter {
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	private final String ip;
	private static final int fieldNumberIp = 1;
	private final int port;
	private static final int fieldNumberPort = 2;
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	private GetGameServerInfoResponse(Builder builder) {
		// Presence is tracked by flags, not null checks, so setIp(null) still passes this test.
		if(!builder.hasIp || !builder.hasPort)
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " 
				+ " ip:" + builder.hasIp
				+ " port:" + builder.hasPort
			);
			
		this.ip = builder.ip;
		this.port = builder.port;
	}
	
	public String getIp() {
		return ip;
	}
	
	public int getPort() {
		return port;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "ip = " + ip + "   ";
		retValue += "port = " + port + "   ";
		retValue += ")";
		return retValue;
	}
	
	public int computeSize() {
		int totalSize = 0;
		// The string field is length-delimited on the wire, so its size depends on the string's
		// encoded length as well as on the tag.
		totalSize += ComputeSizeUtil.computeStringSize(fieldNumberIp, ip);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberPort, port);
		
		totalSize += computeNestedMessageSize();	
		return totalSize;
	}
	
	private int computeNestedMessageSize() {
		int messageSize = 0;
		
		return messageSize;
	}
	
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeString(fieldNumberIp, ip);
		writer.writeInt(fieldNumberPort, port);
		
		writer.writeData();
	}
	
	static GetGameServerInfoResponse parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		
		// The loop ends when the reader reports a field number of zero or less; a repeated ip or
		// port overwrites the earlier value.
		while (nextFieldNumber > 0) {
			boolean found = populateBuilderWithField(reader, builder, nextFieldNumber);
			
			if(!found) {  
				// Fields not recognised here are consumed so parsing moves on to the next tag
				// instead of rereading this field's data.
				reader.getPreviousTagDataTypeAndReadContent();
			}

			nextFieldNumber = getNextFieldNumber(reader);
		}
		
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}
	
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int nextFieldNumber) throws IOException {
		boolean found = true; 
		
		switch(nextFieldNumber) {
			case fieldNumberIp:
				builder.setIp(reader.readString(nextFieldNumber));
				break;
			case fieldNumberPort:
				builder.setPort(reader.readInt(nextFieldNumber));
				break;
			default:
				found = false;
				break;
		}
		
		return found;
	}
	
	/**
	 * Changes the handler for every later parse of this class across all threads, because the
	 * field is static.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler tagHandler) {
		GetGameServerInfoResponse.unknownTagHandler = tagHandler;
	}
	
	public static GetGameServerInfoResponse parseFrom(byte[] inputByteArray) throws IOException {
		return parseFields(new InputReader(inputByteArray, unknownTagHandler));
	}
	
	public static GetGameServerInfoResponse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	public static GetGameServerInfoResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		// The length prefix is read first; bounding the reader to dataSize lets several delimited
		// messages be read one after another from the same stream.
		int dataSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
		
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, dataSize), unknownTagHandler));
	}
	
	
	public static class Builder {
		private String ip;
		private boolean hasIp = false;
		private int port;
		private boolean hasPort = false;
		
		private Builder() {
		}
		
		public Builder setIp(String ip) {
			this.ip = ip;
			hasIp = true;
			return this;
		}
		
		public Builder setPort(int port) {
			this.port = port;
			hasPort = true;
			return this;
		}
		
		public GetGameServerInfoResponse build() {
			return new GetGameServerInfoResponse(this);
		}
	}
}
