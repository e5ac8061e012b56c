package eltabex.domain;

import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.Intl;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * The species of a model. FDS also knows a set of predefined species by name (its gas species table); one
 * shared, unmodifiable instance of each stands for it wherever a model refers to it.
 */
public class ExSpecList extends Composite<ExSpec>
{
	private static final long serialVersionUID = 1L;

	/** The fuel of a reaction when none is given. */
	private static final String DEFAULT_FUEL = "PROPANE";

	/** The predefined species by name: chemical formula and molecular weight (g/mol). */
	private static final Map<String, ExSpec> s_predefined = new LinkedHashMap<>();

	static
	{
		predefined("ACETONE", "C3H6O", 58.079);
		predefined("ACETYLENE", "C2H2", 26.037);
		predefined("ACROLEIN", "C3H4O", 56.063);
		predefined("AMMONIA", "NH3", 17.031);
		predefined("ARGON", "Ar", 39.948);
		predefined("BENZENE", "C6H6", 78.112);
		predefined("N-BUTANE", "C4H10", 58.122);
		predefined("CARBON DIOXIDE", "CO2", 44.010);
		predefined("CARBON MONOXIDE", "CO", 28.010);
		predefined("CHLORINE", "Cl2", 70.906);
		predefined("N-DECANE", "C10H22", 142.282);
		predefined("DODECANE", "C12H26", 170.335);
		predefined("ETHANE", "C2H6", 30.069);
		predefined("ETHANOL", "C2H6O", 46.068);
		predefined("ETHYLENE", "C2H4", 28.053);
		predefined("FORMALDEHYDE", "CH2O", 30.026);
		predefined("HELIUM", "He", 4.003);
		predefined("N-HEPTANE", "C7H16", 100.202);
		predefined("N-HEXANE", "C6H14", 86.175);
		predefined("HYDROGEN", "H2", 2.016);
		predefined("HYDROGEN BROMIDE", "HBr", 80.912);
		predefined("HYDROGEN CHLORIDE", "HCl", 36.461);
		predefined("HYDROGEN CYANIDE", "HCN", 27.025);
		predefined("HYDROGEN FLUORIDE", "HF", 20.006);
		predefined("ISOPROPANOL", "C3H8O", 60.095);
		predefined("METHANE", "CH4", 16.043);
		predefined("METHANOL", "CH4O", 32.042);
		predefined("NITRIC OXIDE", "NO", 30.006);
		predefined("NITROGEN", "N2", 28.013);
		predefined("NITROGEN DIOXIDE", "NO2", 46.006);
		predefined("NITROUS OXIDE", "N2O", 44.013);
		predefined("N-OCTANE", "C8H18", 114.229);
		predefined("OXYGEN", "O2", 31.999);
		predefined("N-PENTANE", "C5H12", 72.149);
		predefined("PROPANE", "C3H8", 44.096);
		predefined("PROPYLENE", "C3H6", 42.080);
		predefined("SOOT", "C", 12.011);
		predefined("SULFUR DIOXIDE", "SO2", 64.064);
		predefined("SULFUR HEXAFLUORIDE", "SF6", 146.055);
		predefined("TOLUENE", "C7H8", 92.138);
		predefined("WATER VAPOR", "H2O", 18.015);
		// the lumped species FDS defines itself
		ExSpec air = new ExSpec("AIR", ExSpec.TYPE_PREDEFINED_LUMPED, true);
		air.setMolecularWeight(new UnitDouble(28.85, SIUS.unit(UnitSystem.MOLECULAR_WEIGHT)));
		s_predefined.put(air.getName(), air);
	}

	private static void predefined(String name, String formula, double molWeight)
	{
		ExSpec spec = new ExSpec(name, ExSpec.TYPE_PREDEFINED, true);
		spec.setMolecularWeight(new UnitDouble(molWeight, SIUS.unit(UnitSystem.MOLECULAR_WEIGHT)));
		spec.setChemFormula(formula);
		s_predefined.put(name, spec);
	}

	public ExSpecList()
	{
		super(Intl.intl("Species"), ExSpec.class);
	}

	/** The shared instance of the predefined species of the name, or null if FDS predefines none of it. */
	public static ExSpec getPredefinedSpecies(String name)
	{
		return name == null ? null : s_predefined.get(name.trim().toUpperCase());
	}

	/**
	 * The fuel a reaction takes when it is given none (propane).
	 *
	 * @param shared the shared predefined instance; else a copy that can be added to a model and changed.
	 */
	public static ExSpec getDefaultFuel(boolean shared)
	{
		ExSpec fuel = s_predefined.get(DEFAULT_FUEL);
		return shared ? fuel : new ExSpec(fuel);
	}
}
