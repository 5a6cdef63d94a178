// Stand-in for protobuf-javame's DelimitedSizeUtil: reads the varint size that precedes a
// delimited message.
package net.jarlehansen.protobuf.javame.input;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import com.google.protobuf.CodedInputStream;

public final class DelimitedSizeUtil {

	private DelimitedSizeUtil() {
	}

	public static int readDelimitedSize(InputStream inputStream) throws IOException {
		int firstByte = inputStream.read();
		if (firstByte == -1) {
			throw new EOFException("No delimited size to read");
		}
		return CodedInputStream.readRawVarint32(firstByte, inputStream);
	}
}
