/*
 * Binds Java to a native MDF library: native methods open, query, read, create, append to and
 * close files, each identified by a long handle, and Java helpers turn the raw native results into
 * Value rows. A typical read gets a reader handle from loadMdfFileForRead, gets per-signal types
 * from getSignalMDFTypesFromMdf, then calls getValues or getValuesLegacy for a block of steps.
 * getValues gets a little-endian table of native pointers, one per requested signal, wraps each
 * pointed-to array as a typed buffer, and turns a step into null when its undefined-flag bit is
 * set. The static initializer runs MDFLibInitializer.init() when the class is initialized, so it
 * runs before any static method here is called.
 */
package ct.core.mdf;

import ct.core.mdf.internal.MDFLibInitializer;
import ct.values.Value;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

/**
 * MDFLibWrapJava wraps the native MDF library.
 */
public class MDFLibWrapJava 
{		
	/**
	 * Integer type codes exchanged with native code; they equal the encodings in MDFType, which
	 * lets getSignalMDFTypesFromMdf and getValueBuffers switch on them.
	 */
	public static final int MDF_BOOL    = 0;
	public static final int MDF_INT8    = 1;
	public static final int MDF_UINT8   = 2;
	public static final int MDF_INT16   = 3;
	public static final int MDF_UINT16  = 4;
	public static final int MDF_INT32   = 5;
	public static final int MDF_UINT32  = 6;
	public static final int MDF_INT64   = 7;
	public static final int MDF_UINT64  = 8;
	public static final int MDF_FLOAT32 = 9;
	public static final int MDF_FLOAT64 = 10;
	public static final int MDF_ARRAY   = 11;

	/**
	 * Dialect codes: getDialectFromMdf returns one, and createMdfDialectFileForWrite takes one.
	 */
	public static final int MDF_DIALECT_EP_2_0 = 0;
	public static final int MDF_DIALECT_CTRL_DESK = 1;
	public static final int MDF_DIALECT_AUTOMATION_DESK = 2;

	public static final int MDF_DIALECT_EP_2_9 = 3;
	
	static {
		// Runs once at class initialization, before the first call to any static method of this
		// class.
		MDFLibInitializer.init();
	}

	// ------------------------------------------------------------------------------------------------------------------
	// native C code
	// ------------------------------------------------------------------------------------------------------------------
	
	// Warning
	public static native long mdfwarning_allocate(); // void*
	/**
	 * Takes a handle from mdfwarning_allocate, the same kind of handle that loadMdfFileForRead
	 * accepts.
	 */
	public static native void mdfwarning_free(long warningHandle); // void*
	public static native int mdfwarning_get_front(long warningHandle); // void*

	// open files
	public static native long loadMdfFileForRead(String fileName, long warningHandle/*void**/) throws IOException;
    // get meta data
	public static native long getNumberStepsFromMdf(long mdfReaderHandle /*void*/);
	public static native String getScopeFromMdf(long mdfReaderHandle /*void*/);
	public static native String getNameFromMdf(long mdfReaderHandle /*void*/);
	public static native long getNumberSignalsFromMdf(long mdfReaderHandle /*void*/);
	public static native String[] getSignalNamesFromMdf(long mdfReaderHandle /*void*/);
	public static native int[] getSignalTypesFromMdf(long mdfReaderHandle /*void*/);
	public static native String[] getSignalLSBsFromMdf(long mdfReaderHandle /*void*/);
	public static native String[] getSignalOFFSETsFromMdf(long mdfReaderHandle /*void*/);
	/**
	 * Returns the size of each dimension of array signal signalNr.
	 */
	public static native int[] getSizeOfDimensionsOfArraySignalFromMdf(long mdfReaderHandle /*void*/, int signalNr)   throws IOException;
	public static native int getArrayElementTypeOfArraySignalFromMdf(long mdfReaderHandle /*void*/, int signalNr);
	public static native int[] getSignalFlagsFromMdf(long mdfReaderHandle /*void*/);
	public static native String getMetaDataFromMdf(long mdfReaderHandle /*void*/);
	public static native String getToolVersionFromMdf(long mdfReaderHandle /*void*/);
	public static native int getDialectFromMdf(long mdfReaderHandle /*void*/);	
	// get values
	public static native MDFValue[/*steps*/][/*signals*/] getValuesAsMdfValueFromMdf(long mdfReaderHandle /*void*/, int[] signals, long startStep, long numberSteps, long stepOffset) throws IOException; 
	/**
	 * Same [steps][signals] shape as the MDFValue variant above, but with Number elements.
	 */
	public static native Number [/*steps*/][/*signals*/] getValuesAsNumberFromMdf(long mdfReaderHandle /*void*/, int[] signals, long startStep, long numberSteps, long stepOffset) throws IOException; 
	// create files
	public static native long createMdfFileForWrite(String fileName, int[] mdfTypes, String[] signalNames, String author, String organization, String project, String subject) throws IOException;	
	/**
	 * Like createMdfFileForWrite, but also takes per-signal LSB and offset strings and one of the
	 * MDF_DIALECT_* codes.
	 */
	public static native long createMdfDialectFileForWrite(String fileName, int[] mdfTypes, String[] signalNames, String[] signalLSBs, String[] signalOffsets, String author, String organization, String project, String subject, int dialect) throws IOException;	
	// create values
	public static native void appendStepsAsMdfValueToMdf(long mdfWriterHandle /*void*/, MDFValue[/*steps*/][] /*signals/values*/ values) throws IOException;
	/**
	 * Number counterpart of appendStepsAsMdfValueToMdf, with the same [steps][] layout.
	 */
	public static native void appendStepsAsNumberToMdf(long mdfWriterHandle /*void*/, Number[/*steps*/][] /*signals/values*/ values) throws IOException;
	// save and close file
	public static native void finishWriting(long mdfWriterHandle /*void*/) throws IOException;
	public static native void closeMdfHandle(long mdfHandle);
	// cleanup C lib
	public static native void cleanupMdfLib();
	
	// ------------------------------------------------------------------------------------------------------------------
		
	private static native ByteBuffer getValuesAsByteBufferFromMdf(long mdfReaderHandle /*void*/, int[] signals, long startStep, long numberSteps) throws IOException;
	/**
	 * Returns a buffer of 64-bit pointers to flag-word arrays, or null; getUndefValueBuffers reads
	 * null as "every value defined".
	 */
	private static native ByteBuffer getUndefFlagsAsByteBufferFromMdf(long mdfReaderHandle /*void*/, long startStep, long numberSteps) throws IOException;
	/**
	 * Exposes nrValues native elements at valueArrayPointer, using the given type code, as a
	 * ByteBuffer; the callers set the byte order and make typed views.
	 */
	private static native ByteBuffer getValueBufferFromValueArray(long valueArrayPointer, int encoding, long nrValues);
			
	/**
	 * Returns one MDFType per signal, indexed by the file's signal number; getValues and
	 * getValuesLegacy expect this array as allSignalMDFTypes.
	 */
	public static MDFType[] getSignalMDFTypesFromMdf(long mdfReaderHandle /*void*/)
	{
		int[] intSignalTypes = getSignalTypesFromMdf(mdfReaderHandle);
		MDFType[] signalTypes = new MDFType[intSignalTypes.length];
		
		for (int i = 0; i < intSignalTypes.length; i++)
		{
			switch(intSignalTypes[i])
			{
				case MDF_BOOL: signalTypes[i] = MDFType.MDF_BOOL; break;
				case MDF_INT8: signalTypes[i] = MDFType.MDF_INT8; break;
				case MDF_UINT8: signalTypes[i] = MDFType.MDF_UINT8; break;
				case MDF_INT16: signalTypes[i] = MDFType.MDF_INT16; break;
				case MDF_UINT16: signalTypes[i] = MDFType.MDF_UINT16; break;
				case MDF_INT32: signalTypes[i] = MDFType.MDF_INT32; break;
				case MDF_UINT32: signalTypes[i] = MDFType.MDF_UINT32; break;
				case MDF_INT64: signalTypes[i] = MDFType.MDF_INT64; break;
				case MDF_UINT64: signalTypes[i] = MDFType.MDF_UINT64; break;
				case MDF_FLOAT32: signalTypes[i] = MDFType.MDF_FLOAT32; break;
				case MDF_FLOAT64: signalTypes[i] = MDFType.MDF_FLOAT64; break;
				case MDF_ARRAY: signalTypes[i] = MDFType.MDF_ARRAY; break;
	
				// Any code outside 0..11 fails here, not later during value decoding.
				default: throw new RuntimeException("Unsupported case: " + intSignalTypes[i]);
			}		
		}	
		
		return signalTypes;
	}

	/**
	 * Reads boxed MDFValue objects and converts each one with the Type of its signal: integer-like
	 * types use the long part and float types use the double part. A null MDFValue stays null, and
	 * the method returns null when the native call does.
	 */
	public static Value[][] getValuesLegacy(long mdfReaderHandle /*void*/, int[] signals, MDFType[] allSignalMDFTypes, long startStep, long numberSteps, long stepOffset) throws IOException
	{
		MDFValue[][] mdfValues = null;
		
		try
		{
			mdfValues = MDFLibWrapJava.getValuesAsMdfValueFromMdf(mdfReaderHandle, signals, startStep, numberSteps, stepOffset);
			if (mdfValues == null)
				return null;
			
			// The row count comes from the returned array, not from numberSteps.
			int totalNrValues = mdfValues.length;		
			Value[][] ret = new Value[totalNrValues][signals.length]; // first index: steps, second index: signals
			
			for (int sigNr = 0; sigNr < signals.length; sigNr++) {
				// allSignalMDFTypes covers every signal in the file, so it is indexed by the file
				// signal number signals[sigNr], not by sigNr.
				MDFType valueType = allSignalMDFTypes[signals[sigNr]];
				
				for (int valNr = 0; valNr < totalNrValues; valNr++) {
					MDFValue mdfValue = mdfValues[valNr][sigNr];
					
					if (mdfValue == null)
						ret[valNr][sigNr] = null;
					else {						
						switch(valueType) {
							case MDF_BOOL: 	
							case MDF_INT8: 
							case MDF_UINT8: 
							case MDF_INT16: 
							case MDF_UINT16: 
							case MDF_INT32: 
							case MDF_UINT32: 
							case MDF_INT64: 
							case MDF_UINT64: ret[valNr][sigNr] = valueType.getType().valueOf(mdfValue.getLongValue()); break;
							
							case MDF_FLOAT32: 
							case MDF_FLOAT64: ret[valNr][sigNr] = valueType.getType().valueOf(mdfValue.getDoubleValue()); break;
		
							// MDF_ARRAY has no case above, so array signals end here.
							default: throw new RuntimeException("Unexpected valueType: " + valueType);
						}
					}				
				}
			}
	
			return ret;
		}
		catch (IOException e)
		{
			// An IOException from the native read is rethrown unchecked, so callers see a
			// RuntimeException, not the declared IOException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds one typed buffer per requested signal, each holding bufferSteps consecutive values
	 * from startStep. Types up to 32 bits are read as 4-byte ints, 64-bit integers as longs, and
	 * floats as float or double views.
	 */
	private static Buffer[] getValueBuffers(long mdfReaderHandle /*void*/, int[] signals, MDFType[] allSignalMDFTypes, long startStep, int bufferSteps) throws IOException
	{
		Buffer[] valueBuffers = new Buffer[signals.length];
		
		ByteBuffer buffer = getValuesAsByteBufferFromMdf(mdfReaderHandle, signals, startStep, bufferSteps);
		// The byte order must be set before asLongBuffer, because a view buffer keeps the order
		// its source had when the view was made.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		LongBuffer cPointerBuffer = buffer.asLongBuffer();
		for (int i = 0; i < signals.length; i++)
		{
			// Entry i of the pointer table belongs to signals[i], in request order.
			long cValueArray = cPointerBuffer.get(i);
			int typeAsInt = allSignalMDFTypes[signals[i]].getMdfEncoding();
						
			ByteBuffer byteBuffer = getValueBufferFromValueArray(cValueArray, typeAsInt, bufferSteps);
			// Set before the view is made, for the same reason as the pointer table above.
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			switch (typeAsInt)
			{
				case MDF_BOOL: 	
				case MDF_INT8: 
				case MDF_UINT8: 
				case MDF_INT16: 
				case MDF_UINT16: 
				case MDF_INT32: 
				case MDF_UINT32: 
					valueBuffers[i] = byteBuffer.asIntBuffer(); break;
				case MDF_INT64: 
				case MDF_UINT64:
					valueBuffers[i] = byteBuffer.asLongBuffer(); break;				
				case MDF_FLOAT32: 
					valueBuffers[i] = byteBuffer.asFloatBuffer(); break;
				case MDF_FLOAT64: 
					valueBuffers[i] = byteBuffer.asDoubleBuffer(); break;
			
				// MDF_ARRAY (11) and any unknown encoding are rejected here.
				default: throw new RuntimeException("Unsupported case: " + typeAsInt);
			}		
		}
		
		return valueBuffers;
	}

	/**
	 * Undefined flags are packed 64 signals per word: the flag of signal s is bit s % 64 of word s
	 * / 64, with one word per buffered step. The method returns one LongBuffer per word index, or
	 * null when the native side gives no flag buffer.
	 */
	private static LongBuffer[] getUndefValueBuffers(long mdfReaderHandle /*void*/, long startStep, int bufferSteps) throws IOException
	{
		LongBuffer[] undefValueBuffers = null;
		ByteBuffer undefBuffer = getUndefFlagsAsByteBufferFromMdf(mdfReaderHandle, startStep, bufferSteps);
		if (undefBuffer != null) 
		{
			long nrSignalsTotal = getNumberSignalsFromMdf(mdfReaderHandle);		
			// Ceiling division: 130 signals gives 130 / 64 = 2 with remainder 2, so 3 words;
			// exactly 128 gives 2.
			int nrExtraSignalsUndef = (int)(nrSignalsTotal / 64 + (nrSignalsTotal % 64 == 0 ? 0 : 1));
				
			undefBuffer.order(ByteOrder.LITTLE_ENDIAN);
			LongBuffer undefLongBuffer = undefBuffer.asLongBuffer();
			undefValueBuffers = new LongBuffer[nrExtraSignalsUndef];
			for (int i = 0; i < nrExtraSignalsUndef; i++)
			{
				long cValueArray = undefLongBuffer.get(i);
				// Each flag-word array is read as MDF_UINT64, one 64-bit word for each of the
				// bufferSteps steps.
				ByteBuffer byteBuffer = getValueBufferFromValueArray(cValueArray, MDF_UINT64, bufferSteps);
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				undefValueBuffers[i] = byteBuffer.asLongBuffer();
			}
		}
		
		return undefValueBuffers;
	}
	
	/**
	 * Fills a [numberSteps][signals.length] array by reading numberSteps * offset consecutive
	 * steps from startStep and keeping every offset-th one. For example, numberSteps 4 and offset
	 * 3 read 12 steps and keep buffer indices 0, 3, 6 and 9. A step whose undefined bit is set
	 * becomes null.
	 */
	public static Value[][] getValues(long mdfReaderHandle /*void*/, int[] signals, MDFType[] allSignalMDFTypes, long startStep, int numberSteps, int offset) throws IOException
	{
		Value[][] ret = new Value[numberSteps][signals.length]; // first index: steps, second index: signals
		// The native side is asked for the full span, including the steps that are skipped; 4
		// steps at offset 3 need 12.
		int bufferSteps = numberSteps * offset;
		
		// With no signals, or with bufferSteps 0 or less, no native call is made and every cell of
		// ret stays null.
		if ((signals.length > 0) && (bufferSteps > 0)) {
			Buffer[] valueBuffers = getValueBuffers(mdfReaderHandle, signals, allSignalMDFTypes, startStep, bufferSteps);
			
			LongBuffer[] undefValueBuffers = getUndefValueBuffers(mdfReaderHandle, startStep, bufferSteps);
			
			for (int sigIdx = 0; sigIdx < signals.length; sigIdx++) {
				MDFType valueType = allSignalMDFTypes[signals[sigIdx]];
				// Signal 70 uses flag word 1, bit 6.
				int undefSignalIdx = signals[sigIdx] / 64;
				int undefSignalBit = signals[sigIdx] % 64;
	
				int bufferIdx = 0;
				int stepIdx = 0;
				// Every case below runs the same loop; only the buffer view cast and the value
				// conversion differ.
				switch(valueType) {	
					case MDF_BOOL: 	
					case MDF_INT8: 
					case MDF_UINT8: 
					case MDF_INT16: 
					case MDF_UINT16: 
					case MDF_INT32:  {
						IntBuffer intBuffer = (IntBuffer)valueBuffers[sigIdx]; 
						while (stepIdx < numberSteps) {
							boolean valueIsUndef = false; 
							
							if (undefValueBuffers != null) {
								// The flag word is read at bufferIdx, the same position as the
								// value, so flags and values stay aligned under the offset stride.
								long undefValue = undefValueBuffers[undefSignalIdx].get(bufferIdx);
								// The 1L literal makes this a long shift; an int 1 would shift by
								// only the low five bits, so bit 40 would test bit 8.
								valueIsUndef = (undefValue & (1L << undefSignalBit)) != 0;
							}
							
							// Undefined samples become null, like null MDFValue entries in
							// getValuesLegacy.
							if (valueIsUndef)
								ret[stepIdx][sigIdx] = null;
							else
								ret[stepIdx][sigIdx] = valueType.getType().valueOf(intBuffer.get(bufferIdx));
							
							stepIdx++;
							bufferIdx += offset;
						}
						break;
					}
						
					// UINT32 gets its own case because its values arrive in a signed int and have
					// to be widened without sign extension.
					case MDF_UINT32: {
						IntBuffer intBuffer = (IntBuffer)valueBuffers[sigIdx]; 
						while (stepIdx < numberSteps) {
							boolean valueIsUndef = false; 
							
							if (undefValueBuffers != null) {
								long undefValue = undefValueBuffers[undefSignalIdx].get(bufferIdx);
								valueIsUndef = (undefValue & (1L << undefSignalBit)) != 0;
							}
							
							if (valueIsUndef)
								ret[stepIdx][sigIdx] = null;
							else
								ret[stepIdx][sigIdx] = valueType.getType().valueOf(intBuffer.get(bufferIdx) & 0xffffffffL);
							
							stepIdx++;
							bufferIdx += offset;
						}
						break;
					}
		
					case MDF_INT64: 
					case MDF_UINT64: {
						LongBuffer longBuffer = (LongBuffer)valueBuffers[sigIdx]; 
						while (stepIdx < numberSteps) {
							boolean valueIsUndef = false; 
							
							if (undefValueBuffers != null) {
								long undefValue = undefValueBuffers[undefSignalIdx].get(bufferIdx);
								valueIsUndef = (undefValue & (1L << undefSignalBit)) != 0;
							}
							
							if (valueIsUndef)
								ret[stepIdx][sigIdx] = null;
							else
								ret[stepIdx][sigIdx] = valueType.getType().valueOf(longBuffer.get(bufferIdx));
							
							stepIdx++;
							bufferIdx += offset;
						}
						break;
					}					
		
						
					// FLOAT32 values are read from a FloatBuffer view and kept separate from
					// FLOAT64, which uses a DoubleBuffer view.
					case MDF_FLOAT32: { 					
						FloatBuffer floatBuffer = (FloatBuffer)valueBuffers[sigIdx]; 
						while (stepIdx < numberSteps) {
							boolean valueIsUndef = false; 
							
							if (undefValueBuffers != null) {
								long undefValue = undefValueBuffers[undefSignalIdx].get(bufferIdx);
								valueIsUndef = (undefValue & (1L << undefSignalBit)) != 0;
							}
							
							if (valueIsUndef)
								ret[stepIdx][sigIdx] = null;
							else
								ret[stepIdx][sigIdx] = valueType.getType().valueOf(floatBuffer.get(bufferIdx));
							
							stepIdx++;
							bufferIdx += offset;
						}
						break;
					}
					case MDF_FLOAT64: { 
						DoubleBuffer doubleBuffer = (DoubleBuffer)valueBuffers[sigIdx]; 
						while (stepIdx < numberSteps) {
							boolean valueIsUndef = false; 
							
							if (undefValueBuffers != null) {
								long undefValue = undefValueBuffers[undefSignalIdx].get(bufferIdx);
								valueIsUndef = (undefValue & (1L << undefSignalBit)) != 0;
							}
							
							if (valueIsUndef)
								ret[stepIdx][sigIdx] = null;
							else
								ret[stepIdx][sigIdx] = valueType.getType().valueOf(doubleBuffer.get(bufferIdx));
							
							stepIdx++;
							bufferIdx += offset;
						}
						break;
					}
	
					// Array signals, and any other type with no case, end here.
					default: throw new RuntimeException("Unexpected signal type: " + valueType);
				}		
			}
		}
		
		return ret;
	}			
}
