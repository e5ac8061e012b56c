package eltabex.domain.devices.sprayers;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * How a sprayer sprays (an FDS <tt>PROP</tt>): the particles (<tt>PART_ID</tt>), the flow, given as a
 * <tt>FLOW_RATE</tt> or by a <tt>K_FACTOR</tt> at an <tt>OPERATING_PRESSURE</tt> (flow = K sqrt(p)), the
 * <tt>PARTICLE_VELOCITY</tt> and the cone of the spray (<tt>SPRAY_ANGLE</tt>, from the axis).
 */
public class SprayModel extends NamedPyroObject implements ICustomFDSPropsContainer, IDirectDependent
{
	private static final long serialVersionUID = 1L;

	/** L/min. */
	private static final Unit<?> FLOW_UNIT = SI.METER.pow(3).divide(1000).divide(NonSI.MINUTE);
	/** bar. */
	private static final Unit<?> PRESSURE_UNIT = SI.PASCAL.multiply(1e5);

	private Particle d_particle;
	private UnitDouble d_flowRate = new UnitDouble(60, FLOW_UNIT);
	/** Null: the flow is the flow rate. */
	private UnitDouble d_kFactor;
	private UnitDouble d_operatingPressure = new UnitDouble(1, PRESSURE_UNIT);
	private UnitDouble d_particleVelocity = new UnitDouble(5, SI.METER.divide(SI.SECOND));
	private UnitDouble d_minSprayAngle = new UnitDouble(60, NonSI.DEGREE_ANGLE);
	private UnitDouble d_maxSprayAngle = new UnitDouble(75, NonSI.DEGREE_ANGLE);
	private CustomFDSProps d_customProps = CustomFDSProps.EMPTY;

	public SprayModel(String name, Particle particle)
	{
		super(name);
		d_particle = particle;
	}

	/** The particles sprayed (water droplets). */
	public Particle getParticle()
	{
		return d_particle;
	}

	public void setParticle(Particle particle)
	{
		d_particle = particle;
		changedEvt();
	}

	/** The flow rate given, used when there is no K-factor. */
	public UnitDouble getFlowRate()
	{
		return d_flowRate;
	}

	public void setFlowRate(UnitDouble flowRate)
	{
		d_flowRate = flowRate;
		changedEvt();
	}

	/** The K-factor, or null if the flow is the flow rate. */
	public UnitDouble getKFactor()
	{
		return d_kFactor;
	}

	public void setKFactor(UnitDouble kFactor)
	{
		d_kFactor = kFactor;
		changedEvt();
	}

	public UnitDouble getOperatingPressure()
	{
		return d_operatingPressure;
	}

	public void setOperatingPressure(UnitDouble operatingPressure)
	{
		d_operatingPressure = operatingPressure;
		changedEvt();
	}

	public UnitDouble getParticleVelocity()
	{
		return d_particleVelocity;
	}

	public void setParticleVelocity(UnitDouble particleVelocity)
	{
		d_particleVelocity = particleVelocity;
		changedEvt();
	}

	/** The inner angle of the spray cone, from the axis. */
	public UnitDouble getMinSprayAngle()
	{
		return d_minSprayAngle;
	}

	/** The outer angle of the spray cone, from the axis. */
	public UnitDouble getMaxSprayAngle()
	{
		return d_maxSprayAngle;
	}

	public void setSprayAngles(UnitDouble min, UnitDouble max)
	{
		d_minSprayAngle = min;
		d_maxSprayAngle = max;
		changedEvt();
	}

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes)
	{
		recTypes.add("PROP");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType)
	{
		return d_customProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props)
	{
		if (!d_customProps.equals(props))
		{
			d_customProps = props;
			changedEvt();
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || super.equals(obj) && obj instanceof SprayModel m && d_particle == m.d_particle
				&& Objects.equals(d_flowRate, m.d_flowRate) && Objects.equals(d_kFactor, m.d_kFactor)
				&& Objects.equals(d_operatingPressure, m.d_operatingPressure)
				&& Objects.equals(d_particleVelocity, m.d_particleVelocity)
				&& Objects.equals(d_minSprayAngle, m.d_minSprayAngle) && Objects.equals(d_maxSprayAngle, m.d_maxSprayAngle)
				&& d_customProps.equals(m.d_customProps);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	/** The particles cannot be deleted while the spray model sprays them. */
	@Override
	public void takeDepSnapshot(DepList deps)
	{
		deps.add(DLink.REQUIRED, d_particle);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		if (old instanceof Particle)
		{
			Util.keepIf(objs, o -> o instanceof Particle);
		}
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		if (old != null && old == d_particle)
		{
			return new AReplaceRefTask<Particle>(old, replacement)
			{
				@Override
				protected void set(Particle obj)
				{
					setParticle(obj);
				}
			};
		}
		return EmptyTask.INSTANCE;
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		return EmptyTask.INSTANCE;
	}
}
