/*
 * Holds a request with three required values, an int secretKey and two doubles, latitude and
 * longitude, and converts it to and from protobuf bytes with the javame protobuf library.
 * Instances come only from Builder.build. Its private constructor rejects a builder missing any
 * field, so every built request has all three. Writing uses computeSize and then writeFields.
 * Reading enters through parseFrom or parseDelimitedFrom and reaches parseFields, which hands each
 * field number to populateBuilderWithField and then builds.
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

public final class GetGameServerInfoRequest extends AbstractOutputWriter {
	/**
	 * Static and shared by every parse of this class; each parse method reads it when it creates
	 * its InputReader, so setUnknownTagHandler affects only parses started afterwards.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	private final int secretKey;
	/**
	 * Field numbers 1, 2 and 3 are the wire tags; parseFields dispatches on them and writeFields
	 * emits them, so they must match the peer's schema.
	 */
	private static final int fieldNumberSecretKey = 1;
	private final double latitude;
	private static final int fieldNumberLatitude = 2;
	private final double longitude;
	private static final int fieldNumberLongitude = 3;
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	private GetGameServerInfoRequest(Builder builder) {
		// Each has-flag is set only by its setter, so a zero that was set explicitly still counts
		// as present; the message shows which flags are false.
		if(!builder.hasSecretKey || !builder.hasLatitude || !builder.hasLongitude)
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " 
				+ " secretKey:" + builder.hasSecretKey
				+ " latitude:" + builder.hasLatitude
				+ " longitude:" + builder.hasLongitude
			);
			
		this.secretKey = builder.secretKey;
		this.latitude = builder.latitude;
		this.longitude = builder.longitude;
	}
	
	public int getSecretKey() {
		return secretKey;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "secretKey = " + secretKey + "   ";
		retValue += "latitude = " + latitude + "   ";
		retValue += "longitude = " + longitude + "   ";
		retValue += ")";
		return retValue;
	}
	
	/**
	 * Adds each field's tag-plus-value size; under protobuf encoding a double field takes a
	 * one-byte tag plus eight bytes, so latitude and longitude add 18 bytes whatever their values,
	 * while secretKey's share grows with the int's magnitude.
	 */
	public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberSecretKey, secretKey);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
		
		totalSize += computeNestedMessageSize();	
		return totalSize;
	}
	
	/**
	 * There are no nested message fields here, so this always contributes zero.
	 */
	private int computeNestedMessageSize() {
		int messageSize = 0;
		
		return messageSize;
	}
	
	/**
	 * Fields go out in field-number order 1, 2, 3, and writeData comes only after all three.
	 */
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeInt(fieldNumberSecretKey, secretKey);
		writer.writeDouble(fieldNumberLatitude, latitude);
		writer.writeDouble(fieldNumberLongitude, longitude);
		
		writer.writeData();
	}
	
	/**
	 * Reads tags until getNextFieldNumber gives zero or less; a field seen twice overwrites the
	 * builder value, so the last one wins, and build throws UninitializedMessageException if any
	 * of the three never appeared.
	 */
	static GetGameServerInfoRequest parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		
		while (nextFieldNumber > 0) {
			boolean found = populateBuilderWithField(reader, builder, nextFieldNumber);
			
			if(!found) {  
				// Field number not handled here: the reader consumes that field's content so the
				// next tag read starts at the following field.
				reader.getPreviousTagDataTypeAndReadContent();
			}

			nextFieldNumber = getNextFieldNumber(reader);
		}
		
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}
	
	/**
	 * Returns false for any field number other than 1, 2 or 3 and leaves that content for the
	 * caller to skip.
	 */
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int nextFieldNumber) throws IOException {
		boolean found = true; 
		
		switch(nextFieldNumber) {
			case fieldNumberSecretKey:
				builder.setSecretKey(reader.readInt(nextFieldNumber));
				break;
			case fieldNumberLatitude:
				builder.setLatitude(reader.readDouble(nextFieldNumber));
				break;
			case fieldNumberLongitude:
				builder.setLongitude(reader.readDouble(nextFieldNumber));
				break;
			default:
				found = false;
				break;
		}
		
		return found;
	}
	
	public static void setUnknownTagHandler(UnknownTagHandler tagHandler) {
		GetGameServerInfoRequest.unknownTagHandler = tagHandler;
	}
	
	public static GetGameServerInfoRequest parseFrom(byte[] inputByteArray) throws IOException {
		return parseFields(new InputReader(inputByteArray, unknownTagHandler));
	}
	
	public static GetGameServerInfoRequest parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}
	
	public static GetGameServerInfoRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
		int dataSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
		
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, dataSize), unknownTagHandler));
	}
	
	
	public static class Builder {
		private int secretKey;
		private boolean hasSecretKey = false;
		private double latitude;
		private boolean hasLatitude = false;
		private double longitude;
		private boolean hasLongitude = false;
		
		private Builder() {
		}
		
		public Builder setSecretKey(int secretKey) {
			this.secretKey = secretKey;
			hasSecretKey = true;
			return this;
		}
		
		public Builder setLatitude(double latitude) {
			this.latitude = latitude;
			hasLatitude = true;
			return this;
		}
		
		public Builder setLongitude(double longitude) {
			this.longitude = longitude;
			hasLongitude = true;
			return this;
		}
		
		public GetGameServerInfoRequest build() {
			return new GetGameServerInfoRequest(this);
		}
	}
}
