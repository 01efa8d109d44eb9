// Stand-in for the hosting runtime's immutable byte string, which no registry serves.
package com.e1c.g5rt.bytes;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Immutable bytes, equal by value.
 */
public final class ByteString
{

	private final byte[] bytes;

	private ByteString(byte[] bytes)
	{
		this.bytes = bytes;
	}

	/**
	 * @param bytes the bytes, not copied.
	 * @return a byte string over them.
	 */
	public static ByteString wrap(byte[] bytes)
	{
		return new ByteString(bytes);
	}

	/**
	 * @param is the stream, read to its end.
	 * @return the bytes read.
	 * @throws IOException if reading fails.
	 */
	public static ByteString readFrom(InputStream is) throws IOException
	{
		return new ByteString(ByteStreams.toByteArray(is));
	}

	/**
	 * @return the count of bytes.
	 */
	public int size()
	{
		return bytes.length;
	}

	/**
	 * @param index the index of the byte.
	 * @return the byte at that index.
	 */
	public byte byteAt(int index)
	{
		return bytes[index];
	}

	/**
	 * @param charsetName the encoding of the bytes.
	 * @return the decoded text.
	 * @throws UnsupportedEncodingException if the encoding is unknown.
	 */
	public String toString(String charsetName) throws UnsupportedEncodingException
	{
		return new String(bytes, charsetName);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ByteString && Arrays.equals(bytes, ((ByteString) obj).bytes);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(bytes);
	}
}
