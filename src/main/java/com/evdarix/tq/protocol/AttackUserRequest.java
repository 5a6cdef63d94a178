/*
 * Holds an attack command as a protocol buffers message with final fields: four required values (a
 * session id, an attackee id, an AttackTarget and a weapon id) and an optional second AttackTarget
 * in field 5. Values are gathered in the nested Builder, whose build call checks the required ones
 * and copies them into a new message. Writing uses computeSize and writeFields, which must cover
 * the same fields with the same types. Reading goes from parseFrom or parseDelimitedFrom to
 * parseFields, which hands each tag to populateBuilderWithField; nested targets are decoded there
 * through AttackTarget's own field handler.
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

public final class AttackUserRequest extends AbstractOutputWriter
{
	private final long sessionId;
	/**
	 * The field-number constants are the tags on the wire, and reading, size counting and writing
	 * all use them, so changing one changes the wire format for all three.
	 */
	private static final int fieldNumberSessionId = 1;
	private final int attackeeId;
	private static final int fieldNumberAttackeeId = 2;
	private final AttackTarget attackTarget;
	private static final int fieldNumberAttackTarget = 3;
	private final long userWeaponId;
	private static final int fieldNumberUserWeaponId = 4;
	private final AttackTarget defenseTarget;
	private static final int fieldNumberDefenseTarget = 5;
	
	/**
	 * When false, defenseTarget is left at the builder's default of null, and size counting,
	 * writing and toString all skip field 5.
	 */
	private final boolean hasDefenseTarget;
	
	/**
	 * Static, so one handler serves every parse of this class, including the inner readers made
	 * for nested targets; setUnknownTagHandler changes it for all later parses.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	public static Builder newBuilder()
	{
		return new Builder();
	}
	
	private AttackUserRequest(Builder builder)
	{
		// Only the four required flags are checked, so a missing defenseTarget is allowed; input
		// lacking, for example, userWeaponId fails here with userWeaponId:false in the message.
		if (!builder.hasSessionId || !builder.hasAttackeeId || !builder.hasAttackTarget || !builder.hasUserWeaponId)
		{
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  "
					+ "sessionId:" + builder.hasSessionId + " " + "attackeeId:" + builder.hasAttackeeId + " " + "attackTarget:"
					+ builder.hasAttackTarget + " " + "userWeaponId:" + builder.hasUserWeaponId);
		}
		
		this.sessionId = builder.sessionId;
		this.attackeeId = builder.attackeeId;
		this.attackTarget = builder.attackTarget;
		this.userWeaponId = builder.userWeaponId;
		this.defenseTarget = builder.defenseTarget;
		this.hasDefenseTarget = builder.hasDefenseTarget;
	}
	
	public long getSessionId()
	{
		return sessionId;
	}
	
	public int getAttackeeId()
	{
		return attackeeId;
	}
	
	public AttackTarget getAttackTarget()
	{
		return attackTarget;
	}
	
	public long getUserWeaponId()
	{
		return userWeaponId;
	}
	
	/**
	 * Returns null unless hasDefenseTarget is true, so callers should check that flag first.
	 */
	public AttackTarget getDefenseTarget()
	{
		return defenseTarget;
	}
	
	public boolean hasDefenseTarget()
	{
		return hasDefenseTarget;
	}
	
	public String toString()
	{
		String retValue = "";
		
		retValue += this.getClass().getName() + "(";
		retValue += "sessionId = " + sessionId + "   ";
		retValue += "attackeeId = " + attackeeId + "   ";
		retValue += "attackTarget = " + attackTarget + "   ";
		retValue += "userWeaponId = " + userWeaponId + "   ";
		if (hasDefenseTarget)
		{
			retValue += "defenseTarget = " + defenseTarget + "   ";
		}
		retValue += ")";
		
		return retValue;
	}
	
	/**
	 * The result must equal the bytes writeFields emits, because, as writeFields shows for nested
	 * targets, a message's computeSize is what gets written as its length prefix.
	 */
	public int computeSize()
	{
		int totalSize = 0;
		
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberSessionId, sessionId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberAttackeeId, attackeeId);
		totalSize += ComputeSizeUtil.computeLongSize(fieldNumberUserWeaponId, userWeaponId);
		
		totalSize += computeNestedMessageSize();
		
		return totalSize;
	}
	
	private int computeNestedMessageSize()
	{
		int messageSize = 0;
		
		// Each nested target costs its tag, a length prefix and its own computeSize bytes;
		// attackTarget is required, so it is always counted.
		messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberAttackTarget, attackTarget.computeSize());
		
		if (hasDefenseTarget)
		{
			messageSize += ComputeSizeUtil.computeMessageSize(fieldNumberDefenseTarget, defenseTarget.computeSize());
		}
		
		return messageSize;
	}
	
	public void writeFields(OutputWriter output) throws IOException
	{
		output.writeLong(fieldNumberSessionId, sessionId);
		output.writeInt(fieldNumberAttackeeId, attackeeId);
		// A nested message goes out as tag and length first, then its fields, so its size must be
		// known before its body is written.
		output.writeMessage(fieldNumberAttackTarget, attackTarget.computeSize());
		attackTarget.writeFields(output);
		output.writeLong(fieldNumberUserWeaponId, userWeaponId);
		if (hasDefenseTarget)
		{
			output.writeMessage(fieldNumberDefenseTarget, defenseTarget.computeSize());
			defenseTarget.writeFields(output);
		}
		
		output.writeData();
	}
	
	static AttackUserRequest parseFields(InputReader input) throws IOException
	{
		// The loop stops when the next field number is zero or less, which marks end of input
		// here; empty input therefore goes straight to build and fails the required-field check.
		int nextFieldNumber = getNextFieldNumber(input);
		Builder builder = newBuilder();
		
		while (nextFieldNumber > 0)
		{
			boolean knownField = populateBuilderWithField(input, builder, nextFieldNumber);
			if (!knownField)
			{
				// Consumes the unknown field's content so the next getNextFieldNumber starts at
				// the following tag rather than inside this value.
				input.getPreviousTagDataTypeAndReadContent();
			}
			
			nextFieldNumber = getNextFieldNumber(input);
		}
		
		AttackUserRequest builtMessage = builder.build();
		return builtMessage;
	}
	
	static int getNextFieldNumber(InputReader input) throws IOException
	{
		return input.getNextFieldNumber();
	}
	
	static boolean populateBuilderWithField(InputReader input, Builder builder, int nextFieldNumber) throws IOException
	{
		boolean fieldFound = true;
		
		// A field that appears twice overwrites the earlier value, since the setters simply
		// assign.
		switch (nextFieldNumber)
		{
			case fieldNumberSessionId:
				builder.setSessionId(input.readLong(nextFieldNumber));
				break;
			case fieldNumberAttackeeId:
				builder.setAttackeeId(input.readInt(nextFieldNumber));
				break;
			case fieldNumberAttackTarget:
				// readMessages gives the raw bytes of each nested message under this tag; each is
				// decoded on its own reader, and because every one calls setAttackTarget, the last
				// element wins.
				Vector vcAttackTarget = input.readMessages(fieldNumberAttackTarget);
				for (int index = 0; index < vcAttackTarget.size(); index++)
				{
					byte[] eachBinData = (byte[]) vcAttackTarget.elementAt(index);
					AttackTarget.Builder builderAttackTarget = AttackTarget.newBuilder();
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
					boolean boolAttackTarget = true;
					int nestedFieldAttackTarget;
					// Read nested fields until the end of data or the first field the nested message does not know
					while (boolAttackTarget)
					{
						nestedFieldAttackTarget = getNextFieldNumber(innerInputReader);
						boolAttackTarget = AttackTarget.populateBuilderWithField(innerInputReader, builderAttackTarget, nestedFieldAttackTarget);
					}
					
					eachBinData = null;
					builder.setAttackTarget(builderAttackTarget.build());
				}
				
				break;
			case fieldNumberUserWeaponId:
				builder.setUserWeaponId(input.readLong(nextFieldNumber));
				break;
			case fieldNumberDefenseTarget:
				// Same decoding as field 3, but the result goes to setDefenseTarget, which also
				// sets hasDefenseTarget.
				Vector vcDefenseTarget = input.readMessages(fieldNumberDefenseTarget);
				for (int index = 0; index < vcDefenseTarget.size(); index++)
				{
					byte[] eachBinData = (byte[]) vcDefenseTarget.elementAt(index);
					AttackTarget.Builder builderDefenseTarget = AttackTarget.newBuilder();
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
					boolean boolDefenseTarget = true;
					int nestedFieldDefenseTarget;
					// Read nested fields until the end of data or the first field the nested message does not know
					while (boolDefenseTarget)
					{
						nestedFieldDefenseTarget = getNextFieldNumber(innerInputReader);
						boolDefenseTarget = AttackTarget.populateBuilderWithField(innerInputReader, builderDefenseTarget, nestedFieldDefenseTarget);
					}
					
					eachBinData = null;
					builder.setDefenseTarget(builderDefenseTarget.build());
				}
				
				break;
			default:
				// Returning false makes parseFields skip this field's content.
				fieldFound = false;
		}
		
		return fieldFound;
	}
	
	public static void setUnknownTagHandler(UnknownTagHandler handler)
	{
		unknownTagHandler = handler;
	}
	
	public static AttackUserRequest parseFrom(byte[] data) throws IOException
	{
		InputReader input = new InputReader(data, unknownTagHandler);
		AttackUserRequest result = parseFields(input);
		return result;
	}
	
	public static AttackUserRequest parseFrom(InputStream inputStream) throws IOException
	{
		InputReader input = new InputReader(inputStream, unknownTagHandler);
		AttackUserRequest result = parseFields(input);
		return result;
	}
	
	/**
	 * Reads a length prefix first and caps the stream at that many bytes, so parsing ends at this
	 * message's end and leaves any later data in inputStream.
	 */
	public static AttackUserRequest parseDelimitedFrom(InputStream inputStream) throws IOException
	{
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		DelimitedInputStream delimitedInputStream = new DelimitedInputStream(inputStream, limit);
		InputReader input = new InputReader(delimitedInputStream, unknownTagHandler);
		AttackUserRequest result = parseFields(input);
		return result;
	}
	
	/**
	 * Each setter stores the value and sets a has-flag, and build reads the flags, so a value of 0
	 * that was set still counts as present.
	 */
	public static class Builder
	{
		private long sessionId;
		private boolean hasSessionId = false;
		
		private int attackeeId;
		private boolean hasAttackeeId = false;
		
		private AttackTarget attackTarget;
		private boolean hasAttackTarget = false;
		
		private long userWeaponId;
		private boolean hasUserWeaponId = false;
		
		private AttackTarget defenseTarget;
		private boolean hasDefenseTarget = false;
		
		private Builder()
		{
		}
		
		public Builder setSessionId(long sessionId)
		{
			this.sessionId = sessionId;
			this.hasSessionId = true;
			return this;
		}
		
		public Builder setAttackeeId(int attackeeId)
		{
			this.attackeeId = attackeeId;
			this.hasAttackeeId = true;
			return this;
		}
		
		public Builder setAttackTarget(AttackTarget attackTarget)
		{
			this.attackTarget = attackTarget;
			this.hasAttackTarget = true;
			return this;
		}
		
		public Builder setUserWeaponId(long userWeaponId)
		{
			this.userWeaponId = userWeaponId;
			this.hasUserWeaponId = true;
			return this;
		}
		
		public Builder setDefenseTarget(AttackTarget defenseTarget)
		{
			this.defenseTarget = defenseTarget;
			this.hasDefenseTarget = true;
			return this;
		}
		
		public AttackUserRequest build()
		{
			return new AttackUserRequest(this);
		}
	}
}
