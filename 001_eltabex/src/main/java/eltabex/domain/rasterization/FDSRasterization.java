package eltabex.domain.rasterization;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.util.Pair;

/**
 * Works out what FDS makes of the model's obstructions, holes and vents on the meshes' grids, as "Preview FDS
 * Blocks" shows it and the model checks measure it: FDS moves every face of a block to the nearest cell face,
 * so an obstruction becomes whole cells (or a thin obstruction, of no thickness, when both its faces move to
 * the same cell face); other solids fill the cells whose centers they hold. When the model cuts holes, the
 * cells of the holes are taken out of the obstructions that permit holes. Vents move to the nearest cell
 * faces. The results are kept until the object, a hole or a mesh changes.
 */
public class FDSRasterization
{
	private final PyroMod d_domain;
	private final Map<FDSObject, FDSObjectRasterization> d_cache = Collections.synchronizedMap(new IdentityHashMap<>());

	public FDSRasterization(PyroMod domain)
	{
		d_domain = domain;
	}

	/**
	 * The blocks and faces the object becomes; null for an object FDS does not put on the grid (an init region,
	 * a particle cloud, an obstruction written as GEOM, an object in no model). Empty if it lies in no mesh.
	 */
	public FDSObjectRasterization rasterize(FDSObject obj)
	{
		FDSObjectRasterization result = d_cache.get(obj);
		if (result == null && !d_cache.containsKey(obj))
		{
			result = compute(obj);
			d_cache.put(obj, result);
		}
		return result;
	}

	/** Forgets what was worked out for the object; a hole or a mesh changes the rasterization of all. */
	public void remove(Object obj)
	{
		if (obj instanceof IHole || obj instanceof Grid)
		{
			clear();
		}
		else
		{
			d_cache.remove(obj);
		}
	}

	public void clear()
	{
		d_cache.clear();
	}

	private FDSObjectRasterization compute(FDSObject obj)
	{
		if (obj.getDomain() != d_domain || obj.getGeom() == null
				|| !(obj instanceof IObstruction || obj instanceof Vent || obj instanceof IHole)
				|| obj instanceof IObstruction obst && obst.getOptions(IObstruction.OPTION_WRITEGEOM))
		{
			return null;
		}
		IGeom geom = obj.getGeom().flatten().getLocalGeom();
		List<Pair<IGeom, FaceProps[]>> result = new ArrayList<>();
		for (Grid grid : getGrids(obj))
		{
			MeshGrid mesh = new MeshGrid(grid);
			if (obj instanceof Vent vent)
			{
				rasterizeVent(vent, geom, mesh, result);
			}
			else
			{
				rasterizeSolid(obj, geom, mesh, result);
			}
		}
		return new FDSObjectRasterization(obj, result);
	}

	/** The meshes the object is in: by its evacuation settings, fire meshes, evacuation meshes or its mesh. */
	private List<Grid> getGrids(FDSObject obj)
	{
		EvacProps evac = obj.getEvac();
		List<Grid> grids = new ArrayList<>();
		for (Grid grid : d_domain.getGridManager().flatten())
		{
			boolean evacGrid = grid.getEvacuation();
			boolean wanted = switch (evac.evacuation)
			{
				case EvacProps.EVACUATION_FIREONLY -> !evacGrid;
				case EvacProps.EVACUATION_EVACONLY -> evacGrid && (evac.mesh == null || evac.mesh == grid);
				default -> !evacGrid || evac.mesh == grid;
			};
			if (wanted && grid.isEnabled())
			{
				grids.add(grid);
			}
		}
		return grids;
	}

	// ---- obstructions and holes

	private void rasterizeSolid(FDSObject obj, IGeom geom, MeshGrid mesh, List<Pair<IGeom, FaceProps[]>> result)
	{
		int[] window = mesh.window(geom.getBoundingBox(new AABox()));
		if (window == null)
		{
			return;
		}
		CellSet cells = new CellSet(mesh, window);
		cells.fill(geom);
		if (obj instanceof IObstruction obst && obst.getOptions(IObstruction.OPTION_PERMIT_HOLE) && d_domain.isCutHoles())
		{
			for (IHole hole : d_domain.getObstructions().flatten(IHole.class))
			{
				if (hole.isEnabled() && hole.getGeom() != null)
				{
					IGeom hgeom = hole.getGeom().flatten().getLocalGeom();
					if (hgeom.getBoundingBox(new AABox()).intersects(geom.getBoundingBox(new AABox()), 1e-9))
					{
						CellSet holeCells = new CellSet(mesh, window);
						holeCells.fill(hgeom);
						cells.cut(holeCells);
					}
				}
			}
		}
		FaceMapper faces = new FaceMapper(obj, geom);
		for (AABox box : cells.mergeCells())
		{
			FaceProps[] props = new FaceProps[6];
			Point3d[][] corners = box.getFaces();
			for (int f = 0; f < 6; f++)
			{
				props[f] = faces.get(f / 2, f % 2 == 1, centroid(corners[f]));
			}
			result.add(new Pair<>(new AABoxGeom(box), uniform(props)));
		}
		for (AARectangle rect : cells.mergeThin())
		{
			for (boolean back : new boolean[] { false, true })
			{
				AARectangle side = back ? flip(rect) : rect;
				Point3d c = centroid(side);
				result.add(new Pair<>(side, new FaceProps[] { faces.get(rect.d_plane, !side.flipped, c) }));
			}
		}
	}

	// ---- vents

	private void rasterizeVent(Vent vent, IGeom geom, MeshGrid mesh, List<Pair<IGeom, FaceProps[]>> result)
	{
		AABox b = geom.getBoundingBox(new AABox());
		double[] min = { b.getMinX(), b.getMinY(), b.getMinZ() }, max = { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
		int plane = 0;
		for (int a = 1; a < 3; a++)
		{
			if (max[a] - min[a] < max[plane] - min[plane])
			{
				plane = a;
			}
		}
		double val = (min[plane] + max[plane]) / 2;
		if (val < mesh.lines[plane][0] - 1e-9 || val > mesh.last(plane) + 1e-9)
		{
			return;
		}
		int line = mesh.nearest(plane, val);
		int u = plane == 0 ? 1 : 0, v = plane == 2 ? 1 : 2;
		int u0 = mesh.nearest(u, min[u]), u1 = mesh.nearest(u, max[u]);
		int v0 = mesh.nearest(v, min[v]), v1 = mesh.nearest(v, max[v]);
		if (u0 >= u1 || v0 >= v1)
		{
			return;
		}
		Vector3d normal = normalOf(geom);
		boolean flipped = normal != null && coord(normal, plane) < 0;
		AARectangle rect = new AARectangle((byte) plane, mesh.lines[plane][line], mesh.lines[u][u0], mesh.lines[v][v0],
				mesh.lines[u][u1], mesh.lines[v][v1], flipped);
		result.add(new Pair<>(rect, new FaceProps[] { new FaceProps(vent.getSurface(), vent.getColors()[0]) }));
	}

	private static Vector3d normalOf(IGeom geom)
	{
		for (IFace face : GeomUtil.explode(geom, IFace.class))
		{
			Mesh m = face.triangulate(1e-3);
			if (m.indices.length >= 3)
			{
				Vector3d n = Util3D.newellNormal(m.vertices[m.indices[0]], m.vertices[m.indices[1]], m.vertices[m.indices[2]]);
				if (n.lengthSquared() > 0)
				{
					return n;
				}
			}
		}
		return null;
	}

	// ---- helpers

	private static FaceProps[] uniform(FaceProps[] props)
	{
		for (FaceProps p : props)
		{
			if (!p.equals(props[0]))
			{
				return props;
			}
		}
		return new FaceProps[] { props[0] };
	}

	private static AARectangle flip(AARectangle r)
	{
		return new AARectangle(r.d_plane, r.d_planeVal, r.d_minx, r.d_miny, r.d_maxx, r.d_maxy, !r.flipped);
	}

	private static Point3d centroid(Point3d... pts)
	{
		Point3d c = new Point3d();
		for (Point3d p : pts)
		{
			c.add(p);
		}
		c.scale(1.0 / pts.length);
		return c;
	}

	private static Point3d centroid(AARectangle r)
	{
		double[] c = new double[3];
		c[r.d_plane] = r.d_planeVal;
		c[r.d_plane == 0 ? 1 : 0] = (r.d_minx + r.d_maxx) / 2;
		c[r.d_plane == 2 ? 1 : 2] = (r.d_miny + r.d_maxy) / 2;
		return new Point3d(c[0], c[1], c[2]);
	}

	private static double coord(javax.vecmath.Tuple3d t, int axis)
	{
		return axis == 0 ? t.x : axis == 1 ? t.y : t.z;
	}

	/** The cell faces of a mesh along the three axes. */
	private static final class MeshGrid
	{
		final double[][] lines = new double[3][];

		MeshGrid(Grid grid)
		{
			for (int a = 0; a < 3; a++)
			{
				lines[a] = grid.getCellFaces(a);
			}
		}

		int cells(int axis)
		{
			return lines[axis].length - 1;
		}

		double last(int axis)
		{
			return lines[axis][lines[axis].length - 1];
		}

		/** The index of the cell face nearest the coordinate (FDS's snapping). */
		int nearest(int axis, double v)
		{
			double[] l = lines[axis];
			int ix = Arrays.binarySearch(l, v);
			if (ix >= 0)
			{
				return ix;
			}
			int hi = -ix - 1;
			if (hi == 0)
			{
				return 0;
			}
			if (hi == l.length)
			{
				return l.length - 1;
			}
			return v - l[hi - 1] <= l[hi] - v ? hi - 1 : hi;
		}

		/** The index of the cell holding the coordinate, clamped to the mesh. */
		int cellAt(int axis, double v)
		{
			double[] l = lines[axis];
			int ix = Arrays.binarySearch(l, v);
			int cell = ix >= 0 ? ix : -ix - 2;
			return Math.max(0, Math.min(cells(axis) - 1, cell));
		}

		double center(int axis, int cell)
		{
			return (lines[axis][cell] + lines[axis][cell + 1]) / 2;
		}

		/**
		 * The range of cells (min x, y, z, then max x, y, z, exclusive) near the bounds, or null if the bounds
		 * are out of the mesh (a box touching it from outside is out).
		 */
		int[] window(AABox b)
		{
			double[] min = { b.getMinX(), b.getMinY(), b.getMinZ() }, max = { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
			int[] w = new int[6];
			for (int a = 0; a < 3; a++)
			{
				double lo = lines[a][0], hi = last(a);
				if (max[a] < lo || min[a] > hi || (max[a] - min[a] > 0 && (max[a] <= lo || min[a] >= hi)))
				{
					return null;
				}
				w[a] = Math.max(0, cellAt(a, min[a]) - 1);
				w[a + 3] = Math.min(cells(a), cellAt(a, max[a]) + 2);
			}
			return w;
		}
	}

	/**
	 * The cells (and thin faces: faces of no thickness on a cell face) an object fills, within a window of a
	 * mesh's cells.
	 */
	private static final class CellSet
	{
		private final MeshGrid d_mesh;
		private final int[] d_lo = new int[3], d_size = new int[3];
		private final BitSet d_cells = new BitSet();
		/** (axis, cell face index along it) to the faces on it, indexed by the two other axes' cells. */
		private final Map<Long, BitSet> d_thin = new TreeMap<>();

		CellSet(MeshGrid mesh, int[] window)
		{
			d_mesh = mesh;
			for (int a = 0; a < 3; a++)
			{
				d_lo[a] = window[a];
				d_size[a] = window[a + 3] - window[a];
			}
		}

		private int index(int i, int j, int k)
		{
			return ((k - d_lo[2]) * d_size[1] + (j - d_lo[1])) * d_size[0] + (i - d_lo[0]);
		}

		private boolean inWindow(int axis, int cell)
		{
			return cell >= d_lo[axis] && cell < d_lo[axis] + d_size[axis];
		}

		boolean has(int i, int j, int k)
		{
			return inWindow(0, i) && inWindow(1, j) && inWindow(2, k) && d_cells.get(index(i, j, k));
		}

		private static int u(int axis)
		{
			return axis == 0 ? 1 : 0;
		}

		private static int v(int axis)
		{
			return axis == 2 ? 1 : 2;
		}

		private BitSet thin(int axis, int line)
		{
			return d_thin.computeIfAbsent((long) axis << 32 | line, key -> new BitSet());
		}

		private int thinIndex(int axis, int cu, int cv)
		{
			return (cv - d_lo[v(axis)]) * d_size[u(axis)] + (cu - d_lo[u(axis)]);
		}

		/** Adds the cells the geometry fills. */
		void fill(IGeom geom)
		{
			if (geom instanceof AABoxGeom box)
			{
				fillBox(box.min, box.max);
			}
			else if (geom instanceof GeomGroup group)
			{
				group.children.forEach(this::fill);
			}
			else if (!geom.isShell())
			{
				fillSolid(triangles(geom));
			}
			else
			{
				fillShell(triangles(geom));
			}
		}

		/** A block: each face moves to the nearest cell face; a block of no thickness on an axis is thin. */
		private void fillBox(Point3d min, Point3d max)
		{
			int[] c0 = new int[3], c1 = new int[3];
			int thinAxis = -1;
			for (int a = 0; a < 3; a++)
			{
				int r0 = d_mesh.nearest(a, coord(min, a)), r1 = d_mesh.nearest(a, coord(max, a));
				c0[a] = Math.max(d_lo[a], r0);
				c1[a] = Math.min(d_lo[a] + d_size[a], r1);
				if (r0 == r1 && c0[a] == c1[a])
				{
					if (thinAxis >= 0)
					{
						return; // a line or a point: nothing FDS keeps
					}
					thinAxis = a;
				}
				else if (c0[a] >= c1[a])
				{
					return;
				}
			}
			if (thinAxis < 0)
			{
				for (int k = c0[2]; k < c1[2]; k++)
				{
					for (int j = c0[1]; j < c1[1]; j++)
					{
						d_cells.set(index(c0[0], j, k), index(c1[0], j, k));
					}
				}
			}
			else
			{
				int uu = u(thinAxis), vv = v(thinAxis);
				BitSet faces = thin(thinAxis, c0[thinAxis]);
				for (int cv = c0[vv]; cv < c1[vv]; cv++)
				{
					for (int cu = c0[uu]; cu < c1[uu]; cu++)
					{
						faces.set(thinIndex(thinAxis, cu, cv));
					}
				}
			}
		}

		/** A closed solid: the cells whose centers it holds, found by vertical rays through the cell columns. */
		private void fillSolid(List<Point3d[]> tris)
		{
			List<Double> zs = new ArrayList<>();
			for (int j = d_lo[1]; j < d_lo[1] + d_size[1]; j++)
			{
				for (int i = d_lo[0]; i < d_lo[0] + d_size[0]; i++)
				{
					// nudged off the cell center so the ray does not run along the triangles' edges
					double x = d_mesh.center(0, i) + 1.234e-7, y = d_mesh.center(1, j) + 2.345e-7;
					zs.clear();
					for (Point3d[] t : tris)
					{
						double z = crossZ(t, x, y);
						if (!Double.isNaN(z))
						{
							zs.add(z);
						}
					}
					Collections.sort(zs);
					for (int m = 0; m + 1 < zs.size(); m += 2)
					{
						for (int k = d_lo[2]; k < d_lo[2] + d_size[2]; k++)
						{
							double zc = d_mesh.center(2, k);
							if (zc >= zs.get(m) && zc <= zs.get(m + 1))
							{
								d_cells.set(index(i, j, k));
							}
						}
					}
				}
			}
		}

		/**
		 * Faces that enclose nothing: each triangle moves, column by column along the axis it faces most, to
		 * the nearest cell face, as thin faces.
		 */
		private void fillShell(List<Point3d[]> tris)
		{
			for (Point3d[] t : tris)
			{
				Vector3d n = Util3D.newellNormal(t);
				double[] an = { Math.abs(n.x), Math.abs(n.y), Math.abs(n.z) };
				int axis = an[0] >= an[1] && an[0] >= an[2] ? 0 : an[1] >= an[2] ? 1 : 2;
				if (an[axis] == 0)
				{
					continue;
				}
				int uu = u(axis), vv = v(axis);
				AABox tb = new AABox(t);
				int cu0 = Math.max(d_lo[uu], d_mesh.cellAt(uu, coord(tb.getMin(), uu)));
				int cu1 = Math.min(d_lo[uu] + d_size[uu] - 1, d_mesh.cellAt(uu, coord(tb.getMax(), uu)));
				int cv0 = Math.max(d_lo[vv], d_mesh.cellAt(vv, coord(tb.getMin(), vv)));
				int cv1 = Math.min(d_lo[vv] + d_size[vv] - 1, d_mesh.cellAt(vv, coord(tb.getMax(), vv)));
				for (int cv = cv0; cv <= cv1; cv++)
				{
					for (int cu = cu0; cu <= cu1; cu++)
					{
						double pu = d_mesh.center(uu, cu), pv = d_mesh.center(vv, cv);
						double along = cross(t, axis, uu, vv, pu, pv);
						if (Double.isNaN(along))
						{
							continue;
						}
						int line = d_mesh.nearest(axis, along);
						if (line >= d_lo[axis] && line <= d_lo[axis] + d_size[axis])
						{
							thin(axis, line).set(thinIndex(axis, cu, cv));
						}
					}
				}
			}
		}

		/** Takes out the cells of the hole, and the thin faces the hole crosses or covers. */
		void cut(CellSet hole)
		{
			d_cells.andNot(hole.d_cells);
			for (Map.Entry<Long, BitSet> e : d_thin.entrySet())
			{
				int axis = (int) (e.getKey() >> 32), line = (int) (long) e.getKey();
				BitSet faces = e.getValue();
				BitSet holeFaces = hole.d_thin.get(e.getKey());
				for (int f = faces.nextSetBit(0); f >= 0; f = faces.nextSetBit(f + 1))
				{
					int cu = d_lo[u(axis)] + f % d_size[u(axis)], cv = d_lo[v(axis)] + f / d_size[u(axis)];
					int[] before = cell(axis, line - 1, cu, cv), after = cell(axis, line, cu, cv);
					boolean crossed = (line - 1 < 0 || hole.has(before[0], before[1], before[2]))
							&& (line >= d_mesh.cells(axis) || hole.has(after[0], after[1], after[2]));
					if (crossed || holeFaces != null && holeFaces.get(f))
					{
						faces.clear(f);
					}
				}
			}
		}

		private static int[] cell(int axis, int along, int cu, int cv)
		{
			int[] c = new int[3];
			c[axis] = along;
			c[u(axis)] = cu;
			c[v(axis)] = cv;
			return c;
		}

		/** The filled cells merged into blocks. */
		List<AABox> mergeCells()
		{
			List<AABox> boxes = new ArrayList<>();
			BitSet left = (BitSet) d_cells.clone();
			int nx = d_size[0], ny = d_size[1], nz = d_size[2];
			for (int start = left.nextSetBit(0); start >= 0; start = left.nextSetBit(start + 1))
			{
				int i0 = start % nx, j0 = (start / nx) % ny, k0 = start / (nx * ny);
				int i1 = i0 + 1;
				while (i1 < nx && left.get(start + (i1 - i0)))
				{
					i1++;
				}
				int j1 = j0 + 1;
				while (j1 < ny && rowFilled(left, i0, i1, j1, k0))
				{
					j1++;
				}
				int k1 = k0 + 1;
				while (k1 < nz && slabFilled(left, i0, i1, j0, j1, k1))
				{
					k1++;
				}
				for (int k = k0; k < k1; k++)
				{
					for (int j = j0; j < j1; j++)
					{
						int row = (k * ny + j) * nx;
						left.clear(row + i0, row + i1);
					}
				}
				boxes.add(new AABox(d_mesh.lines[0][d_lo[0] + i0], d_mesh.lines[1][d_lo[1] + j0],
						d_mesh.lines[2][d_lo[2] + k0], d_mesh.lines[0][d_lo[0] + i1], d_mesh.lines[1][d_lo[1] + j1],
						d_mesh.lines[2][d_lo[2] + k1]));
			}
			return boxes;
		}

		private boolean rowFilled(BitSet cells, int i0, int i1, int j, int k)
		{
			int row = (k * d_size[1] + j) * d_size[0];
			int next = cells.nextClearBit(row + i0);
			return next >= row + i1;
		}

		private boolean slabFilled(BitSet cells, int i0, int i1, int j0, int j1, int k)
		{
			for (int j = j0; j < j1; j++)
			{
				if (!rowFilled(cells, i0, i1, j, k))
				{
					return false;
				}
			}
			return true;
		}

		/** The thin faces merged into rectangles (facing their axis' positive side). */
		List<AARectangle> mergeThin()
		{
			List<AARectangle> rects = new ArrayList<>();
			for (Map.Entry<Long, BitSet> e : d_thin.entrySet())
			{
				int axis = (int) (e.getKey() >> 32), line = (int) (long) e.getKey();
				int uu = u(axis), vv = v(axis), nu = d_size[uu], nv = d_size[vv];
				BitSet left = (BitSet) e.getValue().clone();
				for (int start = left.nextSetBit(0); start >= 0; start = left.nextSetBit(start + 1))
				{
					int a0 = start % nu, b0 = start / nu;
					int a1 = a0 + 1;
					while (a1 < nu && left.get(b0 * nu + a1))
					{
						a1++;
					}
					int b1 = b0 + 1;
					while (b1 < nv && left.nextClearBit(b1 * nu + a0) >= b1 * nu + a1)
					{
						b1++;
					}
					for (int b = b0; b < b1; b++)
					{
						left.clear(b * nu + a0, b * nu + a1);
					}
					double[] lu = d_mesh.lines[uu], lv = d_mesh.lines[vv];
					rects.add(new AARectangle((byte) axis, d_mesh.lines[axis][line], lu[d_lo[uu] + a0],
							lv[d_lo[vv] + b0], lu[d_lo[uu] + a1], lv[d_lo[vv] + b1], false));
				}
			}
			return rects;
		}
	}

	/** The triangles of the geometry's faces. */
	private static List<Point3d[]> triangles(IGeom geom)
	{
		List<Point3d[]> tris = new ArrayList<>();
		for (IFace face : GeomUtil.explode(geom, IFace.class))
		{
			Mesh m = face.triangulate(1e-3);
			for (int k = 0; k + 2 < m.indices.length; k += 3)
			{
				tris.add(new Point3d[] { m.vertices[m.indices[k]], m.vertices[m.indices[k + 1]], m.vertices[m.indices[k + 2]] });
			}
		}
		return tris;
	}

	/** Where the vertical line through (x, y) crosses the triangle, NaN if it does not. */
	private static double crossZ(Point3d[] t, double x, double y)
	{
		return cross(t, 2, 0, 1, x, y);
	}

	/**
	 * The coordinate along the axis where the line along it through (pu, pv) on the other two axes crosses the
	 * triangle, NaN if it does not (or runs in its plane).
	 */
	private static double cross(Point3d[] t, int axis, int uu, int vv, double pu, double pv)
	{
		double au = coord(t[0], uu), av = coord(t[0], vv), bu = coord(t[1], uu), bv = coord(t[1], vv);
		double cu = coord(t[2], uu), cv = coord(t[2], vv);
		double den = (bv - cv) * (au - cu) + (cu - bu) * (av - cv);
		if (Math.abs(den) < 1e-14)
		{
			return Double.NaN;
		}
		double l1 = ((bv - cv) * (pu - cu) + (cu - bu) * (pv - cv)) / den;
		double l2 = ((cv - av) * (pu - cu) + (au - cu) * (pv - cv)) / den;
		double l3 = 1 - l1 - l2;
		if (l1 < 0 || l2 < 0 || l3 < 0)
		{
			return Double.NaN;
		}
		return l1 * coord(t[0], axis) + l2 * coord(t[1], axis) + l3 * coord(t[2], axis);
	}

	/**
	 * Gives the faces of the rasterization the surface and color of the object's face they come from: the face
	 * facing the same way that lies nearest (for a block with a surface a side, the side).
	 */
	private static final class FaceMapper
	{
		private final Surface[] d_surfs;
		private final Color[] d_colors;
		private final boolean d_block;
		private final List<Point3d> d_centers = new ArrayList<>();
		private final List<Vector3d> d_normals = new ArrayList<>();

		FaceMapper(FDSObject obj, IGeom geom)
		{
			d_surfs = obj instanceof IObstruction obst ? obst.getSurfaces() : new Surface[] { null };
			d_colors = obj.getColors();
			if (obj instanceof IHole)
			{
				for (int m = 0; m < d_colors.length; m++)
				{
					d_colors[m] = d_colors[m] != null ? d_colors[m] : Hole.DEF_COLOR;
				}
			}
			d_block = geom instanceof AABoxGeom;
			if ((d_surfs.length > 1 || d_colors.length > 1) && !d_block)
			{
				for (IFace face : GeomUtil.explode(geom, IFace.class))
				{
					Mesh m = face.triangulate(1e-3);
					List<Point3d> pts = new ArrayList<>();
					for (int ix : m.indices)
					{
						pts.add(m.vertices[ix]);
					}
					d_centers.add(pts.isEmpty() ? new Point3d() : centroid(pts.toArray(new Point3d[0])));
					d_normals.add(pts.size() >= 3 ? Util3D.newellNormal(pts.get(0), pts.get(1), pts.get(2)) : new Vector3d());
				}
			}
		}

		/** The props of a face normal to the axis, facing its positive side if <tt>positive</tt>, at c. */
		FaceProps get(int axis, boolean positive, Point3d c)
		{
			int f = d_block ? axis * 2 + (positive ? 1 : 0) : nearestFace(axis, positive, c);
			Surface surf = d_surfs[d_surfs.length == 1 ? 0 : Math.min(f, d_surfs.length - 1)];
			Color color = d_colors[d_colors.length == 1 ? 0 : Math.min(f, d_colors.length - 1)];
			return new FaceProps(surf, color);
		}

		private int nearestFace(int axis, boolean positive, Point3d c)
		{
			if (d_centers.isEmpty())
			{
				return 0;
			}
			int best = 0;
			double bestScore = Double.POSITIVE_INFINITY;
			for (int m = 0; m < d_centers.size(); m++)
			{
				Vector3d n = new Vector3d(d_normals.get(m));
				if (Util3D.safeNormalize(n, 0) == 0)
				{
					continue;
				}
				double facing = coord(n, axis) * (positive ? 1 : -1);
				double score = d_centers.get(m).distance(c) + (facing > 0.5 ? 0 : 1e6 * (1 - facing));
				if (score < bestScore)
				{
					bestScore = score;
					best = m;
				}
			}
			return best;
		}
	}
}
