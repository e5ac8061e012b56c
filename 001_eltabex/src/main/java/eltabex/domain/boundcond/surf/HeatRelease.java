package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Objects;

import eltabex.domain.TimeFunction;

import melvotra.units.UnitDouble;

/**
 * The fire of a burner surface: a heat release rate per area (FDS HRRPUA) or a mass loss rate of fuel per area
 * (MLRPUA), each following a time function (RAMP_Q). Immutable.
 */
public final class HeatRelease implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** A heat release rate per unit area (kW/m2). */
	public static final class HRRType extends AirFlow.ValRate
	{
		private static final long serialVersionUID = 1L;

		public HRRType(UnitDouble val, TimeFunction func)
		{
			super(val, func);
		}
	}

	/** A mass loss rate of fuel per unit area (kg/(m2 s)). */
	public static final class MLRType extends AirFlow.ValRate
	{
		private static final long serialVersionUID = 1L;

		public MLRType(UnitDouble val, TimeFunction func)
		{
			super(val, func);
		}
	}

	/** The kind of rate ({@link HRRType} or {@link MLRType}) with its value and time function. */
	public final AirFlow.ValRate d_type;

	public HeatRelease(AirFlow.ValRate type)
	{
		d_type = type;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof HeatRelease hr && Objects.equals(hr.d_type, d_type);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(d_type);
	}
}
