package com.e1c.g5rt.appliedobjects.datareader.runtime;

/**
 * Тексты сообщений чтения данных.
 */
interface IMessagesList
{

	/**
	 * Сообщения.
	 */
	final class Messages
	{

		private Messages()
		{
		}

		/**
		 * @param encoding имя кодировки.
		 * @return сообщение о неподдерживаемой кодировке.
		 */
		static String unsupporting_encoding(String encoding)
		{
			return "Unsupported encoding: " + encoding;
		}
	}
}
