package com.evdarix.tq.utils;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZipUtil
{
	/**
	 * Inflates zlib data (the payload of a ZippedMessage) into originalSize bytes.
	 */
	public static byte[] DeCompress(byte[] data, int originalSize) throws IOException
	{
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		byte[] result = new byte[originalSize];
		try
		{
			inflater.inflate(result);
		}
		catch (DataFormatException e)
		{
			throw new IOException(e);
		}
		finally
		{
			inflater.end();
		}
		return result;
	}
}
