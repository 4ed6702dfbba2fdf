/*
 * Checks the native MDF wrapper end to end against files in a per-test temporary folder. Tests
 * write through createMdfFileForWrite or its dialect variant, append steps, then finish and close
 * the writer before loading the file and comparing header, signal and value data. readAllTypes
 * supplies a five-step file holding every scalar type for the value readers. The failure test
 * expects IOException for bad paths, mismatched arrays, misuse after finishing and damaged files.
 */
package ct.core.mdf;

import static ct.core.mdf.MDFLibWrapJava.*;
import static org.junit.Assert.*;

import ct.nativeaccess.NativeExecutorFactory;
import ct.values.Type;
import ct.values.Value;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.stream.IntStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MDFLibWrapJavaTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String path(String name)
	{
		return new File(folder.getRoot(), name).getPath();
	}

	/**
	 * Leaves the writer open and unfinished so each caller chooses how to end it. The name holds
	 * XML special characters, and step 1 has a null speed.
	 */
	private long writeTwoSignals(String file) throws IOException
	{
		long w = createMdfFileForWrite(file, new int[] { MDF_INT16, MDF_FLOAT64 }, new String[] { "speed", "temp" },
				"Ann", "Lab", "P1", "a<&>\"b");
		appendStepsAsMdfValueToMdf(w, new MDFValue[][] { { new MDFValue(-7), new MDFValue(2.5) }, { null, new MDFValue(3) } });
		return w;
	}

	@Test
	public void createdFileReadsBack() throws IOException
	{
		String file = path("plain.mf4");
		long w = writeTwoSignals(file);
		finishWriting(w);
		closeMdfHandle(w);
		// By now the native files must sit in NativeExecutor's shared folder; the .so names assume
		// the test runs on Linux.
		File dir = NativeExecutorFactory.getInstance().getPath();
		for (String name : new String[] { "libmdf4.cfg", "libmdf4.so", "libxmlparser.so" })
			assertTrue(name, new File(dir, name).isFile());

		long r = loadMdfFileForRead(file, 0);
		assertEquals(2, getNumberStepsFromMdf(r));
		assertEquals(2, getNumberSignalsFromMdf(r));
		assertArrayEquals(new String[] { "speed", "temp" }, getSignalNamesFromMdf(r));
		assertArrayEquals(new MDFType[] { MDFType.MDF_INT16, MDFType.MDF_FLOAT64 }, getSignalMDFTypesFromMdf(r));
		assertArrayEquals(new String[] { "", "" }, getSignalLSBsFromMdf(r));
		assertArrayEquals(new int[] { 2, 2 }, getSignalFlagsFromMdf(r));
		// The name passes through the XML metadata unchanged despite its <, & and quote
		// characters.
		assertEquals("a<&>\"b", getNameFromMdf(r));
		assertEquals("P1", getScopeFromMdf(r));
		assertTrue(getMetaDataFromMdf(r).contains("<e name=\"author\">Ann</e><e name=\"department\">Lab</e>"));
		assertEquals("1.0", getToolVersionFromMdf(r));
		assertEquals(MDF_DIALECT_EP_2_0, getDialectFromMdf(r));
		closeMdfHandle(r);
	}

	@Test
	public void dialectFileReadsBack() throws IOException
	{
		String file = path("dialect.mf4");
		long w = createMdfDialectFileForWrite(file, new int[] { MDF_UINT8, MDF_FLOAT32 }, new String[] { "gear", "rpm" },
				new String[] { null, "0.1" }, new String[] { null, "<2>" }, "Ann", "Lab", "P1", "S1", MDF_DIALECT_AUTOMATION_DESK);
		appendStepsAsNumberToMdf(w, new Number[][] { { 3, 1.5f } });
		finishWriting(w);
		// The writer handle is not closed on its own; the file is still expected to read back
		// after cleanupMdfLib.
		cleanupMdfLib();

		long r = loadMdfFileForRead(file, 0);
		assertEquals(1, getNumberStepsFromMdf(r));
		assertArrayEquals(new int[] { MDF_UINT8, MDF_FLOAT32 }, getSignalTypesFromMdf(r));
		assertArrayEquals(new String[] { "", "0.1" }, getSignalLSBsFromMdf(r));
		assertArrayEquals(new String[] { "", "<2>" }, getSignalOFFSETsFromMdf(r));
		assertEquals(MDF_DIALECT_AUTOMATION_DESK, getDialectFromMdf(r));
		closeMdfHandle(r);
	}

	@Test
	public void unfinishedFileWarnsAndCountsItsRecords() throws IOException
	{
		String file = path("crashed.mf4");
		// Closing without finishWriting leaves the file as a crashed writer would. The loader
		// should then add one warning to the handle and still count both records.
		closeMdfHandle(writeTwoSignals(file));
		long warnings = mdfwarning_allocate();
		assertEquals(0, mdfwarning_get_front(warnings));
		long r = loadMdfFileForRead(file, warnings);
		assertEquals(1, mdfwarning_get_front(warnings));
		assertEquals(2, getNumberStepsFromMdf(r));
		closeMdfHandle(r);
		mdfwarning_free(warnings);
	}

	@Test
	public void badCallsThrowIOException() throws IOException
	{
		String[] names = { "a" };
		// Each of these is expected to fail: a folder that does not exist, fewer names than types,
		// and an array type, which cannot be written.
		assertThrows(IOException.class, () -> createMdfFileForWrite(path("no/x.mf4"), new int[] { MDF_INT8 }, names, "", "", "", ""));
		assertThrows(IOException.class, () -> createMdfFileForWrite(path("x.mf4"), new int[] { MDF_INT8, MDF_INT8 }, names, "", "", "", ""));
		assertThrows(IOException.class, () -> createMdfFileForWrite(path("x.mf4"), new int[] { MDF_ARRAY }, names, "", "", "", ""));

		String file = path("ok.mf4");
		long w = createMdfFileForWrite(file, new int[] { MDF_INT8 }, names, "", "", "", "");
		// A row wider than the signal list fails, and so does appending after finishWriting.
		assertThrows(IOException.class, () -> appendStepsAsNumberToMdf(w, new Number[][] { { 1, 2 } }));
		finishWriting(w);
		assertThrows(IOException.class, () -> appendStepsAsNumberToMdf(w, new Number[][] { { 1 } }));
		closeMdfHandle(w);

		assertThrows(IOException.class, () -> loadMdfFileForRead(path("missing.mf4"), 0));
		File text = folder.newFile("text.mf4");
		Files.writeString(text.toPath(), "no MDF file");
		assertThrows(IOException.class, () -> loadMdfFileForRead(text.getPath(), 0));
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.seek(88); // HD's first link: the DG
			// MDF stores links little-endian, while readLong reads big-endian, hence the
			// reverseBytes.
			f.seek(Long.reverseBytes(f.readLong()) + 56); // the DG's record id size
			f.write(1);
		}
		assertThrows(IOException.class, () -> loadMdfFileForRead(file, 0));
	}

	/**
	 * Each code here also serves as its signal's column index, as in values[step][code], so the
	 * test relies on MDF_BOOL being 0 and the codes running without gaps.
	 */
	private static final int[] ALL = IntStream.rangeClosed(MDF_BOOL, MDF_FLOAT64).toArray();
	/**
	 * These are the values readAllTypes writes at step 3, in the form the readers should return
	 * them. Every integer type comes back as a Long and both float types as a Double, so
	 * assertArrayEquals also checks the boxed classes.
	 */
	private static final Number[] STEP3 = { 1L, -3L, 203L, -900L, 60003L, -210000L, 4000000003L, -3L << 40, -4L, 3.5, 0.75 };

	/** Five steps of every scalar type, INT32 undefined at step 1. */
	private long readAllTypes() throws IOException
	{
		Number[][] rows = new Number[5][];
		// Step s puts s % 2 in the bool column, -s in INT8, 200 + s in UINT8 and so on. For s = 3
		// the UINT64 column holds -4L, which is 2^64 - 4 when read as unsigned.
		for (int s = 0; s < 5; s++)
			rows[s] = new Number[] { s % 2, -s, 200 + s, -300 * s, 60000 + s, s == 1 ? null : -70000 * s, 4000000000L + s,
					-((long) s << 40), -1L - s, s + 0.5f, s * 0.25 };
		String file = path("all.mf4");
		long w = createMdfFileForWrite(file, ALL, new String[ALL.length], "", "", "", "");
		appendStepsAsNumberToMdf(w, rows);
		finishWriting(w);
		closeMdfHandle(w);
		return loadMdfFileForRead(file, 0);
	}

	@Test
	public void valueTablesKeepEveryStrideStep() throws IOException
	{
		long r = readAllTypes();
		// Starting at step 1 with a stride of 2, only steps 1 and 3 exist among the five, so two
		// rows come back although nine were asked for.
		MDFValue[][] values = getValuesAsMdfValueFromMdf(r, ALL, 1, 9, 2);
		assertEquals(2, values.length);
		assertNull(values[0][MDF_INT32]);
		for (int i : ALL) {
			assertEquals(STEP3[i].longValue(), values[1][i].getLongValue());
			// UINT64 -4 read as a double is 2^64 - 4, which rounds to exactly 2^64 in double
			// precision, so that column is checked on its own below.
			if (i != MDF_UINT64)
				assertEquals(STEP3[i].doubleValue(), values[1][i].getDoubleValue(), 0);
		}
		assertEquals(0x1p64, values[1][MDF_UINT64].getDoubleValue(), 0);

		Number[][] numbers = getValuesAsNumberFromMdf(r, ALL, 0, 9, 3);
		assertEquals(2, numbers.length);
		assertArrayEquals(STEP3, numbers[1]);
		// Column index 11 lies past the last signal, and a stride of 0 is refused.
		assertThrows(IOException.class, () -> getValuesAsNumberFromMdf(r, new int[] { ALL.length }, 0, 1, 1));
		assertThrows(IOException.class, () -> getValuesAsNumberFromMdf(r, ALL, 0, 1, 0));
		closeMdfHandle(r);
	}

	@Test
	public void legacyValuesHaveTheSignalTypes() throws IOException
	{
		long r = readAllTypes();
		// Legacy Values are expected to take their Type from the MDF type of each chosen signal,
		// here INT32, UINT64 and FLOAT32.
		Value[][] values = getValuesLegacy(r, new int[] { MDF_INT32, MDF_UINT64, MDF_FLOAT32 }, getSignalMDFTypesFromMdf(r), 1, 9, 2);
		assertEquals(2, values.length);
		assertNull(values[0][0]);
		assertSame(Type.getTypeUInt64(), values[1][1].getType());
		assertEquals(-4L, values[1][1].getNumber());
		assertSame(Type.getTypeFloat32(), values[1][2].getType());
		assertEquals(3.5, values[1][2].getNumber());
		closeMdfHandle(r);
	}

	@Test
	public void getValuesStridesAndNullsUndefinedAndPastTheEnd() throws IOException
	{
		long r = readAllTypes();
		// Unlike the other readers, getValues keeps the requested row count. Steps 1, 3 and 5 give
		// three rows, and the last one, past the fifth step, is all nulls.
		Value[][] values = getValues(r, ALL, getSignalMDFTypesFromMdf(r), 1, 3, 2);
		assertNull(values[0][MDF_INT32]);
		for (int i : ALL)
			assertEquals(STEP3[i], values[1][i].getNumber());
		assertArrayEquals(new Value[ALL.length], values[2]);
		closeMdfHandle(r);
	}

	@Test
	public void arraySignalsGiveTheirDimensionsAndElementType() throws Exception
	{
		// array.mf4 lies beside this test class as a resource; its signal 1 is a 2 by 3 array of
		// INT32.
		long r = loadMdfFileForRead(new File(getClass().getResource("array.mf4").toURI()).getPath(), 0);
		assertArrayEquals(new int[] { MDF_UINT16, MDF_ARRAY }, getSignalTypesFromMdf(r));
		assertArrayEquals(new int[] { 2, 3 }, getSizeOfDimensionsOfArraySignalFromMdf(r, 1));
		assertEquals(MDF_INT32, getArrayElementTypeOfArraySignalFromMdf(r, 1));
		// A scalar signal reports -1 as its element type but throws when asked for dimensions, and
		// an array column cannot be read as numbers.
		assertEquals(-1, getArrayElementTypeOfArraySignalFromMdf(r, 0));
		assertThrows(IOException.class, () -> getSizeOfDimensionsOfArraySignalFromMdf(r, 0));
		assertThrows(IOException.class, () -> getValuesAsNumberFromMdf(r, new int[] { 1 }, 0, 1, 1));
		assertArrayEquals(new Number[][] { { 1L }, { 2L } }, getValuesAsNumberFromMdf(r, new int[] { 0 }, 0, 9, 1));
		closeMdfHandle(r);
	}
}
