// Stand-in for protobuf-javame's ComputeSizeUtil: the encoded size of each field in the standard
// protobuf wire format, worked out by protobuf-java's CodedOutputStream.
package net.jarlehansen.protobuf.javame;

import java.util.Vector;

import com.google.protobuf.CodedOutputStream;

public final class ComputeSizeUtil {

	/** Element types of a repeated field, as the generated code passes them. */
	public static final int TYPE_STRING = 1;
	public static final int TYPE_INT = 2;
	public static final int TYPE_MESSAGE = 8;

	private ComputeSizeUtil() {
	}

	public static int computeIntSize(int fieldNumber, int value) {
		return CodedOutputStream.computeInt32Size(fieldNumber, value);
	}

	public static int computeLongSize(int fieldNumber, long value) {
		return CodedOutputStream.computeInt64Size(fieldNumber, value);
	}

	public static int computeDoubleSize(int fieldNumber, double value) {
		return CodedOutputStream.computeDoubleSize(fieldNumber, value);
	}

	public static int computeBooleanSize(int fieldNumber, boolean value) {
		return CodedOutputStream.computeBoolSize(fieldNumber, value);
	}

	/** A null string is not written, so it takes no room. */
	public static int computeStringSize(int fieldNumber, String value) {
		return value == null ? 0 : CodedOutputStream.computeStringSize(fieldNumber, value);
	}

	public static int computeByteStringSize(int fieldNumber, ByteString value) {
		return value == null ? 0 : CodedOutputStream.computeByteArraySize(fieldNumber, value.toByteArray());
	}

	/** Tag, length and the nested message's own fields. */
	public static int computeMessageSize(int fieldNumber, int nestedSize) {
		return CodedOutputStream.computeTagSize(fieldNumber) + CodedOutputStream.computeUInt32SizeNoTag(nestedSize) + nestedSize;
	}

	/** A repeated field takes one whole field per element; a null list is empty. */
	public static int computeListSize(int fieldNumber, int dataType, Vector list) {
		int size = 0;
		for (int i = 0; list != null && i < list.size(); i++) {
			Object element = list.elementAt(i);
			switch (dataType) {
				case TYPE_STRING:
					size += computeStringSize(fieldNumber, (String) element);
					break;
				case TYPE_INT:
					size += computeIntSize(fieldNumber, ((Integer) element).intValue());
					break;
				case TYPE_MESSAGE:
					size += computeMessageSize(fieldNumber, ((AbstractOutputWriter) element).computeSize());
					break;
				default:
					throw new IllegalArgumentException("Unsupported list element type " + dataType);
			}
		}
		return size;
	}
}
