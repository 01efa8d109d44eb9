package com.e1c.g5rt.appliedobjects.datareader.runtime;

/**
 * Gives a new storage to each read that builds a {@link ReadDataResult}.
 */
public interface IDataStorageProvider
{

	/**
	 * Получить новое хранилище данных.
	 * 
	 * @return {@link IDataStorage}
	 */
	IDataStorage getDataStorage();
}
