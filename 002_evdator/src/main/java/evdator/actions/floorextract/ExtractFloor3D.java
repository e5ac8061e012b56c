package evdator.actions.floorextract;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.vecmath.Point3d;

import melvotra.geometry.nmt.Model;
import melvotra.util.Nullable;
import melvotra.util.TaskProgress;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.data.EvdatorData;
import evdator.data.ImportedGeom;

/**
 * Extracts a room from the walkable surface of imported 3D geometry at a picked point: the surface of the
 * geometry's walkable faces (sloping no more than the maximum slope) connected to the one under the point,
 * less the plan of every other obstruction reaching into the head room above it, with gaps narrower than the
 * gap tolerance closed; the part holding the point becomes the room.
 */
public class ExtractFloor3D extends AMerlinOp
{
	private final ImportedGeom d_geom;
	private final Point3d d_pick;
	private final double d_maxSlope, d_headHeight, d_gapTol;

	/**
	 * @param geom the geometry picked
	 * @param pick the picked point on it (m)
	 * @param maxSlope the steepest walkable slope (radians)
	 * @param headHeight the head room: obstructions lower than this above the floor cut it (m)
	 * @param gapTol gaps narrower than this are closed (m)
	 */
	public ExtractFloor3D(ImportedGeom geom, Point3d pick, double maxSlope, double headHeight, double gapTol)
	{
		d_geom = geom;
		d_pick = new Point3d(pick);
		d_maxSlope = maxSlope;
		d_headHeight = headHeight;
		d_gapTol = gapTol;
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md)
	{
		TaskProgress progress = new TaskProgress();
		Optional<Nullable<Model>> room = execLongReadTaskNoThrow(app, md, Intl.intl("Extracting Floor"), progress, () -> {
			List<Point3d[]> obstructions = new ArrayList<>();
			for (ImportedGeom g : md.sceneGeom.getDeepMembers(ImportedGeom.class))
			{
				progress.check();
				if (g != d_geom && FloorExtractUtil.isObstruction(g))
					obstructions.addAll(FloorExtractUtil.triangles(g));
			}
			return extract(FloorExtractUtil.triangles(d_geom), obstructions, d_pick, d_maxSlope, d_headHeight, d_gapTol);
		});
		if (room.isEmpty())
			return;
		if (room.get().val == null)
			FloorExtractUtil.warn(app, Intl.intl("Extract Floor"), Intl.intl("There is no walkable surface at the picked point."));
		else
			FloorExtractUtil.addRooms(app, md, Intl.intl("Extract Floor"), List.of(room.get().val), null, null);
	}

	/**
	 * @param tris the triangles of the picked geometry
	 * @param obstructions the triangles of the obstructions
	 * @return the room geometry of the walkable surface under the point, null if there is none
	 */
	static Model extract(List<Point3d[]> tris, List<Point3d[]> obstructions, Point3d pick, double maxSlope, double headHeight, double gapTol)
	{
		// the walkable face right under (or at) the point
		List<Point3d[]> walk = new ArrayList<>();
		Point3d[] seed = null;
		double best = FloorExtractUtil.STEP * 10;
		for (Point3d[] t : tris)
		{
			if (!FloorExtractUtil.isWalkable(t, maxSlope))
				continue;
			walk.add(t);
			double d = Math.abs(FloorExtractUtil.heightAt(t, pick.x, pick.y) - pick.z);
			if (d <= best)
			{
				best = d;
				seed = t;
			}
		}
		if (seed == null)
			return null;
		List<Point3d[]> floor = null;
		for (List<Point3d[]> set : FloorExtractUtil.connectedSets(walk))
			if (set.contains(seed))
				floor = set;
		return FloorExtractUtil.partAt(FloorExtractUtil.floorRooms(floor, obstructions, headHeight, gapTol), pick);
	}
}
