// Stand-in for protobuf-javame's DefaultUnknownTagHandlerImpl: skips unknown fields.
package net.jarlehansen.protobuf.javame.input.taghandler;

import java.io.IOException;

import com.google.protobuf.CodedInputStream;

public final class DefaultUnknownTagHandlerImpl implements UnknownTagHandler {

	private DefaultUnknownTagHandlerImpl() {
	}

	public static DefaultUnknownTagHandlerImpl newInstance() {
		return new DefaultUnknownTagHandlerImpl();
	}

	public void unknownTag(CodedInputStream input, int tag) throws IOException {
		input.skipField(tag);
	}
}
