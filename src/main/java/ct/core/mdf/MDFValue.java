/*
 * Holds one sample as both a long and a double, so a reader can take whichever part suits the
 * signal type. The double constructor truncates toward zero, so 2.7 gives lval 2.
 */
package ct.core.mdf;

public class MDFValue
{
	private long lval = 0;
	private double dval = 0.0;
	
	public MDFValue(long lval)
	{
		this(lval, lval);
	}
	
	public MDFValue(double dval)
	{
		this((long)dval, dval);
	}
	
	public MDFValue(long lval, double dval)
	{
		this.lval = lval;
		this.dval = dval;
	}

	public long getLongValue()
	{
		return lval;
	}
	
	public double getDoubleValue()
	{
		return dval;
	}	
}
