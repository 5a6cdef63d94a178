/*
 * Carries a request to leave an arena as an immutable protobuf message with four required fields:
 * a session id, an arena id, a latitude and a longitude. The Builder records each value together
 * with a has-flag, and build fails unless all four are set. computeSize and writeFields encode the
 * fields in number order. parseFields decodes them back through populateBuilderWithField and skips
 * any field number it does not know.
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

public final class LeaveArenaRequest extends AbstractOutputWriter
{
   /** Field number definition */
   private static final int fieldNumberSessionId = 1;
   private static final int fieldNumberArenaId = 2;
   private static final int fieldNumberLatitude = 3;
   private static final int fieldNumberLongitude = 4;
   
   /** Data definition */
   private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
   private final long sessionId;
   private final int arenaId;
   private final double latitude;
   private final double longitude;

   public static Builder newBuilder()
   {
      return new Builder();
   }
   
   /**
    * Private constructor
    */
   private LeaveArenaRequest(Builder builder)
   {
      // All four fields are required; a builder missing only longitude throws with longitude:false
      // in the message.
      if (!builder.hasSessionId || !builder.hasArenaId || !builder.hasLatitude || !builder.hasLongitude) 
      {
         throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +  " sessionId:" + builder.hasSessionId+" arenaId:" + builder.hasArenaId+" latitude:" + builder.hasLatitude+" longitude:" + builder.hasLongitude);
      }
      sessionId = builder.sessionId;
      arenaId = builder.arenaId;
      latitude = builder.latitude;
      longitude = builder.longitude;
   }

   /**
    * Get method for the field sessionId
    */
   public long getSessionId()
   {
      return sessionId;
   }

   /**
    * Get method for the field arenaId
    */
   public int getArenaId()
   {
      return arenaId;
   }

   /**
    * Get method for the field latitude
    */
   public double getLatitude()
   {
      return latitude;
   }

   /**
    * Get method for the field longitude
    */
   public double getLongitude()
   {
      return longitude;
   }
   
   /**
    * Override method from Object
    */
   public String toString()
   {
      String retValue = "";
      retValue += getClass().getName() + "(";
      // Prints every field unconditionally since none are optional.
      retValue += "sessionId = "+sessionId + "   ";
      retValue += "arenaId = "+arenaId + "   ";
      retValue += "latitude = "+latitude + "   ";
      retValue += "longitude = "+longitude + "   ";
      return retValue + ")";
   }
   
   /**
    * Implementation from AbstractOutputWriter
    */
   public int computeSize()
   {
      int totalSize = 0;
      // Under protobuf encoding, sessionId 5 and arenaId 7 each take a tag byte plus a one-byte
      // varint, and each double takes a tag byte plus eight bytes, giving 2 + 2 + 9 + 9 = 22.
      totalSize += ComputeSizeUtil.computeLongSize(1, sessionId);
      totalSize += ComputeSizeUtil.computeIntSize(2, arenaId);
      totalSize += ComputeSizeUtil.computeDoubleSize(3, latitude);
      totalSize += ComputeSizeUtil.computeDoubleSize(4, longitude);
      totalSize += computeNestedMessageSize();
      return totalSize;
   }

   private int computeNestedMessageSize()
   {
      int messageSize = 0;
      // Always 0, because this message has no nested message fields.
      return messageSize;
   }
   
   /**
    * Implementation from AbstractOutputWriter
    */
   public void writeFields(OutputWriter outputWriter) throws IOException
   {
      // sessionId goes out as a long, matching readLong on the parsing side; writing it as an int
      // would not match.
      outputWriter.writeLong(1, sessionId);
      outputWriter.writeInt(2, arenaId);
      outputWriter.writeDouble(3, latitude);
      outputWriter.writeDouble(4, longitude);
      outputWriter.writeData();
   }
   
   /**
    * Loops until getNextFieldNumber returns zero or less. A repeated field keeps its last value,
    * and build throws if any required field was absent.
    */
   static LeaveArenaRequest parseFields(InputReader inputReader) throws IOException
   {
      // Get next field tag number
      int fieldNumber = getNextFieldNumber(inputReader);
      Builder builder = newBuilder();

      // Read each field
      while (fieldNumber > 0)
      {
         // If the field is unknown, read and discard its content
         if (!populateBuilderWithField(inputReader, builder, fieldNumber))
         {
            // Skips the unknown field's content so that the next tag can be read.
            inputReader.getPreviousTagDataTypeAndReadContent();
         }
         fieldNumber = getNextFieldNumber(inputReader);
      }

      // Build object and return
      return builder.build();
   }
   
   static int getNextFieldNumber(InputReader inputReader) throws IOException
   {
      return inputReader.getNextFieldNumber();
   }
   
   static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException
   {
      // Returns false only for numbers other than 1 to 4, which signals parseFields to skip the
      // content.
      boolean populated = true;
      switch (fieldNumber)
      {
         case fieldNumberSessionId:
         {
            builder.setSessionId(inputReader.readLong(fieldNumber));
            break;
         }
         case fieldNumberArenaId:
         {
            builder.setArenaId(inputReader.readInt(fieldNumber));
            break;
         }
         case fieldNumberLatitude:
         {
            builder.setLatitude(inputReader.readDouble(fieldNumber));
            break;
         }
         case fieldNumberLongitude:
         {
            builder.setLongitude(inputReader.readDouble(fieldNumber));
            break;
         }
         default:
         {
            populated = false;
         }
      }
      return populated;
   }
   
   public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler)
   {
      // Affects every later parse of this class because the handler is static.
      LeaveArenaRequest.unknownTagHandler = unknownTagHandler;
   }
   
   public static LeaveArenaRequest parseFrom(byte[] data) throws IOException
   {
      return parseFields(new InputReader(data, unknownTagHandler));
   }
   
   public static LeaveArenaRequest parseFrom(InputStream inputStream) throws IOException
   {
      return parseFields(new InputReader(inputStream, unknownTagHandler));
   }
   
   public static LeaveArenaRequest parseDelimitedFrom(InputStream inputStream) throws IOException
   {
      // Reads a length prefix, then parses only that many bytes, leaving any later data in the
      // stream for the next message.
      int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
      return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
   }
   
   /**
    * Builder class
    */
   public static class Builder
   {
      /**
       * The has-flags, not the values, decide completeness, so 0 or 0.0 set explicitly counts as
       * present.
       */
      private long sessionId;
      private boolean hasSessionId = false;
      private int arenaId;
      private boolean hasArenaId = false;
      private double latitude;
      private boolean hasLatitude = false;
      private double longitude;
      private boolean hasLongitude = false;

      private Builder()
      {
         super();
      }
      
      public Builder setSessionId(long sessionId)
      {
         this.sessionId = sessionId;
         hasSessionId = true;
         return this;
      }
      
      public Builder setArenaId(int arenaId)
      {
         this.arenaId = arenaId;
         hasArenaId = true;
         return this;
      }
      
      public Builder setLatitude(double latitude)
      {
         this.latitude = latitude;
         hasLatitude = true;
         return this;
      }
      
      public Builder setLongitude(double longitude)
      {
         this.longitude = longitude;
         hasLongitude = true;
         return this;
      }
      
      public LeaveArenaRequest build()
      {
         // Each call builds a fresh message from the current values and throws while any flag is
         // still false.
         return new LeaveArenaRequest(this);
      }
   }
}
