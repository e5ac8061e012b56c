package eltabex.domain.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.units.UnitDouble;
import melvotra.util.Task;

/**
 * Particles of one type put into a region (a box, or a point for particles at a location), written as an INIT
 * record with PART_ID: a number of particles at the start, and optionally a mass inserted periodically.
 * Deleting the particle type deletes the cloud.
 */
public class PartCloud extends AGeomFDSObject
{
	private static final long serialVersionUID = 1L;

	/** How many particles a cloud starts with. */
	public interface IDropletCount extends Serializable
	{
		/** The number of particles the cloud puts in (the cloud may be null for a count independent of it). */
		int getNumDrops(PartCloud cloud);
	}

	/** A fixed number of particles (N_PARTICLES). */
	public static final class ConstDropletCount implements IDropletCount
	{
		private static final long serialVersionUID = 1L;

		public final int numDrops;

		public ConstDropletCount(int numDrops)
		{
			this.numDrops = numDrops;
		}

		@Override
		public int getNumDrops(PartCloud cloud)
		{
			return numDrops;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof ConstDropletCount c && c.numDrops == numDrops;
		}

		@Override
		public int hashCode()
		{
			return numDrops;
		}
	}

	/** How particles are put in after the start. */
	public interface IInsertion extends Serializable
	{
	}

	/** A mass of particles inserted every <tt>dt</tt> (DT_INSERT), at the rate <tt>massPerTime</tt> (MASS_PER_TIME). */
	public static final class InsertPeriodically implements IInsertion
	{
		private static final long serialVersionUID = 1L;

		public final UnitDouble dt;
		public final UnitDouble massPerTime;

		public InsertPeriodically(UnitDouble dt, UnitDouble massPerTime)
		{
			this.dt = dt;
			this.massPerTime = massPerTime;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof InsertPeriodically i && Objects.equals(i.dt, dt) && Objects.equals(i.massPerTime, massPerTime);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(dt, massPerTime);
		}
	}

	private Particle d_particle;
	private IDropletCount d_initDrops = new ConstDropletCount(1);
	/** null: the particles are put in once, at the start. */
	private IInsertion d_insertion;
	/** The mass of particles per volume of the region put in (MASS_PER_VOLUME); null if not given. */
	private UnitDouble d_massPerVolume;

	public PartCloud(String name, Particle particle, IGeom geom)
	{
		this(name, particle, GeomNodeUtil.newNode(geom));
	}

	public PartCloud(String name, Particle particle, IGeomNode geom)
	{
		super(name, geom, "INIT");
		d_particle = particle;
	}

	@Override
	public PartCloud clone()
	{
		return (PartCloud) super.clone();
	}

	public Particle getParticle()
	{
		return d_particle;
	}

	public void setParticle(Particle particle)
	{
		d_particle = particle;
		changedEvt();
	}

	public IDropletCount getInitDrops()
	{
		return d_initDrops;
	}

	public void setInitDrops(IDropletCount initDrops)
	{
		d_initDrops = initDrops;
		changedEvt();
	}

	/** How particles are put in after the start; null if only at the start. */
	public IInsertion getInsertion()
	{
		return d_insertion;
	}

	public void setInsertion(IInsertion insertion)
	{
		d_insertion = insertion;
		changedEvt();
	}

	/** The mass of particles per volume of the region (MASS_PER_VOLUME), null if not given. */
	public UnitDouble getMassPerVolume()
	{
		return d_massPerVolume;
	}

	public void setMassPerVolume(UnitDouble massPerVolume)
	{
		d_massPerVolume = massPerVolume;
		changedEvt();
	}

	/** Shown in its own color, else in the particle type's default color. */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		Color def = d_particle != null ? d_particle.getDefaultColor() : Color.BLACK;
		return new DisplayGeom(getGeom(), FDSUtil.newColorProps(getColors(), def));
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		super.takeDepSnapshot(deps);
		deps.add(DLink.STRONG, d_particle);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		super.removeInvalidReplacements(old, objs);
		if (old instanceof Particle)
		{
			Util.keepIf(objs, o -> o instanceof Particle);
		}
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		if (old == null || old != d_particle)
		{
			return super.taskReplaceDep(old, replacement);
		}
		return new AReplaceRefTask<Particle>(old, replacement)
		{
			@Override
			protected void set(Particle obj)
			{
				setParticle(obj);
			}
		};
	}
}
