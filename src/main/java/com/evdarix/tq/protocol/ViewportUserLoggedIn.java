/*
 * Carries one required User and converts it to and from the protobuf wire format through the
 * javame protobuf library. Instances come only from Builder.build, whose constructor rejects a
 * builder with no user set. parseFrom and parseDelimitedFrom feed an InputReader into parseFields,
 * which fills a Builder field by field; nested User bytes are decoded by handing a separate
 * InputReader to User.populateBuilderWithField. computeSize and writeFields must agree, because
 * the length written before the nested user comes from user.computeSize.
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

/**
 * LocalUser logged into Viewport.
 */
public final class ViewportUserLoggedIn extends AbstractOutputWriter {
  /**
   * Wire field number of the user; the literal case label 1 in populateBuilderWithField must stay
   * equal to it.
   */
  private static final int fieldNumberUser = 1;
  private final User user;

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Reached only through Builder.build; throws UninitializedMessageException, reporting
   * user:false, when setUser was never called, so the user field is required.
   */
  private ViewportUserLoggedIn(Builder builder) {
     if (!builder.hasUser) {
       throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " + " user:" + builder.hasUser);
     }

    this.user = builder.user;
  }

  public User getUser() {
    return this.user;
  }

  public String toString() {
    String retValue = "";
    retValue += this.getClass().getName() + "(";
    retValue += "user = " + user + "   ";
    return retValue + ")";
  }

  public int computeSize() {
    int totalSize = 0;
    totalSize += computeNestedMessageSize();
    return totalSize;
  }

  /**
   * Counts the user field with its tag and length prefix; e.g. a user whose computeSize is 10 adds
   * a 1-byte tag for field 1, a 1-byte length and the 10 body bytes, 12 in total.
   */
  private int computeNestedMessageSize() {
   int messageSize = 0;

     messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberUser, user.computeSize());
     return messageSize;
  }

  public void writeFields(OutputWriter writer) throws IOException {
      // The header carrying the nested length goes out before the user body, and that length must
      // equal what user.writeFields then writes, or a reader will misframe the data that follows.
      writer.writeMessage(fieldNumberUser, user.computeSize());
      user.writeFields(writer);
    writer.writeData();
  }

  /**
   * Shared by every parse of this class, including the inner User readers built in
   * populateBuilderWithField; setUnknownTagHandler replaces it for later parses.
   */
  private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

  static ViewportUserLoggedIn parseFields(InputReader reader) throws IOException {
    int fieldNumber = getNextFieldNumber(reader);
    Builder builder = ViewportUserLoggedIn.newBuilder();

    // Runs until getNextFieldNumber returns zero or less; fields this class does not recognize
    // have their content read off so the loop can reach the next tag.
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
        // Handle messages
        @SuppressWarnings("unchecked") Vector vUser = reader.readMessages(fieldNumber);
        for (int customIndex = 0; customIndex < vUser.size(); customIndex++) {
          byte[] binDataUser = (byte[])vUser.elementAt(customIndex);
          User.Builder builderUser = User.newBuilder();

          InputReader inputReaderUser = new InputReader(binDataUser, unknownTagHandler);
          boolean readFieldUser = true;
          int fieldNumberUser;
          // Feeds field numbers to User.populateBuilderWithField until it returns false, so the
          // inner parse stops at the first field number User does not accept.
          while (readFieldUser) {
            fieldNumberUser = getNextFieldNumber(inputReaderUser);
            readFieldUser = User.populateBuilderWithField(inputReaderUser, builderUser, fieldNumberUser);
          }
          binDataUser = null;
          builder.setUser(builderUser.build());
        }
        break;
      default:
        fieldFound = false;
        break;
    }

    return fieldFound;
  }

  public static class Builder {
    private boolean hasUser = false;
    private User user;

    private Builder() {}

    public Builder setUser(User user) {
      this.user = user;
      this.hasUser = true;

      return this;
    }

    public ViewportUserLoggedIn build() {
      return new ViewportUserLoggedIn(this);
    }
  }

  public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
    ViewportUserLoggedIn.unknownTagHandler = unknownTagHandler;
  }

  public static ViewportUserLoggedIn parseFrom(byte[] inputData) throws IOException {
    return parseFields(new InputReader(inputData, unknownTagHandler));
  }

  public static ViewportUserLoggedIn parseFrom(InputStream inputData) throws IOException {
    return parseFields(new InputReader(inputData, unknownTagHandler));
  }

  /**
   * Parse a delimited object from an InputStream. This static method will create a DelimitedInputStream wrapped around <code>inputData</code>
   * @param inputData InputStream containing a delimited object
   * @return Instance of the object
   * @throws IOException if something went wrong while reading the stream
   */
  public static ViewportUserLoggedIn parseDelimitedFrom(InputStream inputData) throws IOException {
    // The size prefix is consumed first and DelimitedInputStream caps the reader at that many
    // bytes, leaving later data on the stream for the next read.
    int size = DelimitedSizeUtil.readDelimitedSize(inputData);
    return parseFields(new InputReader(new DelimitedInputStream(inputData, size), unknownTagHandler));
  }
}
