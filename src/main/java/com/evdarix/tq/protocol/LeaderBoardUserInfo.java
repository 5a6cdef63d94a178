/*
 * Holds one leaderboard entry as an immutable protobuf message with six required fields: a user
 * id, a name, a level, a victory count, and nested RaceType and Gender messages. Values are
 * collected in the Builder and copied into final fields only once all six have been set. Encoding
 * goes through computeSize and writeFields, which emit each nested message as a length followed by
 * its own fields. Decoding enters through parseFrom or parseDelimitedFrom. These wrap the input in
 * an InputReader that uses the shared static unknownTagHandler and pass it to parseFields, which
 * feeds each field to populateBuilderWithField and builds at the end.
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

public final class LeaderBoardUserInfo extends AbstractOutputWriter
{
   /** Field number definition */
   private static final int fieldNumberUserId = 1;
   private static final int fieldNumberUserName = 2;
   private static final int fieldNumberRaceType = 3;
   private static final int fieldNumberGender = 4;
   private static final int fieldNumberLevel = 5;
   private static final int fieldNumberVictoriesCount = 6;
   
   /** Data definition */
   private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
   private final int userId;
   private final String userName;
   private final com.evdarix.tq.protocol.RaceType raceType;
   private final com.evdarix.tq.protocol.Gender gender;
   private final int level;
   private final int victoriesCount;

   public static Builder newBuilder()
   {
      return new Builder();
   }
   
   /**
    * Private constructor
    */
   private LeaderBoardUserInfo(Builder builder)
   {
      // Any missing required field fails the build, and the message lists every has-flag, so a
      // builder lacking only gender reports gender:false and true for the other five.
      if (!builder.hasUserId || !builder.hasUserName || !builder.hasRaceType || !builder.hasGender || !builder.hasLevel || !builder.hasVictoriesCount) 
      {
         throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +  " userId:" + builder.hasUserId+" userName:" + builder.hasUserName+" raceType:" + builder.hasRaceType+" gender:" + builder.hasGender+" level:" + builder.hasLevel+" victoriesCount:" + builder.hasVictoriesCount);
      }
      userId = builder.userId;
      userName = builder.userName;
      raceType = builder.raceType;
      gender = builder.gender;
      level = builder.level;
      victoriesCount = builder.victoriesCount;
   }

   /**
    * Get method for the field userId
    */
   public int getUserId()
   {
      return userId;
   }

   /**
    * Get method for the field userName
    */
   public String getUserName()
   {
      return userName;
   }

   /**
    * Get method for the field raceType
    */
   public com.evdarix.tq.protocol.RaceType getRaceType()
   {
      return raceType;
   }

   /**
    * Get method for the field gender
    */
   public com.evdarix.tq.protocol.Gender getGender()
   {
      return gender;
   }

   /**
    * Get method for the field level
    */
   public int getLevel()
   {
      return level;
   }

   /**
    * Get method for the field victoriesCount
    */
   public int getVictoriesCount()
   {
      return victoriesCount;
   }
   
   /**
    * Override method from Object
    */
   public String toString()
   {
      String retValue = "";
      // Prints all six fields unconditionally because all are required; the nested messages appear
      // through their own toString.
      retValue += getClass().getName() + "(";
      retValue += "userId = "+userId + "   ";
      retValue += "userName = "+userName + "   ";
      retValue += "raceType = "+raceType + "   ";
      retValue += "gender = "+gender + "   ";
      retValue += "level = "+level + "   ";
      retValue += "victoriesCount = "+victoriesCount + "   ";
      return retValue + ")";
   }
   
   /**
    * Implementation from AbstractOutputWriter
    */
   public int computeSize()
   {
      // Sums the encoded size of each scalar field; for example a userName of "Ann" adds one tag
      // byte, one length byte and three bytes of text. Nested messages are added separately so
      // that their length prefixes are counted.
      int totalSize = 0;
      totalSize += ComputeSizeUtil.computeIntSize(1, userId);
      totalSize += ComputeSizeUtil.computeStringSize(2, userName);
      totalSize += ComputeSizeUtil.computeIntSize(5, level);
      totalSize += ComputeSizeUtil.computeIntSize(6, victoriesCount);
      totalSize += computeNestedMessageSize();
      return totalSize;
   }

   private int computeNestedMessageSize()
   {
      int messageSize = 0;
      // Each nested message counts as tag plus length prefix plus body, with the body size taken
      // from the nested object's own computeSize.
      messageSize += ComputeSizeUtil.computeMessageSize(3, raceType.computeSize());
      messageSize += ComputeSizeUtil.computeMessageSize(4, gender.computeSize());
      return messageSize;
   }
   
   /**
    * Implementation from AbstractOutputWriter
    */
   public void writeFields(OutputWriter outputWriter) throws IOException
   {
      // Fields are written in ascending number order, 1 through 6.
      outputWriter.writeInt(1, userId);
      outputWriter.writeString(2, userName);
      // A nested message is written as its size followed by its fields through the same writer, so
      // the size passed here must match what raceType.writeFields then emits.
      outputWriter.writeMessage(3, raceType.computeSize());
      raceType.writeFields(outputWriter);
      outputWriter.writeMessage(4, gender.computeSize());
      gender.writeFields(outputWriter);
      outputWriter.writeInt(5, level);
      outputWriter.writeInt(6, victoriesCount);
      // Runs only after all six fields have been passed to the writer.
      outputWriter.writeData();
   }
   
   /**
    * Reads field numbers until getNextFieldNumber yields zero or less, then builds. The build
    * throws UninitializedMessageException if any of the six required fields never appeared. A
    * field seen twice keeps its last value, because each setter overwrites the previous one.
    */
   static LeaderBoardUserInfo parseFields(InputReader inputReader) throws IOException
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
            // Consumes the unrecognised field's content so that the next read starts at the
            // following tag.
            inputReader.getPreviousTagDataTypeAndReadContent();
         }
         fieldNumber = getNextFieldNumber(inputReader);
      }

      // Build object and return
      return builder.build();
   }
   
   /**
    * Also used by the nested RaceType and Gender loops, each reading from its own inner reader.
    */
   static int getNextFieldNumber(InputReader inputReader) throws IOException
   {
      return inputReader.getNextFieldNumber();
   }
   
   /**
    * Returns false only for field numbers outside 1 to 6, leaving the caller to skip that field's
    * content; a matched field is read with the reader call its declared type needs.
    */
   static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException
   {
      boolean populated = true;
      switch (fieldNumber)
      {
         case fieldNumberUserId:
         {
            builder.setUserId(inputReader.readInt(fieldNumber));
            break;
         }
         case fieldNumberUserName:
         {
            builder.setUserName(inputReader.readString(fieldNumber));
            break;
         }
         case fieldNumberRaceType:
         {
            // Get all message bytes and generate the model object for each
            Vector vcRaceType = inputReader.readMessages(fieldNumber);
            for (int i = 0; i < vcRaceType.size(); i++)
            {
               byte[] eachBinData = (byte[])vcRaceType.elementAt(i);
               RaceType.Builder builderRaceType = RaceType.newBuilder();
               InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
               int nestedField = 0;
               boolean fieldPopulated = true;
               
               // Parse the message as the other fields
               while(fieldPopulated)
               {
                  nestedField = getNextFieldNumber(innerInputReader);
                  fieldPopulated = RaceType.populateBuilderWithField(innerInputReader, builderRaceType, nestedField);
               }
               eachBinData = null;
               
               // Set the message on the builder
               builder.setRaceType(builderRaceType.build());
            }
            break;
         }
         case fieldNumberGender:
         {
            // Get all message bytes and generate the model object for each
            Vector vcGender = inputReader.readMessages(fieldNumber);
            for (int i = 0; i < vcGender.size(); i++)
            {
               byte[] eachBinData = (byte[])vcGender.elementAt(i);
               Gender.Builder builderGender = Gender.newBuilder();
               InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
               int nestedField = 0;
               boolean fieldPopulated = true;
               
               // Parse the message as the other fields
               while(fieldPopulated)
               {
                  nestedField = getNextFieldNumber(innerInputReader);
                  fieldPopulated = Gender.populateBuilderWithField(innerInputReader, builderGender, nestedField);
               }
               eachBinData = null;
               
               // Set the message on the builder
               builder.setGender(builderGender.build());
            }
            break;
         }
         case fieldNumberLevel:
         {
            builder.setLevel(inputReader.readInt(fieldNumber));
            break;
         }
         case fieldNumberVictoriesCount:
         {
            builder.setVictoriesCount(inputReader.readInt(fieldNumber));
            break;
         }
         default:
         {
            // Tells parseFields that the field was not consumed, so it must skip the content
            // itself.
            populated = false;
         }
      }
      return populated;
   }
   
   public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler)
   {
      // Because the handler is static, the change affects every later parse of this class.
      LeaderBoardUserInfo.unknownTagHandler = unknownTagHandler;
   }
   
   public static LeaderBoardUserInfo parseFrom(byte[] data) throws IOException
   {
      return parseFields(new InputReader(data, unknownTagHandler));
   }
   
   public static LeaderBoardUserInfo parseFrom(InputStream inputStream) throws IOException
   {
      return parseFields(new InputReader(inputStream, unknownTagHandler));
   }
   
   public static LeaderBoardUserInfo parseDelimitedFrom(InputStream inputStream) throws IOException
   {
      // Reads the length prefix first, then limits the reader to exactly that many bytes, so
      // parsing stops at the end of this message and leaves any following data in the stream.
      int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
      return parseFields(new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler));
   }
   
   /**
    * Builder class
    */
   public static class Builder
   {
      /**
       * Each value is paired with a has-flag set by its setter; the outer constructor checks the
       * flags rather than the values, so a field explicitly set to 0 still counts as present.
       */
      private int userId;
      private boolean hasUserId = false;
      private String userName;
      private boolean hasUserName = false;
      private com.evdarix.tq.protocol.RaceType raceType;
      private boolean hasRaceType = false;
      private com.evdarix.tq.protocol.Gender gender;
      private boolean hasGender = false;
      private int level;
      private boolean hasLevel = false;
      private int victoriesCount;
      private boolean hasVictoriesCount = false;

      private Builder()
      {
         super();
      }
      
      public Builder setUserId(int userId)
      {
         this.userId = userId;
         hasUserId = true;
         return this;
      }
      
      public Builder setUserName(String userName)
      {
         this.userName = userName;
         hasUserName = true;
         return this;
      }
      
      public Builder setRaceType(com.evdarix.tq.protocol.RaceType raceType)
      {
         this.raceType = raceType;
         hasRaceType = true;
         return this;
      }
      
      public Builder setGender(com.evdarix.tq.protocol.Gender gender)
      {
         this.gender = gender;
         hasGender = true;
         return this;
      }
      
      public Builder setLevel(int level)
      {
         this.level = level;
         hasLevel = true;
         return this;
      }
      
      public Builder setVictoriesCount(int victoriesCount)
      {
         this.victoriesCount = victoriesCount;
         hasVictoriesCount = true;
         return this;
      }
      
      public LeaderBoardUserInfo build()
      {
         // Can be called repeatedly; each call makes a new message from the current values and
         // throws if a required field is still unset.
         return new LeaderBoardUserInfo(this);
      }
   }
}
