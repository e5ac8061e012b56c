package eltabex.domain.quantity;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.particle.Particle;
import eltabex.unitsystem.UnitSystem;

import static eltabex.domain.quantity.QuantityUtil.OUT_BNDF;
import static eltabex.domain.quantity.QuantityUtil.OUT_DEVC;
import static eltabex.domain.quantity.QuantityUtil.OUT_HVAC;
import static eltabex.domain.quantity.QuantityUtil.OUT_ISOF;
import static eltabex.domain.quantity.QuantityUtil.OUT_PART;
import static eltabex.domain.quantity.QuantityUtil.OUT_PL3D;
import static eltabex.domain.quantity.QuantityUtil.OUT_PROF;
import static eltabex.domain.quantity.QuantityUtil.OUT_SLCF;

/**
 * The FDS output quantities. A quantity taken of no objects is itself the {@link IQuantity} measured; one
 * taken of objects is measured as an {@link ObjectQuantity}. Each has its FDS name (the <tt>QUANTITY</tt> value), where it is measured, the
 * unit id of its values, the outputs it can be written by (bits of {@link QuantityUtil}'s <tt>OUT_</tt>
 * constants) and the types of the objects it is taken of (<tt>SPEC_ID</tt>, <tt>PART_ID</tt>,
 * <tt>MATL_ID</tt>), if any.
 */
public enum Quantity implements IQuantity
{
	// gas phase, anywhere in the flow field
	ABSORPTION_COEFFICIENT("ABSORPTION COEFFICIENT", QuantityType.GAS, UnitSystem.INVERSE_LENGTH, Out.FIELD),
	BACKGROUND_PRESSURE("BACKGROUND PRESSURE", QuantityType.GAS, UnitSystem.PRESSURE, Out.FIELD),
	CHI_R("CHI_R", QuantityType.GAS, UnitSystem.FRACTION, Out.FIELD),
	DENSITY("DENSITY", QuantityType.GAS, UnitSystem.DENSITY, Out.FIELD | OUT_PROF),
	DIVERGENCE("DIVERGENCE", QuantityType.GAS, UnitSystem.INVERSE_TIME, Out.FIELD),
	ENTHALPY("ENTHALPY", QuantityType.GAS, UnitSystem.ENERGY_DENSITY, Out.FIELD),
	EXTINCTION_COEFFICIENT("EXTINCTION COEFFICIENT", QuantityType.GAS, UnitSystem.INVERSE_LENGTH, Out.FIELD),
	HRRPUV("HRRPUV", QuantityType.GAS, UnitSystem.HRRPUV, Out.FIELD),
	INTEGRATED_INTENSITY("INTEGRATED INTENSITY", QuantityType.GAS, UnitSystem.HEAT_FLUX, Out.FIELD),
	MASS_FLUX_X("MASS FLUX X", QuantityType.GAS, UnitSystem.MASS_FLUX, Out.FIELD),
	MASS_FLUX_Y("MASS FLUX Y", QuantityType.GAS, UnitSystem.MASS_FLUX, Out.FIELD),
	MASS_FLUX_Z("MASS FLUX Z", QuantityType.GAS, UnitSystem.MASS_FLUX, Out.FIELD),
	MIXTURE_FRACTION("MIXTURE FRACTION", QuantityType.GAS, UnitSystem.FRACTION, Out.FIELD),
	OPTICAL_DENSITY("OPTICAL DENSITY", QuantityType.GAS, UnitSystem.INVERSE_LENGTH, Out.FIELD),
	PRESSURE("PRESSURE", QuantityType.GAS, UnitSystem.PRESSURE, Out.FIELD),
	RELATIVE_HUMIDITY("RELATIVE HUMIDITY", QuantityType.GAS, UnitSystem.PERCENT, Out.FIELD),
	SPECIFIC_ENTHALPY("SPECIFIC ENTHALPY", QuantityType.GAS, UnitSystem.ENERGY_PER_MASS, Out.FIELD),
	TEMPERATURE("TEMPERATURE", QuantityType.GAS, UnitSystem.TEMPERATURE, Out.FIELD | OUT_PROF),
	U_VELOCITY("U-VELOCITY", QuantityType.GAS, UnitSystem.VELOCITY, Out.FIELD),
	V_VELOCITY("V-VELOCITY", QuantityType.GAS, UnitSystem.VELOCITY, Out.FIELD),
	W_VELOCITY("W-VELOCITY", QuantityType.GAS, UnitSystem.VELOCITY, Out.FIELD),
	VELOCITY("VELOCITY", QuantityType.GAS, UnitSystem.VELOCITY, Out.FIELD),
	VISCOSITY("VISCOSITY", QuantityType.GAS, UnitSystem.VISCOSITY, Out.FIELD),
	VISIBILITY("VISIBILITY", QuantityType.GAS, UnitSystem.LENGTH, Out.FIELD),
	VORTICITY_X("VORTICITY X", QuantityType.GAS, UnitSystem.INVERSE_TIME, Out.FIELD),
	VORTICITY_Y("VORTICITY Y", QuantityType.GAS, UnitSystem.INVERSE_TIME, Out.FIELD),
	VORTICITY_Z("VORTICITY Z", QuantityType.GAS, UnitSystem.INVERSE_TIME, Out.FIELD),
	FIC("FIC", QuantityType.GAS, UnitSystem.FRACTION, OUT_DEVC | OUT_SLCF),
	// gas phase, devices only
	ADIABATIC_SURFACE_TEMPERATURE_GAS("ADIABATIC SURFACE TEMPERATURE GAS", QuantityType.GAS, UnitSystem.TEMPERATURE, OUT_DEVC),
	FED("FED", QuantityType.GAS, UnitSystem.FRACTION, OUT_DEVC),
	GAUGE_HEAT_FLUX_GAS("GAUGE HEAT FLUX GAS", QuantityType.GAS, UnitSystem.HEAT_FLUX, OUT_DEVC),
	LAYER_HEIGHT("LAYER HEIGHT", QuantityType.GAS, UnitSystem.LENGTH, OUT_DEVC),
	LOWER_TEMPERATURE("LOWER TEMPERATURE", QuantityType.GAS, UnitSystem.TEMPERATURE, OUT_DEVC),
	RADIATIVE_HEAT_FLUX_GAS("RADIATIVE HEAT FLUX GAS", QuantityType.GAS, UnitSystem.HEAT_FLUX, OUT_DEVC),
	THERMOCOUPLE("THERMOCOUPLE", QuantityType.GAS, UnitSystem.TEMPERATURE, OUT_DEVC),
	UPPER_TEMPERATURE("UPPER TEMPERATURE", QuantityType.GAS, UnitSystem.TEMPERATURE, OUT_DEVC),
	// gas phase, of a species or particle
	VOLUME_FRACTION("VOLUME FRACTION", QuantityType.GAS, UnitSystem.FRACTION, Out.FIELD, ExSpec.class),
	MASS_FRACTION("MASS FRACTION", QuantityType.GAS, UnitSystem.FRACTION, Out.FIELD, ExSpec.class),
	MPUV("MPUV", QuantityType.GAS, UnitSystem.DENSITY, Out.FIELD, Particle.class),
	// solid phase
	ADIABATIC_SURFACE_TEMPERATURE("ADIABATIC SURFACE TEMPERATURE", QuantityType.SOLID, UnitSystem.TEMPERATURE, Out.WALL),
	BURNING_RATE("BURNING RATE", QuantityType.SOLID, UnitSystem.MASS_FLUX, Out.WALL),
	CONVECTIVE_HEAT_FLUX("CONVECTIVE HEAT FLUX", QuantityType.SOLID, UnitSystem.HEAT_FLUX, Out.WALL),
	GAUGE_HEAT_FLUX("GAUGE HEAT FLUX", QuantityType.SOLID, UnitSystem.HEAT_FLUX, Out.WALL),
	HEAT_TRANSFER_COEFFICIENT("HEAT TRANSFER COEFFICIENT", QuantityType.SOLID, UnitSystem.HEAT_TRANSFER_COEFFICIENT, Out.WALL),
	HRRPUA("HRRPUA", QuantityType.SOLID, UnitSystem.HRRPUA, Out.WALL),
	INCIDENT_HEAT_FLUX("INCIDENT HEAT FLUX", QuantityType.SOLID, UnitSystem.HEAT_FLUX, Out.WALL),
	INSIDE_WALL_TEMPERATURE("INSIDE WALL TEMPERATURE", QuantityType.SOLID, UnitSystem.TEMPERATURE, OUT_DEVC),
	NET_HEAT_FLUX("NET HEAT FLUX", QuantityType.SOLID, UnitSystem.HEAT_FLUX, Out.WALL),
	NORMAL_VELOCITY("NORMAL VELOCITY", QuantityType.SOLID, UnitSystem.VELOCITY, Out.WALL),
	PRESSURE_COEFFICIENT("PRESSURE COEFFICIENT", QuantityType.SOLID, UnitSystem.FRACTION, Out.WALL),
	RADIATIVE_HEAT_FLUX("RADIATIVE HEAT FLUX", QuantityType.SOLID, UnitSystem.HEAT_FLUX, Out.WALL),
	WALL_TEMPERATURE("WALL TEMPERATURE", QuantityType.SOLID, UnitSystem.TEMPERATURE, Out.WALL),
	WALL_THICKNESS("WALL THICKNESS", QuantityType.SOLID, UnitSystem.LENGTH, Out.WALL),
	// solid phase, of a species, particle or material
	SURFACE_DEPOSITION("SURFACE DEPOSITION", QuantityType.SOLID, UnitSystem.AREAL_DENSITY, Out.WALL, ExSpec.class),
	MPUA("MPUA", QuantityType.SOLID, UnitSystem.AREAL_DENSITY, Out.WALL, Particle.class),
	AMPUA("AMPUA", QuantityType.SOLID, UnitSystem.AREAL_DENSITY, Out.WALL, Particle.class),
	CPUA("CPUA", QuantityType.SOLID, UnitSystem.HEAT_FLUX, Out.WALL, Particle.class),
	MATL_SOLID_DENSITY("SOLID DENSITY", QuantityType.SOLID, UnitSystem.DENSITY, OUT_DEVC, Material.class),
	// particles
	PARTICLE_AGE("PARTICLE AGE", QuantityType.PARTICLE, UnitSystem.TIME, OUT_PART),
	PARTICLE_DIAMETER("PARTICLE DIAMETER", QuantityType.PARTICLE, UnitSystem.SMALL_LENGTH, OUT_PART),
	PARTICLE_MASS("PARTICLE MASS", QuantityType.PARTICLE, UnitSystem.MASS, OUT_PART),
	PARTICLE_TEMPERATURE("PARTICLE TEMPERATURE", QuantityType.PARTICLE, UnitSystem.TEMPERATURE, OUT_PART),
	PARTICLE_VELOCITY("PARTICLE VELOCITY", QuantityType.PARTICLE, UnitSystem.VELOCITY, OUT_PART),
	// HVAC ducts and nodes
	DUCT_MASS_FLOW("DUCT MASS FLOW", QuantityType.HVAC, UnitSystem.MASS_FLOW, Out.HVAC),
	DUCT_TEMPERATURE("DUCT TEMPERATURE", QuantityType.HVAC, UnitSystem.TEMPERATURE, Out.HVAC),
	DUCT_VELOCITY("DUCT VELOCITY", QuantityType.HVAC, UnitSystem.VELOCITY, Out.HVAC),
	DUCT_VOLUME_FLOW("DUCT VOLUME FLOW", QuantityType.HVAC, UnitSystem.VOLUME_FLOW, Out.HVAC),
	NODE_PRESSURE("NODE PRESSURE", QuantityType.HVAC, UnitSystem.PRESSURE, Out.HVAC),
	NODE_TEMPERATURE("NODE TEMPERATURE", QuantityType.HVAC, UnitSystem.TEMPERATURE, Out.HVAC),
	// the whole simulation
	CONTROL_VALUE("CONTROL VALUE", QuantityType.GENERAL, UnitSystem.FRACTION, OUT_DEVC),
	CPU_TIME("CPU TIME", QuantityType.GENERAL, UnitSystem.TIME, OUT_DEVC),
	HRR("HRR", QuantityType.GENERAL, UnitSystem.HEAT_RATE, OUT_DEVC),
	ITERATION("ITERATION", QuantityType.GENERAL, UnitSystem.FRACTION, OUT_DEVC),
	TIME("TIME", QuantityType.GENERAL, UnitSystem.TIME, OUT_DEVC),
	TIME_STEP("TIME STEP", QuantityType.GENERAL, UnitSystem.TIME, OUT_DEVC);

	/** Output sets shared by many quantities. */
	private static final class Out
	{
		/** Devices, slices, isosurfaces and Plot3D: the gas phase quantities. */
		static final long FIELD = OUT_DEVC | OUT_SLCF | OUT_ISOF | OUT_PL3D;
		/** Devices and boundary files: the solid phase quantities. */
		static final long WALL = OUT_DEVC | OUT_BNDF;
		/** Devices in ducts and nodes, and the HVAC output files. */
		static final long HVAC = OUT_DEVC | OUT_HVAC;
	}

	/** The FDS <tt>QUANTITY</tt> value, which is also the name shown. */
	public final String name;
	/** For a quantity taken of objects, the name of their kind (e.g. "Species"); else null. */
	public final String category;
	public final QuantityType type;
	/** The unit id of the values (see {@link UnitSystem}). */
	public final int unitType;
	/** The outputs the quantity can be written by: bits of the <tt>OUT_</tt> constants of {@link QuantityUtil}. */
	public final long outputTypes;
	/** The types of the objects the quantity is taken of, in order. */
	public final Class<?>[] requiredTypes;

	Quantity(String name, QuantityType type, int unitType, long outputTypes, Class<?>... requiredTypes)
	{
		this.name = name;
		this.type = type;
		this.unitType = unitType;
		this.outputTypes = outputTypes;
		this.requiredTypes = requiredTypes;
		this.category = requiredTypes.length == 0 ? null : categoryOf(requiredTypes[0]);
	}

	private static String categoryOf(Class<?> type)
	{
		if (type == ExSpec.class)
		{
			return Intl.intl("Species");
		}
		if (type == Particle.class)
		{
			return Intl.intl("Particle");
		}
		return Intl.intl("Material");
	}

	/** The FDS <tt>QUANTITY</tt> value. */
	public String getFDSName()
	{
		return name;
	}

	/** The number of objects the quantity is taken of. */
	public int getNumArgs()
	{
		return requiredTypes.length;
	}

	/** True if every output of the bits can write the quantity. */
	public boolean canOutput(long outputs)
	{
		return (outputTypes & outputs) == outputs;
	}

	/** The quantity itself, for one that is taken of no objects. */
	public IQuantity create()
	{
		if (getNumArgs() > 0)
		{
			throw new IllegalStateException(name + " is taken of objects");
		}
		return this;
	}

	@Override
	public Quantity get()
	{
		return this;
	}

	@Override
	public String getDescription()
	{
		return name;
	}

	/** The quantity taken of the objects, one of each of the {@link #requiredTypes}. */
	public ObjectQuantity create(IPyroObject... args)
	{
		return new ObjectQuantity(this, args);
	}

	/**
	 * The quantity of the FDS name that the output can write (e.g. <tt>TEMPERATURE</tt> in a <tt>PROF</tt>),
	 * or null.
	 */
	public static Quantity forFDSName(String fdsName, long output)
	{
		for (Quantity q : values())
		{
			if (q.name.equalsIgnoreCase(fdsName.trim()) && q.canOutput(output))
			{
				return q;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
