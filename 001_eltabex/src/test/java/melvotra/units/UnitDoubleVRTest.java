/*
 * Checks UnitDoubleVR ranges, whose bounds, given in one unit, apply to values in any compatible
 * unit. Also checks clampValue, which returns its result in the value's own unit.
 */
package melvotra.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

class UnitDoubleVRTest
{
	@Test
	void boundsAreOpenOrClosedInAnyCompatibleUnit()
	{
		UnitDoubleVR positive = UnitDoubleVR.above(0, SI.METER, false);
		// false leaves the bound at 0 open, so 0 ft fails while 1 mm passes.
		assertFalse(positive.test(new UnitDouble(0, NonSI.FOOT)));
		assertTrue(positive.test(new UnitDouble(1, SI.MILLI(SI.METER))));
		assertTrue(UnitDoubleVR.ge(0, NonSI.PERCENT).test(new UnitDouble(0, NonSI.PERCENT)));

		UnitDoubleVR angle = UnitDoubleVR.between(-90, 90, NonSI.DEGREE_ANGLE, true, true);
		// π/2 rad equals 90°, the closed upper bound. 1.6 rad is about 91.7° and fails.
		assertTrue(angle.test(new UnitDouble(Math.PI / 2, SI.RADIAN)));
		assertFalse(angle.test(new UnitDouble(1.6, SI.RADIAN)));
		assertTrue(UnitDoubleVR.UNBOUNDED.test(new UnitDouble(-1e300, SI.PASCAL)));
	}

	@Test
	void clampGivesTheNearestValidValueInTheValuesUnit()
	{
		UnitDoubleVR hours = UnitDoubleVR.between(0, 24, NonSI.HOUR, true, true);
		// 2000 min is above 24 h, or 1440 min, so it clamps to 1440 and is expressed in minutes.
		UnitDouble clamped = hours.clampValue(new UnitDouble(2000, NonSI.MINUTE));
		assertEquals(NonSI.MINUTE, clamped.getUnit());
		assertEquals(1440, clamped.getValueNoUnit(), 1e-9);
		UnitDouble inside = new UnitDouble(10, NonSI.MINUTE);
		assertEquals(inside, hours.clampValue(inside));
		// With an open bound, the clamped value lands strictly above 0.
		assertTrue(UnitDoubleVR.above(0, SI.METER, false).clampValue(new UnitDouble(-1, SI.METER)).getValueNoUnit() > 0);
	}
}
