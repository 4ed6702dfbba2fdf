/*
 * Runs the MDF writer and reader end to end: it maps three Types to MDF codes, writes three steps
 * to a temporary file, then prints the header and the values read back. The codes array and the
 * signal names are parallel, so column i of each step belongs to types[i].
 */
package ct.core.mdf;

import ct.values.Type;
import ct.values.Value;
import java.io.File;

/**
 * Maps a few types, writes a file with one undefined value and reads it back.
 */
public class MDFExample
{
	public static void main(String[] args) throws Exception
	{
		Type[] types = { Type.getTypeBool(), Type.bitfield(12, false), Type.getTypeFloat32() };
		int[] codes = new int[types.length];
		for (int i = 0; i < types.length; i++) {
			MDFType mdfType = MDFType.getMDFType(types[i]);
			codes[i] = mdfType.getMdfEncoding();
			System.out.println(types[i].bits() + "-bit type -> " + mdfType);
		}

		File temp = File.createTempFile("example", ".mf4");
		temp.deleteOnExit();
		String file = temp.getPath();
		long w = MDFLibWrapJava.createMdfFileForWrite(file, codes, new String[] { "brake", "gear", "speed" },
				"Ann", "Test lab", "Demo", "Test drive");
		// The null speed in step 1 is the file's one undefined value; it reads back as a null
		// Value and prints as "undefined".
		MDFLibWrapJava.appendStepsAsNumberToMdf(w, new Number[][] { { 0, 1, 12.5f }, { 1, 2, null }, { 1, 3, 30f } });
		MDFLibWrapJava.finishWriting(w);
		MDFLibWrapJava.closeMdfHandle(w);

		long r = MDFLibWrapJava.loadMdfFileForRead(file, 0);
		System.out.println(MDFLibWrapJava.getNameFromMdf(r) + " (" + MDFLibWrapJava.getScopeFromMdf(r) + "), "
				+ MDFLibWrapJava.getNumberStepsFromMdf(r) + " steps of " + String.join(", ", MDFLibWrapJava.getSignalNamesFromMdf(r)));
		System.out.println(MDFLibWrapJava.getMetaDataFromMdf(r));
		// Reads from step 0, three rows at a stride of 1, so every written step is shown.
		for (Value[] row : MDFLibWrapJava.getValues(r, new int[] { 0, 1, 2 }, MDFLibWrapJava.getSignalMDFTypesFromMdf(r), 0, 3, 1)) {
			for (Value value : row)
				System.out.print((value == null ? "undefined" : value.getNumber()) + "\t");
			System.out.println();
		}
		MDFLibWrapJava.closeMdfHandle(r);
	}
}
