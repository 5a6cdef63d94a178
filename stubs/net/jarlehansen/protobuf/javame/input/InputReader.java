// Stand-in for protobuf-javame's InputReader: reads fields in the standard protobuf wire format
// through protobuf-java's CodedInputStream.
package net.jarlehansen.protobuf.javame.input;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import net.jarlehansen.protobuf.javame.ByteString;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;

public class InputReader {

	private final CodedInputStream input;
	private final UnknownTagHandler unknownTagHandler;
	private int previousTag;

	public InputReader(byte[] buffer, UnknownTagHandler unknownTagHandler) {
		this(CodedInputStream.newInstance(buffer), unknownTagHandler);
	}

	public InputReader(InputStream inputStream, UnknownTagHandler unknownTagHandler) {
		this(CodedInputStream.newInstance(inputStream), unknownTagHandler);
	}

	private InputReader(CodedInputStream input, UnknownTagHandler unknownTagHandler) {
		this.input = input;
		this.unknownTagHandler = unknownTagHandler;
	}

	/** Reads the next tag; 0 at the end of the input. */
	public int getNextFieldNumber() throws IOException {
		previousTag = input.readTag();
		return WireFormat.getTagFieldNumber(previousTag);
	}

	/** Hands the content of the field just read to the unknown tag handler, which skips it. */
	public void getPreviousTagDataTypeAndReadContent() throws IOException {
		unknownTagHandler.unknownTag(input, previousTag);
	}

	public int readInt(int fieldNumber) throws IOException {
		return input.readInt32();
	}

	public long readLong(int fieldNumber) throws IOException {
		return input.readInt64();
	}

	public double readDouble(int fieldNumber) throws IOException {
		return input.readDouble();
	}

	public boolean readBoolean(int fieldNumber) throws IOException {
		return input.readBool();
	}

	public String readString(int fieldNumber) throws IOException {
		return input.readString();
	}

	public ByteString readByteString(int fieldNumber) throws IOException {
		return ByteString.copyFrom(input.readByteArray());
	}

	/** The raw bytes of the message field at hand, one element (a later one comes with its own tag). */
	public Vector readMessages(int fieldNumber) throws IOException {
		Vector messages = new Vector();
		messages.addElement(input.readByteArray());
		return messages;
	}
}
