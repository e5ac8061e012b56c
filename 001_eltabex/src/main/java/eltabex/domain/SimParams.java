package eltabex.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * The simulation parameters of a model: the title (FDS <tt>HEAD</tt>), the simulated time (<tt>TIME</tt>),
 * the general settings (<tt>MISC</tt>) and the radiation settings (<tt>RADI</tt>). Unset values are FDS's
 * defaults.
 */
public class SimParams extends APyroObject implements IDirectDependent
{
	private static final long serialVersionUID = 1L;

	/** The general settings (<tt>MISC</tt>). Immutable. */
	public static final class Misc implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final Surface d_surfDefault;
		private final UnitDouble d_ambientTemp;

		/**
		 * @param surfDefault the surface of the obstructions and mesh boundaries that have none
		 *        (<tt>SURF_DEFAULT</tt>), null for FDS's inert surface.
		 * @param ambientTemp the ambient temperature (<tt>TMPA</tt>).
		 */
		public Misc(Surface surfDefault, UnitDouble ambientTemp)
		{
			d_surfDefault = surfDefault;
			d_ambientTemp = Objects.requireNonNull(ambientTemp);
		}

		public Surface getSurfDefault()
		{
			return d_surfDefault;
		}

		public UnitDouble getAmbientTemp()
		{
			return d_ambientTemp;
		}

		public Misc setSurfDefault(Surface surf)
		{
			return new Misc(surf, d_ambientTemp);
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof Misc m && m.d_surfDefault == d_surfDefault && m.d_ambientTemp.equals(d_ambientTemp);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(System.identityHashCode(d_surfDefault), d_ambientTemp);
		}
	}

	/** The radiation settings (<tt>RADI</tt>). Immutable. */
	public static final class RadiationTransport implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** The values a radiative fraction may take. */
		public static final DoubleVR RADIATIVE_FRACTION_RANGE = DoubleVR.between(0.0, 1.0, true, true);

		private final boolean d_enabled;

		/** @param enabled solve the radiation transport (<tt>RADIATION</tt>). */
		public RadiationTransport(boolean enabled)
		{
			d_enabled = enabled;
		}

		public boolean isEnabled()
		{
			return d_enabled;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof RadiationTransport r && r.d_enabled == d_enabled;
		}

		@Override
		public int hashCode()
		{
			return Boolean.hashCode(d_enabled);
		}
	}

	private String d_title = "";
	private UnitDouble d_tBegin = SIUS.newud(0, UnitSystem.TIME);
	private UnitDouble d_tEnd = SIUS.newud(1, UnitSystem.TIME);
	private Misc d_misc = new Misc(null, SIUS.newud(20, UnitSystem.TEMPERATURE));
	private RadiationTransport d_radiation = new RadiationTransport(true);

	/** The title of the simulation (<tt>HEAD TITLE</tt>). */
	public String getTitle()
	{
		return d_title;
	}

	public void setTitle(String title)
	{
		if (!d_title.equals(title))
		{
			d_title = title;
			changedEvt();
		}
	}

	/** The start of the simulated time (<tt>T_BEGIN</tt>). */
	public UnitDouble getTBegin()
	{
		return d_tBegin;
	}

	/** The end of the simulated time (<tt>T_END</tt>). */
	public UnitDouble getTEnd()
	{
		return d_tEnd;
	}

	public void setTime(UnitDouble tBegin, UnitDouble tEnd)
	{
		if (!d_tBegin.equals(tBegin) || !d_tEnd.equals(tEnd))
		{
			d_tBegin = tBegin;
			d_tEnd = tEnd;
			changedEvt();
		}
	}

	public Misc getMisc()
	{
		return d_misc;
	}

	public void setMisc(Misc misc)
	{
		if (!d_misc.equals(misc))
		{
			d_misc = misc;
			changedEvt();
		}
	}

	public RadiationTransport getRadiation()
	{
		return d_radiation;
	}

	public void setRadiation(RadiationTransport radiation)
	{
		if (!d_radiation.equals(radiation))
		{
			d_radiation = radiation;
			changedEvt();
		}
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		deps.add(DLink.WEAK, d_misc.getSurfDefault());
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		if (old == d_misc.getSurfDefault())
		{
			Util.keepIfNullOr(objs, Surface.class);
		}
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		if (old == null || old != d_misc.getSurfDefault())
		{
			return EmptyTask.INSTANCE;
		}
		return new AReplaceRefTask<Surface>(old, replacement)
		{
			@Override
			protected void set(Surface surf)
			{
				setMisc(d_misc.setSurfDefault(surf));
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		return EmptyTask.INSTANCE;
	}

	/** The same settings. */
	@Override
	public boolean isEquiv(Object obj)
	{
		return obj instanceof SimParams p && p.d_title.equals(d_title) && p.d_tBegin.equals(d_tBegin)
				&& p.d_tEnd.equals(d_tEnd) && p.d_misc.equals(d_misc) && p.d_radiation.equals(d_radiation);
	}
}
