/*
 * Holds the units that FDS 6 input values are expressed in, built from JScience SI and NonSI
 * units, and a catalogue of namelist groups, each described as an FDSRecordSpec of typed
 * parameters with defaults. The small factory methods str, bool, integer, real and quantity build
 * the Field objects, spec files them under the group name, and buildSpecs calls spec once per
 * group in a fixed order. getRecordSpecs builds that catalogue on its first call, wraps it
 * read-only and caches it in a static field, so every later call returns the same map.
 */
package eltabex.io.fds.v6;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRecordSpec.Field;
import eltabex.io.fds.FDSRecordSpec.UnitDoubleFld;

/**
 * Facts of the FDS 6 input format (FDS User's Guide): the units FDS reads values in, and the
 * namelist groups EltaBex writes with their scalar parameters, types and FDS defaults.
 */
public final class FDS6Const
{
	/**
	 * The private constructor stops instantiation; everything here is static.
	 */
	private FDS6Const()
	{
	}

	public static final Unit<?> M = SI.METER;
	public static final Unit<?> M2 = SI.METER.pow(2);
	public static final Unit<?> M3 = SI.METER.pow(3);
	public static final Unit<?> S = SI.SECOND;
	/**
	 * Celsius and Kelvin are separate units: C carries the 273.15 offset, while K suits
	 * temperature differences such as MATL PYROLYSIS_RANGE, where an offset conversion would turn
	 * an 80 K width into about 353 K.
	 */
	public static final Unit<?> C = SI.CELSIUS;
	public static final Unit<?> K = SI.KELVIN;
	public static final Unit<?> DEG = NonSI.DEGREE_ANGLE;
	public static final Unit<?> PA = SI.PASCAL;
	/**
	 * A bar is 1e5 Pa, so an OPERATING_PRESSURE of 1 bar converts to 100000 Pa.
	 */
	public static final Unit<?> BAR = SI.PASCAL.times(1e5);
	public static final Unit<?> KW = SI.KILO(SI.WATT);
	public static final Unit<?> KW_M2 = KW.divide(M2);
	public static final Unit<?> KW_M3 = KW.divide(M3);
	public static final Unit<?> KJ_KG = SI.KILO(SI.JOULE).divide(SI.KILOGRAM);
	public static final Unit<?> KJ_KG_K = KJ_KG.divide(SI.KELVIN);
	/**
	 * KJ_KMOL and KJ_MOL differ by a factor of 1000: 1 kJ/mol equals 1000 kJ/kmol. MATL E uses the
	 * first and SPEC ENTHALPY_OF_FORMATION uses the second.
	 */
	public static final Unit<?> KJ_KMOL = SI.KILO(SI.JOULE).divide(SI.KILO(SI.MOLE));
	public static final Unit<?> KJ_MOL = SI.KILO(SI.JOULE).divide(SI.MOLE);
	/**
	 * Grams per mole has the same numeric value as kilograms per kilomole, so an MW of 28 g/mol is
	 * also 28 kg/kmol.
	 */
	public static final Unit<?> G_MOL = SI.GRAM.divide(SI.MOLE);
	public static final Unit<?> KG_M3 = SI.KILOGRAM.divide(M3);
	public static final Unit<?> KG_S = SI.KILOGRAM.divide(SI.SECOND);
	public static final Unit<?> KG_M2_S = KG_S.divide(M2);
	public static final Unit<?> KG_M_S = SI.KILOGRAM.divide(SI.METER).divide(SI.SECOND);
	public static final Unit<?> W_M_K = SI.WATT.divide(SI.METER).divide(SI.KELVIN);
	public static final Unit<?> W_M2_K = SI.WATT.divide(M2).divide(SI.KELVIN);
	public static final Unit<?> M_S = SI.METER.divide(SI.SECOND);
	public static final Unit<?> M2_S = M2.divide(SI.SECOND);
	public static final Unit<?> M3_S = M3.divide(SI.SECOND);
	/**
	 * Unit.ONE divided by a unit gives an inverse unit. PER_S and PER_M are used for rate
	 * constants and absorption coefficients.
	 */
	public static final Unit<?> PER_S = Unit.ONE.divide(SI.SECOND);
	public static final Unit<?> PER_M = Unit.ONE.divide(SI.METER);
	public static final Unit<?> MICRON = SI.MICRO(SI.METER);
	/**
	 * Kelvin per minute: the MATL HEATING_RATE default of 5 K/min is 5/60, or about 0.083 K/s.
	 */
	public static final Unit<?> K_MIN = SI.KELVIN.divide(NonSI.MINUTE);
	/**
	 * A litre is written as 0.001 m³, so 1 L/min is 0.001/60, or about 1.67e-5 m³/s.
	 */
	public static final Unit<?> L_MIN = M3.times(0.001).divide(NonSI.MINUTE);
	/** Sprinkler K-factor, L/min/bar^1/2. */
	public static final Unit<?> K_FACTOR = L_MIN.divide(BAR.root(2));
	/** Response time index, (m s)^1/2. */
	public static final Unit<?> SQRT_MS = SI.METER.times(SI.SECOND).root(2);
	/** Conduction factor, (m/s)^1/2. */
	public static final Unit<?> SQRT_M_S = M_S.root(2);
	/** Obscuration, %/m. */
	public static final Unit<?> PCT_M = NonSI.PERCENT.divide(SI.METER);

	/**
	 * Cached read-only catalogue. It stays null until the first getRecordSpecs call and is only
	 * read or written under the class monitor.
	 */
	private static Map<String, FDSRecordSpec> s_specs;

	/** The record types by name. */
	public static synchronized Map<String, FDSRecordSpec> getRecordSpecs()
	{
		// Because the method is synchronized, concurrent first callers cannot each build their own
		// catalogue and publish different map instances.
		if (s_specs == null)
		{
			// The unmodifiable view blocks changes to the shared map through this reference. It
			// iterates in the backing LinkedHashMap's insertion order, HEAD first and INIT last.
			s_specs = Collections.unmodifiableMap(buildSpecs());
		}
		return s_specs;
	}

	/**
	 * Typed factory for a text parameter. def is passed through unchanged, and the specs below
	 * pass null where no FDS default is recorded.
	 */
	private static Field<String> str(String name, String def)
	{
		return new Field<>(name, String.class, def);
	}

	/**
	 * Typed factory for a logical parameter. The Boolean def may be null, although every bool call
	 * below passes true or false.
	 */
	private static Field<Boolean> bool(String name, Boolean def)
	{
		return new Field<>(name, Boolean.class, def);
	}

	/**
	 * Typed factory for a whole-number parameter such as IOR, NFRAMES or MPI_PROCESS. Its Integer
	 * default may be null.
	 */
	private static Field<Integer> integer(String name, Integer def)
	{
		return new Field<>(name, Integer.class, def);
	}

	/**
	 * Typed factory for a dimensionless number, or one whose unit is not attached, such as
	 * HUMIDITY or CFL_MAX. The default may be null.
	 */
	private static Field<Double> real(String name, Double def)
	{
		return new Field<>(name, Double.class, def);
	}

	/**
	 * Builds a UnitDoubleFld that pairs the numeric default with the unit FDS reads the value in,
	 * for example TMPA with C and a default of 20. The wildcard return type lets it sit in the
	 * same Field<?> varargs as the other factories.
	 */
	private static Field<?> quantity(String name, Unit<?> unit, Double def)
	{
		return new UnitDoubleFld(name, unit, def);
	}

	/**
	 * Files the group under its own name. A repeated name would replace the earlier spec's value
	 * but keep that key's original position, since LinkedHashMap keeps first-insertion order. The
	 * fields array keeps the order of the arguments.
	 */
	private static void spec(Map<String, FDSRecordSpec> specs, String name, Field<?>... fields)
	{
		specs.put(name, new FDSRecordSpec(name, fields));
	}

	/**
	 * Each call makes a fresh map filled by spec calls in source order, so reordering the calls
	 * reorders the catalogue. Groups that share names such as ID or COLOR get separate Field
	 * instances, because each factory call constructs a new one.
	 */
	private static Map<String, FDSRecordSpec> buildSpecs()
	{
		Map<String, FDSRecordSpec> specs = new LinkedHashMap<>();
		// HEAD defines CHID and TITLE with no defaults.
		spec(specs, "HEAD",
				str("CHID", null),
				str("TITLE", null));
		// TIME defaults the run to start at 0 s and end at 1 s. DT has no default.
		spec(specs, "TIME",
				quantity("T_BEGIN", S, 0d),
				quantity("T_END", S, 1d),
				quantity("DT", S, null),
				integer("WALL_INCREMENT", 2),
				bool("LOCK_TIME_STEP", false),
				bool("RESTRICT_TIME_STEP", true));
		// Every DT_* output interval has a null default, while NFRAMES defaults to 1000.
		spec(specs, "DUMP",
				quantity("DT_DEVC", S, null),
				quantity("DT_HRR", S, null),
				quantity("DT_SLCF", S, null),
				quantity("DT_BNDF", S, null),
				quantity("DT_PL3D", S, null),
				quantity("DT_ISOF", S, null),
				quantity("DT_PART", S, null),
				quantity("DT_RESTART", S, null),
				integer("NFRAMES", 1000),
				bool("MASS_FILE", false),
				bool("SMOKE3D", true),
				bool("WRITE_XYZ", false),
				bool("COLUMN_DUMP_LIMIT", false));
		// Ambient defaults: TMPA is 20 °C and P_INF is 101325 Pa. HUMIDITY of 40 and the Y_*_INFTY
		// mass fractions are plain reals with no unit attached.
		spec(specs, "MISC",
				quantity("TMPA", C, 20d),
				quantity("P_INF", PA, 101325d),
				real("HUMIDITY", 40d),
				str("SIMULATION_MODE", "VLES"),
				bool("SOLID_PHASE_ONLY", false),
				bool("RESTART", false),
				real("CFL_MAX", 1d),
				real("CFL_MIN", 0.8d),
				real("VN_MAX", 1d),
				real("VN_MIN", 0.8d),
				bool("BNDF_DEFAULT", true),
				str("SURF_DEFAULT", "INERT"),
				bool("NOISE", true),
				bool("STRATIFICATION", true),
				real("Y_O2_INFTY", 0.232378d),
				real("Y_CO2_INFTY", 0.000595d),
				quantity("MAXIMUM_VISIBILITY", M, 30d),
				real("VISIBILITY_FACTOR", 3d),
				str("TURBULENCE_MODEL", null),
				integer("FLUX_LIMITER", null));
		// RADI gives RADIATIVE_FRACTION a 0.35 default, the same value REAC uses for its parameter
		// of that name.
		spec(specs, "RADI",
				bool("RADIATION", true),
				integer("NUMBER_RADIATION_ANGLES", 100),
				integer("TIME_STEP_INCREMENT", 3),
				real("RADIATIVE_FRACTION", 0.35d));
		// MESH holds only scalar parameters here, namely ID, MPI_PROCESS, COLOR and EVACUATION.
		spec(specs, "MESH",
				str("ID", null),
				integer("MPI_PROCESS", null),
				str("COLOR", null),
				bool("EVACUATION", false));
		// OBST sets TRANSPARENCY to 1 and most geometry flags (PERMIT_HOLE, ALLOW_VENT, REMOVABLE,
		// BNDF_OBST, OVERLAY, SAWTOOTH) to true.
		spec(specs, "OBST",
				str("ID", null),
				str("SURF_ID", null),
				str("COLOR", null),
				real("TRANSPARENCY", 1d),
				bool("OUTLINE", false),
				bool("THICKEN", false),
				bool("PERMIT_HOLE", true),
				bool("ALLOW_VENT", true),
				bool("REMOVABLE", true),
				bool("BNDF_OBST", true),
				bool("OVERLAY", true),
				bool("SAWTOOTH", true),
				str("DEVC_ID", null),
				str("CTRL_ID", null),
				quantity("BULK_DENSITY", KG_M3, null),
				str("MULT_ID", null));
		// HOLE repeats the ID, COLOR, TRANSPARENCY and DEVC_ID/CTRL_ID/MULT_ID fields of OBST as
		// separate Field objects.
		spec(specs, "HOLE",
				str("ID", null),
				str("COLOR", null),
				real("TRANSPARENCY", 1d),
				str("DEVC_ID", null),
				str("CTRL_ID", null),
				str("MULT_ID", null));
		// In VENT, IOR is an integer with no default, and TMP_EXTERIOR uses Celsius like the other
		// absolute temperatures.
		spec(specs, "VENT",
				str("ID", null),
				str("SURF_ID", null),
				str("COLOR", null),
				real("TRANSPARENCY", 1d),
				str("MB", null),
				integer("IOR", null),
				bool("OUTLINE", false),
				str("DEVC_ID", null),
				str("CTRL_ID", null),
				str("MULT_ID", null),
				quantity("TMP_EXTERIOR", C, null),
				quantity("DYNAMIC_PRESSURE", PA, null),
				str("PRESSURE_RAMP", null),
				quantity("SPREAD_RATE", M_S, null),
				quantity("RADIUS", M, null),
				quantity("L_EDDY", M, null),
				integer("N_EDDY", null),
				quantity("VEL_RMS", M_S, null));
		// In SURF, IGNITION_TEMPERATURE defaults to 5000 °C and TMP_INNER to 20 °C. Flow and heat
		// rates carry per-area units such as KW_M2 and KG_M2_S.
		spec(specs, "SURF",
				str("ID", null),
				str("FYI", null),
				str("COLOR", null),
				real("TRANSPARENCY", 1d),
				bool("DEFAULT", false),
				quantity("HRRPUA", KW_M2, null),
				quantity("MLRPUA", KG_M2_S, null),
				quantity("TAU_Q", S, 1d),
				str("RAMP_Q", null),
				quantity("TMP_FRONT", C, null),
				quantity("TMP_INNER", C, 20d),
				quantity("TMP_BACK", C, null),
				quantity("VEL", M_S, null),
				quantity("VOLUME_FLOW", M3_S, null),
				quantity("MASS_FLUX_TOTAL", KG_M2_S, null),
				quantity("TAU_V", S, 1d),
				str("RAMP_V", null),
				str("BACKING", "VOID"),
				bool("BURN_AWAY", false),
				real("EMISSIVITY", 0.9d),
				real("EMISSIVITY_BACK", null),
				bool("ADIABATIC", false),
				quantity("HEAT_TRANSFER_COEFFICIENT", W_M2_K, null),
				quantity("NET_HEAT_FLUX", KW_M2, null),
				quantity("EXTERNAL_FLUX", KW_M2, null),
				quantity("IGNITION_TEMPERATURE", C, 5000d),
				str("GEOMETRY", "CARTESIAN"),
				str("TEXTURE_MAP", null),
				quantity("TEXTURE_WIDTH", M, 1d),
				quantity("TEXTURE_HEIGHT", M, 1d),
				str("PART_ID", null),
				integer("NPPC", 1),
				quantity("PARTICLE_MASS_FLUX", KG_M2_S, null),
				real("E_COEFFICIENT", null),
				quantity("HEAT_OF_VAPORIZATION", KJ_KG, null),
				quantity("ROUGHNESS", M, null),
				bool("NO_SLIP", false),
				bool("FREE_SLIP", false),
				real("LAYER_DIVIDE", null),
				real("STRETCH_FACTOR", 2d),
				real("CELL_SIZE_FACTOR", 1d));
		// MATL gives ABSORPTION_COEFFICIENT a default of 50000 per metre. PYROLYSIS_RANGE uses K
		// because it is a temperature width, not a temperature.
		spec(specs, "MATL",
				str("ID", null),
				str("FYI", null),
				quantity("DENSITY", KG_M3, null),
				quantity("CONDUCTIVITY", W_M_K, null),
				quantity("SPECIFIC_HEAT", KJ_KG_K, null),
				real("EMISSIVITY", 0.9d),
				quantity("ABSORPTION_COEFFICIENT", PER_M, 50000d),
				str("CONDUCTIVITY_RAMP", null),
				str("SPECIFIC_HEAT_RAMP", null),
				quantity("HEAT_OF_COMBUSTION", KJ_KG, null),
				integer("N_REACTIONS", 0),
				quantity("BOILING_TEMPERATURE", C, 5000d),
				quantity("REFERENCE_TEMPERATURE", C, null),
				quantity("PYROLYSIS_RANGE", K, 80d),
				quantity("HEATING_RATE", K_MIN, 5d),
				quantity("REFERENCE_RATE", PER_S, null),
				quantity("HEAT_OF_REACTION", KJ_KG, null),
				quantity("A", PER_S, null),
				quantity("E", KJ_KMOL, null),
				real("N_S", 1d),
				real("N_T", 0d),
				real("N_O2", 0d),
				quantity("GAS_DIFFUSION_DEPTH", M, 0.001d));
		// REAC defaults AUTO_IGNITION_TEMPERATURE to -273 °C, which is about 0 K, and EPUMO2 to
		// 13100 kJ/kg.
		spec(specs, "REAC",
				str("ID", null),
				str("FYI", null),
				str("FUEL", null),
				real("C", null),
				real("H", null),
				real("O", null),
				real("N", null),
				real("CO_YIELD", 0d),
				real("SOOT_YIELD", 0d),
				real("HCN_YIELD", 0d),
				real("SOOT_H_FRACTION", 0.1d),
				quantity("EPUMO2", KJ_KG, 13100d),
				quantity("HEAT_OF_COMBUSTION", KJ_KG, null),
				bool("IDEAL", false),
				real("RADIATIVE_FRACTION", 0.35d),
				quantity("AUTO_IGNITION_TEMPERATURE", C, -273d),
				quantity("CRITICAL_FLAME_TEMPERATURE", C, 1427d),
				bool("SUPPRESSION", true),
				str("FUEL_RADCAL_ID", null),
				real("LOWER_OXYGEN_LIMIT", null));
		// SPEC REFERENCE_TEMPERATURE defaults to 25 °C, and the RAMP_* fields hold ramp IDs as
		// text.
		spec(specs, "SPEC",
				str("ID", null),
				str("FYI", null),
				str("FORMULA", null),
				quantity("MW", G_MOL, null),
				real("MASS_FRACTION_0", 0d),
				bool("BACKGROUND", false),
				bool("LUMPED_COMPONENT_ONLY", false),
				bool("PRIMITIVE", false),
				quantity("SPECIFIC_HEAT", KJ_KG_K, null),
				quantity("CONDUCTIVITY", W_M_K, null),
				quantity("VISCOSITY", KG_M_S, null),
				quantity("DIFFUSIVITY", M2_S, null),
				real("SIGMALJ", null),
				real("EPSILONKLJ", null),
				bool("AEROSOL", false),
				quantity("DENSITY_SOLID", KG_M3, null),
				quantity("CONDUCTIVITY_SOLID", W_M_K, null),
				quantity("MEAN_DIAMETER", M, null),
				str("RADCAL_ID", null),
				quantity("REFERENCE_TEMPERATURE", C, 25d),
				quantity("REFERENCE_ENTHALPY", KJ_KG, null),
				quantity("ENTHALPY_OF_FORMATION", KJ_MOL, null),
				quantity("DENSITY_LIQUID", KG_M3, null),
				quantity("SPECIFIC_HEAT_LIQUID", KJ_KG_K, null),
				quantity("VAPORIZATION_TEMPERATURE", C, null),
				quantity("MELTING_TEMPERATURE", C, null),
				quantity("HEAT_OF_VAPORIZATION", KJ_KG, null),
				quantity("H_V_REFERENCE_TEMPERATURE", C, null),
				str("RAMP_CP", null),
				str("RAMP_D", null),
				str("RAMP_MU", null),
				str("RAMP_K", null));
		// PART DIAMETER is in microns, so a value of 500 means 5e-4 m after conversion.
		spec(specs, "PART",
				str("ID", null),
				str("SPEC_ID", null),
				str("PROP_ID", null),
				str("SURF_ID", null),
				quantity("DIAMETER", MICRON, null),
				bool("MONODISPERSE", false),
				quantity("DENSITY", KG_M3, null),
				integer("SAMPLING_FACTOR", 1),
				quantity("AGE", S, 100000d),
				bool("MASSLESS", false),
				bool("STATIC", false),
				str("COLOR", null),
				str("DRAG_LAW", "SPHERE"),
				real("GAMMA_D", 2.4d),
				real("SIGMA_D", null),
				quantity("INITIAL_TEMPERATURE", C, null),
				quantity("HEAT_OF_COMBUSTION", KJ_KG, null),
				quantity("PERMEABILITY", M2, null),
				real("POROUS_VOLUME_FRACTION", null),
				real("FREE_AREA_FRACTION", null),
				bool("BREAKUP", false));
		// PROP gives RTI in (m s)^1/2 with a default of 100 and ACTIVATION_TEMPERATURE 74 °C.
		// K_FACTOR here is a plain real, while OPERATING_PRESSURE carries BAR.
		spec(specs, "PROP",
				str("ID", null),
				str("QUANTITY", null),
				str("SMOKEVIEW_ID", null),
				str("PART_ID", null),
				quantity("RTI", SQRT_MS, 100d),
				quantity("C_FACTOR", SQRT_M_S, 0d),
				quantity("ACTIVATION_TEMPERATURE", C, 74d),
				quantity("ACTIVATION_OBSCURATION", PCT_M, 3.24d),
				real("ALPHA_E", 0d),
				real("BETA_E", null),
				real("ALPHA_C", 1.8d),
				real("BETA_C", null),
				quantity("LENGTH", M, 1.8d),
				quantity("BEAD_DIAMETER", M, 0.001d),
				real("BEAD_EMISSIVITY", 0.85d),
				quantity("FLOW_RATE", L_MIN, null),
				real("K_FACTOR", 1d),
				quantity("OPERATING_PRESSURE", BAR, 1d),
				quantity("OFFSET", M, 0.05d),
				quantity("PARTICLE_VELOCITY", M_S, null),
				quantity("ORIFICE_DIAMETER", M, null),
				integer("PARTICLES_PER_SECOND", 5000),
				str("SPRAY_PATTERN_SHAPE", "GAUSSIAN"),
				quantity("SPRAY_PATTERN_MU", DEG, 0d),
				quantity("SPRAY_PATTERN_BETA", DEG, 5d),
				quantity("PDPA_RADIUS", M, null));
		// DEVC references other groups only by ID strings such as PROP_ID and CTRL_ID, so nothing
		// here checks those links.
		spec(specs, "DEVC",
				str("ID", null),
				str("QUANTITY", null),
				str("PROP_ID", null),
				str("CTRL_ID", null),
				str("SPEC_ID", null),
				str("PART_ID", null),
				str("MATL_ID", null),
				str("SURF_ID", null),
				str("DUCT_ID", null),
				str("NODE_ID", null),
				integer("IOR", null),
				real("SETPOINT", null),
				bool("INITIAL_STATE", false),
				bool("LATCH", true),
				integer("TRIP_DIRECTION", 1),
				quantity("DELAY", S, 0d),
				str("STATISTICS", null),
				quantity("DEPTH", M, 0d),
				quantity("ROTATION", DEG, 0d),
				bool("TIME_AVERAGED", true),
				bool("HIDE_COORDINATES", false),
				real("CONVERSION_FACTOR", 1d),
				str("UNITS", null),
				bool("OUTPUT", true),
				bool("RELATIVE", false),
				quantity("FLOWRATE", KG_S, null),
				quantity("BYPASS_FLOWRATE", KG_S, null),
				real("SMOOTHING_FACTOR", 0d),
				integer("VELO_INDEX", 0),
				integer("POINTS", 1),
				str("X_ID", null),
				str("Y_ID", null),
				str("Z_ID", null),
				str("R_ID", null));
		// CTRL gets the same DELAY, INITIAL_STATE, LATCH and TRIP_DIRECTION defaults as DEVC, as
		// separate Field objects.
		spec(specs, "CTRL",
				str("ID", null),
				str("FUNCTION_TYPE", null),
				str("INPUT_ID", null),
				quantity("DELAY", S, 0d),
				bool("INITIAL_STATE", false),
				bool("LATCH", true),
				str("ON_BOUND", "LOWER"),
				str("RAMP_ID", null),
				integer("N", 1),
				real("CONSTANT", null),
				real("TARGET_VALUE", null),
				real("PROPORTIONAL_GAIN", null),
				real("INTEGRAL_GAIN", null),
				real("DIFFERENTIAL_GAIN", null),
				integer("TRIP_DIRECTION", 1),
				real("PERCENTILE", null));
		// RAMP T and F are plain reals. Only X, a position, carries metres.
		spec(specs, "RAMP",
				str("ID", null),
				real("T", null),
				real("F", null),
				quantity("X", M, null),
				str("DEVC_ID", null),
				str("CTRL_ID", null),
				integer("NUMBER_INTERPOLATION_POINTS", 5000));
		// SLCF plane positions PBX, PBY and PBZ are in metres, with no default.
		spec(specs, "SLCF",
				str("ID", null),
				str("QUANTITY", null),
				str("SPEC_ID", null),
				str("PART_ID", null),
				quantity("PBX", M, null),
				quantity("PBY", M, null),
				quantity("PBZ", M, null),
				bool("VECTOR", false),
				bool("CELL_CENTERED", false),
				integer("VELO_INDEX", 0),
				integer("MESH_NUMBER", null),
				quantity("AGL_SLICE", M, null));
		spec(specs, "BNDF",
				str("QUANTITY", null),
				str("SPEC_ID", null),
				str("PART_ID", null),
				str("PROP_ID", null),
				bool("CELL_CENTERED", false));
		spec(specs, "ISOF",
				str("QUANTITY", null),
				str("SPEC_ID", null),
				real("VALUE", null),
				integer("VELO_INDEX", 0),
				integer("REDUCE_TRIANGLES", 1));
		spec(specs, "PROF",
				str("ID", null),
				str("QUANTITY", null),
				integer("IOR", null),
				integer("FORMAT_INDEX", 1));
		// ZONE holds only an ID.
		spec(specs, "ZONE",
				str("ID", null));
		// HVAC defaults each time constant, TAU_FAN, TAU_AC and TAU_VF, to 1 s, and ROUND to true.
		spec(specs, "HVAC",
				str("ID", null),
				str("TYPE_ID", null),
				quantity("AREA", M2, null),
				quantity("DIAMETER", M, null),
				quantity("LENGTH", M, null),
				quantity("PERIMETER", M, null),
				real("LOSS", 0d),
				quantity("ROUGHNESS", M, null),
				bool("ROUND", true),
				str("FAN_ID", null),
				str("AIRCOIL_ID", null),
				str("FILTER_ID", null),
				str("VENT_ID", null),
				str("VENT2_ID", null),
				bool("DAMPER", false),
				str("DEVC_ID", null),
				str("CTRL_ID", null),
				quantity("VOLUME_FLOW", M3_S, null),
				quantity("MAX_FLOW", M3_S, null),
				quantity("MAX_PRESSURE", PA, null),
				quantity("TAU_FAN", S, 1d),
				quantity("TAU_AC", S, 1d),
				quantity("TAU_VF", S, 1d),
				str("RAMP_ID", null),
				str("RAMP_LOSS", null),
				bool("REVERSE", false),
				bool("LEAK_ENTHALPY", false),
				quantity("COOLANT_TEMPERATURE", C, null),
				quantity("COOLANT_SPECIFIC_HEAT", KJ_KG_K, null),
				quantity("COOLANT_MASS_FLOW", KG_S, null),
				real("EFFICIENCY", null),
				quantity("FIXED_Q", KW, null),
				real("CLEAN_LOSS", 0d),
				bool("TRANSPORT_PARTICLES", false));
		// INIT SHAPE defaults to BLOCK and MASS_PER_VOLUME to 1 kg/m³.
		spec(specs, "INIT",
				str("ID", null),
				quantity("TEMPERATURE", C, null),
				quantity("DENSITY", KG_M3, null),
				str("SPEC_ID", null),
				real("MASS_FRACTION", null),
				real("VOLUME_FRACTION", null),
				str("PART_ID", null),
				integer("N_PARTICLES", 0),
				integer("N_PARTICLES_PER_CELL", 0),
				quantity("MASS_PER_VOLUME", KG_M3, 1d),
				quantity("MASS_PER_TIME", KG_S, null),
				quantity("DT_INSERT", S, null),
				str("SHAPE", "BLOCK"),
				quantity("RADIUS", M, null),
				quantity("HEIGHT", M, null),
				quantity("HRRPUV", KW_M3, null),
				bool("CELL_CENTERED", false),
				bool("UNIFORM", false),
				str("DEVC_ID", null),
				str("CTRL_ID", null));
		// The returned map is still modifiable, and getRecordSpecs wraps it before storing.
		return specs;
	}
}
