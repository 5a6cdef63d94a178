/*
 * Carries one required int userId and converts it to and from the protobuf wire format through the
 * javame protobuf library. A Builder collects the value with its has-flag, and the private
 * constructor refuses to build without it. parseFrom and parseDelimitedFrom wrap the input in an
 * InputReader and pass it to parseFields, which dispatches each field number to
 * populateBuilderWithField. computeSize and writeFields cover the same single field, and the
 * static unknownTagHandler is used by every parse of this class.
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
 * LocalUser logged out of Viewport.
 */
public final class ViewportUserLoggedOut extends AbstractOutputWriter {
  /**
   * Must match the case label 1 in populateBuilderWithField, which is written as a literal.
   */
  private static final int fieldNumberUserId = 1;
  private final int userId;

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Reached only through Builder.build; a builder without setUserId throws
   * UninitializedMessageException even though userId would default to 0, so 0 is accepted only
   * when set explicitly.
   */
  private ViewportUserLoggedOut(Builder builder) {
     if (!builder.hasUserId) {
       throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " userId:" + builder.hasUserId);
     }

    this.userId = builder.userId;
  }

  public int getUserId() {
    return this.userId;
  }

  public String toString() {
    String retValue = "";
    retValue += this.getClass().getName() + "(";
    retValue += "userId = " + userId + "   ";
    return retValue + ")";
  }

  /**
   * Tag plus varint of userId; e.g. userId 5 in field 1 takes a 1-byte tag and a 1-byte value, 2
   * bytes. The nested part always adds 0, as this message has no nested fields.
   */
  public int computeSize() {
    int totalSize = 0;
    totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
    totalSize += computeNestedMessageSize();
    return totalSize;
  }

  private int computeNestedMessageSize() {
   int messageSize = 0;
     return messageSize;
  }

  public void writeFields(OutputWriter writer) throws IOException {
    writer.writeInt(fieldNumberUserId, userId);
    writer.writeData();
  }

  private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

  static ViewportUserLoggedOut parseFields(InputReader reader) throws IOException {
    int fieldNumber = getNextFieldNumber(reader);
    Builder builder = ViewportUserLoggedOut.newBuilder();

    // Reads until getNextFieldNumber returns zero or less; any field number other than 1 falls to
    // the default branch, so its content is read and dropped and parsing continues. A repeated
    // field 1 leaves the last value.
    while (fieldNumber > 0) {
      boolean fieldFound = populateBuilderWithField(reader, builder, fieldNumber);

      if (!fieldFound) {
         reader.getPreviousTagDataTypeAndReadContent();
      }

      fieldNumber = getNextFieldNumber(reader);
    }

    return builder.build();
  }

  static int getNextFieldNumber(InputReader reader) throws IOException {
    return reader.getNextFieldNumber();
  }

  static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException {
    boolean fieldFound = true;

    switch (fieldNumber) {
      case 1:
        builder.setUserId(reader.readInt(fieldNumber));
        break;
      default:
        fieldFound = false;
        break;
    }

    return fieldFound;
  }

  public static class Builder {
    private boolean hasUserId = false;
    private int userId;

    private Builder() {}

    public Builder setUserId(int userId) {
      this.userId = userId;
      this.hasUserId = true;

      return this;
    }

    public ViewportUserLoggedOut build() {
      return new ViewportUserLoggedOut(this);
    }
  }

  public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
    ViewportUserLoggedOut.unknownTagHandler = unknownTagHandler;
  }

  public static ViewportUserLoggedOut parseFrom(byte[] inputData) throws IOException {
    return parseFields(new InputReader(inputData, unknownTagHandler));
  }

  public static ViewportUserLoggedOut parseFrom(InputStream inputData) throws IOException {
    return parseFields(new InputReader(inputData, unknownTagHandler));
  }

  /**
   * Parse a delimited object from an InputStream. This static method will create a DelimitedInputStream wrapped around <code>inputData</code>
   * @param inputData InputStream containing a delimited object
   * @return Instance of the object
   * @throws IOException if something went wrong while reading the stream
   */
  public static ViewportUserLoggedOut parseDelimitedFrom(InputStream inputData) throws IOException {
    // Reading the length prefix first lets DelimitedInputStream cap the reader at exactly this
    // message, leaving later bytes on the stream untouched.
    int size = DelimitedSizeUtil.readDelimitedSize(inputData);
    return parseFields(new InputReader(new DelimitedInputStream(inputData, size), unknownTagHandler));
  }
}
