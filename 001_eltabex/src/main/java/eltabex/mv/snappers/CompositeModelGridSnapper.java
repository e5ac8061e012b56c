package eltabex.mv.snappers;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.geom.Geometry;
import eltabex.mv.displays.GridDispMgr;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Snapping to the divisions of the model's meshes: where the pick ray enters a shown mesh, the nearest crossing of
 * its cell lines on that face of the mesh is found as a guide point. Keeps the meshes of the model; while a floor is
 * active only those reaching into it count.
 */
public class CompositeModelGridSnapper implements IGridSnapper, IDisplayableGeomSrc, IPickable
{
	private final GridDispMgr d_gridDispMgr;
	private final LinkedIdentityHashSet<Grid> d_grids = new LinkedIdentityHashSet<>();
	private boolean d_visible;
	private Floor d_floor;

	public CompositeModelGridSnapper(GridDispMgr gridDispMgr)
	{
		d_gridDispMgr = gridDispMgr;
	}

	/** Takes the meshes of the model. */
	public void addAll(PyroMod mediator)
	{
		d_grids.addAll(Hierarchy.flatten(mediator.getMembers(), Grid.class));
	}

	public void removeAll()
	{
		d_grids.clear();
	}

	/** Takes the meshes added to the model and drops those removed. */
	public void processEvents(Events events)
	{
		IEventRecord<Object> all = events.getEvents(Object.class);
		// Removals go before additions, so a mesh both removed and added in one delivery is kept.
		d_grids.removeAll(Hierarchy.flatten(all.getRemovedObjs(), Grid.class));
		for (Grid g : Hierarchy.flatten(all.getAddedObjs(), Grid.class))
		{
			// Added meshes with no domain are not taken.
			if (g.getDomain() != null)
			{
				d_grids.add(g);
			}
		}
	}

	public void setActiveFloor(Floor floor)
	{
		d_floor = floor;
	}

	/** The meshes snapped to: those shown and, while a floor is active, reaching into it. */
	private List<Grid> getGrids()
	{
		List<Grid> grids = new ArrayList<>();
		for (Grid g : d_grids)
		{
			if (!d_gridDispMgr.isShown(g))
			{
				continue;
			}
			if (d_floor != null)
			{
				AABox b = g.getBounds();
				double bottom = d_floor.getSlabBottom().getValue(Geometry.LU);
				double top = d_floor.getElevation().add(d_floor.getWallHeight()).getValue(Geometry.LU);
				// A mesh counts only if it overlaps the floor's span. For a floor from 0 to 3, a
				// mesh from z 3 to 6 only touches it and is skipped.
				if (b.getMaxZ() <= bottom || b.getMinZ() >= top)
				{
					continue;
				}
			}
			grids.add(g);
		}
		return grids;
	}

	private static double[] toArray(Point3d p)
	{
		return new double[] { p.x, p.y, p.z };
	}

	/** The face value nearest v. */
	private static double nearest(double[] faces, double v)
	{
		// faces must not be empty. On a tie the earlier face is kept.
		double best = faces[0];
		for (double f : faces)
		{
			if (Math.abs(f - v) < Math.abs(best - v))
			{
				best = f;
			}
		}
		return best;
	}

	/** Where the ray enters the box: the point and the axis across the face; null if it misses. */
	private static Object[] enter(AABox box, Point3d begin, Vector3d dir)
	{
		double[] b = toArray(begin), d = { dir.x, dir.y, dir.z }, min = toArray(box.getMin()), max = toArray(box.getMax());
		double tEnter = -Double.MAX_VALUE, tExit = Double.MAX_VALUE;
		int axis = -1;
		for (int m = 0; m < 3; m++)
		{
			// The ray runs parallel to this axis: outside the slab it misses, inside this axis
			// sets no bound.
			if (Math.abs(d[m]) < 1e-15)
			{
				if (b[m] < min[m] || b[m] > max[m])
				{
					return null;
				}
				continue;
			}
			double t1 = (min[m] - b[m]) / d[m], t2 = (max[m] - b[m]) / d[m];
			double lo = Math.min(t1, t2), hi = Math.max(t1, t2);
			// The axis whose slab is entered last is the axis across the face the ray comes in
			// through.
			if (lo > tEnter)
			{
				tEnter = lo;
				axis = m;
			}
			tExit = Math.min(tExit, hi);
		}
		// axis stays -1 when the direction is near zero on every axis. tExit < 0 means the box
		// lies behind the ray.
		if (axis < 0 || tEnter > tExit || tExit < 0)
		{
			return null;
		}
		// A ray starting inside the box gives its start point. For a start (0,0,0), direction
		// (1,0,0) and box x 2..4, the result is (2,0,0) on axis 0.
		double t = Math.max(tEnter, 0);
		return new Object[] { new double[] { b[0] + t * d[0], b[1] + t * d[1], b[2] + t * d[2] }, axis };
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester, IDisplayProps props)
	{
		if (!filter.acceptGeomType(this, GeomType.GUIDE_POINT))
		{
			return;
		}
		for (Grid g : getGrids())
		{
			Object[] hit = enter(g.getBounds(), rayBegin, rayDirN);
			if (hit == null)
			{
				continue;
			}
			double[] p = (double[]) hit[0];
			int axis = (Integer) hit[1];
			for (int m = 0; m < 3; m++)
			{
				// The coordinate across the entered face stays on the face; the other two move to
				// the nearest cell lines.
				if (m != axis)
				{
					p[m] = nearest(g.getCellFaces(m), p[m]);
				}
			}
			Point3d snap = new Point3d(p);
			// The tester gets a zero-size box at the snap point.
			if (tester.test(new AABox(snap, snap)).positive)
			{
				isects.addInfinite(this, snap, GeomType.GUIDE_POINT, null);
			}
		}
	}

	@Override
	public AABox getCell(Point3d p, int axis)
	{
		double[] c = toArray(p);
		// The first shown mesh containing p gives the cell, and a point on a cell line falls in
		// the lower cell.
		for (Grid g : getGrids())
		{
			double[] min = new double[3], max = new double[3];
			boolean inside = true;
			for (int m = 0; m < 3 && inside; m++)
			{
				if (m == axis)
				{
					min[m] = max[m] = c[m];
					continue;
				}
				double[] faces = g.getCellFaces(m);
				inside = false;
				for (int k = 0; k + 1 < faces.length; k++)
				{
					if (c[m] >= faces[k] && c[m] <= faces[k + 1])
					{
						min[m] = faces[k];
						max[m] = faces[k + 1];
						inside = true;
						break;
					}
				}
			}
			if (inside)
			{
				return new AABox(min[0], min[1], min[2], max[0], max[1], max[2]);
			}
		}
		return null;
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps props)
	{
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return DisplayGeom.EMPTY;
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible)
	{
		d_visible = visible;
	}

	/** @return null: kept with the unbounded geometry, offered to every search */
	@Override
	public AABox getBounds()
	{
		return null;
	}
}
