// Stand-in for protobuf-javame's ByteString: an immutable run of bytes (a bytes field).
package net.jarlehansen.protobuf.javame;

public final class ByteString {

	private final byte[] bytes;

	private ByteString(byte[] bytes) {
		this.bytes = bytes;
	}

	public static ByteString copyFrom(byte[] bytes) {
		return new ByteString(bytes.clone());
	}

	public byte[] toByteArray() {
		return bytes.clone();
	}

	@Override
	public String toString() {
		return "ByteString(" + bytes.length + " bytes)";
	}
}
