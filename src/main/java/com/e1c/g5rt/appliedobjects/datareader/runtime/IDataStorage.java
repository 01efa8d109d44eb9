package com.e1c.g5rt.appliedobjects.datareader.runtime;

import java.io.InputStream;

/**
 * Receives the read bytes one at a time. size counts every byte put, including a matched splitter.
 */
public interface IDataStorage extends AutoCloseable
{

	/**
	 * Добавить байтовое значение в хранилище.
	 * 
	 * @param v байтовое значение.
	 */
	void put(byte v);

	/**
	 * Получить данные из хранилища.
	 * 
	 * @return {@link InputStream}
	 */
	InputStream get();

	/**
	 * Получить размер данных в хранилище.
	 * 
	 * @return размер данных.
	 */
	long size();

	/**
	 * Закрыть хранилище.
	 */
	@Override
	public default void close()
	{

	}

}
