/*
 * Carries the reply to a leave-arena request: a required arena id and success flag, plus an
 * optional error text, latitude and longitude. Each optional value travels with a has-flag copied
 * from the Builder. toString, computeSize and writeFields include an optional field only when its
 * flag is set. Parsing accepts fields in any order through populateBuilderWithField and skips
 * unknown ones. The final build fails only when the arena id or the success flag is missing.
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

public final class LeaveArenaResponse extends AbstractOutputWriter
{
   /** Field number definition */
   private static final int fieldNumberArenaId = 1;
   private static final int fieldNumberSuccess = 2;
   private static final int fieldNumberError = 3;
   private static final int fieldNumberLatitude = 4;
   private static final int fieldNumberLongitude = 5;
   
   /** Data definition */
   private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
   private final int arenaId;
   private final boolean success;
   private final String error;
   /**
    * Kept alongside each optional value so that absence can be told apart from a default value.
    */
   private final boolean hasError;
   private final double latitude;
   private final boolean hasLatitude;
   private final double longitude;
   private final boolean hasLongitude;

   public static Builder newBuilder()
   {
      return new Builder();
   }
   
   /**
    * Private constructor
    */
   private LeaveArenaResponse(Builder builder)
   {
      // Only arenaId and success are checked; a builder holding just those two builds fine, and
      // hasError(), hasLatitude() and hasLongitude() then return false.
      if (!builder.hasArenaId || !builder.hasSuccess) 
      {
         throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +  " arenaId:" + builder.hasArenaId+" success:" + builder.hasSuccess);
      }
      arenaId = builder.arenaId;
      success = builder.success;
      // Values and flags are copied together, so an unset latitude reads as 0.0 with hasLatitude()
      // false, and an unset error reads as null.
      error = builder.error;
      hasError = builder.hasError;
      latitude = builder.latitude;
      hasLatitude = builder.hasLatitude;
      longitude = builder.longitude;
      hasLongitude = builder.hasLongitude;
   }

   /**
    * Get method for the field arenaId
    */
   public int getArenaId()
   {
      return arenaId;
   }

   /**
    * Get method for the field success
    */
   public boolean getSuccess()
   {
      return success;
   }

   /**
    * Get method for the field error
    */
   public String getError()
   {
      // Returns null when error was never set, so callers should check hasError first.
      return error;
   }

   /**
    * Returns true if optional field error has been set
    */
   public boolean hasError()
   {
      return hasError;
   }

   /**
    * Get method for the field latitude
    */
   public double getLatitude()
   {
      // Returns 0.0 when latitude was never set; hasLatitude distinguishes that from a real 0.0.
      return latitude;
   }

   /**
    * Returns true if optional field latitude has been set
    */
   public boolean hasLatitude()
   {
      return hasLatitude;
   }

   /**
    * Get method for the field longitude
    */
   public double getLongitude()
   {
      return longitude;
   }

   /**
    * Returns true if optional field longitude has been set
    */
   public boolean hasLongitude()
   {
      return hasLongitude;
   }
   
   /**
    * Override method from Object
    */
   public String toString()
   {
      String retValue = "";
      retValue += getClass().getName() + "(";
      retValue += "arenaId = "+arenaId + "   ";
      retValue += "success = "+success + "   ";
      // Optional fields appear only when present, so a reply with no coordinates ends its text
      // after the error, or after success if there is no error either.
      if (hasError) 
      {
         retValue += "error = "+error + "   ";
      }
      if (hasLatitude) 
      {
         retValue += "latitude = "+latitude + "   ";
      }
      if (hasLongitude) 
      {
         retValue += "longitude = "+longitude + "   ";
      }
      return retValue + ")";
   }
   
   /**
    * Implementation from AbstractOutputWriter
    */
   public int computeSize()
   {
      int totalSize = 0;
      // Optional fields add their size only when set; with only arenaId 3 and success true the
      // total is 2 + 2 = 4 bytes, and setting latitude adds another 9.
      totalSize += ComputeSizeUtil.computeIntSize(1, arenaId);
      totalSize += ComputeSizeUtil.computeBooleanSize(2, success);
      if (hasError) 
      {
         totalSize += ComputeSizeUtil.computeStringSize(3, error);
      }
      if (hasLatitude) 
      {
         totalSize += ComputeSizeUtil.computeDoubleSize(4, latitude);
      }
      if (hasLongitude) 
      {
         totalSize += ComputeSizeUtil.computeDoubleSize(5, longitude);
      }
      totalSize += computeNestedMessageSize();
      return totalSize;
   }

   private int computeNestedMessageSize()
   {
      int messageSize = 0;
      return messageSize;
   }
   
   /**
    * Implementation from AbstractOutputWriter
    */
   public void writeFields(OutputWriter outputWriter) throws IOException
   {
      // Writes exactly the fields computeSize counted, in number order, so the computed size and
      // the written bytes agree.
      outputWriter.writeInt(1, arenaId);
      outputWriter.writeBoolean(2, success);
      if (hasError) 
      {
         outputWriter.writeString(3, error);
      }
      if (hasLatitude) 
      {
         outputWriter.writeDouble(4, latitude);
      }
      if (hasLongitude) 
      {
         outputWriter.writeDouble(5, longitude);
      }
      outputWriter.writeData();
   }
   
   /**
    * Loops until getNextFieldNumber returns zero or less. A field seen twice keeps its last value,
    * and build throws only if arenaId or success never arrived.
    */
   static LeaveArenaResponse parseFields(InputReader inputReader) throws IOException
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
            // Consumes the unknown field's content so that the next tag read starts in the right
            // place.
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
   
   /**
    * Returns false only for numbers other than 1 to 5; each matched optional field gets its
    * has-flag through its setter.
    */
   static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException
   {
      boolean populated = true;
      switch (fieldNumber)
      {
         case fieldNumberArenaId:
         {
            builder.setArenaId(inputReader.readInt(fieldNumber));
            break;
         }
         case fieldNumberSuccess:
         {
            builder.setSuccess(inputReader.readBoolean(fieldNumber));
            break;
         }
         case fieldNumberError:
         {
            builder.setError(inputReader.readString(fieldNumber));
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
      // Because the handler is static, the change applies to every later parse of this class.
      LeaveArenaResponse.unknownTagHandler = unknownTagHandler;
   }
   
   public static LeaveArenaResponse parseFrom(byte[] data) throws IOException
   {
      return parseFields(new InputReader(data, unknownTagHandler));
   }
   
   public static LeaveArenaResponse parseFrom(InputStream inputStream) throws IOException
   {
      return parseFields(new InputReader(inputStream, unknownTagHandler));
   }
   
   public static LeaveArenaResponse parseDelimitedFrom(InputStream inputStream) throws IOException
   {
      // Reads the length prefix first and limits parsing to that many bytes, leaving anything
      // after it in the stream.
      int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
      return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
   }
   
   /**
    * Builder class
    */
   public static class Builder
   {
      /**
       * Each value has a has-flag set by its setter; the required flags gate build, and the
       * optional ones are copied into the message.
       */
      private int arenaId;
      private boolean hasArenaId = false;
      private boolean success;
      private boolean hasSuccess = false;
      private String error;
      private boolean hasError = false;
      private double latitude;
      private boolean hasLatitude = false;
      private double longitude;
      private boolean hasLongitude = false;

      private Builder()
      {
         super();
      }
      
      public Builder setArenaId(int arenaId)
      {
         this.arenaId = arenaId;
         hasArenaId = true;
         return this;
      }
      
      public Builder setSuccess(boolean success)
      {
         this.success = success;
         hasSuccess = true;
         return this;
      }
      
      public Builder setError(String error)
      {
         this.error = error;
         hasError = true;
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
      
      public LeaveArenaResponse build()
      {
         // Each call creates a new message from the current values; optional fields left unset
         // stay absent in it.
         return new LeaveArenaResponse(this);
      }
   }
}
