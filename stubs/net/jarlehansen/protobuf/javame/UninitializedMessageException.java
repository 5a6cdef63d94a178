// Stand-in for protobuf-javame's UninitializedMessageException: thrown when a message is built
// without one of its required fields (unchecked, as the callers catch it around plain code).
package net.jarlehansen.protobuf.javame;

public class UninitializedMessageException extends RuntimeException {

	public UninitializedMessageException(String message) {
		super(message);
	}
}
