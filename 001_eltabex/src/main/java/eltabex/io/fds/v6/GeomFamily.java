/*
 * Reads FDS geometry records (OBST, HOLE, VENT, INIT) into model objects and writes those objects
 * back. Reading takes two passes: create makes one object per record from its XB, XYZ or MB, binds
 * it to the record and adds it to the model's obstructions. fill then revisits each bound record
 * for color, activation and the parameters of its kind, resolving surfaces, species and particles
 * by ID. Writing goes by the object's flattened local geometry: a point becomes one XYZ record, a
 * box or rectangle (or any INIT) one XB record, and other shapes one record per rasterized block.
 * Every record passes through finish, which adds the remaining parameters and emits it.
 */
package eltabex.io.fds.v6;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.particle.Particle;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.io.fds.FDSInputRecord;
import eltabex.io.fds.FDSReadContext;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSWriteContext;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/**
 * The objects of the model's geometry: <tt>OBST</tt>, <tt>HOLE</tt>, <tt>VENT</tt> and <tt>INIT</tt> (init
 * regions, and particle clouds when it names a <tt>PART_ID</tt>). A block is written as its box (XB); other
 * geometry as the blocks FDS makes of it on the meshes (its rasterization). Read objects go to the root group.
 */
class GeomFamily extends AFamily<FDSObject>
{
	GeomFamily()
	{
		// Registers the domain class and the four record types this family handles.
		super(FDSObject.class, "OBST", "HOLE", "VENT", "INIT");
	}

	@Override
	public void create(FDSReadContext ctx)
	{
		for (String group : getGroups())
		{
			// Counts records per group, including ones that create rejects, so an unnamed third
			// OBST gets the default ID "OBST3".
			int n = 0;
			for (FDSInputRecord rec : ctx.getRecords(group))
			{
				n++;
				FDSObject obj = create(ctx, rec, group, rec.getString("ID", group + n));
				if (obj != null)
				{
					// Binding lets fill find the object again through objectOf; records that
					// produced no object stay unbound and fill skips them.
					ctx.bind(rec, obj);
					if (obj instanceof Vent)
					{
						// Only vents are registered, so other records can look them up by ID under
						// "VENT".
						ctx.register("VENT", obj.getName(), obj);
					}
					ctx.add(ctx.getModel().getObstructions(), obj);
				}
			}
		}
	}

	private static FDSObject create(FDSReadContext ctx, FDSInputRecord rec, String group, String id)
	{
		// An INIT with a point and no box is a particle cloud at that point; when XB is also
		// given, the box form below wins.
		if (group.equals("INIT") && rec.has("XYZ") && !rec.has("XB"))
		{
			double[] xyz = FDS6Util.readPoint(ctx, rec, "XYZ");
			return xyz == null ? null : new PartCloud(id, null, new Point(new Point3d(xyz)));
		}
		// MB is used only on a VENT and only when XB is absent.
		AABox box = group.equals("VENT") && rec.has("MB") && !rec.has("XB") ? meshBoundary(ctx, rec) : FDS6Util.readBox(ctx, rec, "XB");
		if (box == null)
		{
			// Warns only when neither key exists; readBox and meshBoundary have already warned
			// about a bad value.
			if (!rec.has("XB") && !rec.has("MB"))
			{
				ctx.warn(rec, Intl.intl("The record has no XB."), Intl.intl("Record ignored"));
			}
			return null;
		}
		// Vents are flattened to a rectangle; every other record keeps the full box.
		IGeomNode node = GeomNodeUtil.newNode(group.equals("VENT") ? rectangle(ctx, rec, box) : new AABoxGeom(box));
		return switch (group)
		{
			case "OBST" -> new Obstruction(id, node);
			case "HOLE" -> new Hole(id, node);
			case "VENT" -> new Vent(id, node);
			// The default branch is INIT: naming PART_ID makes a particle cloud, otherwise an init
			// region.
			default -> rec.has("PART_ID") ? new PartCloud(id, null, node) : new InitRegion(id, node);
		};
	}

	/**
	 * The side of the mesh (MESH_ID, else the first mesh) that <tt>MB</tt> names (XMIN ... ZMAX), as a flat box;
	 * null with a warning if there is none.
	 */
	private static AABox meshBoundary(FDSReadContext ctx, FDSInputRecord rec)
	{
		String meshId = rec.getString("MESH_ID");
		// Without MESH_ID the first mesh of the flattened grid manager is used; with no meshes at
		// all the grid is null and the warning below fires.
		Grid grid = meshId != null ? ctx.resolveId(rec, "MESH_ID", meshId, "MESH", Grid.class)
				: ctx.getModel().getGridManager().flatten().stream().findFirst().orElse(null);
		// Upper-casing lets "zmax" match; an absent MB becomes "" and gives index -1.
		String mb = rec.getString("MB", "").toUpperCase();
		int side = List.of("XMIN", "XMAX", "YMIN", "YMAX", "ZMIN", "ZMAX").indexOf(mb);
		if (grid == null || side < 0)
		{
			ctx.warn(rec, String.format(Intl.intl("MB='%s' names no side of a mesh EltaBex has."), mb), Intl.intl("Vent ignored"));
			return null;
		}
		AABox b = grid.getBounds();
		double[] min = { b.getMinX(), b.getMinY(), b.getMinZ() };
		double[] max = { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
		// The index encodes axis and end: "YMAX" is 3, so axis 1, and being odd it sets min y to
		// max y, giving a box flat on the mesh's high-y side.
		int axis = side / 2;
		if (side % 2 == 0)
		{
			max[axis] = min[axis];
		}
		else
		{
			min[axis] = max[axis];
		}
		// Marks MB and MESH_ID as consumed for this record.
		rec.ignore("MB", "MESH_ID");
		return new AABox(min[0], min[1], min[2], max[0], max[1], max[2]);
	}

	/** The plane of a vent's box: normal to its thinnest extent. */
	private static AARectangle rectangle(FDSReadContext ctx, FDSInputRecord rec, AABox box)
	{
		double[] ext = { box.getWidth(), box.getDepth(), box.getHeight() };
		// Picks the thinnest extent, the lowest axis on ties: for a 2×0×3 box the axis is 1.
		int axis = ext[0] <= ext[1] && ext[0] <= ext[2] ? 0 : ext[1] <= ext[2] ? 1 : 2;
		if (ext[axis] > 0)
		{
			// A vent with no zero extent is still read, collapsed onto the minimum side of its
			// thinnest axis.
			ctx.warn(rec, Intl.intl("A vent must be flat: XB has no zero extent."), Intl.intl("The vent is its thinnest side"));
		}
		double[] min = { box.getMinX(), box.getMinY(), box.getMinZ() };
		double[] max = { box.getMaxX(), box.getMaxY(), box.getMaxZ() };
		// u and v are the two remaining axes in ascending order: axis 0 gives 1,2, axis 1 gives
		// 0,2, axis 2 gives 0,1.
		int u = axis == 0 ? 1 : 0;
		int v = axis == 2 ? 1 : 2;
		// Only the sign of IOR matters here; an absent IOR reads as 1, not flipped.
		boolean flipped = rec.getInt("IOR", 1) < 0;
		return new AARectangle((byte) axis, min[axis], min[u], min[v], max[u], max[v], flipped);
	}

	@Override
	public void fill(FDSReadContext ctx)
	{
		for (String group : getGroups())
		{
			for (FDSInputRecord rec : ctx.getRecords(group))
			{
				if (!(ctx.objectOf(rec) instanceof FDSObject obj))
				{
					continue;
				}
				// These parameters were already used by create.
				rec.ignore("ID", "XB", "XYZ", "IOR", "MB", "MESH_ID");
				Color color = FDS6Util.readColor(ctx, rec);
				if (color != null)
				{
					obj.setColors(color);
				}
				FDS6Util.readActivation(ctx, rec, obj.getInputPin());
				if (obj instanceof Obstruction obst)
				{
					fillObst(ctx, rec, obst);
				}
				else if (obj instanceof Vent vent)
				{
					vent.setSurface(ctx.resolve(rec, "SURF_ID", "SURF", Surface.class));
					vent.setOptions(Vent.OPTION_OUTLINE, rec.getBoolean("OUTLINE", false));
				}
				else if (obj instanceof InitRegion init)
				{
					fillInit(ctx, rec, init);
				}
				else if (obj instanceof PartCloud cloud)
				{
					fillCloud(ctx, rec, cloud);
				}
				// Called last, after every known parameter of the record has been read or ignored.
				ctx.keepCustom(rec, obj, group);
			}
		}
	}

	private static void fillObst(FDSReadContext ctx, FDSInputRecord rec, Obstruction obst)
	{
		Surface[] surfs = null;
		List<String> ids6 = rec.getStrings("SURF_ID6");
		List<String> ids3 = rec.getStrings("SURF_IDS");
		// SURF_ID6 takes precedence over SURF_IDS, which takes precedence over SURF_ID; fewer
		// values than needed make the form count as absent.
		if (ids6.size() >= 6)
		{
			surfs = new Surface[6];
			for (int m = 0; m < 6; m++)
			{
				surfs[m] = ctx.resolveId(rec, "SURF_ID6", ids6.get(m), "SURF", Surface.class);
			}
		}
		else if (ids3.size() >= 3)
		{
			Surface top = ctx.resolveId(rec, "SURF_IDS", ids3.get(0), "SURF", Surface.class);
			Surface side = ctx.resolveId(rec, "SURF_IDS", ids3.get(1), "SURF", Surface.class);
			Surface bottom = ctx.resolveId(rec, "SURF_IDS", ids3.get(2), "SURF", Surface.class);
			// The three surfaces fill six slots: the four sides first, bottom at 4 and top at 5,
			// the same layout writeSurfaces checks when writing SURF_IDS.
			surfs = new Surface[] { side, side, side, side, bottom, top };
		}
		else if (rec.has("SURF_ID"))
		{
			// A one-element array stands for all faces; writeSurfaces writes any array shorter
			// than six as SURF_ID.
			surfs = new Surface[] { ctx.resolve(rec, "SURF_ID", "SURF", Surface.class) };
		}
		if (surfs != null)
		{
			obst.setSurfaces(surfs);
		}
		// Defaults for absent flags match what writeObstOptions leaves out: PERMIT_HOLE defaults
		// to true and is written only when false.
		obst.setOptions(IObstruction.OPTION_THICKEN, rec.getBoolean("THICKEN", false));
		obst.setOptions(IObstruction.OPTION_PERMIT_HOLE, rec.getBoolean("PERMIT_HOLE", true));
		obst.setOptions(IObstruction.OPTION_ALLOW_VENT, rec.getBoolean("ALLOW_VENT", true));
		obst.setOptions(IObstruction.OPTION_BNDF_OBST, rec.getBoolean("BNDF_OBST", true));
		obst.setOptions(IObstruction.OPTION_OUTLINE, rec.getBoolean("OUTLINE", false));
		obst.setOptions(IObstruction.OPTION_REMOVABLE, rec.getBoolean("REMOVABLE", true));
		UnitDouble bulk = FDS6Util.readUD(rec, "BULK_DENSITY", UnitSystem.DENSITY);
		if (bulk != null)
		{
			obst.setBulkDensity(bulk);
		}
	}

	private static void fillInit(FDSReadContext ctx, FDSInputRecord rec, InitRegion init)
	{
		UnitDouble t = FDS6Util.readUD(rec, "TEMPERATURE", UnitSystem.TEMPERATURE);
		if (t != null)
		{
			init.setTemperature(t);
		}
		List<String> ids = rec.getStrings("SPEC_ID");
		List<Object> fracs = rec.getList("MASS_FRACTION");
		Map<ExSpec, Double> mass = new LinkedHashMap<>();
		for (int m = 0; m < ids.size(); m++)
		{
			ExSpec spec = SpecFamily.resolve(ctx, rec, "SPEC_ID", ids.get(m));
			if (spec != null)
			{
				// A missing or non-number fraction counts as 0.0, and an unresolved species is
				// skipped. The linked map keeps record order for writing; a repeated species keeps
				// its first position with the later fraction.
				mass.put(spec, m < fracs.size() && fracs.get(m) instanceof Double d ? d : 0.0);
			}
		}
		if (!mass.isEmpty())
		{
			init.setMassFractions(mass);
		}
	}

	private static void fillCloud(FDSReadContext ctx, FDSInputRecord rec, PartCloud cloud)
	{
		cloud.setParticle(ctx.resolve(rec, "PART_ID", "PART", Particle.class));
		if (rec.has("N_PARTICLES"))
		{
			cloud.setInitDrops(new PartCloud.ConstDropletCount(rec.getInt("N_PARTICLES", 1)));
		}
		UnitDouble mpv = FDS6Util.readUD(rec, "MASS_PER_VOLUME", UnitSystem.DENSITY);
		if (mpv != null)
		{
			cloud.setMassPerVolume(mpv);
		}
		if (rec.has("DT_INSERT") || rec.has("MASS_PER_TIME"))
		{
			// Either value may be null when the record gives only the other.
			cloud.setInsertion(new PartCloud.InsertPeriodically(FDS6Util.readUD(rec, "DT_INSERT", UnitSystem.TIME),
					FDS6Util.readUD(rec, "MASS_PER_TIME", UnitSystem.MASS_FLOW)));
		}
	}

	@Override
	public List<?> getObjects(PyroMod mod)
	{
		return mod.getObstructions().flatten(FDSObject.class);
	}

	@Override
	void writeObj(FDSWriteContext ctx, FDSObject obj)
	{
		// Anything that is not an obstruction, hole or vent is written as INIT.
		String group = obj instanceof IObstruction ? "OBST" : obj instanceof IHole ? "HOLE" : obj instanceof Vent ? "VENT" : "INIT";
		IGeom geom = obj.getGeom() == null ? null : obj.getGeom().flatten().getLocalGeom();
		if (geom == null)
		{
			// An object without geometry writes nothing and no comment.
			return;
		}
		if (geom instanceof Point point)
		{
			FDSRenderRecord rec = base(ctx, obj, group);
			rec.set("XYZ", new double[] { point.loc.x, point.loc.y, point.loc.z });
			finish(ctx, obj, rec, null);
		}
		else if (geom instanceof AABoxGeom || geom instanceof AARectangle || group.equals("INIT"))
		{
			FDSRenderRecord rec = base(ctx, obj, group);
			rec.set("XB", FDS6Util.xb(geom.getBoundingBox(new AABox())));
			if (geom instanceof AARectangle r && r.flipped)
			{
				// A flipped rectangle gets a negative IOR, which rectangle reads back as flipped;
				// a d_plane of 2 writes IOR -3.
				rec.set("IOR", -(r.d_plane + 1));
			}
			finish(ctx, obj, rec, null);
		}
		else
		{
			// Each rasterized block becomes its own record under the same ID, with that block's
			// face props.
			FDSObjectRasterization rast = obj.getDomain() != null ? obj.getDomain().getRasterizations().rasterize(obj) : null;
			if (rast == null || rast.geoms.length == 0)
			{
				// An object with no domain or no blocks leaves a comment in the output instead of
				// a record.
				ctx.comment(String.format("%s '%s': %s", group, obj.getName(), Intl.intl("not on any mesh, not written")));
				return;
			}
			for (Pair<IGeom, FaceProps[]> part : rast.geoms)
			{
				FDSRenderRecord rec = base(ctx, obj, group);
				rec.set("XB", FDS6Util.xb(part.v1.getBoundingBox(new AABox())));
				finish(ctx, obj, rec, part.v2);
			}
		}
	}

	private static FDSRenderRecord base(FDSWriteContext ctx, FDSObject obj, String group)
	{
		return new FDSRenderRecord(group).set("ID", obj.getName());
	}

	/** Adds the object's other parameters, the surfaces from the faces' props if given, and emits. */
	private static void finish(FDSWriteContext ctx, FDSObject obj, FDSRenderRecord rec, FaceProps[] faces)
	{
		if (obj instanceof IObstruction obst)
		{
			Surface[] surfs = obst.getSurfaces();
			if (faces != null)
			{
				// When face props are given they replace the obstruction's own surfaces; a face
				// without props has no surface.
				surfs = new Surface[faces.length];
				for (int m = 0; m < faces.length; m++)
				{
					surfs[m] = faces[m] == null ? null : faces[m].surface;
				}
			}
			writeSurfaces(rec, surfs);
			writeObstOptions(rec, obst);
		}
		else if (obj instanceof Vent vent)
		{
			Surface surf = vent.getSurface();
			if (surf != null && !(surf instanceof DefaultSurface))
			{
				rec.set("SURF_ID", surf.getName());
			}
			if (vent.getOptions(Vent.OPTION_OUTLINE))
			{
				rec.set("OUTLINE", true);
			}
		}
		else if (obj instanceof InitRegion init)
		{
			if (init.getTemperature() != null)
			{
				rec.set("TEMPERATURE", FDS6Util.fds(init.getTemperature(), UnitSystem.TEMPERATURE));
			}
			if (!init.getMassFractions().isEmpty())
			{
				List<String> ids = new ArrayList<>();
				List<Double> fracs = new ArrayList<>();
				init.getMassFractions().forEach((s, f) ->
				{
					ids.add(s.getName());
					fracs.add(f);
				});
				rec.set("SPEC_ID", ids).set("MASS_FRACTION", fracs);
			}
		}
		else if (obj instanceof PartCloud cloud)
		{
			rec.set("PART_ID", FDSWriteContext.id(cloud.getParticle()));
			if (cloud.getInitDrops() instanceof PartCloud.ConstDropletCount count)
			{
				rec.set("N_PARTICLES", count.numDrops);
			}
			else if (cloud.getInitDrops() != null)
			{
				rec.set("N_PARTICLES", cloud.getInitDrops().getNumDrops(cloud));
			}
			if (cloud.getMassPerVolume() != null)
			{
				rec.set("MASS_PER_VOLUME", FDS6Util.fds(cloud.getMassPerVolume(), UnitSystem.DENSITY));
			}
			if (cloud.getInsertion() instanceof PartCloud.InsertPeriodically ins)
			{
				rec.set("DT_INSERT", FDS6Util.fds(ins.dt, UnitSystem.TIME));
				rec.set("MASS_PER_TIME", FDS6Util.fds(ins.massPerTime, UnitSystem.MASS_FLOW));
			}
		}
		// Only the first of the object's colors is written.
		Color color = obj.getColors().length > 0 ? obj.getColors()[0] : null;
		FDS6Util.writeColor(rec, color);
		FDS6Util.writeActivation(rec, obj.getInputPin());
		rec.addCustomProps(obj.getCustomFDSProps(rec.getType()));
		ctx.emit(obj, rec);
	}

	/** SURF_ID for one surface (or six alike), SURF_IDS for top/sides/bottom, else SURF_ID6. */
	private static void writeSurfaces(FDSRenderRecord rec, Surface[] surfs)
	{
		// No surfaces writes no surface parameter, so FDS uses its default.
		if (surfs == null || surfs.length == 0)
		{
			return;
		}
		String[] ids = new String[surfs.length];
		for (int m = 0; m < surfs.length; m++)
		{
			ids[m] = surfaceId(surfs[m]);
		}
		// Fewer than six ids (such as the one-element array from SURF_ID) or six equal ones give a
		// single SURF_ID; a null first id writes nothing.
		if (ids.length < 6 || allEqual(ids, 0, 6))
		{
			if (ids[0] != null)
			{
				rec.set("SURF_ID", ids[0]);
			}
			return;
		}
		// Only when faces differ do missing ones become INERT, so the list form has a name in
		// every slot.
		String inert = "INERT";
		for (int m = 0; m < 6; m++)
		{
			ids[m] = ids[m] == null ? inert : ids[m];
		}
		if (allEqual(ids, 0, 4))
		{
			// Four equal sides write top (slot 5), side (slot 0) and bottom (slot 4), the order
			// fillObst reads.
			rec.set("SURF_IDS", new String[] { ids[5], ids[0], ids[4] });
		}
		else
		{
			rec.set("SURF_ID6", new String[] { ids[0], ids[1], ids[2], ids[3], ids[4], ids[5] });
		}
	}

	/** The ID of the surface; null for none or the default surface (which FDS gives faces without one). */
	private static String surfaceId(Surface surf)
	{
		if (surf instanceof DefaultSurface def)
		{
			// A default surface is written as the surface it currently stands for, or as nothing.
			Surface eff = def.getEffectiveSurface();
			return eff == null ? null : eff.getName();
		}
		return surf == null ? null : surf.getName();
	}

	private static boolean allEqual(String[] ids, int from, int to)
	{
		for (int m = from + 1; m < to; m++)
		{
			// Compares with nulls allowed: two nulls are equal, a null and a name are not.
			if (ids[m] == null ? ids[from] != null : !ids[m].equals(ids[from]))
			{
				return false;
			}
		}
		return true;
	}

	private static void writeObstOptions(FDSRenderRecord rec, IObstruction obst)
	{
		if (obst.getOptions(IObstruction.OPTION_THICKEN))
		{
			rec.set("THICKEN", true);
		}
		if (!obst.getOptions(IObstruction.OPTION_PERMIT_HOLE))
		{
			rec.set("PERMIT_HOLE", false);
		}
		if (!obst.getOptions(IObstruction.OPTION_ALLOW_VENT))
		{
			rec.set("ALLOW_VENT", false);
		}
		if (!obst.getOptions(IObstruction.OPTION_BNDF_OBST))
		{
			rec.set("BNDF_OBST", false);
		}
		if (obst.getOptions(IObstruction.OPTION_OUTLINE))
		{
			rec.set("OUTLINE", true);
		}
		if (!obst.getOptions(IObstruction.OPTION_REMOVABLE))
		{
			rec.set("REMOVABLE", false);
		}
		if (obst.getBulkDensity() != null)
		{
			rec.set("BULK_DENSITY", FDS6Util.fds(obst.getBulkDensity(), UnitSystem.DENSITY));
		}
	}
}
