/*
 * Holds a reply carrying six required ints (userId, gold, gems, xp, hp, ep), a repeated list of
 * nested UserExInfoItem messages and an optional hasWeapon flag, and converts it to and from the
 * protobuf wire format through the javame library. Values are gathered in Builder, whose presence
 * flags the private constructor checks, so build() is the only way to get an instance and it fails
 * unless all six ints were set. computeSize and writeFields cover the same fields, while
 * parseFields reads tags one by one into a fresh Builder via populateBuilderWithField and ends
 * with build(). The static unknownTagHandler is shared by every parse entry point and by the inner
 * readers that decode each item.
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

public final class GetUserExInfoWithItemsResponse extends AbstractOutputWriter 
{
	private static final int fieldNumberUserId = 1;
	private static final int fieldNumberGold = 2;
	private static final int fieldNumberGems = 3;
	private static final int fieldNumberXp = 4;
	private static final int fieldNumberHp = 5;
	private static final int fieldNumberEp = 6;
	/**
	 * Numbered 8 though declared before items (7); writeFields still emits items first, so output
	 * stays in ascending field-number order.
	 */
	private static final int fieldNumberHasWeapon = 8;
	private static final int fieldNumberItems = 7;
		
	/**
	 * Static and replaceable through setUnknownTagHandler, so a change affects every later parse
	 * of this class, including the readers built for nested items.
	 */
	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
	
	private final int userId;
	private final int gold;
	private final int gems;
	private final int xp;
	private final int hp;
	private final int ep;
	private final Vector items;
	private final boolean hasWeapon;
	/**
	 * Presence flag for the optional hasWeapon: when false, hasWeapon holds the default false and
	 * is left out of toString, computeSize and writeFields.
	 */
	private final boolean hasHasWeapon;
	
	public static Builder newBuilder() 
	{
		return new Builder();
	}

	
	public static class Builder 
	{
		private boolean hasUserId = false;
		private int userId;
	
		private boolean hasGold = false;
		private int gold;
	
		private boolean hasGems = false;
		private int gems;
	
		private boolean hasXp = false;
		private int xp;
	
		private boolean hasHp = false;
		private int hp;
	
		private boolean hasEp = false;
		private int ep;
	
		/**
		 * Starts as an empty Vector, so a message built without touching items returns an empty
		 * Vector from getItems.
		 */
		private Vector items = new Vector();
		private boolean hasItems = false;

		private boolean hasHasWeapon = false;
		private boolean hasWeapon;

		private Builder() 
		{
		}

		public Builder setUserId(int userId)
		{
			this.userId = userId;
			hasUserId = true;

			return this;
		}

		public Builder setGold(int gold)
		{
			this.gold = gold;
			hasGold = true;

			return this;
		}

		public Builder setGems(int gems)
		{
			this.gems = gems;
			hasGems = true;

			return this;
		}

		public Builder setXp(int xp)
		{
			this.xp = xp;
			hasXp = true;

			return this;
		}

		public Builder setHp(int hp)
		{
			this.hp = hp;
			hasHp = true;

			return this;
		}

		public Builder setEp(int ep)
		{
			this.ep = ep;
			hasEp = true;

			return this;
		}

		/**
		 * Stores the caller's Vector itself, not a copy, so later addElementItems calls append to
		 * that same Vector.
		 */
		public Builder setItems(Vector items)
		{
			if (!hasItems) 
			{
				hasItems = true;
			}
			this.items = items;

			return this;
		}

		/**
		 * Appends to whatever Vector the builder holds; parseFields calls this once per decoded
		 * item, so items from repeated field-7 entries accumulate in arrival order.
		 */
		public Builder addElementItems(UserExInfoItem element)
		{
			if (!hasItems) 
			{
				hasItems = true;
			}
			this.items.addElement(element);

			return this;
		}

		public Builder setHasWeapon(boolean hasWeapon)
		{
			this.hasWeapon = hasWeapon;
			hasHasWeapon = true;

			return this;
		}
		
		/**
		 * Throws UninitializedMessageException from the constructor when any required int is
		 * unset; the list and hasWeapon may be left out.
		 */
		public GetUserExInfoWithItemsResponse build()
		{
			return new GetUserExInfoWithItemsResponse(this);
		}
	}
	
	private GetUserExInfoWithItemsResponse(Builder builder) 
	{
		// Only the six ints are checked. Example: setting just userId and gold gives a message
		// ending "userId:true gold:true gems:false xp:false hp:false ep:false".
		if (!builder.hasUserId || !builder.hasGold || !builder.hasGems || !builder.hasXp || !builder.hasHp || !builder.hasEp) 
		{
			throw new UninitializedMessageException("Not all required fields were included (false = not included in message),  " +
					 "userId:" + builder.hasUserId + " " +
					 "gold:" + builder.hasGold + " " +
					 "gems:" + builder.hasGems + " " +
					 "xp:" + builder.hasXp + " " +
					 "hp:" + builder.hasHp + " " +
					 "ep:" + builder.hasEp);
			
		}
		
		userId = builder.userId;
		gold = builder.gold;
		gems = builder.gems;
		xp = builder.xp;
		hp = builder.hp;
		ep = builder.ep;
		// The Vector is shared with the builder, so adding through that builder after build() also
		// changes this message.
		items = builder.items;
		hasWeapon = builder.hasWeapon;
		hasHasWeapon = builder.hasHasWeapon;
	}

	public int getUserId()
	{
		return userId;
	}

	public int getGold()
	{
		return gold;
	}

	public int getGems()
	{
		return gems;
	}

	public int getXp()
	{
		return xp;
	}

	public int getHp()
	{
		return hp;
	}

	public int getEp()
	{
		return ep;
	}

	/**
	 * Returns the message's own Vector of UserExInfoItem; changing it changes what computeSize and
	 * writeFields later see.
	 */
	public Vector getItems()
	{
		return items;
	}

	/**
	 * Reads false when the flag was never set; use hasHasWeapon to tell that apart from an
	 * explicit false.
	 */
	public boolean getHasWeapon()
	{
		return hasWeapon;
	}

	public boolean hasHasWeapon()
	{
		return hasHasWeapon;
	}

    public String toString() 
    {
       	String retValue = "";
		
        retValue += getClass().getName() + "(";
        
       	retValue += "userId = " + userId + "   ";
       	retValue += "gold = " + gold + "   ";
       	retValue += "gems = " + gems + "   ";
       	retValue += "xp = " + xp + "   ";
       	retValue += "hp = " + hp + "   ";
       	retValue += "ep = " + ep + "   ";
       	retValue += "items = " + items + "   ";
       	if (hasHasWeapon) 
       	{
			retValue += "hasWeapon = " + hasWeapon + "   ";
		}
        
        retValue += ")";
        
        return retValue;
    }
	
	/**
	 * The required ints are always counted, even when zero; the flag only when present, and the
	 * items list through computeNestedMessageSize.
	 */
	public int computeSize() 
	{
		int totalSize = 0;

		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberUserId, userId);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGold, gold);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGems, gems);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberXp, xp);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberHp, hp);
		totalSize += ComputeSizeUtil.computeIntSize(fieldNumberEp, ep);
		
		
		if (hasHasWeapon) 
		{
			totalSize += ComputeSizeUtil.computeBooleanSize(fieldNumberHasWeapon, hasWeapon);
		}
				
		totalSize += computeNestedMessageSize();
		
		return totalSize;
	}
	
	private int computeNestedMessageSize() 
	{
		int messageSize = 0;
		
		// Uses the same fieldNumberItems and 8 that writeFields passes to writeList, so the size
		// matches what is written.
		messageSize += ComputeSizeUtil.computeListSize(fieldNumberItems, 8, items);
		
		return messageSize;
	}
	
	/**
	 * Writes ints 1 to 6, then the list under 7, then the flag under 8 if present, mirroring the
	 * terms summed in computeSize; writeData comes after every field.
	 */
	public void writeFields(OutputWriter writer) throws IOException 
	{
		writer.writeInt(fieldNumberUserId, userId);
		writer.writeInt(fieldNumberGold, gold);
		writer.writeInt(fieldNumberGems, gems);
		writer.writeInt(fieldNumberXp, xp);
		writer.writeInt(fieldNumberHp, hp);
		writer.writeInt(fieldNumberEp, ep);
		
		writer.writeList(fieldNumberItems, 8, items);

		if (hasHasWeapon) 
		{
			writer.writeBoolean(fieldNumberHasWeapon, hasWeapon);
		}
		
		writer.writeData();
	}
	
	/**
	 * Reads tags while getNextFieldNumber returns a positive number; a repeated scalar field keeps
	 * its last value, and build() throws if the input lacked any of the six required ints.
	 */
	static GetUserExInfoWithItemsResponse parseFields(InputReader reader) throws IOException 
	{
		boolean done = true;
		int fieldNumber;
		Builder builder = newBuilder();
		
		fieldNumber = getNextFieldNumber(reader);
		
		while (fieldNumber > 0) 
		{
			done = populateBuilderWithField(reader, builder, fieldNumber);
			if (!done) 
			{
				// Read past field if populateBuilderWithField() does not do this
				reader.getPreviousTagDataTypeAndReadContent();
			}
			fieldNumber = getNextFieldNumber(reader);
		}
		
		return builder.build();
	}
	
	static int getNextFieldNumber(InputReader reader) throws IOException 
	{
		return reader.getNextFieldNumber();
	}
	
	/**
	 * Returns true when it consumed the field's value, false for an unrecognised field number so
	 * parseFields can skip its content.
	 */
	static boolean populateBuilderWithField(InputReader reader, Builder builder, int fieldNumber) throws IOException 
	{
		boolean done = true;
		
		switch (fieldNumber) 
		{
			case fieldNumberUserId:
				builder.setUserId(reader.readInt(fieldNumber));
				break;
			case fieldNumberGold:
				builder.setGold(reader.readInt(fieldNumber));
				break;
			case fieldNumberGems:
				builder.setGems(reader.readInt(fieldNumber));
				break;
			case fieldNumberXp:
				builder.setXp(reader.readInt(fieldNumber));
				break;
			case fieldNumberHp:
				builder.setHp(reader.readInt(fieldNumber));
				break;
			case fieldNumberEp:
				builder.setEp(reader.readInt(fieldNumber));
				break;
			case fieldNumberItems:
				// readMessages yields one byte array per occurrence of field 7; each is decoded
				// separately by a new InputReader over just those bytes.
				Vector vcItems = reader.readMessages(fieldNumberItems);
			
				for (int i = 0; i < vcItems.size(); i++) 
				{
					byte[] eachBinData = (byte[])vcItems.elementAt(i);
				
					UserExInfoItem.Builder builderItems = UserExInfoItem.newBuilder();
				
					InputReader innerInputReader = new InputReader(eachBinData, unknownTagHandler);
					
					boolean boolItems = true;
					int nestedFieldItems = 0;
					
					// Reads the item's tags until UserExInfoItem.populateBuilderWithField returns
					// false; no skip step follows that false, so the first field that method does
					// not handle ends the item.
					while (boolItems) 
					{
						nestedFieldItems = getNextFieldNumber(innerInputReader);
						
						boolItems = UserExInfoItem.populateBuilderWithField(innerInputReader, builderItems, nestedFieldItems);
					}
					
					eachBinData = null;
						
					builder.addElementItems(builderItems.build());
				}
				break;
			
			case fieldNumberHasWeapon:
				builder.setHasWeapon(reader.readBoolean(fieldNumber));
				break;
			default:
				done = false;
				break;
		}
		
		return done;
	}
	
	/**
	 * Affects parses started after the call, nested item readers included; readers already created
	 * keep the handler reference they were given.
	 */
	public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) 
	{
		GetUserExInfoWithItemsResponse.unknownTagHandler = unknownTagHandler;
	}
	
	/**
	 * Parses the whole array as one message with no length prefix.
	 */
	public static GetUserExInfoWithItemsResponse parseFrom(byte[] data) throws IOException 
	{
		return GetUserExInfoWithItemsResponse.parseFields(new InputReader(data, unknownTagHandler));
	}
	
	public static GetUserExInfoWithItemsResponse parseFrom(InputStream inputStream) throws IOException 
	{
		return GetUserExInfoWithItemsResponse.parseFields(new InputReader(inputStream, unknownTagHandler));
	}

	/**
	 * Will read only delimited size and leave rest of the stream open
	 */
	public static GetUserExInfoWithItemsResponse parseDelimitedFrom(InputStream inputStream) throws IOException
	{
		// The length prefix is consumed first, so the stream must be positioned at it;
		// DelimitedInputStream then caps parsing at that many bytes, leaving later bytes for the
		// next call.
		int limit = DelimitedSizeUtil.readDelimitedSize(inputStream);
		return GetUserExInfoWithItemsResponse.parseFields(new InputReader(new DelimitedInputStream(inputStream, limit), unknownTagHandler));
	}
}
