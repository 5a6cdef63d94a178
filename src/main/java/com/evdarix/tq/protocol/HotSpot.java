/*
 * Holds one immutable message with four required values (a world item id, a latitude, a longitude
 * and a radius) and an optional secondsToDeletion, and converts it to and from the protobuf wire
 * format through the javame protobuf library. Values are gathered in the Builder, whose has-flags
 * the private constructor checks before copying them into final fields. Writing uses computeSize
 * and writeFields, which must agree on which fields are present. Reading starts at parseFrom or
 * parseDelimitedFrom, passes each tag through parseFields to populateBuilderWithField, and ends
 * with build.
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

public final class HotSpot extends AbstractOutputWriter {
	private static final int fieldNumberWorldItemId = 1;
	private static final int fieldNumberLatitude = 2;
	private static final int fieldNumberLongitude = 3;
	private static final int fieldNumberRadius = 4;
	private static final int fieldNumberSecondsToDeletion = 5;
	/**
	 * Every InputReader created by parseFrom and parseDelimitedFrom uses this handler; replacing
	 * it through setUnknownTagHandler affects only readers built afterwards.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	private final long worldItemId;
	private final double latitude;
	private final double longitude;
	private final double radius;
	private final long secondsToDeletion;
	/**
	 * Lets callers and the serializers tell an unset secondsToDeletion, which stays 0, from an
	 * explicit 0.
	 */
	private final boolean hasSecondsToDeletion;

	private HotSpot(Builder builder) {
		// Each of the four required fields must have gone through its setter. The exception text
		// lists every flag, so a builder given only worldItemId and latitude reports
		// longitude:false radius:false.
		if (!builder.hasWorldItemId || !builder.hasLatitude || !builder.hasLongitude || !builder.hasRadius) {
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " worldItemId:" + builder.hasWorldItemId + " latitude:" + builder.hasLatitude + " longitude:" + builder.hasLongitude + " radius:" + builder.hasRadius);
		}

		worldItemId = builder.worldItemId;
		latitude = builder.latitude;
		longitude = builder.longitude;
		radius = builder.radius;
		secondsToDeletion = builder.secondsToDeletion;
		hasSecondsToDeletion = builder.hasSecondsToDeletion;
	}

	public long getWorldItemId() {
		return worldItemId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getRadius() {
		return radius;
	}

	/**
	 * Returns 0 when the field was never set, so check hasSecondsToDeletion first.
	 */
	public long getSecondsToDeletion() {
		return secondsToDeletion;
	}

	public boolean hasSecondsToDeletion() {
		return hasSecondsToDeletion;
	}

	public String toString() {
		String retValue = "";
		retValue += this.getClass().getName() + "(";
		retValue += "worldItemId = " + this.worldItemId + "   ";
		retValue += "latitude = " + this.latitude + "   ";
		retValue += "longitude = " + this.longitude + "   ";
		retValue += "radius = " + this.radius + "   ";
		if (hasSecondsToDeletion) {
			retValue += "secondsToDeletion = " + this.secondsToDeletion + "   ";
		}
		retValue += ")";
		return retValue;
	}

	/**
	 * Counts the encoded bytes with the same per-field encoders and the same presence test as
	 * writeFields, so the two stay in step; a field added to one must be added to the other.
	 */
	public int computeSize() {
		int totalSize = 0;

		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberWorldItemId, worldItemId);

		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);

		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);

		totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberRadius, radius);

		if (hasSecondsToDeletion) {
			totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSecondsToDeletion, secondsToDeletion);
		}

		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	/**
	 * No field here is a nested message, so this always contributes 0.
	 */
	private int computeNestedMessageSize() {
		int messageSize = 0;

		return messageSize;
	}

	/**
	 * Emits fields in ascending field-number order and skips secondsToDeletion unless it was set,
	 * then calls writeData on the writer.
	 */
	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeLong(fieldNumberWorldItemId, worldItemId);

		writer.writeDouble(fieldNumberLatitude, latitude);

		writer.writeDouble(fieldNumberLongitude, longitude);

		writer.writeDouble(fieldNumberRadius, radius);

		if (hasSecondsToDeletion) {
			writer.writeLong(fieldNumberSecondsToDeletion, secondsToDeletion);
		}

		writer.writeData();
	}

	/**
	 * Reads tags until getNextFieldNumber returns 0 or below. A field seen twice is set twice, so
	 * its last value wins.
	 */
	static HotSpot parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);
		Builder builder = newBuilder();
		while (nextFieldNumber > 0) {
			if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
				// The reader reads the unrecognized field's content, so the next
				// getNextFieldNumber starts at the following tag.
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}
		// Throws UninitializedMessageException if the input lacked any of the four required
		// fields.
		return builder.build();
	}

	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	/**
	 * Returns false for any field number outside 1 to 5 and leaves that field's content unread,
	 * for the caller to skip.
	 */
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;
		switch (fieldNumber) {
			case fieldNumberWorldItemId:
				builder.setWorldItemId(reader.readLong(fieldNumber));
				break;
			case fieldNumberLatitude:
				builder.setLatitude(reader.readDouble(fieldNumber));
				break;
			case fieldNumberLongitude:
				builder.setLongitude(reader.readDouble(fieldNumber));
				break;
			case fieldNumberRadius:
				builder.setRadius(reader.readDouble(fieldNumber));
				break;
			case fieldNumberSecondsToDeletion:
				builder.setSecondsToDeletion(reader.readLong(fieldNumber));
				break;
			default:
				fieldFound = false;
				break;
		}
		return fieldFound;
	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		HotSpot.unknownTagHandler = unknownTagHandler;
	}

	public static HotSpot parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static HotSpot parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Reads a length prefix first and wraps the stream so parsing stops after that many bytes,
	 * which lets several messages sit back to back on one stream.
	 */
	public static HotSpot parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}

	/**
	 * Each setter records its value and raises its has-flag; build hands the whole builder to the
	 * checking constructor.
	 */
	public static class Builder {
		private long worldItemId;
		private double latitude;
		private double longitude;
		private double radius;
		private long secondsToDeletion;
		private boolean hasWorldItemId = false;
		private boolean hasLatitude = false;
		private boolean hasLongitude = false;
		private boolean hasRadius = false;
		private boolean hasSecondsToDeletion = false;

		private Builder() {
		}

		public Builder setWorldItemId(long worldItemId) {
			this.worldItemId = worldItemId;
			this.hasWorldItemId = true;
			return this;
		}

		public Builder setLatitude(double latitude) {
			this.latitude = latitude;
			this.hasLatitude = true;
			return this;
		}

		public Builder setLongitude(double longitude) {
			this.longitude = longitude;
			this.hasLongitude = true;
			return this;
		}

		public Builder setRadius(double radius) {
			this.radius = radius;
			this.hasRadius = true;
			return this;
		}

		public Builder setSecondsToDeletion(long secondsToDeletion) {
			this.secondsToDeletion = secondsToDeletion;
			this.hasSecondsToDeletion = true;
			return this;
		}

		public HotSpot build() {
			return new HotSpot(this);
		}
	}
}
