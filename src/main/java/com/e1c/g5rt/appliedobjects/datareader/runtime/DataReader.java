package com.e1c.g5rt.appliedobjects.datareader.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.datareader.common.DataReaderType;
import com.e1c.g5rt.appliedobjects.datareader.runtime.internal.search.AhoCorasickSearcher;
import com.e1c.g5rt.appliedobjects.datareader.runtime.internal.store.SkippingDataStorage;
import com.e1c.g5rt.appliedobjects.stream.common.BytesOrder;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5InputOutputException;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5ReadableStream;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.e1c.g5rt.utils.common.io.IOUtils;
import com.e1c.g5rt.xbsl.api.exceptions.IllegalArgumentBslException;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderMalfunctionError;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Reads raw bytes, fixed-size integers, text and splitter-delimited chunks from a single buffered
 * stream. Bytes read past a match or a decoded text end are pushed back into the buffer so the
 * next call starts from the right place.
 */
public final class DataReader implements IG5TypeHolder
{

	/**
	 * Маркер конца потока.
	 */
	private static final int EOS_MARKER = -1;
	/**
	 * Размер дефолтного буфера потока.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	/**
	 * Опции управления.
	 */
	@SuppressWarnings("unused")
	private final DataReaderOptions dataReaderOptions;
	/**
	 * Wrapped so that end of stream is tracked in readCompleted and bytes can be pushed back
	 * through correctBuffer.
	 */
	private final ExtBufferedInputStream stream;
	/**
	 * Decoders are cached by encoding name and reset each time they are fetched.
	 */
	private final Map<String, CharsetDecoder> decodersCache = new HashMap<>();
	private final IDataStorageProvider provider;

	/**
	 * Создать экземпляр класса DataReader.
	 * 
	 * @param is {@link InputStream }.
	 * @param provider Поставщик хранилища данных.
	 * @param dataReaderOptions параметры для правильного чтения данных потока.
	 */
	public DataReader(InputStream is, IDataStorageProvider provider, DataReaderOptions dataReaderOptions)
	{
		this(wrapStream(is), provider, dataReaderOptions);
	}

	private static ExtBufferedInputStream wrapStream(InputStream is)
	{
		return new ExtBufferedInputStream(is, DEFAULT_BUFFER_SIZE);
	}

	DataReader(ExtBufferedInputStream stream, IDataStorageProvider provider, DataReaderOptions dataReaderOptions)
	{
		this.stream = stream;
		this.provider = provider;
		this.dataReaderOptions = dataReaderOptions;
	}

	@Override
	public IG5Type getG5Type()
	{
		return DataReaderType.INSTANCE;
	}

	/**
	 * Прочитать данные из потока.
	 * 
	 * @return результат чтения {@link ReadDataResult}.
	 */
	public ReadDataResult readData()
	{
		checkNotCompleted();

		ReadDataResult readDataResult = new ReadDataResult(provider.getDataStorage());

		while (true)
		{
			// An empty chunk comes back only at end of stream, because readAsByteArray keeps
			// reading until the chunk is full.
			byte[] buff = readAsByteArray(DEFAULT_BUFFER_SIZE);
			if (buff.length == 0)
				return readDataResult;

			for (int i = 0; i < buff.length; i++)
			{
				readDataResult.addData(buff[i]);
			}
		}
	}

	/**
	 * Прочитать данные до указанного количества байтов.
	 * 
	 * @param limit целочисленный предел для чтения данных из потока.
	 * @return Результат чтения {@link ReadDataResult}.
	 */
	public ReadDataResult readData(int limit)
	{
		checkNotCompleted();

		ReadDataResult readDataResult = new ReadDataResult(provider.getDataStorage());

		while (limit > 0)
		{
			// Reads in chunks of at most 8192 bytes. For example, limit 10000 reads 8192 bytes,
			// then 1808. A limit of zero or less returns an empty result.
			byte[] buff = readAsByteArray(Math.min(limit, DEFAULT_BUFFER_SIZE));
			if (buff.length == 0)
				break;

			for (int i = 0; i < buff.length; i++)
			{
				readDataResult.addData(buff[i]);
				limit--;
			}
		}

		return readDataResult;
	}

	/**
	 * Прочитать данные до разделителей.
	 * 
	 * @param splitters список строк-разделителей.
	 * @param encoding Кодировка текста которым кодирована строка разделителя.
	 * @return Результат чтения {@link ReadDataResult}.
	 */
	public ReadDataResult readTo(List<String> splitters, @Nullable String encoding)
	{
		return readToSplitter(toBytes(splitters, defaultIfNull(encoding, dataReaderOptions.getEncoding())),
				provider.getDataStorage());
	}

	/**
	 * Пропустить поток.
	 * @return количество пропущенных значений.
	 */
	public long skip()
	{
		checkNotCompleted();

		long total = 0;
		// readCompleted is set only after a read returns -1, so the last pass may skip nothing and
		// just mark the end.
		while (!stream.readCompleted)
		{
			total += skip(DEFAULT_BUFFER_SIZE);
		}

		return total;
	}

	private void checkNotCompleted()
	{
		// Throws once a read has already hit end of stream or the stream was closed. Reaching the
		// last byte without reading past it does not count.
		if (stream.readCompleted)
			G5ReadableStream.readFromClosedStreamException();
	}

	/**
	 * Пропустить поток.
	 * @param size Количество байтов для пропуска.
	 * @return количество пропущенных байтов.
	 */
	public long skip(long size)
	{
		checkNotCompleted();

		try
		{
			return stream.skip(size);
		}
		catch (IOException e)
		{
			throw new G5InputOutputException(e);
		}
	}

	/**
	 * Пропустить поток до указанного разделителя.
	 * 
	 * @param splitters Разделители, до которого нужно пропустить данные.
	 * @param encoding Кодировка текста которым кодированы разделители.
	 * @return Количество пропущенных байтов до указанного разделителя.
	 */
	public long skipTo(List<String> splitters, @Nullable String encoding)
	{
		List<ByteString> splittersBytes = toBytes(splitters, defaultIfNull(encoding, dataReaderOptions.getEncoding()));
		// The skipping storage keeps the count of passed bytes. getSize then leaves out the
		// splitter and any pending bytes.
		ReadDataResult readDataResult = readToSplitter(splittersBytes, new SkippingDataStorage());
		return readDataResult.getSize();
	}

	/**
	 * Прочитать байт.
	 * 
	 * @return следующий байт потока.
	 */
	public @Nullable Integer readByte()
	{
		checkNotCompleted();

		try
		{
			int v = stream.read();
			return v == EOS_MARKER ? null : v;
		}
		catch (IOException e)
		{
			throw new G5InputOutputException(e);
		}
	}

	/**
	 * Прочитать текст до конца потока.
	 * 
	 * @param encoding Кодировка.
	 */
	public String readCharacters(@Nullable String encoding)
	{
		checkNotCompleted();

		String enc = defaultIfNull(encoding, dataReaderOptions.getEncoding());

		try
		{
			ByteString byteString = ByteString.readFrom(IOUtils.checkForUtf8BOMAndDiscardIfAny(stream));
			return byteString.toString(enc);

		}
		catch (UnsupportedEncodingException e)
		{
			throw new G5InputOutputException(IMessagesList.Messages.unsupporting_encoding(enc), e);
		}
		catch (IOException e)
		{
			throw new G5InputOutputException(e);
		}
	}

	/**
	 * Прочитать текст до указанного лимита.
	 * 
	 * @param encoding Кодировка.
	 * @param limit Целочисленный лимит.
	 * @return считанная строка
	 */
	public String readCharacters(@Nullable String encoding, int limit)
	{
		checkNotCompleted();

		String enc = defaultIfNull(encoding, dataReaderOptions.getEncoding());
		// Here limit counts decoded characters, not bytes.
		return new String(readAsCharArray(limit, enc));
	}

	/**
	 * Прочитать int 16 (двухбайтное число).
	 * 
	 * @param bytesOrder Порядок байтов.
	 * @return прочитанное целочисленное значение (может быть {@code null},
	 *  если значение не удалось прочитать из потока).
	 */
	@SuppressWarnings("null")
	public @Nullable Integer readInt16(BytesOrder bytesOrder)
	{
		checkNotCompleted();

		ByteBuffer byteBuffer = getByteBuffer(bytesOrder, 2);

		// getShort sign-extends. For example, big-endian bytes FF FE give -2.
		return byteBuffer == null ? null : (int) byteBuffer.getShort();
	}

	/**
	 * Прочитать int 32 (четырёхбайтное число).
	 * 
	 * @param bytesOrder Порядок байтов.
	 * @return прочитанное целочисленное значение (может быть {@code null},
	 * если значение не удалось прочитать из потока).
	 */
	@SuppressWarnings("null")
	public @Nullable Integer readInt32(BytesOrder bytesOrder)
	{
		checkNotCompleted();

		ByteBuffer byteBuffer = getByteBuffer(bytesOrder, 4);
		return byteBuffer == null ? null : byteBuffer.getInt();
	}

	/**
	 * Прочитать int 64 (восьмибайтное число).
	 *
	 * @param bytesOrder Порядок байтов.
	 * @return прочитанное длинное значение (может быть {@code null},
	 * если значение не удалось прочитать из потока).
	 */
	@SuppressWarnings("null")
	public @Nullable Long readInt64(@Nullable BytesOrder bytesOrder)
	{
		checkNotCompleted();

		ByteBuffer byteBuffer = getByteBuffer(bytesOrder, 8);
		return byteBuffer == null ? null : byteBuffer.getLong();
	}

	/**
	 * Прочитать строку (до переноса строки).
	 * 
	 * @param encoding Кодировка потока.
	 * @param lineSplitter разделители строк в потоке.
	 * @return прочитаную строку из потока.
	 */
	public String readLine(@Nullable String encoding, @Nullable List<String> lineSplitter)
	{
		String enc = defaultIfNull(encoding, dataReaderOptions.getEncoding());

		List<ByteString> splitters = toBytes(defaultIfNull(lineSplitter, dataReaderOptions.getLineSplitters()), enc);
		try
		{
			IDataStorage storeHandler = provider.getDataStorage();
			// The stored data includes the splitter, but getBytes is cut to getSize, so the line
			// comes back without it. With no splitter before end of stream, the whole remainder is
			// returned.
			return readToSplitter(splitters, storeHandler).getBytes().toString(enc);
		}
		catch (IOException e)
		{
			throw new G5InputOutputException(e);
		}
	}

	/**
	 * Проверить завершено ли чтение потока.
	 * 
	 * @return признак того, что поток завершен.
	 */
	public boolean isReadCompleted()
	{
		return stream.isReadCompleted();
	}

	/**
	 * A single read may return fewer bytes than asked, so this loops. The result is shorter than
	 * limit only at end of stream.
	 */
	private byte[] readAsByteArray(int limit)
	{
		byte[] buff = new byte[limit];
		try
		{
			int readBytes = 0;
			while (readBytes < limit)
			{
				int count = stream.read(buff, readBytes, limit - readBytes);
				if (EOS_MARKER == count)
					break;
				readBytes += count;
			}

			return Arrays.copyOfRange(buff, 0, Math.min(readBytes, limit));
		}
		catch (IOException e)
		{
			throw new G5InputOutputException(e);
		}
	}

	/**
	 * Decodes up to limit characters. Byte portions are estimated from averageCharsPerByte: with
	 * 100 characters wanted and 0.5 characters per byte, 200 bytes are read. Bytes of an
	 * incomplete character carry over to the next round, and any left undecoded at the end go back
	 * into the stream. A limit of 0 returns an empty array.
	 */
	@SuppressWarnings("null")
	private char[] readAsCharArray(int limit, String encoding)
	{
		try
		{
			CharsetDecoder charsetDecoder = getDecoder(encoding);
			float averageCharsPerByte = charsetDecoder.averageCharsPerByte();
			int bytesPortionSize = (int) (limit / averageCharsPerByte);

			CharBuffer charBuffer = CharBuffer.allocate(limit);
			boolean stopDecoding = false;
			byte[] data = new byte[0], unusedBytes = new byte[0];

			do
			{
				if (charBuffer.hasRemaining())
				{
					int portion = bytesPortionSize - unusedBytes.length;
					// At least one byte is requested, so the loop keeps moving even when the
					// carried bytes exceed the estimate.
					data = readAsByteArray(portion <= 0 ? 1 : portion);

					// At end of stream, endOfInput is passed as true, so a trailing incomplete
					// sequence is replaced rather than left waiting.
					stopDecoding = stream.readCompleted;
					if (unusedBytes.length > 0)
						data = Bytes.concat(unusedBytes, data);
					unusedBytes = new byte[0];
				}
				else
				{
					// The character buffer is full. The leftover bytes are passed once more as
					// final input, and whatever does not fit stays unused.
					data = unusedBytes;
					stopDecoding = true;
				}

				ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(dataReaderOptions.getBytesOrder().getByteOrder());
				charsetDecoder.decode(byteBuffer, charBuffer, stopDecoding);

				if (byteBuffer.hasRemaining())
				{
					unusedBytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
				}

				if (stopDecoding)
				{
					charsetDecoder.flush(charBuffer);

					// Недекодированные байты возвращаются в поток
					if (unusedBytes.length > 0)
						stream.correctBuffer(unusedBytes);

					return Arrays.copyOfRange(charBuffer.array(), 0, charBuffer.position());
				}

				// The next portion is sized to the character space still free.
				bytesPortionSize = (int) (charBuffer.remaining() / averageCharsPerByte);
			}
			while (true);
		}
		catch (UnsupportedCharsetException | IllegalStateException | CoderMalfunctionError e)
		{
			// Decoder state errors are reported the same way as an unknown encoding.
			throw new IllegalArgumentBslException(IMessagesList.Messages.unsupporting_encoding(encoding), e);
		}
	}

	private CharsetDecoder getDecoder(String encoding)
	{
		CharsetDecoder charsetDecoder = decodersCache.get(encoding);
		if (null == charsetDecoder)
		{
			// Malformed or unmappable input becomes replacement characters instead of an error.
			charsetDecoder = Charset.forName(encoding)
				.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);

			decodersCache.put(encoding, charsetDecoder);
		}

		// Needed because a cached decoder keeps state, including end-of-input, from the previous
		// call.
		charsetDecoder.reset();

		return charsetDecoder;
	}

	/**
	 * Feeds bytes one at a time to the searcher and stores every byte, the matched splitter
	 * included. After a match, the rest of the current chunk and the searcher's pending bytes are
	 * pushed back into the stream.
	 */
	@SuppressWarnings("null")
	private ReadDataResult readToSplitter(List<ByteString> splitters, IDataStorage storeHandler)
	{
		checkNotCompleted();

		ReadDataResult readDataResult = new ReadDataResult(storeHandler);
		AhoCorasickSearcher.SearchResult searchResult = AhoCorasickSearcher.SearchResult.NO_MATCH;
		AhoCorasickSearcher searcher = new AhoCorasickSearcher(splitters);
		byte[] buff;
		int buffLength;
		int i;
		do
		{
			buff = readAsByteArray(DEFAULT_BUFFER_SIZE);
			buffLength = buff.length;
			// End of stream: a held match is reported, else all data is returned with no marker set.
			if (buffLength == 0)
			{
				searchResult = searcher.endOfStream();
				if (AhoCorasickSearcher.SearchResult.NO_MATCH.equals(searchResult))
					return readDataResult;
				readDataResult.setMarker(searchResult.getMarker(), splitters.indexOf(searchResult.getMarker()),
						searchResult.getPendingBytes().size());
			}

			for (i = 0; i < buffLength; i++)
			{
				readDataResult.addData(buff[i]);
				searchResult = searcher.search(buff[i]);
				if (!AhoCorasickSearcher.SearchResult.NO_MATCH.equals(searchResult))
				{
					// The index is the splitter's position in the list. With duplicate splitters,
					// indexOf gives the first one.
					readDataResult.setMarker(searchResult.getMarker(), splitters.indexOf(searchResult.getMarker()),
							searchResult.getPendingBytes() == null ? 0 : searchResult.getPendingBytes().size());
					break;
				}
			}
		}
		while (AhoCorasickSearcher.SearchResult.NO_MATCH.equals(searchResult));

		// Непрочитанный остаток буфера и отложенные байты возвращаются в поток
		byte[] tail = buffLength > i ? Arrays.copyOfRange(buff, i + 1, buffLength) : new byte[0];
		List<Byte> pendingSymbols = searchResult.getPendingBytes();
		if (pendingSymbols != null && !pendingSymbols.isEmpty())
		{
			tail = Bytes.concat(Bytes.toArray(pendingSymbols), tail);
		}
		// This also clears readCompleted, so the pushed-back bytes can be read again.
		stream.correctBuffer(tail);

		return readDataResult;
	}

	private @Nullable ByteBuffer getByteBuffer(BytesOrder bytesOrder, int size)
	{
		try
		{
			byte[] bytes = new byte[size];
			int readed = ByteStreams.read(stream, bytes, 0, size);
			// Returns null when the stream ends before size bytes. Those bytes are already consumed.
			if (readed < size)
				return null;
			ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
			return byteBuffer
				.order(defaultIfNull(bytesOrder, dataReaderOptions.getBytesOrder()).getByteOrder());
		}
		catch (IOException e)
		{
			throw new G5InputOutputException(e);
		}
	}

	private <T> T defaultIfNull(@Nullable T value, T defaultValue)
	{
		return null == value ? defaultValue : value;
	}

	@SuppressWarnings("null")
	private List<ByteString> toBytes(List<String> data, String encoding)
	{
		return StreamSupport.stream(data).map(s -> {

			try
			{
				// An empty splitter list yields an empty list.
				List<Byte> buff = new ArrayList<>(s.length());
				for (byte b : s.getBytes(encoding))
					buff.add(b);

				return ByteString.wrap(Bytes.toArray(buff));

			}
			catch (UnsupportedEncodingException e)
			{
				throw new G5InputOutputException(IMessagesList.Messages.unsupporting_encoding(encoding), e);
			}
		}).collect(Collectors.toList());
	}

	/**
	 * readCompleted reflects the last read only: -1 sets it, and any successful read clears it.
	 */
	static final class ExtBufferedInputStream extends BufferedInputStream
	{

		private boolean readCompleted = false;

		ExtBufferedInputStream(InputStream in, int size)
		{
			super(in, size);
		}

		boolean isReadCompleted()
		{
			return readCompleted;
		}

		@Override
		public int read() throws IOException
		{
			int readBytes = super.read();
			readCompleted = EOS_MARKER == readBytes;
			return readBytes;
		}

		@Override
		public int read(byte[] b) throws IOException
		{
			int readBytes = super.read(b);
			readCompleted = EOS_MARKER == readBytes;
			return readBytes;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int readBytes = super.read(b, off, len);
			readCompleted = EOS_MARKER == readBytes;
			return readBytes;
		}

		@Override
		public long skip(long n) throws IOException
		{
			long totalSkipped = 0;
			byte[] buf = new byte[DEFAULT_BUFFER_SIZE];

			while (totalSkipped < n)
			{
				long remaining = n - totalSkipped;
				// Skips no more than available(). When that is zero, the fallback read either
				// consumes up to 8192 bytes or reports end of stream, which super.skip cannot
				// signal.
				long skipped = super.skip(Math.min(available(), remaining));

				if (skipped == 0)
				{
					int skip = (int) Math.min(remaining, buf.length);
					if (EOS_MARKER == (skipped = read(buf, 0, skip)))
					{
						readCompleted = true;
						return totalSkipped;
					}
				}

				totalSkipped += skipped;
			}

			return totalSkipped;
		}

		@Override
		public void close() throws IOException
		{
			readCompleted = true;
			super.close();
		}

		/**
		 * Вернуть данные в начало буфера, чтобы они были прочитаны повторно.
		 */
		void correctBuffer(byte[] data)
		{
			// The pushed-back bytes go in front of the still-unread buffered bytes. The buffer may
			// grow past its original size.
			byte[] newBuffer = Bytes.concat(data, Arrays.copyOfRange(buf, pos, count));
			pos = 0;
			count = newBuffer.length;
			buf = newBuffer;
			readCompleted = false;
		}
	}
}
