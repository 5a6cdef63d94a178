/*
 * Encodes and decodes a protobuf message holding a repeated list of RegionStats entries, using the
 * Java ME protobuf library. Parsing entry points wrap the input in an InputReader with the
 * class-wide unknown tag handler and hand it to parseFields. That method loops over field numbers
 * and lets populateBuilderWithField decode each stats entry from its own byte array into a
 * RegionStats before adding it to a Builder. Serialising goes through computeSize and writeFields,
 * which both treat the list as field 1 of nested messages.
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

public final class GetRegionStatsResponse extends AbstractOutputWriter {
	private static final int fieldNumberStats = 1;
	/**
	 * Shared by every parse of this class, including the inner readers built for each RegionStats
	 * entry; setUnknownTagHandler replaces it for all later parses.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public static Builder newBuilder() {
		return new Builder();
	}

	private final Vector stats;

	/**
	 * Keeps the builder's own Vector rather than a copy, so elements added to the same Builder
	 * after build() also appear in this message.
	 */
	private GetRegionStatsResponse(Builder builder) {
		this.stats = builder.stats;
	}

	/**
	 * <code>repeated .RegionStats stats = 1;</code>
	 */
	public Vector getStats() {
		return stats;
	}

	@Override
	public String toString() {
		String retValue = "";
		retValue = retValue + this.getClass().getName() + "(";
		retValue = retValue + "stats = " + this.stats + "   ";
		retValue += ")";
		return retValue;
	}

	@Override
	public int computeSize() {
		int totalSize = 0;
		totalSize += computeNestedMessageSize();
		return totalSize;
	}

	private int computeNestedMessageSize() {
		int messageSize = 0;
		// 8 is the library's data type code for nested messages
		messageSize += ComputeSizeUtil.computeListSize(1, 8, stats);
		return messageSize;
	}

	public void writeFields(OutputWriter writer) throws IOException {
		writer.writeList(fieldNumberStats, 8, stats);
		writer.writeData();
	}

	/**
	 * Reads field numbers until the reader returns zero or less. Unhandled numbers are passed back
	 * to the reader to consume their content, so the next tag read starts after them. If no field
	 * 1 arrives, stats is the Builder's initial empty Vector.
	 */
	static GetRegionStatsResponse parseFields(InputReader reader) throws IOException {
		int nextFieldNumber = getNextFieldNumber(reader);

		Builder builder = newBuilder();
		while (nextFieldNumber > 0) {
			if (!populateBuilderWithField(reader, builder, nextFieldNumber)) {
				reader.getPreviousTagDataTypeAndReadContent();
			}
			nextFieldNumber = getNextFieldNumber(reader);
		}
		return builder.build();
	}

	static int getNextFieldNumber(InputReader reader) throws IOException {
		return reader.getNextFieldNumber();
	}

	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;

		switch (fieldNumber) {
			case fieldNumberStats:
				// readMessages returns each stats entry as raw bytes. Every entry gets its own
				// InputReader and RegionStats.Builder, and its loop ends as soon as
				// RegionStats.populateBuilderWithField returns false for a field number. Entries
				// are appended in the order they are read.
				Vector vcStats = reader.readMessages(fieldNumberStats);
				for (int i = 0; i < vcStats.size(); i++) {
					byte[] eachBinData = (byte[]) vcStats.elementAt(i);
					RegionStats.Builder builderStats = RegionStats.newBuilder();
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
					int nestedFieldStats = 0;
					boolean boolStats = true;
					while (boolStats) {
						nestedFieldStats = getNextFieldNumber(innerInputReader);
						boolStats = RegionStats.populateBuilderWithField(innerInputReader, builderStats,
								nestedFieldStats);
					}
					eachBinData = null;
					builder.addElementStats(builderStats.build());
				}
				break;
			default:
				fieldFound = false;
		}
		return fieldFound;
	}


	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
		GetRegionStatsResponse.unknownTagHandler = unknownTagHandler;
	}

	public static GetRegionStatsResponse parseFrom(byte[] data) throws IOException {
		return parseFields(new InputReader(data, unknownTagHandler));
	}

	public static GetRegionStatsResponse parseFrom(InputStream inputStream) throws IOException {
		return parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Reads the length prefix first and caps the stream at that many bytes, so parsing stops at
	 * this message's end and leaves later bytes of the stream unread.
	 */
	public static GetRegionStatsResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}

	public static class Builder {
		private Vector stats = new Vector();
		private boolean hasStats = false;

		private Builder() {
		}

		/**
		 * Replaces the list wholesale, dropping any elements added earlier through
		 * addElementStats.
		 */
		public Builder setStats(Vector stats) {
			if (!hasStats) {
				hasStats = true;
			}
			this.stats = stats;
			return this;
		}

		public Builder addElementStats(RegionStats element) {
			if (!hasStats) {
				hasStats = true;
			}
			this.stats.addElement(element);
			return this;
		}


		public GetRegionStatsResponse build() {
			return new GetRegionStatsResponse(this);
		}
	}
}
