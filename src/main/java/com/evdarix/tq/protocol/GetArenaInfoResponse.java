/*
 * Holds one arena's id, its time range and a list of LeaderBoardUserInfo winners, and converts it
 * to and from the javame protobuf wire format. Messages come only from Builder, and the private
 * constructor rejects a builder lacking arenaId or timeRange. Because parseFields ends with
 * build(), parsing input that lacks either field throws as well. parseFrom and parseDelimitedFrom
 * wrap their input in an InputReader using the class-wide unknownTagHandler and pass it to
 * parseFields, which hands each tag to populateBuilderWithField. On output, computeSize and
 * writeFields cover the same three fields.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class GetArenaInfoResponse extends AbstractOutputWriter {
    private final static int fieldNumberArenaId = 1;
    private final static int fieldNumberWinners = 2;
    private final static int fieldNumberTimeRange = 3;
    /**
     * Shared by every parse of this class, including the nested reader built for each winner;
     * setUnknownTagHandler swaps it for all later parses.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    private final int arenaId;
    private final Vector winners;
    private final int timeRange;

    public static Builder newBuilder() {
        return new Builder();
    }

    private GetArenaInfoResponse(Builder builder) {
        // Only arenaId and timeRange are required; winners is never checked, so a message with no
        // winners is valid and holds the builder's Vector, empty unless something was added.
        if (builder.hasArenaId == false
                || builder.hasTimeRange == false) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                + " arenaId:" + builder.hasArenaId
                + " timeRange:" + builder.hasTimeRange);
        }

        this.arenaId = builder.arenaId;
        // Keeps the builder's Vector itself, so adding to the same builder after build() also
        // changes this message's winners.
        this.winners = builder.winners;
        this.timeRange = builder.timeRange;
    }

    

    public int getArenaId() {
        return arenaId;
    }

    public Vector getWinners() {
        return winners;
    }

    

    public int getTimeRange() {
        return timeRange;
    }

    public String toString() {
        String retValue = "";
        retValue = retValue + getClass().getName() + "(";
        retValue = retValue + "arenaId = " + arenaId+ "   ";
        retValue = retValue + "winners = " + winners+ "   ";
        retValue = retValue + "timeRange = " + timeRange+ "   ";
        retValue = retValue + ")";
        return retValue;
    }

    /**
     * Adds the two int fields and the winners list; it has to count the same fields, under the
     * same numbers, that writeFields writes.
     */
    public int computeSize() {
        int totalSize = 0;

        totalSize = totalSize + ComputeSizeUtil.computeIntSize(fieldNumberArenaId, arenaId);
        totalSize = totalSize + ComputeSizeUtil.computeIntSize(fieldNumberTimeRange, timeRange);

        totalSize = totalSize + computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int messageSize = 0;
        messageSize += ComputeSizeUtil.computeListSize(fieldNumberWinners, 8, winners);
        return messageSize;
    }

    /**
     * Fields go out in number order 1, 2, 3, and writeData is called only after every field has
     * been handed to the writer.
     */
    public void writeFields(OutputWriter outputWriter) throws IOException {
        outputWriter.writeInt(fieldNumberArenaId, arenaId);
        outputWriter.writeList(fieldNumberWinners, 8, winners);
        outputWriter.writeInt(fieldNumberTimeRange, timeRange);

        outputWriter.writeData();
    }

    /**
     * Reads tags until getNextFieldNumber returns zero or less. A repeated arenaId or timeRange
     * overwrites the earlier value, while each winners tag appends its entries.
     */
    static GetArenaInfoResponse parseFields(InputReader inputReader) throws IOException {
        int nextFieldNumber = getNextFieldNumber(inputReader);
        Builder builder = newBuilder();
        while (nextFieldNumber > 0) {
            boolean isFieldNumberSet = populateBuilderWithField(inputReader, builder, nextFieldNumber);
            if (isFieldNumberSet == false) {
                // A field number this class doesn't handle: its content is read here, so the next
                // call starts at the following tag.
                inputReader.getPreviousTagDataTypeAndReadContent();
            }
            nextFieldNumber = getNextFieldNumber(inputReader);
        }
        return builder.build();
    }

    static int getNextFieldNumber(InputReader inputReader) throws IOException {
        return inputReader.getNextFieldNumber();
    }

    /**
     * Returns true when the field was stored in builder, and false for any other number so that
     * parseFields can step past it.
     */
    static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int nextFieldNumber) throws IOException {
        boolean isFieldNumberSet;
        switch (nextFieldNumber) {
            case fieldNumberArenaId:
                builder.setArenaId(inputReader.readInt(nextFieldNumber));
                isFieldNumberSet = true;
                break;
            case fieldNumberWinners:
                // readMessages yields each embedded winner as a byte array, and each array is
                // decoded below with its own InputReader.
                Vector readerwinners = inputReader.readMessages(nextFieldNumber);
                for (int i=0; i<readerwinners.size(); i++) {
                    byte[] readerwinnersData = (byte[])readerwinners.elementAt(i);
                    LeaderBoardUserInfo.Builder subBuilderwinners = LeaderBoardUserInfo.newBuilder();
                    InputReader subInputReaderwinners = new InputReader(readerwinnersData, unknownTagHandler); 
                    int nextSubFieldNumberwinners;
                    boolean subIsFieldNumberSetwinners = true;
                    // Feeds the nested reader's fields to LeaderBoardUserInfo until its
                    // populateBuilderWithField reports a field it did not set; unlike parseFields,
                    // this loop stops at such a field instead of stepping past it.
                    while (subIsFieldNumberSetwinners == true) {
                        nextSubFieldNumberwinners = getNextFieldNumber(subInputReaderwinners);
                        subIsFieldNumberSetwinners = LeaderBoardUserInfo.populateBuilderWithField(subInputReaderwinners, subBuilderwinners, nextSubFieldNumberwinners);
                    }
                    readerwinnersData = null;

                    // Appends in the order the entries were read, so winners keeps the order they
                    // had in the input.
                    builder.addElementWinners(subBuilderwinners.build());
                }
                isFieldNumberSet = true;
                break;
            case fieldNumberTimeRange:
                builder.setTimeRange(inputReader.readInt(nextFieldNumber));
                isFieldNumberSet = true;
                break;
            default:
                isFieldNumberSet = false;
        }
        return isFieldNumberSet;
    }

    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        GetArenaInfoResponse.unknownTagHandler = unknownTagHandler;
    }

    public static GetArenaInfoResponse parseFrom(byte[] data) throws IOException {
        InputReader inputReader = new InputReader(data, unknownTagHandler);
        return parseFields(inputReader);
    }

    public static GetArenaInfoResponse parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(inputReader);
    }

    /**
     * Reads a length prefix first and passes it with the stream to DelimitedInputStream, so
     * parseFields reads a single message from a stream that may hold several.
     */
    public static GetArenaInfoResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
        int delimitedSize = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, delimitedSize);
        InputReader inputReader = new InputReader(delimitedInputStream, unknownTagHandler);
        return parseFields(inputReader);
    }

    public static class Builder {
        private boolean hasArenaId = false;
        private int arenaId;
        private boolean hasWinners = false;
        private Vector winners = new Vector();
        private boolean hasTimeRange = false;
        private int timeRange;

        private Builder() {
        }

        

        public Builder setArenaId(int arenaId) {
            this.arenaId = arenaId;
            this.hasArenaId = true;
            return this;
        }

        /**
         * Replaces the list outright and drops any elements added before; later addElementWinners
         * calls append to the Vector passed in here.
         */
        public Builder setWinners(Vector winners) {
            if (this.hasWinners == false) {
                this.hasWinners = true;
            }
            this.winners = winners;
            return this;
        }

        public Builder addElementWinners(LeaderBoardUserInfo element) {
            if (hasWinners == false) {
                this.hasWinners = true;
            }
            this.winners.addElement(element);
            return this;
        }

        public Builder setTimeRange(int timeRange) {
            this.timeRange = timeRange;
            this.hasTimeRange = true;
            return this;
        }

        public GetArenaInfoResponse build() {
            return new GetArenaInfoResponse(this);
        }
    }

    

    /**
     * Plain, non-final int constants for the timeRange field. getStringValue switches on the
     * literals 1 to 5, so changing these fields would not change its output.
     */
    public static class TimeRangeEnum {
        public static int LAST_DAY = 1;
 	public static int LAST_WEEK = 2;
 	public static int LAST_MONTH = 3;
 	public static int ALL_TIME = 4;
 	public static int ONLINE_USERS = 5;

        /**
         * Maps a timeRange value to its constant's name; for example, 4 gives "ALL_TIME", while 0
         * or any value outside 1 to 5 gives an empty string.
         */
        public static String getStringValue(int intEnum) {
            String retValue = "";
            switch (intEnum) {
            case 1:
                retValue = "LAST_DAY";
                break;
            case 2:
                retValue = "LAST_WEEK";
                break;
            case 3:
                retValue = "LAST_MONTH";
                break;
            case 4:
                retValue = "ALL_TIME";
                break;
            case 5:
                retValue = "ONLINE_USERS";
                break;
            default:
                retValue = "";
            }
            return retValue;
        }
    }

}
