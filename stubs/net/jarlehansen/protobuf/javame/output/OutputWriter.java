// Stand-in for protobuf-javame's OutputWriter: writes fields in the standard protobuf wire format
// into a buffer sized by computeSize(), through protobuf-java's CodedOutputStream.
package net.jarlehansen.protobuf.javame.output;

import java.io.IOException;
import java.util.Vector;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ByteString;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;

public class OutputWriter {

	private final CodedOutputStream output;

	public OutputWriter(byte[] buffer) {
		output = CodedOutputStream.newInstance(buffer);
	}

	public void writeInt(int fieldNumber, int value) throws IOException {
		output.writeInt32(fieldNumber, value);
	}

	public void writeLong(int fieldNumber, long value) throws IOException {
		output.writeInt64(fieldNumber, value);
	}

	public void writeDouble(int fieldNumber, double value) throws IOException {
		output.writeDouble(fieldNumber, value);
	}

	public void writeBoolean(int fieldNumber, boolean value) throws IOException {
		output.writeBool(fieldNumber, value);
	}

	public void writeString(int fieldNumber, String value) throws IOException {
		if (value != null) {
			output.writeString(fieldNumber, value);
		}
	}

	public void writeByteString(int fieldNumber, ByteString value) throws IOException {
		if (value != null) {
			output.writeByteArray(fieldNumber, value.toByteArray());
		}
	}

	/** Writes the header of a nested message; the caller then writes its fields. */
	public void writeMessage(int fieldNumber, int nestedSize) throws IOException {
		output.writeTag(fieldNumber, WireFormat.WIRETYPE_LENGTH_DELIMITED);
		output.writeUInt32NoTag(nestedSize);
	}

	/** Writes a repeated field as one field per element (unpacked). */
	public void writeList(int fieldNumber, int dataType, Vector list) throws IOException {
		for (int i = 0; list != null && i < list.size(); i++) {
			Object element = list.elementAt(i);
			switch (dataType) {
				case ComputeSizeUtil.TYPE_STRING:
					writeString(fieldNumber, (String) element);
					break;
				case ComputeSizeUtil.TYPE_INT:
					writeInt(fieldNumber, ((Integer) element).intValue());
					break;
				case ComputeSizeUtil.TYPE_MESSAGE:
					AbstractOutputWriter message = (AbstractOutputWriter) element;
					writeMessage(fieldNumber, message.computeSize());
					message.writeFields(this);
					break;
				default:
					throw new IllegalArgumentException("Unsupported list element type " + dataType);
			}
		}
	}

	/** The buffer is the destination itself: nothing is left to hand on. */
	public void writeData() {
	}

	/** Fails when the fields written did not fill the buffer computeSize() gave. */
	public void checkNoSpaceLeft() {
		output.checkNoSpaceLeft();
	}
}
