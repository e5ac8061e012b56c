/*
 * Reads FDS SPEC records into the model's species and writes the model's species back as SPEC
 * records. create decides each species' kind (lumped by mass or volume, built from a predefined
 * species, or primitive) and registers it, and fill then reads the values that kind needs. Because
 * all species are registered before fill, a lumped species may name components defined later in
 * the file. resolve is shared with ReacFamily for fuel and stoichiometry names. Writing orders the
 * species so components come before the lumped species that use them.
 */
package eltabex.io.fds.v6;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ramp.RampInputs;
import eltabex.io.fds.FDSInputRecord;
import eltabex.io.fds.FDSReadContext;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSWriteContext;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/** The species: <tt>SPEC</tt> (predefined, primitive and lumped). */
class SpecFamily extends AFamily<ExSpec>
{
	SpecFamily()
	{
		super(ExSpec.class, "SPEC");
	}

	/**
	 * The species the record's parameter names: one of the file's <tt>SPEC</tt> records, else FDS's
	 * predefined species of the name; null (with a warning) if neither.
	 */
	static ExSpec resolve(FDSReadContext ctx, FDSInputRecord rec, String key, String id)
	{
		// A null or empty name returns null without a warning.
		if (id == null || id.isEmpty())
		{
			return null;
		}
		Object obj = ctx.lookup("SPEC", id);
		if (obj instanceof ExSpec spec)
		{
			return spec;
		}
		ExSpec predef = ExSpecList.getPredefinedSpecies(id);
		if (predef != null)
		{
			return predef;
		}
		// Reached only when neither lookup matched; the failure is reported through the context
		// with the parameter key.
		return ctx.resolveId(rec, key, id, "SPEC", ExSpec.class);
	}

	@Override
	public void create(FDSReadContext ctx)
	{
		for (FDSInputRecord rec : ctx.getRecords("SPEC"))
		{
			String id = rec.getString("ID");
			// A record without ID is not bound, so fill skips it too.
			if (id == null)
			{
				ctx.warn(rec, Intl.intl("A species needs an ID."), Intl.intl("Record ignored"));
				continue;
			}
			ExSpec spec;
			ExSpec predef = ExSpecList.getPredefinedSpecies(id);
			// The kind is fixed here and fill relies on it: SPEC_ID makes a lumped species, by
			// volume if VOLUME_FRACTION is given and by mass otherwise. A predefined name with
			// FORMULA or MW becomes a primitive species instead of the predefined one.
			if (rec.has("SPEC_ID"))
			{
				spec = new ExSpec(id, rec.has("VOLUME_FRACTION") ? ExSpec.TYPE_LUMPED_VOLUME : ExSpec.TYPE_LUMPED_MASS);
			}
			else if (predef != null && !rec.has("FORMULA") && !rec.has("MW"))
			{
				spec = new ExSpec(predef);
			}
			else
			{
				spec = new ExSpec(id, ExSpec.TYPE_PRIMITIVE);
			}
			ctx.register("SPEC", id, spec);
			ctx.bind(rec, spec);
			ctx.add(ctx.getModel().getExSpecList(), spec);
		}
	}

	@Override
	public void fill(FDSReadContext ctx)
	{
		for (FDSInputRecord rec : ctx.getRecords("SPEC"))
		{
			if (!(ctx.objectOf(rec) instanceof ExSpec spec))
			{
				continue;
			}
			String fyi = rec.getString("FYI");
			if (fyi != null)
			{
				spec.setFYI(fyi);
			}
			// Mass fraction, background and lumped rule are read for every kind of species.
			spec.setMassFrac0(rec.getDouble("MASS_FRACTION_0", 0));
			spec.setIsBackgroundSpec(rec.getBoolean("BACKGROUND", false));
			Boolean lumpedOnly = rec.getBoolean("LUMPED_COMPONENT_ONLY");
			if (lumpedOnly != null)
			{
				// A missing key keeps the species' current rule, which writeObj writes only when
				// it is not AUTO.
				spec.setLumpedComponentOnlyRule(lumpedOnly ? ExSpec.LUMPED_RULE.TRUE : ExSpec.LUMPED_RULE.FALSE);
			}
			if (spec.isLumped())
			{
				readComposition(ctx, rec, spec);
			}
			else if (spec.isPrimitive())
			{
				String formula = rec.getString("FORMULA");
				UnitDouble mw = FDS6Util.readUD(rec, "MW", UnitSystem.MOLECULAR_WEIGHT);
				if (formula != null)
				{
					spec.setChemFormula(formula);
				}
				if (mw != null)
				{
					spec.setMolecularWeight(mw);
				}
				// With neither formula nor weight the species is marked as having no weight set,
				// so writeObj writes neither FORMULA nor MW.
				if (formula == null && mw == null)
				{
					spec.setWtType(ExSpec.WT_NO_WEIGHT_SET);
				}
				readPrimitive(ctx, rec, spec.getPrimParams());
			}
			rec.ignore("ID");
			ctx.keepCustom(rec, spec, "SPEC");
		}
	}

	private static void readComposition(FDSReadContext ctx, FDSInputRecord rec, ExSpec spec)
	{
		List<String> ids = rec.getStrings("SPEC_ID");
		// The fraction key follows the type create chose, so a volume-lumped species ignores
		// MASS_FRACTION.
		String fracKey = spec.getType() == ExSpec.TYPE_LUMPED_VOLUME ? "VOLUME_FRACTION" : "MASS_FRACTION";
		List<Object> fracs = rec.getList(fracKey);
		Map<ExSpec, Double> comp = new LinkedHashMap<>();
		for (int m = 0; m < ids.size(); m++)
		{
			ExSpec part = resolve(ctx, rec, "SPEC_ID", ids.get(m));
			// Fractions pair with SPEC_ID by position; a missing or non-numeric fraction gives
			// 0.0, and an unresolved component is dropped.
			Object frac = m < fracs.size() ? fracs.get(m) : null;
			if (part != null)
			{
				comp.put(part, frac instanceof Double d ? d : 0.0);
			}
		}
		spec.setComposition(spec.getType(), comp);
	}

	private static void readPrimitive(FDSReadContext ctx, FDSInputRecord rec, ExSpec.PrimitiveParams p)
	{
		// Each property may be a value or a ramp, read from its value key or its ramp key.
		p.setSpecHeat(FDS6Util.readVariant(ctx, rec, "SPECIFIC_HEAT", "RAMP_CP", UnitSystem.SPECIFIC_HEAT, RampInputs.HEAT));
		p.setViscosity(FDS6Util.readVariant(ctx, rec, "VISCOSITY", "RAMP_MU", UnitSystem.VISCOSITY, RampInputs.HEAT));
		p.setDiffusivity(FDS6Util.readVariant(ctx, rec, "DIFFUSIVITY", "RAMP_D", UnitSystem.DIFFUSIVITY, RampInputs.HEAT));
		p.setSpecHeatLiquid(FDS6Util.readVariant(ctx, rec, "SPECIFIC_HEAT_LIQUID", "RAMP_CP_L", UnitSystem.SPECIFIC_HEAT,
				RampInputs.HEAT));
		Double sigma = rec.getDouble("SIGMALJ");
		if (sigma != null)
		{
			// The flag passed with the value marks it as set, which writePrimitive checks before
			// writing it.
			p.setSigmaLJ(sigma, true);
		}
		Double eps = rec.getDouble("EPSILONKLJ");
		if (eps != null)
		{
			p.setEpsilonKLJ(eps, true);
		}
		String radcal = rec.getString("RADCAL_ID");
		if (radcal != null)
		{
			p.setRadCalSurrogate(radcal);
		}
		p.setAerosol(rec.getBoolean("AEROSOL", false));
		UnitDouble v = FDS6Util.readUD(rec, "DENSITY_SOLID", UnitSystem.DENSITY);
		if (v != null)
		{
			p.setDensitySolid(v);
		}
		v = FDS6Util.readUD(rec, "CONDUCTIVITY_SOLID", UnitSystem.THERMAL_CONDUCTIVITY);
		if (v != null)
		{
			p.setConductivitySolid(v);
		}
		v = FDS6Util.readUD(rec, "MEAN_DIAMETER", UnitSystem.LENGTH);
		if (v != null)
		{
			p.setMeanDiameter(v);
		}
		v = FDS6Util.readUD(rec, "REFERENCE_TEMPERATURE", UnitSystem.TEMPERATURE);
		if (v != null)
		{
			p.setRefTemp(v, true);
		}
		// These are set even when absent, so a missing key replaces any earlier value.
		p.setRefEnthalpy(FDS6Util.readUD(rec, "REFERENCE_ENTHALPY", UnitSystem.ENERGY_PER_MASS));
		p.setDensityLiquid(FDS6Util.readUD(rec, "DENSITY_LIQUID", UnitSystem.DENSITY));
		p.setVapTemp(FDS6Util.readUD(rec, "VAPORIZATION_TEMPERATURE", UnitSystem.TEMPERATURE));
		p.setMeltingTemp(FDS6Util.readUD(rec, "MELTING_TEMPERATURE", UnitSystem.TEMPERATURE));
		p.setHoVaporization(FDS6Util.readUD(rec, "HEAT_OF_VAPORIZATION", UnitSystem.ENERGY_PER_MASS));
		// Enthalpy of formation is read in kJ/mol and writePrimitive writes it in the same unit.
		p.setEoFormation(FDS6Util.readUD(rec, "ENTHALPY_OF_FORMATION", FDS6Const.KJ_MOL));
		p.setHVRefTemp(FDS6Util.readUD(rec, "H_V_REFERENCE_TEMPERATURE", UnitSystem.TEMPERATURE));
	}

	/** The model's species, primitive and predefined ones before the lumped ones that are made of them. */
	@Override
	public List<?> getObjects(PyroMod mod)
	{
		// Two passes keep the original order within each group, e.g. [L1, A, L2, B] becomes [A, B,
		// L1, L2].
		List<ExSpec> all = mod.getExSpecList().flatten();
		List<ExSpec> ordered = new ArrayList<>();
		for (ExSpec s : all)
		{
			if (!s.isLumped())
			{
				ordered.add(s);
			}
		}
		for (ExSpec s : all)
		{
			if (s.isLumped())
			{
				ordered.add(s);
			}
		}
		return ordered;
	}

	@Override
	void writeObj(FDSWriteContext ctx, ExSpec spec)
	{
		FDSRenderRecord rec = new FDSRenderRecord("SPEC").set("ID", spec.getName());
		if (!spec.getFYI().isEmpty())
		{
			rec.set("FYI", spec.getFYI());
		}
		// A predefined lumped species is written by ID alone, without composition.
		if (spec.isLumped() && spec.getType() != ExSpec.TYPE_PREDEFINED_LUMPED)
		{
			List<String> ids = new ArrayList<>();
			List<Double> fracs = new ArrayList<>();
			spec.getComposition().forEach((part, frac) ->
			{
				ids.add(part.getName());
				fracs.add(frac);
			});
			rec.set("SPEC_ID", ids);
			// The fraction key matches the one readComposition reads for the type.
			rec.set(spec.getType() == ExSpec.TYPE_LUMPED_VOLUME ? "VOLUME_FRACTION" : "MASS_FRACTION", fracs);
		}
		else if (!spec.isPredefined())
		{
			// Only the value the weight type names is written, so a formula type with an empty
			// formula writes neither FORMULA nor MW.
			if (spec.getWtType() == ExSpec.WT_FORMULA_SET && !spec.getChemFormula().isEmpty())
			{
				rec.set("FORMULA", spec.getChemFormula());
			}
			else if (spec.getWtType() == ExSpec.WT_MOL_WEIGHT_SET)
			{
				rec.set("MW", FDS6Util.fds(spec.getMolecularWeight(), UnitSystem.MOLECULAR_WEIGHT));
			}
			writePrimitive(ctx, rec, spec);
		}
		if (spec.getMassFrac0() != 0)
		{
			rec.set("MASS_FRACTION_0", spec.getMassFrac0());
		}
		if (spec.isBackgroundSpec())
		{
			rec.set("BACKGROUND", true);
		}
		// AUTO writes nothing; TRUE or FALSE writes the boolean.
		if (spec.getLumpedComponentOnlyRule() != ExSpec.LUMPED_RULE.AUTO)
		{
			rec.set("LUMPED_COMPONENT_ONLY", spec.getLumpedComponentOnlyRule() == ExSpec.LUMPED_RULE.TRUE);
		}
		rec.addCustomProps(spec.getCustomFDSProps("SPEC"));
		ctx.emit(spec, rec);
	}

	private static void writePrimitive(FDSWriteContext ctx, FDSRenderRecord rec, ExSpec spec)
	{
		ExSpec.PrimitiveParams p = spec.getPrimParams();
		String id = spec.getName();
		// Ramp IDs are derived from the species name with a per-property suffix, keeping one
		// species' ramps apart from another's.
		FDS6Util.writeVariant(ctx, rec, "SPECIFIC_HEAT", "RAMP_CP", p.getSpecHeat(), UnitSystem.SPECIFIC_HEAT,
				FDS6Util.rampId(id, "CP"));
		FDS6Util.writeVariant(ctx, rec, "VISCOSITY", "RAMP_MU", p.getViscosity(), UnitSystem.VISCOSITY, FDS6Util.rampId(id, "MU"));
		FDS6Util.writeVariant(ctx, rec, "DIFFUSIVITY", "RAMP_D", p.getDiffusivity(), UnitSystem.DIFFUSIVITY,
				FDS6Util.rampId(id, "D"));
		FDS6Util.writeVariant(ctx, rec, "SPECIFIC_HEAT_LIQUID", "RAMP_CP_L", p.getSpecHeatLiquid(), UnitSystem.SPECIFIC_HEAT,
				FDS6Util.rampId(id, "CP_L"));
		if (p.isSigmaLJSet())
		{
			rec.set("SIGMALJ", p.getSigmaLJ());
		}
		if (p.isEpsilonKLJSet())
		{
			rec.set("EPSILONKLJ", p.getEpsilonKLJ());
		}
		if (p.getRadCalSurrogate() != null && !p.getRadCalSurrogate().isEmpty())
		{
			rec.set("RADCAL_ID", p.getRadCalSurrogate());
		}
		// The three solid values are written only for an aerosol.
		if (p.isAerosol())
		{
			rec.set("AEROSOL", true);
			rec.set("DENSITY_SOLID", FDS6Util.fds(p.getDensitySolid(), UnitSystem.DENSITY));
			rec.set("CONDUCTIVITY_SOLID", FDS6Util.fds(p.getConductivitySolid(), UnitSystem.THERMAL_CONDUCTIVITY));
			rec.set("MEAN_DIAMETER", FDS6Util.fds(p.getMeanDiameter(), UnitSystem.LENGTH));
		}
		if (p.isRefTempSet())
		{
			rec.set("REFERENCE_TEMPERATURE", FDS6Util.fds(p.getRefTemp(), UnitSystem.TEMPERATURE));
		}
		FDS6Util.writeVariant(ctx, rec, "REFERENCE_ENTHALPY", null, p.getRefEnthalpy(), UnitSystem.ENERGY_PER_MASS, null);
		FDS6Util.writeVariant(ctx, rec, "DENSITY_LIQUID", null, p.getDensityLiquid(), UnitSystem.DENSITY, null);
		FDS6Util.writeVariant(ctx, rec, "VAPORIZATION_TEMPERATURE", null, p.getVapTemp(), UnitSystem.TEMPERATURE, null);
		FDS6Util.writeVariant(ctx, rec, "MELTING_TEMPERATURE", null, p.getMeltTemp(), UnitSystem.TEMPERATURE, null);
		FDS6Util.writeVariant(ctx, rec, "HEAT_OF_VAPORIZATION", null, p.getHoVaporization(), UnitSystem.ENERGY_PER_MASS, null);
		// Written only when constant, since the value is taken as a number.
		if (p.getEoFormation() != null && p.getEoFormation().isConstant())
		{
			rec.set("ENTHALPY_OF_FORMATION", ((UnitDouble) p.getEoFormation().val).getValue(FDS6Const.KJ_MOL));
		}
		FDS6Util.writeVariant(ctx, rec, "H_V_REFERENCE_TEMPERATURE", null, p.getHVRefTemp(), UnitSystem.TEMPERATURE, null);
	}
}
