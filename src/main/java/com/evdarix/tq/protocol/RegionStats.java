/*
 * Holds an immutable record of a coordinate pair and three counts, and converts it to and from
 * protocol buffer wire format using the javame protobuf runtime. Callers fill a Builder and call
 * build, which rejects the record unless all five fields were set. For output, computeSize reports
 * the encoded length and writeFields emits the fields through an OutputWriter. For input, the
 * parse entry points wrap the data in an InputReader that uses the class-wide unknown tag handler,
 * and parseFields feeds each tag to populateBuilderWithField until the input runs out of fields.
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

public final class RegionStats extends AbstractOutputWriter {
	/**
	 * Wire field numbers that parseFields and writeFields both use, so changing one breaks
	 * compatibility with data already encoded under the old number.
	 */
	private static final int fieldNumberLatitude = 1;
	private static final int fieldNumberLongitude = 2;
	private static final int fieldNumberUsersCount = 3;
	private static final int fieldNumberCreaturesCount = 4;
	private static final int fieldNumberItemsCount = 5;

	/**
	 * Shared by every parse in this class and read when each InputReader is created, so replacing
	 * it through setUnknownTagHandler affects only later parses.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	private final double latitude;
	private final double longitude;
	private final int usersCount;
	private final int creaturesCount;
	private final int itemsCount;

	
	 	public static Builder newBuilder() { 
	 		return new Builder();
	 	}
	 	
	 	/**
	 	 * Reachable only through Builder.build, so every instance has all five fields. A builder
	 	 * with only the coordinates set throws with usersCount:false creaturesCount:false
	 	 * itemsCount:false in the message.
	 	 */
	 	private RegionStats(Builder builder) {
	 		if (!builder.hasLatitude || !builder.hasLongitude || !builder.hasUsersCount || !builder.hasCreaturesCount || !builder.hasItemsCount) {
	 			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
	 			+ " latitude:" + builder.hasLatitude + " longitude:" + builder.hasLongitude + " usersCount:" + builder.hasUsersCount + " creaturesCount:" + builder.hasCreaturesCount + " itemsCount:" + builder.hasItemsCount);
	 		}
	 		latitude = builder.latitude; 
	 		longitude = builder.longitude; 
	 		usersCount = builder.usersCount; 
	 		creaturesCount = builder.creaturesCount; 
	 		itemsCount = builder.itemsCount; 
	 	}
	 	
	
		public double getLatitude() {
			return latitude;
		}
		
		public double getLongitude() {
			return longitude;
		}
		
		public int getUsersCount() {
			return usersCount;
		}
		
		public int getCreaturesCount() {
			return creaturesCount;
		}
		
		public int getItemsCount() {
			return itemsCount;
		}
		
		
		
		public static class Builder {
			private double latitude;
			private double longitude;
			private int usersCount;
			private int creaturesCount;
			private int itemsCount;
	
			/**
			 * Each setter turns its flag on even for 0 or 0.0, so an explicit zero count still
			 * passes the required-field check.
			 */
			private boolean hasLatitude = false;
			private boolean hasLongitude = false;
			private boolean hasUsersCount = false;
			private boolean hasCreaturesCount = false;
			private boolean hasItemsCount = false;
	
			private Builder() {};
	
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
			
			public Builder setUsersCount(int usersCount) {
				this.usersCount = usersCount;
				hasUsersCount = true;
				return this;
			}
			
			public Builder setCreaturesCount(int creaturesCount) {
				this.creaturesCount = creaturesCount;
				hasCreaturesCount = true;
				return this;
			}
			
			public Builder setItemsCount(int itemsCount) {
				this.itemsCount = itemsCount;
				hasItemsCount = true;
				return this;
			}
			
	
			public RegionStats build() {
				return new RegionStats(this);
			}
		} 
		 
		public String toString() {
		String retValue = "";
		retValue += getClass().getName()+"(";
		retValue += "latitude = " + latitude + "   ";
		retValue += "longitude = " + longitude + "   ";
		retValue += "usersCount = " + usersCount + "   ";
		retValue += "creaturesCount = " + creaturesCount + "   ";
		retValue += "itemsCount = " + itemsCount + "   ";
		retValue += ")";
		return retValue;
		}	 	
		/**
		 * Sums each field's tag and value size. With field numbers below 16, each double costs a
		 * one-byte tag plus eight bytes, so the coordinates always add 18; the counts vary with
		 * their varint length.
		 */
		public int computeSize() {
		int totalSize = 0;
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUsersCount, usersCount);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberCreaturesCount, creaturesCount);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberItemsCount, itemsCount);
	
		totalSize += computeNestedMessageSize();
	
		return totalSize;
	}
	
	/**
	 * No field of this message is itself a message, so this always returns 0.
	 */
	private int computeNestedMessageSize() {
		int messageSize = 0;
	
	
		return messageSize;
	}
		/**
		 * Writes the five fields in field-number order; the bytes emitted must match computeSize
		 * when this message is nested inside another.
		 */
		public void writeFields(OutputWriter writer) throws IOException {
		writer.writeDouble(fieldNumberLatitude, latitude);
		writer.writeDouble(fieldNumberLongitude, longitude);
		writer.writeInt(fieldNumberUsersCount, usersCount);
		writer.writeInt(fieldNumberCreaturesCount, creaturesCount);
		writer.writeInt(fieldNumberItemsCount, itemsCount);
	
	
		writer.writeData();
	}
	
		/**
		 * Reads tags until getNextFieldNumber returns 0 or less. A field number repeated in the
		 * input overwrites the earlier value, and the final build throws if any of the five fields
		 * never appeared.
		 */
		static RegionStats parseFields(InputReader reader) throws IOException {
		int fieldNumber = getNextFieldNumber(reader);
		Builder builder = RegionStats.newBuilder();
	
		while(fieldNumber > 0) {
			boolean isFieldValidAndPopulated = populateBuilderWithField(reader, builder, fieldNumber);
	
			// An unrecognized field is not stored, but its content is consumed so the next tag
			// read starts at the right position.
			if(!isFieldValidAndPopulated) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
	
			fieldNumber = getNextFieldNumber(reader);
		}
	
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}
	
	/**
	 * Returns false only for field numbers outside 1 to 5, which tells parseFields to skip that
	 * field's content.
	 */
	static boolean populateBuilderWithField(final InputReader reader, Builder builder, int fieldNumber) throws IOException {
		boolean isFieldValidAndPopulated = true;
	
		switch(fieldNumber) {
			case fieldNumberLatitude:
				builder.setLatitude(reader.readDouble(fieldNumber));
				break;
			case fieldNumberLongitude:
				builder.setLongitude(reader.readDouble(fieldNumber));
				break;
			case fieldNumberUsersCount:
				builder.setUsersCount(reader.readInt(fieldNumber));
				break;
			case fieldNumberCreaturesCount:
				builder.setCreaturesCount(reader.readInt(fieldNumber));
				break;
			case fieldNumberItemsCount:
				builder.setItemsCount(reader.readInt(fieldNumber));
				break;
	
			default:
				isFieldValidAndPopulated = false;
				break;
		}
	
		return isFieldValidAndPopulated;
	}
	
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		RegionStats.unknownTagHandler = unknownTagHandler;
	}
	
	/**
	 * Treats the whole buffer as one message with no length prefix.
	 */
	public static RegionStats parseFrom(byte[] data) throws IOException{
		return parseFields(new InputReader(data, unknownTagHandler) );
	}
	
	public static RegionStats parseFrom(InputStream inputStream) throws IOException{
		return parseFields(new InputReader(inputStream, unknownTagHandler) );
	}
	
	/**
	 * Reads the length prefix first and limits the reader to that many bytes, so repeated calls
	 * can read consecutive delimited messages from one stream.
	 */
	public static RegionStats parseDelimitedFrom(InputStream inputStream) throws IOException {
		int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
	}
}
