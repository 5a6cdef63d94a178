package com.evdarix.tq.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil
{
	/**
	 * The stack trace as printStackTrace writes it, causes included.
	 */
	public static String GetStackTraceString(Throwable t)
	{
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
