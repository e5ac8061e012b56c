/*
 * Stand-in for the old JScience units API (org.jscience.physics.units.SI), which no registry serves.
 * The units and prefixes are those of JScience 4 (javax.measure.unit.SI).
 */
package org.jscience.physics.units;

public final class SI
{
	private SI()
	{
	}

	public static final Unit<?> METER = new Unit<>(javax.measure.unit.SI.METER);
	public static final Unit<?> SECOND = new Unit<>(javax.measure.unit.SI.SECOND);
	public static final Unit<?> KILOGRAM = new Unit<>(javax.measure.unit.SI.KILOGRAM);
	public static final Unit<?> GRAM = new Unit<>(javax.measure.unit.SI.GRAM);
	public static final Unit<?> KELVIN = new Unit<>(javax.measure.unit.SI.KELVIN);
	/** Shown as "°C", as the old API showed it (scenario names turn "20 °C" into "20C"). */
	@SuppressWarnings("deprecation")
	public static final Unit<?> CELSIUS = new Unit<>(javax.measure.unit.SI.CELSIUS).label("°C");
	public static final Unit<?> PASCAL = new Unit<>(javax.measure.unit.SI.PASCAL);
	public static final Unit<?> RADIAN = new Unit<>(javax.measure.unit.SI.RADIAN);
	public static final Unit<?> JOULE = new Unit<>(javax.measure.unit.SI.JOULE);
	public static final Unit<?> WATT = new Unit<>(javax.measure.unit.SI.WATT);
	public static final Unit<?> MOLE = new Unit<>(javax.measure.unit.SI.MOLE);

	public static Unit<?> KILO(Unit<?> unit)
	{
		return new Unit<>(javax.measure.unit.SI.KILO(unit.getJsr275Unit()));
	}

	public static Unit<?> DECI(Unit<?> unit)
	{
		return new Unit<>(javax.measure.unit.SI.DECI(unit.getJsr275Unit()));
	}

	public static Unit<?> CENTI(Unit<?> unit)
	{
		return new Unit<>(javax.measure.unit.SI.CENTI(unit.getJsr275Unit()));
	}

	public static Unit<?> MILLI(Unit<?> unit)
	{
		return new Unit<>(javax.measure.unit.SI.MILLI(unit.getJsr275Unit()));
	}

	public static Unit<?> MICRO(Unit<?> unit)
	{
		return new Unit<>(javax.measure.unit.SI.MICRO(unit.getJsr275Unit()));
	}
}
