/*
 * Lists the MDF storage types, each pairing the integer code used with native code (the same
 * values as the MDFLibWrapJava constants), a float flag, and the Type given to values read back.
 * getMDFType goes the other way and chooses a storage type for a given Type.
 */
package ct.core.mdf;

import ct.values.Type;

/**
 * The enumeration of the allowed types of MDF files.
 *
 */
public enum MDFType 
{
	/**
	 * MDF_ARRAY has no Type, so getType returns null; the value readers throw for array signals
	 * before they would use it.
	 */
	MDF_ARRAY   (11, false, null),
	MDF_BOOL    (0, false, Type.getTypeBool()),
	MDF_INT8    (1, false, Type.getTypeInt8()),
	MDF_UINT8   (2, false, Type.getTypeUInt8()),
	MDF_INT16   (3, false, Type.getTypeInt16()),
	MDF_UINT16  (4, false, Type.getTypeUInt16()),
	MDF_INT32   (5, false, Type.getTypeInt32()),
	MDF_UINT32  (6, false, Type.getTypeUInt32()),
	MDF_INT64   (7, false, Type.getTypeInt64()),
	MDF_UINT64  (8, false, Type.getTypeUInt64()),
	MDF_FLOAT32 (9, true, Type.getTypeFloat32()),
	MDF_FLOAT64 (10,true, Type.getTypeFloat64());

	private int mdfIntegerEncoding;
	private boolean isFloatType;
	private Type type;

	MDFType(int encoding, boolean isFloat, Type type) 
	{
		mdfIntegerEncoding = encoding;
		isFloatType = isFloat;
		this.type = type;
	}

	public int getMdfEncoding() {
		return mdfIntegerEncoding;
	}

	public boolean isFloatType() {
		return isFloatType;
	}

	public Type getType() {
		return type;
	}
	
	/**
	 * The checks run in order. Bool maps to MDF_UINT8, not MDF_BOOL, so reading it back gives a
	 * UInt8 Type. Bitfields and enumerations are sized by bit width, fixed point is stored as
	 * float64, and anything else throws.
	 */
	public static MDFType getMDFType(Type type)
	{
		if (type.equals(Type.getTypeInt8()))
			return MDF_INT8;
		else if (type.equals(Type.getTypeUInt8()))
			return MDF_UINT8;
		else if (type.equals(Type.getTypeInt16()))
			return MDF_INT16;
		else if (type.equals(Type.getTypeUInt16()))
			return MDF_UINT16;
		else if (type.equals(Type.getTypeInt32()))
			return MDF_INT32;
		else if (type.equals(Type.getTypeUInt32()))
			return MDF_UINT32;
		else if (type.equals(Type.getTypeInt64()))
			return MDF_INT64;
		else if (type.equals(Type.getTypeUInt64()))
			return MDF_UINT64;
		else if (type.equals(Type.getTypeFloat32()))
			return MDF_FLOAT32;
		else if (type.equals(Type.getTypeFloat64()))
			return MDF_FLOAT64;
		else if (type.equals(Type.getTypeBool()))
			return MDF_UINT8;
		else if (type.isBitfield() || type.isEnumeration())
		{
			return getMappedMDFIntegerType(type);
		}
		else if (type.isFixedPoint())
		{
			// fixed-point values are stored as float64
			return MDF_FLOAT64;
		}
		else
			throw new RuntimeException("Unsupported type: " + type.getClass().getSimpleName());
	}

	/**
	 * Picks the smallest integer width that holds bits: signed 12 bits gives MDF_INT16, unsigned
	 * 20 bits gives MDF_UINT32. Anything over 32 bits gives MDF_INT64 whatever its sign, so an
	 * unsigned 40-bit type is stored as signed.
	 */
	private static MDFType getMappedMDFIntegerType(Type type)
	{
		int bits = type.bits();
		if (bits <= 8)
			return type.isSigned() ? MDF_INT8 : MDF_UINT8;
		else if (bits <= 16)
			return type.isSigned() ? MDF_INT16 : MDF_UINT16;
		else if (bits <= 32)
			return type.isSigned() ? MDF_INT32 : MDF_UINT32;
		else
			return MDF_INT64;
	}
}
