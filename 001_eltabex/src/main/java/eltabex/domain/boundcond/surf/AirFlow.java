package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Objects;

import eltabex.domain.TimeFunction;

import melvotra.units.UnitDouble;

/**
 * The air a supply blows in or an exhaust draws out: a volume flow (FDS VOLUME_FLOW) or a velocity normal to
 * the surface (VEL), each following a time function (RAMP_V). Values are magnitudes; the surface description
 * says the direction. Immutable.
 */
public final class AirFlow implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** A value that follows a time function: the value at full strength and the function (fraction over time). */
	public static abstract class ValRate implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final UnitDouble val;
		public final TimeFunction func;

		protected ValRate(UnitDouble val, TimeFunction func)
		{
			this.val = val;
			this.func = func;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj != null && obj.getClass() == getClass() && Objects.equals(((ValRate) obj).val, val)
					&& Objects.equals(((ValRate) obj).func, func);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(getClass().getName(), val, func);
		}
	}

	/** A volume flow through the whole surface (m3/s). */
	public static final class VolumeFlux extends ValRate
	{
		private static final long serialVersionUID = 1L;

		public VolumeFlux(UnitDouble val, TimeFunction func)
		{
			super(val, func);
		}
	}

	/** A velocity normal to the surface (m/s). */
	public static final class NormalVel extends ValRate
	{
		private static final long serialVersionUID = 1L;

		public NormalVel(UnitDouble val, TimeFunction func)
		{
			super(val, func);
		}
	}

	public final ValRate d_rate;

	public AirFlow(ValRate rate)
	{
		d_rate = rate;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof AirFlow flow && Objects.equals(flow.d_rate, d_rate);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(d_rate);
	}
}
