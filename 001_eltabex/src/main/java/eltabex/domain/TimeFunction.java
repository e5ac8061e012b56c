package eltabex.domain;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Objects;

import eltabex.domain.ramp.Ramp;

import melvotra.units.UnitDouble;

/**
 * How a value set to start at the beginning of a simulation ramps up to it over time (FDS <tt>TAU_</tt>
 * and <tt>RAMP_</tt> parameters): FDS's default ramp, a hyperbolic tangent or a t-squared ramp of a time
 * constant, or a custom ramp of fractions of the value. Immutable.
 */
public abstract class TimeFunction implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** FDS's default ramp-up. */
	public static TimeFunction newDefault()
	{
		return Default.INSTANCE;
	}

	/** The value reaches its full size as a hyperbolic tangent of the time over <tt>tau</tt>. */
	public static TimeFunction newTanh(UnitDouble tau)
	{
		return new Tanh(tau);
	}

	/** The value grows with the square of the time, reaching its full size at <tt>tau</tt>. */
	public static TimeFunction newTSquared(UnitDouble tau)
	{
		return new TSquared(tau);
	}

	/** The value times the fraction the ramp gives for the time. */
	public static TimeFunction newCustom(Ramp ramp)
	{
		return new Custom(ramp);
	}

	TimeFunction()
	{
	}

	/** FDS's default ramp-up. */
	public static final class Default extends TimeFunction
	{
		private static final long serialVersionUID = 1L;
		static final Default INSTANCE = new Default();

		private Default()
		{
		}

		private Object readResolve() throws ObjectStreamException
		{
			return INSTANCE;
		}
	}

	/** A ramp-up of a time constant. */
	public abstract static class ATau extends TimeFunction
	{
		private static final long serialVersionUID = 1L;

		/** The time constant. */
		public final UnitDouble tau;

		ATau(UnitDouble tau)
		{
			this.tau = Objects.requireNonNull(tau);
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj != null && obj.getClass() == getClass() && ((ATau) obj).tau.equals(tau);
		}

		@Override
		public int hashCode()
		{
			return getClass().hashCode() * 31 + tau.hashCode();
		}
	}

	/** The hyperbolic tangent ramp-up of FDS (a positive <tt>TAU_</tt>). */
	public static final class Tanh extends ATau
	{
		private static final long serialVersionUID = 1L;

		public Tanh(UnitDouble tau)
		{
			super(tau);
		}
	}

	/** The t-squared ramp-up of FDS (a negative <tt>TAU_</tt>). */
	public static final class TSquared extends ATau
	{
		private static final long serialVersionUID = 1L;

		public TSquared(UnitDouble tau)
		{
			super(tau);
		}
	}

	/** A ramp of the fraction of the value over time. */
	public static final class Custom extends TimeFunction
	{
		private static final long serialVersionUID = 1L;

		/** The ramp of fractions. */
		public final Ramp val;

		public Custom(Ramp val)
		{
			this.val = Objects.requireNonNull(val);
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof Custom c && c.val.equals(val);
		}

		@Override
		public int hashCode()
		{
			return val.hashCode();
		}
	}
}
