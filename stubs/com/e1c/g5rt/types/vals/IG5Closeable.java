// Stand-in for the hosting runtime's closeable value, which no registry serves.
package com.e1c.g5rt.types.vals;

/**
 * A typed value that holds a resource until it is closed.
 */
public interface IG5Closeable extends IG5TypeHolder
{

	/**
	 * @return whether the value is closed.
	 */
	boolean isClosed();

	/**
	 * Releases the resource.
	 */
	void close();
}
