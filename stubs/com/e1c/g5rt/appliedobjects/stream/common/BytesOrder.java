// Stand-in for the hosting runtime's byte order enumeration, which no registry serves.
package com.e1c.g5rt.appliedobjects.stream.common;

import java.nio.ByteOrder;

/**
 * Byte order of numbers in a stream.
 */
public enum BytesOrder
{
	BIG_ENDIAN(ByteOrder.BIG_ENDIAN), LITTLE_ENDIAN(ByteOrder.LITTLE_ENDIAN);

	private final ByteOrder byteOrder;

	BytesOrder(ByteOrder byteOrder)
	{
		this.byteOrder = byteOrder;
	}

	/**
	 * @return the byte order.
	 */
	public ByteOrder getByteOrder()
	{
		return byteOrder;
	}
}
