/*
 * Holds four repeated lists of nested messages (users, creatures, items and arenas) and converts
 * them to and from protobuf wire form through the javame library. Callers fill a Builder and call
 * build; the library's output side then uses computeSize and writeFields. Reading goes through
 * parseFrom or parseDelimitedFrom into parseFields, which loops over tags and hands each one to
 * populateBuilderWithField. That method decodes every list element by opening a fresh InputReader
 * over its bytes and feeding the nested type's own populateBuilderWithField. The static
 * unknownTagHandler is shared by every parse of this class, nested element readers included.
 */
package com.evdarix.tq.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class RegisterViewportResponse extends AbstractOutputWriter
{
    /**
     * Static, so replacing it through setUnknownTagHandler changes every later parse of this type
     * in the process, including the per-element readers created for the nested lists.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

    /**
     * Each list is a raw Vector taken from the Builder by reference, so the message and the
     * builder that made it share the same Vector objects.
     */
    private final Vector users;
    /**
     * These constants are not read by the methods below, which use the literals 1 to 4 directly;
     * renumbering a field means changing computeNestedMessageSize, writeFields and
     * populateBuilderWithField together.
     */
    private static final int fieldNumberUsers = 1;
    private final Vector creatures;
    private static final int fieldNumberCreatures = 2;
    private final Vector items;
    private static final int fieldNumberItems = 3;
    private final Vector arenas;
    private static final int fieldNumberArenas = 4;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    /**
     * There is no required-field check here: a builder with no calls made yields a message with
     * four empty Vectors.
     */
    private RegisterViewportResponse(Builder builder)
    {
        this.users = builder.users;
        this.creatures = builder.creatures;
        this.items = builder.items;
        this.arenas = builder.arenas;
    }

    public Vector getUsers()
    {
        return users;
    }

    public Vector getCreatures()
    {
        return creatures;
    }

    public Vector getItems()
    {
        return items;
    }

    public Vector getArenas()
    {
        return arenas;
    }

    public String toString()
    {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "users = " + users + "   ";
        retValue += "creatures = " + creatures + "   ";
        retValue += "items = " + items + "   ";
        retValue += "arenas = " + arenas + "   ";
        return retValue + ")";
    }

    /**
     * Every byte of this message comes from the four lists, since there are no scalar fields, so
     * the total is just the nested size.
     */
    public int computeSize()
    {
        int totalSize = 0;
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize()
    {
        int messageSize = 0;
        // The same field numbers and type code 8 are passed to writeList in writeFields, so this
        // method and writeFields have to be changed together or the size will not match what is
        // written.
        messageSize += ComputeSizeUtil.computeListSize(1, 8, users);
        messageSize += ComputeSizeUtil.computeListSize(2, 8, creatures);
        messageSize += ComputeSizeUtil.computeListSize(3, 8, items);
        messageSize += ComputeSizeUtil.computeListSize(4, 8, arenas);
        return messageSize;
    }

    public void writeFields(OutputWriter output) throws IOException
    {
        // Lists are written in field order 1 to 4, and writeData comes only after all four.
        output.writeList(1, 8, users);
        output.writeList(2, 8, creatures);
        output.writeList(3, 8, items);
        output.writeList(4, 8, arenas);
        output.writeData();
    }

    static RegisterViewportResponse parseFields(InputReader input) throws IOException
    {
        // The first tag is read before the Builder exists; a non-positive field number ends the
        // loop, so empty input gives a message with four empty lists.
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = newBuilder();
        while(fieldNumber > 0)
        {
            if(!populateBuilderWithField(input, builder, fieldNumber))
            {
                // Field numbers outside 1 to 4 are handed back to the reader to consume their
                // content, so the next getNextFieldNumber call starts at a tag rather than inside
                // the skipped data.
                input.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(input);
        }
        return builder.build();
    }

    static int getNextFieldNumber(InputReader input) throws IOException
    {
        return input.getNextFieldNumber();
    }

    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException
    {
        boolean fieldFound = true;
        switch(fieldNumber)
        {
            case 1:
            {
                // readMessages returns the occurrences of field 1 as byte arrays, and each array
                // is decoded on its own below.
                Vector vcUsers = input.readMessages(1);
                for(int i = 0; i < vcUsers.size(); i++)
                {
                    byte[] eachBinData = (byte[])vcUsers.elementAt(i);
                    User.Builder b = User.newBuilder();
                    // The per-element reader uses this class's unknownTagHandler, not one
                    // belonging to User.
                    InputReader usersInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean bool = true;
                    int fieldNum;
                    // Reads tags until User.populateBuilderWithField returns false. Unlike
                    // parseFields there is no skip step here, so the first rejected tag ends
                    // decoding of that element.
                    while(bool)
                    {
                        fieldNum = getNextFieldNumber(usersInputReader);
                        bool = User.populateBuilderWithField(usersInputReader, b, fieldNum);
                    }
                    byte[] builderByteData = null;
                    builderByteData = eachBinData;
                    // Elements are appended in the order they were read, so list order matches
                    // wire order.
                    builder.addElementUsers(b.build());
                }
                break;
            }
            case 2:
            {
                // Fields 2, 3 and 4 repeat the per-element decode used for field 1 and differ only
                // in the nested type and the builder method they call.
                Vector vcCreatures = input.readMessages(2);
                for(int i = 0; i < vcCreatures.size(); i++)
                {
                    byte[] eachBinData = (byte[])vcCreatures.elementAt(i);
                    WorldCreature.Builder b = WorldCreature.newBuilder();
                    InputReader creaturesInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean bool = true;
                    int fieldNum;
                    while(bool)
                    {
                        fieldNum = getNextFieldNumber(creaturesInputReader);
                        bool = WorldCreature.populateBuilderWithField(creaturesInputReader, b, fieldNum);
                    }
                    byte[] builderByteData = null;
                    builderByteData = eachBinData;
                    builder.addElementCreatures(b.build());
                }
                break;
            }
            case 3:
            {
                Vector vcItems = input.readMessages(3);
                for(int i = 0; i < vcItems.size(); i++)
                {
                    byte[] eachBinData = (byte[])vcItems.elementAt(i);
                    WorldItem.Builder b = WorldItem.newBuilder();
                    InputReader itemsInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean bool = true;
                    int fieldNum;
                    while(bool)
                    {
                        fieldNum = getNextFieldNumber(itemsInputReader);
                        bool = WorldItem.populateBuilderWithField(itemsInputReader, b, fieldNum);
                    }
                    byte[] builderByteData = null;
                    builderByteData = eachBinData;
                    builder.addElementItems(b.build());
                }
                break;
            }
            case 4:
            {
                Vector vcArenas = input.readMessages(4);
                for(int i = 0; i < vcArenas.size(); i++)
                {
                    byte[] eachBinData = (byte[])vcArenas.elementAt(i);
                    Arena.Builder b = Arena.newBuilder();
                    InputReader arenasInputReader = new InputReader(eachBinData, unknownTagHandler);
                    boolean bool = true;
                    int fieldNum;
                    while(bool)
                    {
                        fieldNum = getNextFieldNumber(arenasInputReader);
                        bool = Arena.populateBuilderWithField(arenasInputReader, b, fieldNum);
                    }
                    byte[] builderByteData = null;
                    builderByteData = eachBinData;
                    builder.addElementArenas(b.build());
                }
                break;
            }
            default:
            {
                // Returning false makes parseFields skip this field instead of failing.
                fieldFound = false;
            }
        }
        return fieldFound;
    }

    /**
     * Affects only parses started after the call; messages already built are unchanged.
     */
    public static void setUnknownTagHandler(final UnknownTagHandler unknownTagHandler)
    {
        RegisterViewportResponse.unknownTagHandler = unknownTagHandler;
    }

    public static RegisterViewportResponse parseFrom(byte[] data) throws IOException
    {
        return parseFields(new InputReader(data, unknownTagHandler));
    }

    public static RegisterViewportResponse parseFrom(InputStream input) throws IOException
    {
        return parseFields(new InputReader(input, unknownTagHandler));
    }

    public static RegisterViewportResponse parseDelimitedFrom(InputStream input) throws IOException
    {
        // The length prefix bounds the wrapped stream, so parsing stops at the end of this message
        // and leaves any later bytes in input unread.
        int size = DelimitedSizeUtil.readDelimitedSize(input);
        return parseFields(new InputReader(new DelimitedInputStream(input, size), unknownTagHandler));
    }

    /**
     * Starts with empty Vectors. Every setter and adder raises the matching has flag, but build
     * never reads those flags.
     */
    public static class Builder
    {
        private Vector users = new Vector();
        private boolean hasUsers = false;
        private Vector creatures = new Vector();
        private boolean hasCreatures = false;
        private Vector items = new Vector();
        private boolean hasItems = false;
        private Vector arenas = new Vector();
        private boolean hasArenas = false;

        private Builder()
        {
        }

        /**
         * Stores the caller's Vector reference, so a later addElementUsers appends into that same
         * Vector rather than into a copy.
         */
        public Builder setUsers(Vector users)
        {
            if(!hasUsers)
            {
                hasUsers = true;
            }
            this.users = users;
            return this;
        }

        /**
         * Appends to the current Vector, so repeated calls accumulate; adding the same User twice
         * puts it in the list twice.
         */
        public Builder addElementUsers(User obj)
        {
            if(!hasUsers)
            {
                hasUsers = true;
            }
            this.users.addElement(obj);
            return this;
        }

        public Builder setCreatures(Vector creatures)
        {
            if(!hasCreatures)
            {
                hasCreatures = true;
            }
            this.creatures = creatures;
            return this;
        }

        public Builder addElementCreatures(WorldCreature obj)
        {
            if(!hasCreatures)
            {
                hasCreatures = true;
            }
            this.creatures.addElement(obj);
            return this;
        }

        public Builder setItems(Vector items)
        {
            if(!hasItems)
            {
                hasItems = true;
            }
            this.items = items;
            return this;
        }

        public Builder addElementItems(WorldItem obj)
        {
            if(!hasItems)
            {
                hasItems = true;
            }
            this.items.addElement(obj);
            return this;
        }

        public Builder setArenas(Vector arenas)
        {
            if(!hasArenas)
            {
                hasArenas = true;
            }
            this.arenas = arenas;
            return this;
        }

        public Builder addElementArenas(Arena obj)
        {
            if(!hasArenas)
            {
                hasArenas = true;
            }
            this.arenas.addElement(obj);
            return this;
        }

        /**
         * Calling build more than once returns messages that share the builder's Vectors, so
         * elements added after a build also appear in earlier results.
         */
        public RegisterViewportResponse build()
        {
            return new RegisterViewportResponse(this);
        }
    }

}
