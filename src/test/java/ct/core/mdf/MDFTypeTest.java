/*
 * Checks that getMDFType maps plain types to the matching MDF type. It also maps bool to UINT8, a
 * 12-bit unsigned bitfield to UINT16, a signed 40-bit enumeration to INT64 and 16-bit fixed point
 * to FLOAT64.
 */
package ct.core.mdf;

import static org.junit.Assert.assertEquals;

import ct.values.Type;
import org.junit.Test;

public class MDFTypeTest
{
	@Test
	public void getMDFTypeMapsEachKindOfType()
	{
		assertEquals(MDFType.MDF_INT16, MDFType.getMDFType(Type.getTypeInt16()));
		assertEquals(MDFType.MDF_FLOAT32, MDFType.getMDFType(Type.getTypeFloat32()));
		assertEquals(MDFType.MDF_UINT8, MDFType.getMDFType(Type.getTypeBool()));
		assertEquals(MDFType.MDF_UINT16, MDFType.getMDFType(Type.bitfield(12, false)));
		assertEquals(MDFType.MDF_INT64, MDFType.getMDFType(Type.enumeration(40, true)));
		assertEquals(MDFType.MDF_FLOAT64, MDFType.getMDFType(Type.fixedPoint(16, true)));
	}
}
