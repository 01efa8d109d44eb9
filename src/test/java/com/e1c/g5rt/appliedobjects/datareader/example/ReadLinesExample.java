package com.e1c.g5rt.appliedobjects.datareader.example;

import com.e1c.g5rt.appliedobjects.datareader.runtime.DataReader;
import com.e1c.g5rt.appliedobjects.datareader.runtime.DataReaderOptions;
import com.e1c.g5rt.appliedobjects.datareader.runtime.IDataStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Prints each line of the file named on the command line, read with the default options.
 */
public final class ReadLinesExample
{

	private ReadLinesExample()
	{
	}

	/**
	 * @param args the name of the file.
	 * @throws IOException if the file cannot be opened.
	 */
	public static void main(String[] args) throws IOException
	{
		try (InputStream is = new FileInputStream(args[0]))
		{
			DataReader reader = new DataReader(is, MemoryDataStorage::new, DataReaderOptions.createDefault());
			while (!reader.isReadCompleted())
			{
				System.out.println(reader.readLine(null, null));
			}
		}
	}

	/**
	 * Keeps the read bytes in memory.
	 */
	public static class MemoryDataStorage implements IDataStorage
	{

		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		@Override
		public void put(byte v)
		{
			bytes.write(v);
		}

		@Override
		public InputStream get()
		{
			return new ByteArrayInputStream(bytes.toByteArray());
		}

		@Override
		public long size()
		{
			return bytes.size();
		}
	}
}
