/*
 * Reads FDS REAC records into the model's reactions and writes the active reactions back as REAC
 * records. Reading takes two passes: create makes, names, registers and binds one Reaction per
 * record, then fill reads the record bound to each reaction, so other records can find a reaction
 * by ID before any values are set. fill resolves fuel and stoichiometry species through
 * SpecFamily.resolve. Writing goes through getObjects, then writeObj per reaction, and leaves out
 * values that match the defaults fill assumes.
 */
package eltabex.io.fds.v6;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.reaction.Reaction;
import eltabex.io.fds.FDSInputRecord;
import eltabex.io.fds.FDSReadContext;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSWriteContext;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * The gas-phase reactions: <tt>REAC</tt>. A fuel that is neither a species of the model nor predefined by
 * FDS is defined by the reaction's composition (C, H, O, N).
 */
class ReacFamily extends AFamily<Reaction>
{
	ReacFamily()
	{
		super(Reaction.class, "REAC");
	}

	@Override
	public void create(FDSReadContext ctx)
	{
		// Counts every REAC record, with or without an ID, so a record without ID gets a name
		// generated from its 1-based position, e.g. the third record from "REAC3".
		int n = 0;
		for (FDSInputRecord rec : ctx.getRecords("REAC"))
		{
			n++;
			// Either key alone makes the reaction complex; fill then reads stoichiometry only for
			// complex reactions.
			boolean complex = rec.has("SPEC_ID_NU") || rec.has("NU");
			String id = rec.getString("ID", ctx.getModel().getNames(Reaction.class).generateName("REAC" + n));
			Reaction reac = new Reaction(id, complex ? Reaction.ReacType.COMPLEX : Reaction.ReacType.SIMPLE);
			reac.setActive(true);
			ctx.register("REAC", id, reac);
			ctx.bind(rec, reac);
			ctx.add(ctx.getModel().getReactions(), reac);
		}
	}

	@Override
	public void fill(FDSReadContext ctx)
	{
		for (FDSInputRecord rec : ctx.getRecords("REAC"))
		{
			// Skips records create did not bind to a Reaction.
			if (!(ctx.objectOf(rec) instanceof Reaction reac))
			{
				continue;
			}
			String fyi = rec.getString("FYI");
			if (fyi != null)
			{
				reac.setFYI(fyi);
			}
			String fuelId = rec.getString("FUEL");
			ExSpec fuel = null;
			// A file SPEC or predefined species is resolved to the model's object; any other name
			// except the generic fuel name becomes a new primitive species that is not added to
			// the species list here. An absent FUEL or the generic name leaves the fuel null.
			if (fuelId != null && (ctx.lookup("SPEC", fuelId) != null || eltabex.domain.ExSpecList.getPredefinedSpecies(fuelId) != null))
			{
				fuel = SpecFamily.resolve(ctx, rec, "FUEL", fuelId);
			}
			else if (fuelId != null && !fuelId.equals(reac.getGenericFuelName()))
			{
				fuel = new ExSpec(fuelId, ExSpec.TYPE_PRIMITIVE);
			}
			reac.setFuel(fuel);
			// The composition is always set, with 0 for each missing element; writeObj writes it
			// back only when the fuel is not a known species.
			reac.setFuelComp(rec.getDouble("H", 0), rec.getDouble("C", 0), rec.getDouble("O", 0), rec.getDouble("N", 0));
			reac.setCOYield(rec.getDouble("CO_YIELD", 0));
			reac.setSootYield(rec.getDouble("SOOT_YIELD", 0));
			reac.setHCNYield(rec.getDouble("HCN_YIELD", 0));
			reac.setSootHFraction(rec.getDouble("SOOT_H_FRACTION", 0.1));
			UnitDouble epumo2 = FDS6Util.readUD(rec, "EPUMO2", UnitSystem.ENERGY_PER_MASS);
			if (epumo2 != null)
			{
				reac.setEpumo2(epumo2);
			}
			UnitDouble hoc = FDS6Util.readUD(rec, "HEAT_OF_COMBUSTION", UnitSystem.ENERGY_PER_MASS);
			if (hoc != null)
			{
				reac.setHeatOfCombustion(hoc);
				// Only HEAT_OF_COMBUSTION switches the energy type; EPUMO2 alone keeps the
				// reaction's current type.
				reac.setEnergyType(Reaction.EnergyRelease.HEAT_OF_COMBUSTION);
			}
			reac.setIdeal(rec.getBoolean("IDEAL", false));
			Double radFrac = rec.getDouble("RADIATIVE_FRACTION");
			if (radFrac != null)
			{
				reac.setRadiativeFraction(FDS6Util.readUD(rec, "RADIATIVE_FRACTION", UnitSystem.FRACTION));
			}
			UnitDouble ait = FDS6Util.readUD(rec, "AUTO_IGNITION_TEMPERATURE", UnitSystem.TEMPERATURE);
			if (ait != null)
			{
				reac.setAutoIgnitionTemp(ait);
			}
			UnitDouble cft = FDS6Util.readUD(rec, "CRITICAL_FLAME_TEMPERATURE", UnitSystem.TEMPERATURE);
			if (cft != null)
			{
				reac.setCritFlameTemp(cft);
			}
			reac.setSuppression(rec.getBoolean("SUPPRESSION", true));
			if (reac.isComplexChemReaction())
			{
				List<String> ids = rec.getStrings("SPEC_ID_NU");
				List<Object> nus = rec.getList("NU");
				Map<ExSpec, Double> stoich = new LinkedHashMap<>();
				// Pairs SPEC_ID_NU and NU by position; a species with no or a non-numeric NU gets
				// 0.0, e.g. SPEC_ID_NU='A','B' with NU=-1 gives B 0.0. Unresolved species are
				// dropped, and the LinkedHashMap keeps file order, so writeObj emits them in the
				// same order.
				for (int k = 0; k < ids.size(); k++)
				{
					ExSpec spec = SpecFamily.resolve(ctx, rec, "SPEC_ID_NU", ids.get(k));
					if (spec != null)
					{
						stoich.put(spec, k < nus.size() && nus.get(k) instanceof Double d ? d : 0.0);
					}
				}
				reac.setComplexStoichiometry(stoich);
			}
			// ID is marked as handled so it is not among the parameters kept as custom properties.
			rec.ignore("ID");
			ctx.keepCustom(rec, reac, "REAC");
		}
	}

	/** The active reactions (FDS uses every reaction written). */
	@Override
	public List<?> getObjects(PyroMod mod)
	{
		List<Reaction> active = new ArrayList<>();
		for (Reaction r : mod.getReactions().flatten())
		{
			if (r.isActive())
			{
				active.add(r);
			}
		}
		return active;
	}

	@Override
	void writeObj(FDSWriteContext ctx, Reaction reac)
	{
		// The record's parameters are set in the order they appear in the output.
		FDSRenderRecord rec = new FDSRenderRecord("REAC").set("ID", reac.getName());
		if (reac.getFYI() != null && !reac.getFYI().isEmpty())
		{
			rec.set("FYI", reac.getFYI());
		}
		ExSpec fuel = reac.getFuel();
		// FUEL is always written, falling back to the generic fuel name when no fuel species is
		// set, which fill reads back as a null fuel.
		rec.set("FUEL", fuel != null ? fuel.getName() : reac.getGenericFuelName());
		// A fuel created by fill from an unknown name is neither predefined nor in the species
		// list, so it is written with its C, H, O, N composition; zero components are left out.
		boolean fuelDefined = fuel != null && (fuel.isPredefined() || ctx.getModel().getExSpecList().containsDeep(fuel));
		if (!fuelDefined)
		{
			rec.setIfNot("C", reac.getC(), 0.0).setIfNot("H", reac.getH(), 0.0).setIfNot("O", reac.getO(), 0.0)
					.setIfNot("N", reac.getN(), 0.0);
		}
		if (reac.isComplexChemReaction())
		{
			List<String> ids = new ArrayList<>();
			List<Double> nus = new ArrayList<>();
			reac.getComplexStoichiometry().forEach((spec, nu) ->
			{
				ids.add(spec.getName());
				nus.add(nu);
			});
			rec.set("SPEC_ID_NU", ids).set("NU", nus);
		}
		rec.setIfNot("CO_YIELD", reac.getCOYield(), 0.0).setIfNot("SOOT_YIELD", reac.getSootYield(), 0.0)
				.setIfNot("HCN_YIELD", reac.getHCNYield(), 0.0).setIfNot("SOOT_H_FRACTION", reac.getSootHFraction(), 0.1);
		// A heat of combustion that is not constant cannot be written as a number, so that case
		// falls back to EPUMO2.
		if (reac.getEnergyType() == Reaction.EnergyRelease.HEAT_OF_COMBUSTION && reac.getHeatOfCombustion().isConstant())
		{
			rec.set("HEAT_OF_COMBUSTION", FDS6Util.fds((UnitDouble) reac.getHeatOfCombustion().val, UnitSystem.ENERGY_PER_MASS));
		}
		else
		{
			double epumo2 = FDS6Util.fds(reac.getEpumo2(), UnitSystem.ENERGY_PER_MASS);
			// EPUMO2 within 1e-6 of 13100 is omitted, e.g. 13100.0000004 writes nothing.
			if (Math.abs(epumo2 - 13100) > 1e-6)
			{
				rec.set("EPUMO2", epumo2);
			}
		}
		if (reac.isIdeal())
		{
			rec.set("IDEAL", true);
		}
		FDS6Util.writeVariant(ctx, rec, "RADIATIVE_FRACTION", null, reac.getRadiativeFraction(), UnitSystem.FRACTION, null);
		FDS6Util.writeVariant(ctx, rec, "AUTO_IGNITION_TEMPERATURE", null, reac.getAutoIgnitionTemp(), UnitSystem.TEMPERATURE,
				null);
		double cft = FDS6Util.fds(reac.getCritFlameTemp(), UnitSystem.TEMPERATURE);
		if (Math.abs(cft - 1427) > 1e-6)
		{
			rec.set("CRITICAL_FLAME_TEMPERATURE", cft);
		}
		// Written only when false, the reverse of fill's default of true.
		if (!reac.allowSuppression())
		{
			rec.set("SUPPRESSION", false);
		}
		rec.addCustomProps(reac.getCustomFDSProps("REAC"));
		ctx.emit(reac, rec);
	}
}
