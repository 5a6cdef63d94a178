// Stand-in for protobuf-javame's UnknownTagHandler: told of each field a message does not know.
package net.jarlehansen.protobuf.javame.input.taghandler;

import java.io.IOException;

import com.google.protobuf.CodedInputStream;

public interface UnknownTagHandler {

	/** Reads past the content of the field with the given tag. */
	void unknownTag(CodedInputStream input, int tag) throws IOException;
}
