/*
 * Collects bytes into a storage handler through addData, and records through setMarker which
 * splitter ended the read, its index in the splitter list and how many pending bytes follow it.
 * getSize, getBytes and openStreamForRead all report only the data before the marker, because the
 * marker and pending bytes are also stored.
 */
package com.e1c.g5rt.appliedobjects.datareader.runtime;

import com.e1c.g5rt.appliedobjects.datareader.common.ReadDataResultType;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5InputOutputException;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5ReadableStream;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5Closeable;
import com.e1c.g5rt.utils.common.io.BoundedInputStream;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("null")
public final class ReadDataResult implements IG5Closeable
{

	private final IDataStorage storeHandler;
	/**
	 * markerIndex -1 and pendingByteSize 0 mean no marker; close restores these values.
	 */
	private int markerIndex = -1, pendingByteSize = 0;
	private ByteString marker;
	private boolean closed;

	ReadDataResult(IDataStorage storeHandler)
	{
		this.storeHandler = storeHandler;
	}

	@Override
	public IG5Type getG5Type()
	{
		return ReadDataResultType.INSTANCE;
	}

	public int getMarkerIndex()
	{
		return markerIndex;
	}

	public boolean isMarkerFound()
	{
		return marker != null;
	}

	public long getSize()
	{
		long storeSize = storeHandler.size();
		// For example, 10 stored bytes with a 2-byte marker and 1 pending byte give 10 - 2 - 1 =
		// 7.
		return isMarkerFound() ? storeSize - marker.size() - pendingByteSize : storeSize;
	}

	public ByteString getBytes()
	{
		try (
				InputStream stream = wrap(storeHandler.get()))
		{
			return ByteString.readFrom(stream);
		}
		catch (IOException e)
		{
			throw new G5InputOutputException(e);
		}
	}

	public G5ReadableStream openStreamForRead()
	{
		return G5ReadableStream.wrap(wrap(storeHandler.get()));
	}

	@Override
	public boolean isClosed()
	{
		return closed;
	}

	/**
	 * Закрыть хранилище
	 */
	@Override
	public void close()
	{
		// A repeated close returns here, so the storage is closed only once.
		if (closed)
			return;

		marker = null;
		markerIndex = -1;
		pendingByteSize = 0;

		storeHandler.close();
		closed = true;
	}

	void addData(byte v)
	{
		storeHandler.put(v);
	}

	void setMarker(ByteString marker, int markerIndex, int pendingByteSize)
	{
		this.marker = marker;
		this.markerIndex = markerIndex;
		this.pendingByteSize = pendingByteSize;
	}

	private InputStream wrap(InputStream is)
	{
		// With a marker, the stored stream is cut to getSize bytes, dropping the marker and
		// pending bytes at its end.
		return !isMarkerFound()
				? is
				: new BoundedInputStream(is, getSize());
	}

}
