package com.e1c.g5rt.appliedobjects.datareader.runtime.internal.store;

import com.e1c.g5rt.appliedobjects.datareader.runtime.IDataStorage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Keeps no bytes, only their count, so that skipping costs no memory.
 */
public final class SkippingDataStorage implements IDataStorage
{

	private long size;

	@Override
	public void put(byte v)
	{
		size++;
	}

	@Override
	public InputStream get()
	{
		return new ByteArrayInputStream(new byte[0]);
	}

	@Override
	public long size()
	{
		return size;
	}
}
