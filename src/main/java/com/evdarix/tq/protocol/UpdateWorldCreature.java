/*
 * Holds one update to a creature in the world, and converts it to and from the protocol buffer
 * wire format through the javame protobuf library. The id, latitude and longitude are required,
 * and build() throws if any of them is missing. The other six fields are optional, each with its
 * own has-flag, and the flags decide what toString, computeSize and writeFields include. Two of
 * the optional fields, state and bearing, are nested messages (WorldCreatureState and Bearing).
 * When parsing, parseFields sends each top-level field number to populateBuilderWithField. For a
 * nested field it builds a fresh InputReader over that field's raw bytes and fills the nested
 * builder through that type's own populateBuilderWithField.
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

public final class UpdateWorldCreature extends AbstractOutputWriter {

   /**
    * Shared by every parse in this class, including the inner readers created for state and
    * bearing, so replacing it changes how unknown tags are handled at both levels.
    */
   private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
   private static final int fieldNumberWorldCreatureId = 1;
   private static final int fieldNumberLatitude = 2;
   private static final int fieldNumberLongitude = 3;
   private static final int fieldNumberNewHp = 4;
   private static final int fieldNumberState = 5;
   private static final int fieldNumberBearing = 6;
   private static final int fieldNumberSpeed = 7;
   private static final int fieldNumberWalkTime = 8;
   private static final int fieldNumberEnemyId = 9;
   /**
    * The three required fields have no has-flag: the constructor refuses to build without them, so
    * they are always present.
    */
   private final long worldCreatureId;
   private final double latitude;
   private final double longitude;
   private final int newHp;
   /**
    * Each has-flag mirrors the builder's flag. When a flag is false, the value beside it keeps the
    * builder's default (0, or null for state and bearing), and getters return that default.
    */
   private final boolean hasNewHp;
   private final WorldCreatureState state;
   private final boolean hasState;
   private final Bearing bearing;
   private final boolean hasBearing;
   private final int speed;
   private final boolean hasSpeed;
   private final int walkTime;
   private final boolean hasWalkTime;
   private final int enemyId;
   private final boolean hasEnemyId;

   public static Builder newBuilder() {
      return new Builder();
   }

   private UpdateWorldCreature(Builder builder) {
      // A missing required field lists all three flags in the message. For example, a builder
      // given only latitude and longitude fails with " worldCreatureId:false latitude:true
      // longitude:true".
      if (!builder.hasWorldCreatureId || !builder.hasLatitude || !builder.hasLongitude) {
         throw new UninitializedMessageException(
               "Not all required fields were included (false = not included in message)" +
               ", " + " worldCreatureId:" + builder.hasWorldCreatureId +
               " latitude:" + builder.hasLatitude +
               " longitude:" + builder.hasLongitude);
      }

      worldCreatureId = builder.worldCreatureId;
      latitude = builder.latitude;
      longitude = builder.longitude;
      newHp = builder.newHp;
      hasNewHp = builder.hasNewHp;
      state = builder.state;
      hasState = builder.hasState;
      bearing = builder.bearing;
      hasBearing = builder.hasBearing;
      speed = builder.speed;
      hasSpeed = builder.hasSpeed;
      walkTime = builder.walkTime;
      hasWalkTime = builder.hasWalkTime;
      enemyId = builder.enemyId;
      hasEnemyId = builder.hasEnemyId;
   }

   public long getWorldCreatureId() {
      return worldCreatureId;
   }

   public double getLatitude() {
      return latitude;
   }

   public double getLongitude() {
      return longitude;
   }

   public int getNewHp() {
      return newHp;
   }

   public boolean hasNewHp() {
      return hasNewHp;
   }

   public WorldCreatureState getState() {
      return state;
   }

   public boolean hasState() {
      return hasState;
   }

   public Bearing getBearing() {
      return bearing;
   }

   public boolean hasBearing() {
      return hasBearing;
   }

   public int getSpeed() {
      return speed;
   }

   public boolean hasSpeed() {
      return hasSpeed;
   }

   public int getWalkTime() {
      return walkTime;
   }

   public boolean hasWalkTime() {
      return hasWalkTime;
   }

   public int getEnemyId() {
      return enemyId;
   }

   public boolean hasEnemyId() {
      return hasEnemyId;
   }

   /**
    * Required fields always appear. Optional fields appear only when their flag is set, so an
    * unset newHp is left out and not printed as 0.
    */
   public String toString() {
      String retValue = "";

      retValue += getClass().getName() + "(";
            retValue += "worldCreatureId = " + this.worldCreatureId + "   ";
            retValue += "latitude = " + this.latitude + "   ";
            retValue += "longitude = " + this.longitude + "   ";
            if (hasNewHp) {
            retValue += "newHp = " + this.newHp + "   ";
            }
            if (hasState) {
            retValue += "state = " + this.state + "   ";
            }
            if (hasBearing) {
            retValue += "bearing = " + this.bearing + "   ";
            }
            if (hasSpeed) {
            retValue += "speed = " + this.speed + "   ";
            }
            if (hasWalkTime) {
            retValue += "walkTime = " + this.walkTime + "   ";
            }
            if (hasEnemyId) {
            retValue += "enemyId = " + this.enemyId + "   ";
            }
      retValue += ")";
      return retValue;
   }

   /**
    * The order of the terms does not matter, because the sizes only add up. The nested fields 5
    * and 6 are counted in computeNestedMessageSize so that their own sizes are included.
    */
   public int computeSize() {
      int totalSize = 0;

      totalSize += ComputeSizeUtil.computeLongSize(fieldNumberWorldCreatureId, worldCreatureId);
      totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLatitude, latitude);
      totalSize += ComputeSizeUtil.computeDoubleSize(fieldNumberLongitude, longitude);
      
      if (hasNewHp) {
         totalSize += ComputeSizeUtil.computeIntSize(fieldNumberNewHp, newHp);
      }
      if (hasSpeed) {
         totalSize += ComputeSizeUtil.computeIntSize(fieldNumberSpeed, speed);
      }
      if (hasWalkTime) {
         totalSize += ComputeSizeUtil.computeIntSize(fieldNumberWalkTime, walkTime);
      }
      if (hasEnemyId) {
         totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEnemyId, enemyId);
      }
      totalSize += computeNestedMessageSize();

      return totalSize;
   }

   private int computeNestedMessageSize() {
      int messageSize = 0;

            if (hasState) {
               // state.computeSize() is passed in so the total covers both the nested message's
               // header and its body.
               messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberState, state.computeSize()); // Writing nested message
            }
            if (hasBearing) {
               messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberBearing, bearing.computeSize()); // Writing nested message
            }
      return messageSize;
   }

   /**
    * Fields are written in ascending field-number order, 1 to 9, with the nested messages in their
    * places at 5 and 6.
    */
   public void writeFields(OutputWriter output) throws IOException {
            output.writeLong(fieldNumberWorldCreatureId, worldCreatureId);
            output.writeDouble(fieldNumberLatitude, latitude);
            output.writeDouble(fieldNumberLongitude, longitude);
            
            if (hasNewHp) {
         output.writeInt(fieldNumberNewHp, newHp);
      }
            if (hasState) {
         // The header is given state.computeSize(), and the nested fields are written straight
         // after it. The length in the header therefore has to match what state.writeFields
         // produces.
         output.writeMessage(fieldNumberState, state.computeSize()); // Writing nested message
         state.writeFields(output); // Writing nested message fields
      }
            if (hasBearing) {
         // Bearing follows the same header-then-body order as state above.
         output.writeMessage(fieldNumberBearing, bearing.computeSize()); // Writing nested message
         bearing.writeFields(output); // Writing nested message fields
      }
            if (hasSpeed) {
         output.writeInt(fieldNumberSpeed, speed);
      }
            if (hasWalkTime) {
         output.writeInt(fieldNumberWalkTime, walkTime);
      }
            if (hasEnemyId) {
         output.writeInt(fieldNumberEnemyId, enemyId);
      }

      output.writeData();
   }

   static UpdateWorldCreature parseFields(InputReader input) throws IOException {

      int fieldNumber = getNextFieldNumber(input);
      Builder builder = UpdateWorldCreature.newBuilder();
      
      // Stops at the first field number that is not positive. Fields this class does not recognise
      // are skipped, not kept. If the id, latitude or longitude never arrived, build() throws
      // UninitializedMessageException.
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
    * Returns false only for numbers outside 1 to 9, and parseFields then skips that field's
    * content.
    */
   static boolean populateBuilderWithField(final InputReader input, final Builder builder, final int fieldNumber) throws IOException {
      boolean fieldFound = true;

      switch (fieldNumber) {
                              case fieldNumberWorldCreatureId:
            builder.setWorldCreatureId(input.readLong(fieldNumber));
            break;
            case fieldNumberLatitude:
            builder.setLatitude(input.readDouble(fieldNumber));
            break;
            case fieldNumberLongitude:
            builder.setLongitude(input.readDouble(fieldNumber));
            break;
            case fieldNumberNewHp:
            builder.setNewHp(input.readInt(fieldNumber));
            break;

      case fieldNumberState:
            // readMessages returns the raw byte array of each nested occurrence. Each array is
            // parsed on its own with a new InputReader.
            final Vector vcState = input.readMessages(fieldNumber); // Raw byte[] data of each nested WorldCreatureState
            for (int i = 0; i < vcState.size(); i++) {
               byte[] eachBinData = (byte[]) vcState.elementAt(i);
               WorldCreatureState.Builder builderState = WorldCreatureState.newBuilder();

               // Create new InputReader with nested message data
               InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

               // Read the nested fields until an unknown or end field is reached and populate the builder
               boolean boolState = true;
               int nestedFieldState;
               // Reads nested fields until WorldCreatureState.populateBuilderWithField returns
               // false. Nested fields after that point are not read into the builder.
               while (boolState) { // and populate the builder
                  nestedFieldState = getNextFieldNumber(innerInputReader);
                  boolState = WorldCreatureState.populateBuilderWithField(innerInputReader, builderState, nestedFieldState);
               }
               eachBinData = null;
               // Called once for each occurrence, so when the input holds two state entries, the
               // second one replaces the first and only the last one remains.
               builder.setState(builderState.build());
            }
            break;
            case fieldNumberBearing:
            final Vector vcBearing = input.readMessages(fieldNumber); // Raw byte[] data of each nested Bearing
            for (int i = 0; i < vcBearing.size(); i++) {
               byte[] eachBinData = (byte[]) vcBearing.elementAt(i);
               Bearing.Builder builderBearing = Bearing.newBuilder();

               // Create new InputReader with nested message data
               InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);

               // Read the nested fields until an unknown or end field is reached and populate the builder
               boolean boolBearing = true;
               int nestedFieldBearing;
               while (boolBearing) { // and populate the builder
                  nestedFieldBearing = getNextFieldNumber(innerInputReader);
                  // Works the same way as the state loop: it ends when Bearing's
                  // populateBuilderWithField returns false.
                  boolBearing = Bearing.populateBuilderWithField(innerInputReader, builderBearing, nestedFieldBearing);
               }
               eachBinData = null;
               // As with state, only the last Bearing occurrence read is kept.
               builder.setBearing(builderBearing.build());
            }
            break;
            case fieldNumberSpeed:
            builder.setSpeed(input.readInt(fieldNumber));
            break;
            case fieldNumberWalkTime:
            builder.setWalkTime(input.readInt(fieldNumber));
            break;
            case fieldNumberEnemyId:
            builder.setEnemyId(input.readInt(fieldNumber));
            break;

         // Unknown field: the caller skips its content
         default:
            fieldFound = false;
            break;
      }
      return fieldFound;
   }

   public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
      UpdateWorldCreature.unknownTagHandler = unknownTagHandler;
   }

   public static UpdateWorldCreature parseFrom(byte[] b) throws IOException {
      return parseFields(new InputReader(b, unknownTagHandler));
   }

   public static UpdateWorldCreature parseFrom(InputStream in) throws IOException {
      return parseFields(new InputReader(in, unknownTagHandler));
   }

   /**
    * Reads the length prefix and then limits the stream to that many bytes, so that bytes after
    * this message are left unread.
    */
   public static UpdateWorldCreature parseDelimitedFrom(InputStream is) throws IOException {
      final int size = DelimitedSizeUtil.readDelimitedSize(is);
      return parseFields(new InputReader(new DelimitedInputStream(is, size), unknownTagHandler));
   }

   /**
    * Each setter records its value and sets its has-flag. Calling a setter again replaces the
    * value, and no setter clears a flag once it is set. The constructor copies every value and
    * flag.
    */
   public static class Builder {
      private boolean hasWorldCreatureId = false;
      private long worldCreatureId;
      private boolean hasLatitude = false;
      private double latitude;
      private boolean hasLongitude = false;
      private double longitude;
      private boolean hasNewHp = false;
      private int newHp;
      private boolean hasState = false;
      private WorldCreatureState state;
      private boolean hasBearing = false;
      private Bearing bearing;
      private boolean hasSpeed = false;
      private int speed;
      private boolean hasWalkTime = false;
      private int walkTime;
      private boolean hasEnemyId = false;
      private int enemyId;

      private Builder() {
      }

      public Builder setWorldCreatureId(long worldCreatureId) {
         this.worldCreatureId = worldCreatureId;
         this.hasWorldCreatureId = true;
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

      public Builder setNewHp(int newHp) {
         this.newHp = newHp;
         this.hasNewHp = true;
         return this;
      }

      /**
       * Sets hasState even when state is null. With a null state, computeSize and writeFields
       * would then call methods on that null.
       */
      public Builder setState(WorldCreatureState state) {
         this.state = state;
         this.hasState = true;
         return this;
      }

      public Builder setBearing(Bearing bearing) {
         this.bearing = bearing;
         this.hasBearing = true;
         return this;
      }

      public Builder setSpeed(int speed) {
         this.speed = speed;
         this.hasSpeed = true;
         return this;
      }

      public Builder setWalkTime(int walkTime) {
         this.walkTime = walkTime;
         this.hasWalkTime = true;
         return this;
      }

      public Builder setEnemyId(int enemyId) {
         this.enemyId = enemyId;
         this.hasEnemyId = true;
         return this;
      }

      public UpdateWorldCreature build() {
         return new UpdateWorldCreature(this);
      }
   }

}
