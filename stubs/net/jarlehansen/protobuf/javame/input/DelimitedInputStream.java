// Stand-in for protobuf-javame's DelimitedInputStream: lets no more than a given number of bytes
// be read from the stream it wraps.
package net.jarlehansen.protobuf.javame.input;

import java.io.IOException;
import java.io.InputStream;

public class DelimitedInputStream extends InputStream {

	private final InputStream inputStream;
	private int remaining;

	public DelimitedInputStream(InputStream inputStream, int limit) {
		this.inputStream = inputStream;
		this.remaining = limit;
	}

	@Override
	public int read() throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		remaining--;
		return inputStream.read();
	}
}
