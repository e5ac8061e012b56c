package eltabex.io.fds.v6;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.io.fds.FDSInputRecord;
import eltabex.io.fds.FDSReadContext;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSWriteContext;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.Point;
import melvotra.units.UnitDouble;

/**
 * The pressure zones: <tt>ZONE</tt>, at a point (XYZ, or the center of an XB), with their leaks to the other
 * zones: <tt>LEAK_AREA(n)</tt> is the area to the n-th zone of the file (0 the exterior).
 */
class ZoneFamily extends AFamily<Zone>
{
	ZoneFamily()
	{
		super(Zone.class, "ZONE");
	}

	@Override
	public void create(FDSReadContext ctx)
	{
		int n = 0;
		for (FDSInputRecord rec : ctx.getRecords("ZONE"))
		{
			n++;
			double[] xyz = FDS6Util.readPoint(ctx, rec, "XYZ");
			if (xyz == null)
			{
				AABox box = FDS6Util.readBox(ctx, rec, "XB");
				if (box == null)
				{
					ctx.warn(rec, Intl.intl("A zone needs XYZ or XB."), Intl.intl("Zone ignored"));
					continue;
				}
				Point3d c = box.getCenter();
				xyz = new double[] { c.x, c.y, c.z };
			}
			Zone zone = new Zone(rec.getString("ID", "ZONE" + n), new Point(new Point3d(xyz)));
			ctx.register("ZONE#", Integer.toString(n), zone);
			ctx.register("ZONE", zone.getName(), zone);
			ctx.bind(rec, zone);
			ctx.add(ctx.getModel().getZoneMgr(), zone);
		}
	}

	@Override
	public void fill(FDSReadContext ctx)
	{
		for (FDSInputRecord rec : ctx.getRecords("ZONE"))
		{
			if (!(ctx.objectOf(rec) instanceof Zone zone))
			{
				continue;
			}
			rec.ignore("ID", "XYZ", "XB");
			for (Map.Entry<Integer, Object> e : rec.getIndexed("LEAK_AREA").entrySet())
			{
				if (!(e.getValue() instanceof Double area) || area <= 0)
				{
					continue;
				}
				Zone other = e.getKey() == 0 ? outerZone(ctx) : zoneOfIndex(ctx, e.getKey());
				if (other == null || other == zone)
				{
					ctx.warn(rec, String.format(Intl.intl("LEAK_AREA(%d) names no zone EltaBex has."), e.getKey()),
							Intl.intl("Leak ignored"));
					continue;
				}
				ctx.add(ctx.getModel().getBridges(), new Leak(zone, other, new UnitDouble(area, FDS6Const.M2)));
			}
			ctx.warnUnused(rec);
		}
	}

	/** The zone of the file of the 1-based index. */
	private static Zone zoneOfIndex(FDSReadContext ctx, int index)
	{
		return ctx.lookup("ZONE#", Integer.toString(index)) instanceof Zone z ? z : null;
	}

	/** The model's exterior zone, or null if it has none. */
	private static Zone outerZone(FDSReadContext ctx)
	{
		for (Zone z : ctx.getModel().getZoneMgr().flatten())
		{
			if (z.isOuter())
			{
				return z;
			}
		}
		return null;
	}

	/** The zones written: all but the exterior. */
	@Override
	public List<?> getObjects(PyroMod mod)
	{
		List<Zone> zones = new ArrayList<>();
		for (Zone z : mod.getZoneMgr().flatten())
		{
			if (!z.isOuter())
			{
				zones.add(z);
			}
		}
		return zones;
	}

	@Override
	void writeObj(FDSWriteContext ctx, Zone zone)
	{
		if (zone.isOuter())
		{
			return;
		}
		FDSRenderRecord rec = new FDSRenderRecord("ZONE").set("ID", zone.getName());
		Point3d p = zone.getLocation().loc;
		rec.set("XYZ", new double[] { p.x, p.y, p.z });
		PyroMod mod = zone.getDomain() != null ? zone.getDomain() : ctx.getModel();
		@SuppressWarnings("unchecked")
		List<Zone> zones = (List<Zone>) getObjects(mod);
		int self = zones.indexOf(zone);
		for (Leak leak : LeakUtil.getLeaks(mod, zone))
		{
			Zone other = leak.otherZone(zone);
			int index = other.isOuter() ? 0 : zones.indexOf(other) + 1;
			// each leak is written once: with the zone that comes last
			if (index == 0 || index - 1 < self)
			{
				rec.set("LEAK_AREA(" + index + ")", leak.area.getValue(FDS6Const.M2));
			}
		}
		ctx.emit(zone, rec);
	}
}
