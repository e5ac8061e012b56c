/*
 * Maps the single SimParams object to and from the HEAD, TIME, MISC and RADI records. fill updates
 * the model's existing settings record by record, so a value missing from a record keeps its
 * current value and a later record of the same name overrides an earlier one. writeObj emits up to
 * four records for the one object getObjects returns, and omits MISC and RADI when they would only
 * repeat the values read as unchanged.
 */
package eltabex.io.fds.v6;

import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.io.fds.FDSInputRecord;
import eltabex.io.fds.FDSReadContext;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSWriteContext;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/** The simulation settings: <tt>HEAD</tt>, <tt>TIME</tt>, <tt>MISC</tt> and <tt>RADI</tt>. */
class SettingsFamily extends AFamily<SimParams>
{
	SettingsFamily()
	{
		super(SimParams.class, "HEAD", "TIME", "MISC", "RADI");
	}

	@Override
	public void fill(FDSReadContext ctx)
	{
		SimParams params = ctx.getModel().getSimParams();
		for (FDSInputRecord rec : ctx.getRecords("HEAD"))
		{
			String title = rec.getString("TITLE");
			if (title != null)
			{
				params.setTitle(title);
			}
			// the job name comes from the file's name
			rec.ignore("CHID");
			// Any parameter of the record not read above is reported.
			ctx.warnUnused(rec);
		}
		for (FDSInputRecord rec : ctx.getRecords("TIME"))
		{
			UnitDouble tBegin = FDS6Util.readUD(rec, "T_BEGIN", UnitSystem.TIME);
			UnitDouble tEnd = FDS6Util.readUD(rec, "T_END", UnitSystem.TIME);
			// A missing bound keeps the current one, e.g. only T_END=600 changes the end time and
			// leaves the start time as it was.
			params.setTime(tBegin != null ? tBegin : params.getTBegin(), tEnd != null ? tEnd : params.getTEnd());
			ctx.warnUnused(rec);
		}
		for (FDSInputRecord rec : ctx.getRecords("MISC"))
		{
			SimParams.Misc misc = params.getMisc();
			UnitDouble tmpa = FDS6Util.readUD(rec, "TMPA", UnitSystem.TEMPERATURE);
			// SURF_DEFAULT is looked up among the names registered under "SURF", so it finds only
			// surfaces registered before this fill runs.
			Surface surfDefault = ctx.resolve(rec, "SURF_DEFAULT", "SURF", Surface.class);
			// Misc is rebuilt rather than changed, keeping the current surface and temperature for
			// whichever value the record lacks.
			params.setMisc(new SimParams.Misc(surfDefault != null ? surfDefault : misc.getSurfDefault(),
					tmpa != null ? tmpa : misc.getAmbientTemp()));
			ctx.warnUnused(rec);
		}
		for (FDSInputRecord rec : ctx.getRecords("RADI"))
		{
			Boolean radiation = rec.getBoolean("RADIATION");
			if (radiation != null)
			{
				params.setRadiation(new SimParams.RadiationTransport(radiation));
			}
			ctx.warnUnused(rec);
		}
	}

	@Override
	public List<?> getObjects(PyroMod mod)
	{
		// One object, so writeObj runs once per write.
		return List.of(mod.getSimParams());
	}

	@Override
	void writeObj(FDSWriteContext ctx, SimParams params)
	{
		FDSRenderRecord head = new FDSRenderRecord("HEAD");
		if (!params.getTitle().isEmpty())
		{
			head.set("TITLE", params.getTitle());
		}
		// HEAD is emitted even without a title.
		ctx.emit(params, head);

		FDSRenderRecord time = new FDSRenderRecord("TIME");
		double tBegin = FDS6Util.fds(params.getTBegin(), UnitSystem.TIME);
		// T_BEGIN is left out when it converts to exactly 0, while T_END is always written.
		if (tBegin != 0)
		{
			time.set("T_BEGIN", tBegin);
		}
		time.set("T_END", FDS6Util.fds(params.getTEnd(), UnitSystem.TIME));
		ctx.emit(params, time);

		FDSRenderRecord misc = new FDSRenderRecord("MISC");
		double tmpa = FDS6Util.fds(params.getMisc().getAmbientTemp(), UnitSystem.TEMPERATURE);
		// A TMPA within 1e-9 of 20 is omitted.
		if (Math.abs(tmpa - 20) > 1e-9)
		{
			misc.set("TMPA", tmpa);
		}
		Surface surfDefault = params.getMisc().getSurfDefault();
		if (surfDefault != null && surfDefault != ctx.getModel().getDefaultSurface())
		{
			misc.set("SURF_DEFAULT", surfDefault.getName());
		}
		// MISC is emitted only when TMPA or SURF_DEFAULT was set above.
		if (!misc.getParams().isEmpty())
		{
			ctx.emit(params, misc);
		}

		// RADI is written only to turn radiation off.
		if (!params.getRadiation().isEnabled())
		{
			ctx.emit(params, new FDSRenderRecord("RADI").set("RADIATION", false));
		}
	}
}
