package ct.values;

/**
 * A number of a given Type.
 */
public class Value
{
	private final Type type;
	private final Number number;

	Value(Type type, Number number)
	{
		this.type = type;
		this.number = number;
	}

	public Type getType()
	{
		return type;
	}

	public Number getNumber()
	{
		return number;
	}
}
