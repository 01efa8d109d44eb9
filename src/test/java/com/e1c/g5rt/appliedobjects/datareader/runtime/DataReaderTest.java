/*
 * Checks the reader's behaviour by feeding it in-memory bytes and asserting what each read returns
 * and what is left unread. The helpers build readers over UTF-8 text, over int values or over raw
 * bytes with chosen options, and each keeps its results in memory through MemoryDataStorage.
 * assertReadTo checks one readTo result's bytes, size and splitter index, then the rest. Tests
 * cover limits, lines, splitters, skipping, bytes and numbers in both byte orders, decoding,
 * options as defaults, completion, closing, and which splitter wins when they overlap.
 */
package com.e1c.g5rt.appliedobjects.datareader.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.e1c.g5rt.appliedobjects.datareader.example.ReadLinesExample.MemoryDataStorage;
import com.e1c.g5rt.appliedobjects.stream.common.BytesOrder;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5InputOutputException;
import com.e1c.g5rt.xbsl.api.exceptions.IllegalArgumentBslException;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DataReaderTest
{

	/**
	 * Order sets the indexes the tests expect: "\r\n" is index 0 and "\n" is index 1.
	 */
	private static final List<String> LINE_SPLITTERS = Arrays.asList("\r\n", "\n");

	private static DataReader reader(byte[] data, DataReaderOptions options)
	{
		// Each result gets a fresh MemoryDataStorage, so its bytes stay available for inspection.
		return new DataReader(new ByteArrayInputStream(data), MemoryDataStorage::new, options);
	}

	private static DataReader reader(String text)
	{
		return reader(text.getBytes(StandardCharsets.UTF_8), DataReaderOptions.createDefault());
	}

	/**
	 * Takes ints so that values above 127 can be written plainly; the cast keeps the low eight
	 * bits, so 255 becomes the byte -1.
	 */
	private static DataReader reader(int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) bytes[i];
		return reader(data, DataReaderOptions.createDefault());
	}

	private static String text(ReadDataResult result) throws IOException
	{
		return result.getBytes().toString("UTF-8");
	}

	/**
	 * A markerIndex of -1 means no splitter was found, and isMarkerFound must then be false.
	 * data.length() equals the byte size only for single-byte characters, which every caller uses.
	 */
	private static void assertReadTo(String input, List<String> splitters, String data, int markerIndex, String rest)
		throws IOException
	{
		DataReader reader = reader(input);
		ReadDataResult result = reader.readTo(splitters, null);
		assertEquals(data, text(result));
		assertEquals(data.length(), result.getSize());
		assertEquals(markerIndex, result.getMarkerIndex());
		assertEquals(markerIndex >= 0, result.isMarkerFound());
		assertEquals(rest, text(reader.readData()));
	}

	@Test
	public void readDataReadsAllRemainingBytes() throws IOException
	{
		ReadDataResult result = reader("abc").readData();
		assertEquals("abc", text(result));
		assertEquals(3, result.getSize());
		// The stream opened for reading must yield the same bytes as getBytes.
		assertEquals("abc", new String(ByteStreams.toByteArray(result.openStreamForRead()), StandardCharsets.UTF_8));
	}

	@Test
	public void readDataWithLimitLeavesTheRest() throws IOException
	{
		DataReader reader = reader("abcdef");
		assertEquals("abcd", text(reader.readData(4)));
		assertEquals("ef", text(reader.readData()));
	}

	@Test
	public void readToStopsAtSplitter() throws IOException
	{
		// In both cases the splitter bytes belong to neither the data nor the rest.
		assertReadTo("ab\ncd", LINE_SPLITTERS, "ab", 1, "cd");
		assertReadTo("ab\r\ncd", LINE_SPLITTERS, "ab", 0, "cd");
	}

	@Test
	public void readLineReadsLinesThenLastLine()
	{
		// Either splitter ends a line; the last line, which has no splitter, is returned whole,
		// and then the reader reports completion.
		DataReader reader = reader("ab\r\ncd\nef");
		assertEquals("ab", reader.readLine(null, null));
		assertEquals("cd", reader.readLine(null, null));
		assertEquals("ef", reader.readLine(null, null));
		assertTrue(reader.isReadCompleted());
	}

	@Test
	public void skipCountsSkippedBytes()
	{
		DataReader reader = reader("abcdef");
		// skip(2) returns 2, then skip() counts the 4 bytes that remain.
		assertEquals(2, reader.skip(2));
		assertEquals(4, reader.skip());
	}

	@Test
	public void skipToCountsBytesBeforeSplitter() throws IOException
	{
		DataReader reader = reader("abc|de");
		// The 3 bytes before "|" are counted and the splitter is consumed, so the rest starts at
		// "d".
		assertEquals(3, reader.skipTo(Collections.singletonList("|"), null));
		assertEquals("de", text(reader.readData()));
	}

	@Test
	public void readByteReadsValuesThenNull()
	{
		// 255 comes back as 255, not -1, so byte values are unsigned; past the last byte the
		// result is null.
		DataReader reader = reader(1, 255);
		assertEquals(Integer.valueOf(1), reader.readByte());
		assertEquals(Integer.valueOf(255), reader.readByte());
		assertNull(reader.readByte());
	}

	@Test
	public void readCharactersReadsLimitThenAll()
	{
		DataReader reader = reader("привет");
		// The limit counts characters, not bytes: "пр" is four UTF-8 bytes. A null encoding then
		// reads the rest.
		assertEquals("пр", reader.readCharacters("UTF-8", 2));
		assertEquals("ивет", reader.readCharacters(null));
	}

	@Test
	public void readIntegersInBothByteOrders()
	{
		// Traced: 1,2 big-endian give 0x0102; 1,2 little-endian give 0x0201; 0,0,0,1 and 1,0,0,0
		// each give 1; seven zeros then 2, and 2 then seven zeros, each give 2.
		DataReader reader = reader(1, 2, 1, 2, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0);
		assertEquals(Integer.valueOf(0x0102), reader.readInt16(BytesOrder.BIG_ENDIAN));
		assertEquals(Integer.valueOf(0x0201), reader.readInt16(BytesOrder.LITTLE_ENDIAN));
		assertEquals(Integer.valueOf(1), reader.readInt32(BytesOrder.BIG_ENDIAN));
		assertEquals(Integer.valueOf(1), reader.readInt32(BytesOrder.LITTLE_ENDIAN));
		assertEquals(Long.valueOf(2), reader.readInt64(BytesOrder.BIG_ENDIAN));
		assertEquals(Long.valueOf(2), reader.readInt64(BytesOrder.LITTLE_ENDIAN));

		// One byte a read with nothing available: a short read mid-stream is not the end.
		DataReader trickling = new DataReader(new FilterInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 7 }))
		{
			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				// Math.min keeps the request within the caller's len while forcing one-byte reads.
				return super.read(b, off, Math.min(len, 1));
			}

			@Override
			public int available()
			{
				return 0;
			}
		}, MemoryDataStorage::new, DataReaderOptions.createDefault());
		// Getting 7 shows that the four bytes 0,0,0,7 were joined big-endian across four short
		// reads, even though available() was always 0.
		assertEquals(Integer.valueOf(7), trickling.readInt32(BytesOrder.BIG_ENDIAN));
	}

	@Test
	public void optionsAreDefaultsOfReads()
	{
		DataReaderOptions options = DataReaderOptions.createDefault();
		options.setEncoding("UTF-16BE");
		options.setBytesOrder(BytesOrder.LITTLE_ENDIAN);
		options.setLineSplitters(Collections.singletonList("|"));
		// Traced with the options: bytes 0,'a' decode as UTF-16BE "a"; 0,'|' is the splitter; 1,0
		// little-endian is 1; and 0,'b' is "b".
		DataReader reader = reader(new byte[] { 0, 'a', 0, '|', 1, 0, 0, 'b' }, options);
		assertEquals("a", reader.readLine(null, null));
		assertEquals(Integer.valueOf(1), reader.readInt16(null));
		assertEquals("b", reader.readCharacters(null));
	}

	@Test
	public void readAfterEndIsRefused()
	{
		DataReader reader = reader("abc");
		// Reading exactly all 3 bytes does not mark the read as complete; only a later read that
		// finds no bytes does, and a read after that throws.
		reader.readData(3);
		assertFalse(reader.isReadCompleted());
		reader.readData();
		assertTrue(reader.isReadCompleted());
		assertThrows(G5InputOutputException.class, reader::readByte);
	}

	@Test
	public void closeClosesStorageOnce()
	{
		// An array cell, so that the anonymous storage can count its closes.
		int[] closes = { 0 };
		DataReader reader = new DataReader(new ByteArrayInputStream(new byte[] { 1 }), () -> new MemoryDataStorage()
		{
			@Override
			public void close()
			{
				closes[0]++;
			}
		}, DataReaderOptions.createDefault());
		ReadDataResult result = reader.readData();
		// A second close must not close the storage again.
		result.close();
		result.close();
		assertTrue(result.isClosed());
		assertEquals(1, closes[0]);
	}

	@Test
	public void readDataWithLimitPastBufferOrZero()
	{
		DataReader reader = reader(Strings.repeat("x", 20000));
		// A limit of 10000 over 20000 bytes gives exactly 10000; a limit of 0 gives an empty
		// result and consumes nothing, so 10000 bytes remain.
		assertEquals(10000, reader.readData(10000).getSize());
		assertEquals(0, reader.readData(0).getSize());
		assertEquals(10000, reader.readData().getSize());
	}

	@Test
	public void splitterThatStartsFirstAndIsLongestWins() throws IOException
	{
		// Both splitters start at 1, and the longer one, "abc", wins, leaving nothing.
		assertReadTo("xabc", Arrays.asList("a", "abc"), "x", 1, "");
		// "abc" fails at "d", so the "a" that was held is returned, and "bd" is left.
		assertReadTo("xabd", Arrays.asList("a", "abc"), "x", 0, "bd");
		// "abcd" fails at "e", so "bc" wins and "a" joins the data.
		assertReadTo("xabce", Arrays.asList("bc", "abcd"), "xa", 0, "e");
		assertReadTo("xabcd", Arrays.asList("bc", "abcd"), "x", 1, "");
		// The input ends while "abc" is still possible, so the held "a" is returned with "b" left.
		assertReadTo("xab", Arrays.asList("a", "abc"), "x", 0, "b");
	}

	@Test
	public void splitterAcrossBufferBoundaryIsFound() throws IOException
	{
		// With 8191 bytes of "x", "\r" is the 8192nd byte and "\n" the 8193rd, so the two splitter
		// bytes fall on either side of that mark.
		String line = Strings.repeat("x", 8191);
		assertReadTo(line + "\r\ny", LINE_SPLITTERS, line, 0, "y");
	}

	@Test
	public void noSplitterGivesTheRest() throws IOException
	{
		DataReader reader = reader("abc");
		// With no splitters, the whole input is read, the index is -1 and the reader is complete.
		ReadDataResult result = reader.readTo(Collections.<String>emptyList(), null);
		assertEquals("abc", text(result));
		assertEquals(-1, result.getMarkerIndex());
		assertFalse(result.isMarkerFound());
		assertTrue(reader.isReadCompleted());
	}

	@Test
	public void readCharactersDecodingRules()
	{
		DataReader reader = reader("a\uD83D\uDE00b");
		// The emoji is two UTF-16 chars; a limit of 2 stops before the pair rather than splitting
		// it, so only "a" is returned.
		assertEquals("a", reader.readCharacters("UTF-8", 2));
		assertEquals("\uD83D\uDE00b", reader.readCharacters(null));

		// The leading bytes EF BB BF are dropped from the decoded text.
		assertEquals("abc", reader(0xEF, 0xBB, 0xBF, 'a', 'b', 'c').readCharacters(null));

		// An unknown encoding fails with G5InputOutputException when reading all, but with
		// IllegalArgumentBslException when a limit is given; both messages name the encoding.
		G5InputOutputException all = assertThrows(G5InputOutputException.class,
				() -> reader("abc").readCharacters("no-such-encoding"));
		assertTrue(all.getMessage().contains("no-such-encoding"));
		IllegalArgumentBslException limited = assertThrows(IllegalArgumentBslException.class,
				() -> reader("abc").readCharacters("no-such-encoding", 1));
		assertTrue(limited.getMessage().contains("no-such-encoding"));
	}

	@Test
	public void readInt16SignExtendsAndShortReadGivesNull()
	{
		// FF FE big-endian is sign-extended to -2; three bytes are too few for a 32-bit value, so
		// the result is null rather than an error.
		assertEquals(Integer.valueOf(-2), reader(0xFF, 0xFE).readInt16(BytesOrder.BIG_ENDIAN));
		assertNull(reader(1, 2, 3).readInt32(BytesOrder.BIG_ENDIAN));
	}
}
