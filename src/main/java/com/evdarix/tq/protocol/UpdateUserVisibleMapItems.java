/*
 * Holds one message that pairs a required user id with a list of item ids, and converts it to and
 * from the protocol buffer wire format through the javame protobuf library. To build one, call
 * newBuilder(), then the setters, then build(); build() throws if the user id was never set.
 * Writing calls computeSize() and writeFields(). Parsing runs parseFields, which reads field
 * numbers one at a time and passes each to populateBuilderWithField. All parses in this class
 * share the static unknownTagHandler.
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

public final class UpdateUserVisibleMapItems extends AbstractOutputWriter {

   /**
    * Every InputReader this class creates is given this handler, so setUnknownTagHandler only
    * affects parses that start after it is called.
    */
   private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
   private static final int fieldNumberUserId = 1;
   private static final int fieldNumberItemsIds = 2;
   private final int userId;
   /**
    * Holds Integer objects, one for each field-2 entry read or added, kept in the order they
    * arrived.
    */
   private final Vector itemsIds;

   public static Builder newBuilder() {
      return new Builder();
   }

   /**
    * Only userId is required, so a builder without it fails with text ending in " userId:false".
    * The builder's Vector is kept by reference, so elements added to the builder after build()
    * also show up in this message.
    */
   private UpdateUserVisibleMapItems(Builder builder) {
      if (!builder.hasUserId) {
         throw new UninitializedMessageException(
               "Not all required fields were included (false = not included in message)" +
               ", " + " userId:" + builder.hasUserId);
      }

      userId = builder.userId;
      itemsIds = builder.itemsIds;
   }

   public int getUserId() {
      return userId;
   }

   public Vector getItemsIds() {
      return itemsIds;
   }

   public String toString() {
      String retValue = "";

      retValue += getClass().getName() + "(";
            retValue += "userId = " + this.userId + "   ";
            retValue += "itemsIds = " + this.itemsIds + "   ";
      retValue += ")";
      return retValue;
   }

   public int computeSize() {
      int totalSize = 0;

      totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
      // The same constant 2 is passed to writeList in writeFields, so keep the two calls in step
      // or computeSize will stop matching the bytes written.
      totalSize += ComputeSizeUtil.computeListSize(fieldNumberItemsIds, 2, itemsIds); // Writing repeated or repeatedpacked field
      totalSize += computeNestedMessageSize();

      return totalSize;
   }

   /**
    * This message has no nested message fields, so the result is always 0.
    */
   private int computeNestedMessageSize() {
      int messageSize = 0;

      return messageSize;
   }

   public void writeFields(OutputWriter output) throws IOException {
            output.writeInt(fieldNumberUserId, userId);
            output.writeList(fieldNumberItemsIds, 2, itemsIds); 

      output.writeData();
   }

   static UpdateUserVisibleMapItems parseFields(InputReader input) throws IOException {

      int fieldNumber = getNextFieldNumber(input);
      Builder builder = UpdateUserVisibleMapItems.newBuilder();
      
      // The loop runs until the reader returns a field number that is not positive. If that
      // happens before field 1 has been read, build() throws. For example, input holding field 1 =
      // 7, field 2 = 3 and field 2 = 5 gives userId 7 and itemsIds [3, 5].
      while (fieldNumber > 0) {
         final boolean fieldFound = populateBuilderWithField(input, builder, fieldNumber);

         if (!fieldFound) { // Skip the content of an unknown field
            input.getPreviousTagDataTypeAndReadContent();
         }

         // Get next fieldNumber from InputReader
         fieldNumber = getNextFieldNumber(input);
      }
      return builder.build();
   }

   static int getNextFieldNumber(InputReader input) throws IOException {
      return input.getNextFieldNumber();
   }

   /**
    * Returns false only for field numbers other than 1 and 2; the caller then skips that field's
    * content so reading stays aligned.
    */
   static boolean populateBuilderWithField(final InputReader input, final Builder builder, final int fieldNumber) throws IOException {
      boolean fieldFound = true;

      switch (fieldNumber) {
                  case fieldNumberUserId:
            builder.setUserId(input.readInt(fieldNumber));
            break;

      case fieldNumberItemsIds:
            // Each occurrence appends one element instead of replacing the list, so repeated
            // entries build up in wire order.
            builder.addElementItemsIds(input.readInt(fieldNumber));
            break;

         // Unknown field: the caller skips its content
         default:
            fieldFound = false;
            break;
      }
      return fieldFound;
   }

   public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
      UpdateUserVisibleMapItems.unknownTagHandler = unknownTagHandler;
   }

   public static UpdateUserVisibleMapItems parseFrom(byte[] b) throws IOException {
      return parseFields(new InputReader(b, unknownTagHandler));
   }

   public static UpdateUserVisibleMapItems parseFrom(InputStream in) throws IOException {
      return parseFields(new InputReader(in, unknownTagHandler));
   }

   /**
    * Reads the length prefix first and caps the stream at that many bytes, so parsing stops at the
    * end of this message and not at the end of the stream.
    */
   public static UpdateUserVisibleMapItems parseDelimitedFrom(InputStream is) throws IOException {
      final int size = DelimitedSizeUtil.readDelimitedSize(is);
      return parseFields(new InputReader(new DelimitedInputStream(is, size), unknownTagHandler));
   }

   public static class Builder {
      private boolean hasUserId = false;
      private int userId;

      private boolean hasItemsIds = false;
      private Vector itemsIds = new Vector();

      private Builder() {
      }

      public Builder setUserId(int userId) {
         this.userId = userId;
         this.hasUserId = true;
         return this;
      }

      /**
       * Keeps the given Vector itself and drops any elements added before. Later calls to
       * addElementItemsIds then append to the caller's Vector.
       */
      public Builder setItemsIds(Vector itemsIds) {
         if (!this.hasItemsIds) {
            this.hasItemsIds = true;
         }
         
         this.itemsIds = itemsIds;
         return this;
      }
      
      public Builder addElementItemsIds(int element) {
         if (!this.hasItemsIds) {
            this.hasItemsIds = true;
         }
         // Each int is boxed as an Integer because a Vector holds objects only.
         itemsIds.addElement(new Integer(element));
         
         return this;
      }
      
      public UpdateUserVisibleMapItems build() {
         return new UpdateUserVisibleMapItems(this);
      }
   }

}
