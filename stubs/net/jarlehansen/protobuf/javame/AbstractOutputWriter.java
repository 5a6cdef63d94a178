// Stand-in for protobuf-javame's AbstractOutputWriter (the library is not served by any registry):
// the base of every generated message; the wire work is done by protobuf-java.
package net.jarlehansen.protobuf.javame;

import java.io.IOException;

import net.jarlehansen.protobuf.javame.output.OutputWriter;

public abstract class AbstractOutputWriter {

	public abstract int computeSize();

	public abstract void writeFields(OutputWriter output) throws IOException;

	public byte[] toByteArray() throws IOException {
		byte[] data = new byte[computeSize()];
		OutputWriter output = new OutputWriter(data);
		writeFields(output);
		output.checkNoSpaceLeft();
		return data;
	}
}
