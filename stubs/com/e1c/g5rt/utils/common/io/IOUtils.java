// Stand-in for the hosting runtime's stream utilities, which no registry serves.
package com.e1c.g5rt.utils.common.io;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * Stream utilities.
 */
public final class IOUtils
{

	private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	private IOUtils()
	{
	}

	/**
	 * @param is the stream.
	 * @return a stream of the same bytes without a leading UTF-8 byte order mark.
	 * @throws IOException if reading fails.
	 */
	public static InputStream checkForUtf8BOMAndDiscardIfAny(InputStream is) throws IOException
	{
		PushbackInputStream stream = new PushbackInputStream(is, UTF8_BOM.length);
		byte[] head = new byte[UTF8_BOM.length];
		int count = ByteStreams.read(stream, head, 0, head.length);
		if (!Arrays.equals(head, UTF8_BOM))
			stream.unread(head, 0, count);
		return stream;
	}
}
