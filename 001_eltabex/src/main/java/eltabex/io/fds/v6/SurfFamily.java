/*
 * Maps the model's surfaces to and from FDS SURF records. create first registers the model's
 * predefined surfaces, so a record with such a name binds to the existing surface rather than
 * making a new one; it then makes, registers and binds a Surface for every other record with an
 * ID. fill reads colour, notes and the default flag, and readDesc chooses one kind of description
 * from the parameters present. writeObj reverses that choice through writeFlow and writeLayers,
 * skipping the default surface and the predefined surfaces FDS defines itself.
 */
package eltabex.io.fds.v6;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.io.fds.FDSInputRecord;
import eltabex.io.fds.FDSReadContext;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSWriteContext;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * The surfaces: <tt>SURF</tt>. What a surface does is read from its parameters: a burner (HRRPUA, MLRPUA), a
 * supply (negative VOLUME_FLOW or VEL) or an exhaust (positive), layers of materials (MATL_ID, THICKNESS),
 * adiabatic, else inert. FDS's predefined surfaces (INERT, OPEN, ...) are the model's and are not written.
 */
class SurfFamily extends AFamily<Surface>
{
	SurfFamily()
	{
		super(Surface.class, "SURF");
	}

	@Override
	public void create(FDSReadContext ctx)
	{
		for (Surface surf : ctx.getModel().getSurfaceMgr().flatten())
		{
			// The DefaultSurface is not registered, so a record naming it creates a new Surface.
			if (surf.isPredefined() && !(surf instanceof DefaultSurface))
			{
				ctx.register("SURF", surf.getName(), surf);
			}
		}
		for (FDSInputRecord rec : ctx.getRecords("SURF"))
		{
			String id = rec.getString("ID");
			if (id == null)
			{
				ctx.warn(rec, Intl.intl("A surface needs an ID."), Intl.intl("Record ignored"));
				continue;
			}
			Object known = ctx.lookup("SURF", id);
			// A predefined surface keeps its own object; only the binding is made, and fill
			// handles it separately.
			if (known instanceof Surface existing && existing.isPredefined())
			{
				ctx.bind(rec, existing);
				continue;
			}
			Surface surf = new Surface(id);
			ctx.register("SURF", id, surf);
			ctx.bind(rec, surf);
			ctx.add(ctx.getModel().getSurfaceMgr(), surf);
		}
	}

	@Override
	public void fill(FDSReadContext ctx)
	{
		for (FDSInputRecord rec : ctx.getRecords("SURF"))
		{
			if (!(ctx.objectOf(rec) instanceof Surface surf))
			{
				continue;
			}
			rec.ignore("ID");
			if (surf.isPredefined())
			{
				// FDS's own surfaces: only ADIABATIC is defined in the input, by ADIABATIC=.TRUE.
				rec.ignore("ADIABATIC", "RGB", "COLOR", "TRANSPARENCY");
				ctx.warnUnused(rec);
				continue;
			}
			Color color = FDS6Util.readColor(ctx, rec);
			if (color != null)
			{
				surf.setColor(color);
			}
			String fyi = rec.getString("FYI");
			if (fyi != null)
			{
				surf.setFYI(fyi);
			}
			// DEFAULT=.TRUE. makes this surface the default in the settings, the value writeObj
			// checks to write DEFAULT back.
			if (rec.getBoolean("DEFAULT", false))
			{
				SimParams params = ctx.getModel().getSimParams();
				params.setMisc(params.getMisc().setSurfDefault(surf));
			}
			surf.setSurfDesc(readDesc(ctx, rec));
			ctx.keepCustom(rec, surf, "SURF");
		}
	}

	private static ISurfDesc readDesc(FDSReadContext ctx, FDSInputRecord rec)
	{
		// The checks run in a fixed order: burner, then flow, then layers, then adiabatic, else
		// inert; a record with both HRRPUA and VEL becomes a burner, and HRRPUA wins over MLRPUA.
		if (rec.has("HRRPUA") || rec.has("MLRPUA"))
		{
			TimeFunction func = FDS6Util.readTimeFunction(ctx, rec, "TAU_Q", "RAMP_Q");
			AirFlow.ValRate rate = rec.has("HRRPUA")
					? new HeatRelease.HRRType(FDS6Util.readUD(rec, "HRRPUA", UnitSystem.HRRPUA), func)
					: new HeatRelease.MLRType(FDS6Util.readUD(rec, "MLRPUA", UnitSystem.MASS_FLUX), func);
			return new BurnerSurfDesc(new HeatRelease(rate));
		}
		if (rec.has("VOLUME_FLOW") || rec.has("VEL"))
		{
			TimeFunction func = FDS6Util.readTimeFunction(ctx, rec, "TAU_V", "RAMP_V");
			boolean volume = rec.has("VOLUME_FLOW");
			// The flow is read as a bare number in m³/s or m/s, not through the unit reader.
			double v = volume ? rec.getDouble("VOLUME_FLOW", 0) : rec.getDouble("VEL", 0);
			AirFlow.ValRate rate = volume ? new AirFlow.VolumeFlux(new UnitDouble(Math.abs(v), FDS6Const.M3_S), func)
					: new AirFlow.NormalVel(new UnitDouble(Math.abs(v), FDS6Const.M_S), func);
			AirFlow flow = new AirFlow(rate);
			// The sign picks the kind and only the magnitude is kept, e.g. VEL=-0.5 gives a blower
			// at 0.5 m/s, while 0 or positive gives an exhaust.
			return v < 0 ? new BlowerSurfDesc(flow) : new InFlowSurfDesc(flow);
		}
		if (rec.has("MATL_ID"))
		{
			return readLayers(ctx, rec);
		}
		if (rec.getBoolean("ADIABATIC", false))
		{
			return PredefSurf.ADIABATIC.newSurface().getSurfDesc();
		}
		return new SurfDescStatic.Inert();
	}

	private static LayeredSurfDesc readLayers(FDSReadContext ctx, FDSInputRecord rec)
	{
		List<Object> thickness = rec.getList("THICKNESS");
		List<List<Object>> ids = rec.getTable("MATL_ID");
		List<List<Object>> fracs = rec.getTable("MATL_MASS_FRACTION");
		// The layer count is the larger of the THICKNESS and MATL_ID row counts, so a thickness
		// without materials still makes a layer with empty composition.
		int n = Math.max(thickness.size(), ids.size());
		List<LayeredSurfDesc.Layer> layers = new ArrayList<>();
		for (int l = 0; l < n; l++)
		{
			Map<Material, Double> comp = new LinkedHashMap<>();
			List<Object> row = l < ids.size() ? ids.get(l) : List.of();
			List<Object> fracRow = l < fracs.size() ? fracs.get(l) : List.of();
			for (int c = 0; c < row.size(); c++)
			{
				if (row.get(c) == null)
				{
					continue;
				}
				Material matl = ctx.resolveId(rec, "MATL_ID", row.get(c).toString(), "MATL", Material.class);
				if (matl != null)
				{
					Object f = c < fracRow.size() ? fracRow.get(c) : null;
					// A missing fraction becomes 1.0 when the row has one entry and 0.0 otherwise,
					// e.g. MATL_ID(1,1)='GYPSUM' alone gives {GYPSUM: 1.0}.
					comp.put(matl, f instanceof Double d ? d : row.size() == 1 ? 1.0 : 0.0);
				}
			}
			Object t = l < thickness.size() ? thickness.get(l) : null;
			// Materials were already resolved, so their warnings are reported even when the layer
			// is then dropped for lacking a thickness.
			if (!(t instanceof Double))
			{
				ctx.warn(rec, String.format(Intl.intl("Layer %d has no THICKNESS."), l + 1), Intl.intl("Layer ignored"));
				continue;
			}
			layers.add(new LayeredSurfDesc.Layer(new UnitDouble((Double) t, FDS6Const.M), comp));
		}
		return new LayeredSurfDesc(layers, rec.getBoolean("BURN_AWAY", false));
	}

	@Override
	public List<?> getObjects(PyroMod mod)
	{
		return mod.getSurfaceMgr().flatten();
	}

	@Override
	void writeObj(FDSWriteContext ctx, Surface surf)
	{
		// The default surface and FDS's built-in predefined surfaces are never written.
		if (surf instanceof DefaultSurface)
		{
			return;
		}
		for (PredefSurf psurf : PredefSurf.values())
		{
			if (psurf.fdsBuiltIn && surf.isPredefined(psurf))
			{
				return;
			}
		}
		String id = surf.getName();
		FDSRenderRecord rec = new FDSRenderRecord("SURF").set("ID", id);
		if (surf.getFYI() != null && !surf.getFYI().isEmpty())
		{
			rec.set("FYI", surf.getFYI());
		}
		SimParams params = ctx.getModel().getSimParams();
		// DEFAULT is written only for a surface of this model that the settings hold as default.
		if (surf.getDomain() == ctx.getModel() && params.getMisc().getSurfDefault() == surf)
		{
			rec.set("DEFAULT", true);
		}
		FDS6Util.writeColor(rec, surf.getColor());
		ISurfDesc desc = surf.getSurfDesc();
		// Adiabatic is tested first; a burner without heat release writes no rate.
		if (desc instanceof SurfDescStatic.Adiabatic)
		{
			rec.set("ADIABATIC", true);
		}
		else if (desc instanceof BurnerSurfDesc burner && burner.d_heatRelease != null)
		{
			AirFlow.ValRate rate = burner.d_heatRelease.d_type;
			if (rate instanceof HeatRelease.MLRType)
			{
				rec.set("MLRPUA", FDS6Util.fds(rate.val, UnitSystem.MASS_FLUX));
			}
			else
			{
				rec.set("HRRPUA", FDS6Util.fds(rate.val, UnitSystem.HRRPUA));
			}
			FDS6Util.writeTimeFunction(ctx, rec, "TAU_Q", "RAMP_Q", rate.func, FDS6Util.rampId(id, "RAMP_Q"));
		}
		else if (desc instanceof BlowerSurfDesc blower)
		{
			// Blowers are written with a negative sign and exhausts with a positive one, mirroring
			// the sign readDesc reads.
			writeFlow(ctx, rec, blower.d_airFlow, -1, id);
		}
		else if (desc instanceof InFlowSurfDesc exhaust)
		{
			writeFlow(ctx, rec, exhaust.d_airFlow, 1, id);
		}
		else if (desc instanceof LayeredSurfDesc layered)
		{
			writeLayers(rec, layered);
		}
		rec.addCustomProps(surf.getCustomFDSProps("SURF"));
		ctx.emit(surf, rec);
	}

	private static void writeFlow(FDSWriteContext ctx, FDSRenderRecord rec, AirFlow flow, int sign, String id)
	{
		// A missing flow or rate writes nothing.
		if (flow == null || flow.d_rate == null)
		{
			return;
		}
		AirFlow.ValRate rate = flow.d_rate;
		if (rate instanceof AirFlow.VolumeFlux)
		{
			rec.set("VOLUME_FLOW", sign * rate.val.getValue(FDS6Const.M3_S));
		}
		else
		{
			rec.set("VEL", sign * rate.val.getValue(FDS6Const.M_S));
		}
		FDS6Util.writeTimeFunction(ctx, rec, "TAU_V", "RAMP_V", rate.func, FDS6Util.rampId(id, "RAMP_V"));
	}

	private static void writeLayers(FDSRenderRecord rec, LayeredSurfDesc layered)
	{
		List<LayeredSurfDesc.Layer> layers = layered.getLayers();
		List<Double> thickness = new ArrayList<>();
		for (int l = 0; l < layers.size(); l++)
		{
			LayeredSurfDesc.Layer layer = layers.get(l);
			thickness.add(layer.thickness.getValue(FDS6Const.M));
			List<String> ids = new ArrayList<>();
			List<Double> fracs = new ArrayList<>();
			layer.getFractions().forEach((m, f) ->
			{
				ids.add(m.getName());
				fracs.add(f);
			});
			if (!ids.isEmpty())
			{
				// Each layer's materials go under indexed keys, e.g. layer 2 with three materials
				// writes MATL_ID(2,1:3) and MATL_MASS_FRACTION(2,1:3); a layer without materials
				// gets only its thickness.
				String ix = "(" + (l + 1) + ",1:" + ids.size() + ")";
				rec.set("MATL_ID" + ix, ids).set("MATL_MASS_FRACTION" + ix, fracs);
			}
		}
		// THICKNESS is written only when there is at least one layer.
		if (!layers.isEmpty())
		{
			rec.set("THICKNESS", thickness);
		}
		if (layered.d_burnAway)
		{
			rec.set("BURN_AWAY", true);
		}
	}
}
