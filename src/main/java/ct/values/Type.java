/*
 * Describes a value's kind, width and sign, and turns raw numbers into Value objects tagged with
 * that type. Type overrides no equals, so types compare by identity. Each getter returns one fixed
 * instance, while bitfield, enumeration and fixedPoint build a new one on every call, so two
 * 12-bit bitfields are never the same object. Kind is private, so code outside the class learns
 * the kind only through the is-methods, bits and isSigned.
 */
package ct.values;

/**
 * A value type with its bit width and sign. The plain types are shared instances; bitfield,
 * enumeration and fixed-point types are made by their factories.
 */
public class Type
{
	/**
	 * PLAIN covers every shared instance, so for a plain type only its identity tells bool, the
	 * integers and the floats apart.
	 */
	private enum Kind { PLAIN, BITFIELD, ENUMERATION, FIXED_POINT }

	private static final Type BOOL = new Type(Kind.PLAIN, 1, false);
	private static final Type INT8 = new Type(Kind.PLAIN, 8, true);
	private static final Type UINT8 = new Type(Kind.PLAIN, 8, false);
	private static final Type INT16 = new Type(Kind.PLAIN, 16, true);
	private static final Type UINT16 = new Type(Kind.PLAIN, 16, false);
	private static final Type INT32 = new Type(Kind.PLAIN, 32, true);
	private static final Type UINT32 = new Type(Kind.PLAIN, 32, false);
	private static final Type INT64 = new Type(Kind.PLAIN, 64, true);
	private static final Type UINT64 = new Type(Kind.PLAIN, 64, false);
	/**
	 * This has the same kind, width and sign as INT32, so only the instance separates FLOAT32 from
	 * it, and FLOAT64 from INT64 in the same way.
	 */
	private static final Type FLOAT32 = new Type(Kind.PLAIN, 32, true);
	private static final Type FLOAT64 = new Type(Kind.PLAIN, 64, true);

	private final Kind kind;
	private final int bits;
	private final boolean signed;

	private Type(Kind kind, int bits, boolean signed)
	{
		this.kind = kind;
		this.bits = bits;
		this.signed = signed;
	}

	public static Type getTypeBool() { return BOOL; }
	public static Type getTypeInt8() { return INT8; }
	public static Type getTypeUInt8() { return UINT8; }
	public static Type getTypeInt16() { return INT16; }
	public static Type getTypeUInt16() { return UINT16; }
	public static Type getTypeInt32() { return INT32; }
	public static Type getTypeUInt32() { return UINT32; }
	public static Type getTypeInt64() { return INT64; }
	public static Type getTypeUInt64() { return UINT64; }
	public static Type getTypeFloat32() { return FLOAT32; }
	public static Type getTypeFloat64() { return FLOAT64; }

	public static Type bitfield(int bits, boolean signed)
	{
		return new Type(Kind.BITFIELD, bits, signed);
	}

	public static Type enumeration(int bits, boolean signed)
	{
		return new Type(Kind.ENUMERATION, bits, signed);
	}

	public static Type fixedPoint(int bits, boolean signed)
	{
		return new Type(Kind.FIXED_POINT, bits, signed);
	}

	public boolean isBitfield()
	{
		return kind == Kind.BITFIELD;
	}

	public boolean isEnumeration()
	{
		return kind == Kind.ENUMERATION;
	}

	public boolean isFixedPoint()
	{
		return kind == Kind.FIXED_POINT;
	}

	public int bits()
	{
		return bits;
	}

	public boolean isSigned()
	{
		return signed;
	}

	/**
	 * The argument is boxed, so the Value holds a Long here and a Double in the double overload;
	 * no range check against bits is made.
	 */
	public Value valueOf(long value)
	{
		return new Value(this, value);
	}

	public Value valueOf(double value)
	{
		return new Value(this, value);
	}
}
