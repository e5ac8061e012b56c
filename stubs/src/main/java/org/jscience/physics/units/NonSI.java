/*
 * Stand-in for the old JScience units API (org.jscience.physics.units.NonSI), which no registry serves.
 * The units are those of JScience 4 (javax.measure.unit.NonSI).
 */
package org.jscience.physics.units;

public final class NonSI
{
	private NonSI()
	{
	}

	public static final Unit<?> FOOT = new Unit<>(javax.measure.unit.NonSI.FOOT);
	public static final Unit<?> INCH = new Unit<>(javax.measure.unit.NonSI.INCH);
	public static final Unit<?> MINUTE = new Unit<>(javax.measure.unit.NonSI.MINUTE);
	public static final Unit<?> HOUR = new Unit<>(javax.measure.unit.NonSI.HOUR);
	public static final Unit<?> POUND = new Unit<>(javax.measure.unit.NonSI.POUND);
	public static final Unit<?> DEGREE_ANGLE = new Unit<>(javax.measure.unit.NonSI.DEGREE_ANGLE);
	public static final Unit<?> PERCENT = new Unit<>(javax.measure.unit.NonSI.PERCENT);
	/** Shown as "°F", as the old API showed it. */
	@SuppressWarnings("deprecation")
	public static final Unit<?> FAHRENHEIT = new Unit<>(javax.measure.unit.NonSI.FAHRENHEIT).label("°F");
	public static final Unit<?> RANKINE = new Unit<>(javax.measure.unit.NonSI.RANKINE);
	public static final Unit<?> INCH_OF_MERCURY = new Unit<>(javax.measure.unit.NonSI.INCH_OF_MERCURY);
	/** The international table British thermal unit, 1055.05585262 J. */
	@SuppressWarnings("deprecation")
	public static final Unit<?> BTU = SI.JOULE.times(1055.05585262).label("Btu");
}
