/*
 * Carries the result of a purchase: a list of notification id strings plus four optional values
 * (gold, gems, a can-change-home flag and a storage height). Unlike the request, no field is
 * required. Each optional field keeps a has-flag, and computeSize, writeFields and toString
 * include a field only when its flag is set, so an unset gold stays absent instead of being
 * encoded as 0. The list is always sized and written, even when it is empty. parseFields appends
 * each field-1 string to the builder's Vector, calls the other setters, and builds without
 * validation.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class AndroidPurchaseResponse extends AbstractOutputWriter {
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	/**
	 * A raw Vector of Strings held by reference: it is the same object the Builder used, and
	 * getNotificationId returns it as is, so changes made through either one show up in this
	 * message.
	 */
	private final Vector notificationId;
	private final int gold;
	/**
	 * Each has-flag separates a field that was not sent from one sent with a default: with hasGold
	 * false, getGold still returns 0.
	 */
	private final boolean hasGold;
	private final int gems;
	private final boolean hasGems;
	private final boolean canChangeHome;
	private final boolean hasCanChangeHome;
	private final int storageHeight;
	private final boolean hasStorageHeight;
	private static final int fieldNumberNotificationId = 1;
	private static final int fieldNumberGold = 2;
	private static final int fieldNumberGems = 3;
	private static final int fieldNumberCanChangeHome = 4;
	private static final int fieldNumberStorageHeight = 5;

	public static Builder newBuilder() {
		return new Builder();
	}


	/**
	 * There is no required-field check, so an empty builder yields an empty list with all flags
	 * false. The builder's Vector is taken without copying, so adding elements to the same builder
	 * after build also changes this message.
	 */
	private AndroidPurchaseResponse(Builder builder) {
		this.notificationId = builder.notificationId;
		this.gold = builder.gold;
		this.hasGold = builder.hasGold;
		this.gems = builder.gems;
		this.hasGems = builder.hasGems;
		this.canChangeHome = builder.canChangeHome;
		this.hasCanChangeHome = builder.hasCanChangeHome;
		this.storageHeight = builder.storageHeight;
		this.hasStorageHeight = builder.hasStorageHeight;
	}

	public Vector getNotificationId() {
		return notificationId;
	}

	public int getGold() {
		return gold;
	}

	public boolean hasGold() {
		return hasGold;
	}

	public int getGems() {
		return gems;
	}

	public boolean hasGems() {
		return hasGems;
	}

	public boolean getCanChangeHome() {
		return canChangeHome;
	}

	public boolean hasCanChangeHome() {
		return hasCanChangeHome;
	}

	public int getStorageHeight() {
		return storageHeight;
	}

	public boolean hasStorageHeight() {
		return hasStorageHeight;
	}

	public String toString() {
		String retValue = "";

		retValue = retValue + getClass().getName() + "(";
		// The list is printed with Vector's own toString, e.g. [a, b], and appears even when
		// empty.
		retValue = retValue + "notificationId = " + notificationId + "   ";
		if (hasGold) {
			retValue = retValue + "gold = " + gold + "   ";
		}
		if (hasGems) {
			retValue = retValue + "gems = " + gems + "   ";
		}
		if (hasCanChangeHome) {
			retValue = retValue + "canChangeHome = " + canChangeHome + "   ";
		}
		if (hasStorageHeight) {
			retValue = retValue + "storageHeight = " + storageHeight + "   ";
		}


		return retValue + ")";
	}

	public int computeSize() {
		int totalSize = 0;
		// The list term is always added. Each optional term is added only under its flag, matching
		// the same guards in writeFields, so the size agrees with the bytes written.
		totalSize += ComputeSizeUtil.computeListSize(fieldNumberNotificationId, 1, notificationId);
		if (hasGold) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGold, gold);
		}
		if (hasGems) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGems, gems);
		}
		if (hasCanChangeHome) {
			totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberCanChangeHome, canChangeHome);
		}
		if (hasStorageHeight) {
			totalSize += ComputeSizeUtil.computeIntSize(fieldNumberStorageHeight, storageHeight);
		}

		/* Nested messages */
		totalSize += computeNestedMessageSize();

		return totalSize;
	}

	private int computeNestedMessageSize() {
		int totalSize = 0;

		return totalSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		// The list goes first whatever its length. The optional fields follow in field-number
		// order, and each is written only if set.
		writer.writeList(fieldNumberNotificationId, 1, notificationId);
		if (hasGold) {
			writer.writeInt(fieldNumberGold, gold);
		}
		if (hasGems) {
			writer.writeInt(fieldNumberGems, gems);
		}
		if (hasCanChangeHome) {
			writer.writeBoolean(fieldNumberCanChangeHome, canChangeHome);
		}
		if (hasStorageHeight) {
			writer.writeInt(fieldNumberStorageHeight, storageHeight);
		}
		writer.writeData();
	}

	/**
	 * Three field-1 entries produce a three-element list in arrival order. For gold, gems,
	 * canChangeHome and storageHeight, a repeated field overwrites and the last value wins.
	 * Unknown fields are consumed and dropped.
	 */
	static AndroidPurchaseResponse parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);


				

		final Builder builder = newBuilder();
		while (nextFieldNumber > 0) {
			boolean builtIn = populateBuilderWithField(reader, builder, nextFieldNumber);
			if (!builtIn) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}

		return builder.build();
	}

	static int getNextFieldNumber(InputReader reader) throws IOException  {
		return reader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader reader, Builder builder, int nextFieldNumber) throws IOException {
		boolean builtIn = true;
		
		switch (nextFieldNumber) {
		case fieldNumberNotificationId:
			// Field 1 is repeated, so each occurrence appends to the list instead of replacing it.
			builder.addElementNotificationId(reader.readString(nextFieldNumber));
			break;
		case fieldNumberGold:
			builder.setGold(reader.readInt(nextFieldNumber));
			break;
		case fieldNumberGems:
			builder.setGems(reader.readInt(nextFieldNumber));
			break;
		case fieldNumberCanChangeHome:
			builder.setCanChangeHome(reader.readBoolean(nextFieldNumber));
			break;
		case fieldNumberStorageHeight:
			builder.setStorageHeight(reader.readInt(nextFieldNumber));
			break;


		default:
			builtIn = false;
			break;
		}

		return builtIn;
	}

	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		AndroidPurchaseResponse.unknownTagHandler = unknownTagHandler;
	}

	public static AndroidPurchaseResponse parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static AndroidPurchaseResponse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * The length prefix bounds the reader, so the loop in parseFields ends at this message's last
	 * byte even if more data follows on the stream.
	 */
	public static AndroidPurchaseResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}

public static class Builder {
		/**
		 * Starts as an empty Vector, so addElementNotificationId can append without calling
		 * setNotificationId first.
		 */
		private Vector notificationId = new Vector();
		private boolean hasNotificationId = false;
		private int gold;
		private boolean hasGold = false;
		private int gems;
		private boolean hasGems = false;
		private boolean canChangeHome;
		private boolean hasCanChangeHome = false;
		private int storageHeight;
		private boolean hasStorageHeight = false;


		private Builder() {
		}

		/**
		 * Replaces the list with the caller's Vector without copying it. The Vector must not be
		 * null if elements are added later, because addElementNotificationId calls addElement on
		 * it.
		 */
		public Builder setNotificationId(Vector notificationId) {
			if (!hasNotificationId) {
				hasNotificationId = true;
			}
			this.notificationId = notificationId;
			return this;
		}

		/**
		 * Appends to whichever Vector is current, including one passed to setNotificationId, so
		 * the caller who supplied that Vector sees it grow.
		 */
		public Builder addElementNotificationId(String element) {
			if (!hasNotificationId) {
				hasNotificationId = true;
			}
			notificationId.addElement(element);
			return this;
		}

		public Builder setGold(int gold) {
			this.gold = gold;
			hasGold = true;
			return this;
		}

		public Builder setGems(int gems) {
			this.gems = gems;
			hasGems = true;
			return this;
		}

		public Builder setCanChangeHome(boolean canChangeHome) {
			this.canChangeHome = canChangeHome;
			hasCanChangeHome = true;
			return this;
		}

		public Builder setStorageHeight(int storageHeight) {
			this.storageHeight = storageHeight;
			hasStorageHeight = true;
			return this;
		}


		public AndroidPurchaseResponse build() {
			return new AndroidPurchaseResponse(this);
		}
	}

}
