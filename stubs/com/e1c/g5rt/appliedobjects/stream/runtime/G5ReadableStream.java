// Stand-in for the hosting runtime's readable stream value, which no registry serves.
package com.e1c.g5rt.appliedobjects.stream.runtime;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream that a script reads.
 */
public class G5ReadableStream extends FilterInputStream
{

	private G5ReadableStream(InputStream in)
	{
		super(in);
	}

	/**
	 * @param in the stream.
	 * @return a readable stream over it.
	 */
	public static G5ReadableStream wrap(InputStream in)
	{
		return new G5ReadableStream(in);
	}

	/**
	 * Throws the error for reading a stream that has ended or was closed.
	 */
	public static void readFromClosedStreamException()
	{
		throw new G5InputOutputException("The stream is read to its end or closed", null);
	}
}
