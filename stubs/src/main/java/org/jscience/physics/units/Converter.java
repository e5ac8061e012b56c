/*
 * Stand-in for the old JScience units API (org.jscience.physics.units.Converter), which no registry serves.
 * Hands the conversion on to a JScience 4 converter.
 */
package org.jscience.physics.units;

import javax.measure.converter.UnitConverter;

public class Converter
{
	private final UnitConverter d_cvt;

	Converter(UnitConverter cvt)
	{
		d_cvt = cvt;
	}

	public double convert(double x)
	{
		return d_cvt.convert(x);
	}

	public Converter inverse()
	{
		return new Converter(d_cvt.inverse());
	}

	public boolean isLinear()
	{
		return d_cvt.isLinear();
	}
}
