package evdator.actions.floorextract;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.LineSeg;
import melvotra.util.Nullable;
import melvotra.util.TaskProgress;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.CloseGapsAction;
import evdator.data.EvdatorData;
import evdator.data.ImportedGeom;

/**
 * Extracts a room from a plan drawing at a picked point off any geometry: the imported lines lying at the
 * point's height and the walls crossing it make the plan; with gaps narrower than the gap tolerance closed,
 * the region of the plan enclosing the point becomes the room.
 */
public class ExtractFloor2D extends AMerlinOp
{
	/** how far from the point's height lines still belong to the plan (m) */
	private static final double Z_TOL = 0.01;
	private final Point3d d_pick;
	private final double d_gapTol;

	/**
	 * @param pick the picked point (m)
	 * @param gapTol gaps narrower than this are closed (m)
	 */
	public ExtractFloor2D(Point3d pick, double gapTol)
	{
		d_pick = new Point3d(pick);
		d_gapTol = gapTol;
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md)
	{
		TaskProgress progress = new TaskProgress();
		Optional<Nullable<Model>> room = execLongReadTaskNoThrow(app, md, Intl.intl("Extracting Floor"), progress, () -> {
			List<LineSeg3D> lines = new ArrayList<>();
			for (ImportedGeom g : md.sceneGeom.getDeepMembers(ImportedGeom.class))
			{
				progress.check();
				if (FloorExtractUtil.isObstruction(g))
					lines.addAll(planLines(g, d_pick.z));
			}
			return extract(lines, d_pick, d_gapTol);
		});
		if (room.isEmpty())
			return;
		if (room.get().val == null)
			FloorExtractUtil.warn(app, Intl.intl("Extract Floor"), Intl.intl("No region of the imported drawing encloses the picked point."));
		else
			FloorExtractUtil.addRooms(app, md, Intl.intl("Extract Floor"), List.of(room.get().val), null, null);
	}

	/** @return the geometry's lines at the height and the cuts of its faces there, taken to the height */
	static List<LineSeg3D> planLines(ImportedGeom geom, double z)
	{
		List<ICurve> curves = new ArrayList<>();
		geom.getGeom().flatten().getLocalGeom().getAll((prim, ctmt) -> {
			if (prim instanceof ICurve c)
				curves.add(c);
		});
		List<LineSeg3D> lines = new ArrayList<>();
		for (LineSeg ls : GeomUtil.getLineSegs(0.0, curves))
			if (Math.abs(ls.p1.z - z) <= Z_TOL && Math.abs(ls.p2.z - z) <= Z_TOL)
				lines.add(new LineSeg3D(new Point3d(ls.p1.x, ls.p1.y, z), new Point3d(ls.p2.x, ls.p2.y, z)));
		for (Point3d[] cut : FloorExtractUtil.cuts(FloorExtractUtil.triangles(geom), z))
			lines.add(new LineSeg3D(cut[0], cut[1]));
		return lines;
	}

	/**
	 * @param lines the plan lines, at the point's height
	 * @return the room geometry of the region of the plan enclosing the point, null if none does
	 */
	static Model extract(List<LineSeg3D> lines, Point3d pick, double gapTol)
	{
		if (lines.isEmpty())
			return null;
		// a face under the whole plan, cut into regions by the lines
		AABox box = new AABox();
		for (LineSeg3D l : lines)
		{
			box.add(l.p1);
			box.add(l.p2);
		}
		double m = 1 + gapTol, z = pick.z;
		Model plan = new Model();
		double x0 = box.getMinX() - m, y0 = box.getMinY() - m, x1 = box.getMaxX() + m, y1 = box.getMaxY() + m;
		plan.addPolygonFace(0, new Plane3d(0, 0, 1, -z), new Point3d(x0, y0, z), new Point3d(x1, y0, z), new Point3d(x1, y1, z), new Point3d(x0, y1, z));
		plan.addEdges(1, lines);
		plan = CloseGapsAction.closeGaps(plan, gapTol);
		Face region = plan.findFace(pick);
		if (region == null)
			return null;
		// a region reaching the outer face is not enclosed
		for (FaceLoop loop : region.edgeLoops)
			for (var eu : loop.edges)
				if (!eu.edge.partOfGroup(1))
					return null;
		return FloorExtractUtil.partAt(FloorExtractUtil.rooms(FloorExtractUtil.toArea(region), z, 0), pick);
	}
}
