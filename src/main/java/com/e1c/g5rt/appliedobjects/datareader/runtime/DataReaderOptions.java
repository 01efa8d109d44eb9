package com.e1c.g5rt.appliedobjects.datareader.runtime;

import com.e1c.g5rt.appliedobjects.datareader.common.DataReaderOptionsType;
import com.e1c.g5rt.appliedobjects.stream.common.BytesOrder;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.google.common.base.Charsets;

import java.util.List;

import java8.util.Lists;

/**
 * Defaults are UTF-8, big-endian byte order, and line splitters "\r\n" then "\n". The splitter
 * order fixes the marker index reported for each. Setters store values as given, without checks.
 */
public final class DataReaderOptions implements IG5TypeHolder
{

	/**
	 * Текущая кодировка потока.
	 */
	@SuppressWarnings("unused")
	private String encoding = Charsets.UTF_8.name();
	/**
	 * Порядок байтов.
	 */
	@SuppressWarnings("unused")
	private BytesOrder bytesOrder = BytesOrder.BIG_ENDIAN;
	/**
	 * Список разделителей строк.
	 */
	@SuppressWarnings("unused")
	private List<String> lineSplitters;

	private DataReaderOptions()
	{
		this.lineSplitters = Lists.of("\r\n", "\n");
	}

	/**
	 * Создать параметры чтения по умолчанию.
	 *
	 * @return параметры чтения по умолчанию.
	 */
	public static DataReaderOptions createDefault()
	{
		return new DataReaderOptions();
	}

	@Override
	public IG5Type getG5Type()
	{
		return DataReaderOptionsType.INSTANCE;
	}

	/**
	 * Получить текущую кодировку потока.
	 *
	 * @return the encoding Возвращает текущую кодировку потока.
	 */
	@SuppressWarnings("null")
	public String getEncoding()
	{
		return encoding;
	}

	/**
	 * Задать значение текущей кодировки потока.
	 *
	 * @param encoding Кодировка которую необходимо применить для данного потока.
	 */
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * Получить текущий порядок байтов.
	 *
	 * @return the bytesOrder Возвращает текущий порядок байтов.
	 */
	@SuppressWarnings("null")
	public BytesOrder getBytesOrder()
	{
		return bytesOrder;
	}

	/**
	 * Задать значение текущего порядка байтов.
	 *
	 * @param bytesOrder {@link BytesOrder}.
	 */
	public void setBytesOrder(BytesOrder bytesOrder)
	{
		this.bytesOrder = bytesOrder;
	}

	/**
	 * Получить список разделителей строк.
	 *
	 * @return the lineSplitters Список разделителей строк для чтения каждой новой строки.
	 */
	@SuppressWarnings("null")
	public List<String> getLineSplitters()
	{
		return lineSplitters;
	}

	/**
	 * Задать список разделителей строк.
	 *
	 * @param splitters the lineSplitters список разделителей строк,
	 * формат ввода следующий [\r\n,\n].
	 */
	public void setLineSplitters(List<String> splitters)
	{
		// The list is kept by reference, so later changes to it are seen by readers using these
		// options.
		lineSplitters = splitters;
	}
}
