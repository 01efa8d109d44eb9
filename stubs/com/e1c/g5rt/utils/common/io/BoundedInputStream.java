// Stand-in for the hosting runtime's bounded stream, which no registry serves.
package com.e1c.g5rt.utils.common.io;

import com.google.common.io.ByteStreams;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Yields at most a given count of bytes of another stream.
 */
public final class BoundedInputStream extends FilterInputStream
{

	/**
	 * @param in the stream.
	 * @param limit the most bytes to yield.
	 */
	public BoundedInputStream(InputStream in, long limit)
	{
		super(ByteStreams.limit(in, limit));
	}
}
