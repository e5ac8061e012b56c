/*
 * Checks UnitDouble. It covers conversions between offset, compound and dimensionless units, and
 * arithmetic whose result takes the left operand's unit. It also covers comparisons with a
 * tolerance across units, and a serialization round trip.
 */
package melvotra.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

class UnitDoubleTest
{
	@Test
	void convertsOffsetAndCompoundUnits()
	{
		// 100 × 9/5 + 32 = 212. Going back, 32 °F is 0 °C, which is 273.15 K.
		assertEquals(212, UnitDouble.convert(100, SI.CELSIUS, NonSI.FAHRENHEIT), 1e-9);
		assertEquals(273.15, new UnitDouble(32, NonSI.FAHRENHEIT).getValue(SI.KELVIN), 1e-9);
		// One metre is about 3.28084 ft, so one square metre is about 10.764 square feet.
		assertEquals(10.7639104, UnitDouble.convert(1, SI.METER.pow(2), NonSI.FOOT.pow(2)), 1e-6);
		// 1 kg/s is 3600 kg per hour; divided by 0.45359237 kg per pound that is about 7936.64
		// lb/h.
		assertEquals(7936.641, new UnitDouble(1, SI.KILOGRAM.divide(SI.SECOND)).get(NonSI.POUND.divide(NonSI.HOUR)), 1e-3);
		assertEquals(0.5, UnitDouble.convert(50, NonSI.PERCENT, Unit.ONE), 1e-12);
	}

	@Test
	void arithmeticWorksInTheLeftUnit()
	{
		UnitDouble m = new UnitDouble(2, SI.METER);
		UnitDouble cm = new UnitDouble(50, SI.CENTI(SI.METER));
		assertEquals(new UnitDouble(2.5, SI.METER), m.add(cm));
		// sub keeps the sign, 50 cm - 200 cm = -150 cm, while diff gives 150 cm.
		assertEquals(new UnitDouble(-150, SI.CENTI(SI.METER)), cm.sub(m));
		assertEquals(new UnitDouble(150, SI.CENTI(SI.METER)), cm.diff(m));
		// 2 m × 0.5 m = 1 m²; 2 m / 0.5 m = 4, with no unit.
		assertEquals(new UnitDouble(1, SI.METER.pow(2)), m.multiply(cm));
		assertEquals(new UnitDouble(4, Unit.ONE), m.divide(cm));
		// the diameter of a circle of area pi m^2
		UnitDouble area = new UnitDouble(Math.PI, SI.METER.pow(2));
		// pi m² divided by pi is 1 m², its square root is 1 m, and doubled that is 2 m.
		UnitDouble d = area.divide(new UnitDouble(Math.PI, Unit.ONE)).root(2).multiply(new UnitDouble(2, Unit.ONE));
		assertEquals(2, d.getValue(SI.METER), 1e-12);
	}

	@Test
	void comparesAcrossUnits()
	{
		UnitDouble inch = new UnitDouble(1, NonSI.INCH);
		UnitDouble cm = new UnitDouble(2, SI.CENTI(SI.METER));
		assertTrue(inch.compareTo(cm) > 0);
		// The gap is 2.54 - 2 = 0.54 cm, so cm is still below inch with a tolerance of 0.5 but not
		// with 0.6.
		assertTrue(cm.lt(inch, 0.5));
		assertFalse(cm.lt(inch, 0.6));
		assertTrue(inch.gt(cm, 0.2));
		assertTrue(inch.epsilonEquals(new UnitDouble(2.54, SI.CENTI(SI.METER)), 1e-9));
		assertEquals(inch, UnitDouble.max(cm, inch));
	}

	@Test
	void survivesSerialization() throws Exception
	{
		UnitDouble v = new UnitDouble(3, SI.METER.pow(3).divide(SI.SECOND));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(v);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			UnitDouble r = (UnitDouble)in.readObject();
			assertEquals(v, r);
			// 3 m³ per second is 3 × 3600 m³ per hour.
			assertEquals(3600 * 3, r.getValue(SI.METER.pow(3).divide(NonSI.HOUR)), 1e-9);
		}
	}
}
