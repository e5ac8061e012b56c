package evdator.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.nmt.Face;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.schematics.SimError;
import evdator.geom.Geometry;
import evdator.io.inferno.InfernoGeom;

/**
 * A navigation mesh: triangles over the walkable geometry the model sends to the simulation.
 * {@link #constructMeshes} triangulates the faces of the walkable kinds of {@link InfernoGeom}, merges
 * their vertices, splits the triangles into the connected meshes, and refines each mesh until no edge is
 * longer than the maximum edge length (an edge no longer than the agent width is not split) and no triangle
 * larger than the refinement's maximum area. A triangle lying on several sources keeps them all.
 */
public class InfernoGeomBuilder
{
	/** chord error of triangulating curved faces (m) */
	private static final double TRI_ERROR = 0.01;
	/** vertices closer than this are merged (m) */
	private static final double WELD_TOL = 1e-6;

	/** Refinement of the meshes. */
	public static class Param
	{
		/** the longest edge allowed */
		public final UnitDouble maxEdgeLen;
		/** the face refinement of the simulation parameters (its maximum triangle area is applied) */
		public final Face.RefinementOptions refOptions;

		public Param(UnitDouble maxEdgeLen, Face.RefinementOptions refOptions)
		{
			this.maxEdgeLen = maxEdgeLen;
			this.refOptions = refOptions;
		}
	}

	/** A triangle of the mesh: indices into the points, and the geometry it lies on. */
	public static class NavTriangle
	{
		public final int i1, i2, i3;
		private final List<InfernoGeom> d_sources;

		NavTriangle(int i1, int i2, int i3, List<InfernoGeom> sources)
		{
			this.i1 = i1;
			this.i2 = i2;
			this.i3 = i3;
			d_sources = sources;
		}

		/** @return the source of the lowest priority number (doors, then stairs and ramps, then open floor) */
		public InfernoGeom getBestSource()
		{
			InfernoGeom best = null;
			for (InfernoGeom g : d_sources)
				if (best == null || g.type.priority < best.type.priority)
					best = g;
			return best;
		}
	}

	private final List<Point3d> d_points = new ArrayList<>();
	private final List<NavTriangle> d_triangles = new ArrayList<>();
	private final Map<List<Long>, Integer> d_pointIx = new HashMap<>();

	private InfernoGeomBuilder()
	{
	}

	public List<Point3d> getPoints()
	{
		return d_points;
	}

	public List<NavTriangle> getTriangles()
	{
		return d_triangles;
	}

	/** @return the index of the point, merging it with an equal point already there */
	private int index(Point3d p)
	{
		List<Long> key = Arrays.asList(Math.round(p.x / WELD_TOL), Math.round(p.y / WELD_TOL), Math.round(p.z / WELD_TOL));
		return d_pointIx.computeIfAbsent(key, k -> {
			d_points.add(new Point3d(p));
			return d_points.size() - 1;
		});
	}

	/** @return the triangles (3 points each) of the faces of geom */
	public static List<Point3d[]> triangulate(IGeom geom)
	{
		List<Point3d[]> result = new ArrayList<>();
		geom.getAll((prim, ctmt) -> {
			if (prim instanceof IFace face)
			{
				Mesh m = face.triangulate(TRI_ERROR);
				for (int i = 0; i + 2 < m.indices.length; i += 3)
					result.add(new Point3d[] {m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]], m.vertices[m.indices[i + 2]]});
			}
		});
		return result;
	}

	/** A merged triangle before refinement. */
	private static class RawTri
	{
		final int[] ix;
		final List<InfernoGeom> sources = new ArrayList<>(1);

		RawTri(int[] ix)
		{
			this.ix = ix;
		}
	}

	/**
	 * @param igeoms the geometry of the model's components; the walkable kinds make the meshes
	 * @param errors receives a warning for each walkable component without walkable area
	 * @param agentHalfWidth half the width of the widest agent: edges up to twice this are not split
	 * @param params the refinement
	 * @return one builder for each connected mesh
	 */
	public static InfernoGeomBuilder[] constructMeshes(List<InfernoGeom> igeoms, List<SimError> errors, double agentHalfWidth, Param params)
	{
		// merge the vertices of all walkable triangles; a triangle on several sources is kept once
		InfernoGeomBuilder all = new InfernoGeomBuilder();
		Map<List<Integer>, RawTri> merged = new LinkedHashMap<>();
		for (InfernoGeom ig : igeoms)
		{
			if (!ig.type.face)
				continue;
			int found = 0;
			for (Point3d[] t : triangulate(ig.geom))
			{
				int[] ix = {all.index(t[0]), all.index(t[1]), all.index(t[2])};
				int[] s = ix.clone();
				Arrays.sort(s);
				if (s[0] == s[1] || s[1] == s[2])
					continue;
				merged.computeIfAbsent(List.of(s[0], s[1], s[2]), k -> new RawTri(ix)).sources.add(ig);
				found++;
			}
			if (found == 0)
			{
				String name = ig.source instanceof INamed ? ((INamed)ig.source).getName() : String.valueOf(ig.source);
				errors.add(new SimError(SimError.Level.MODERATE, String.format(Intl.intl("%s has no walkable area."), name),
					Intl.intl("Check the geometry of the component."),
					ig.source instanceof IMerlinObj ? new IMerlinObj[] {(IMerlinObj)ig.source} : new IMerlinObj[0]));
			}
		}

		// connected meshes: triangles sharing an edge
		List<RawTri> tris = new ArrayList<>(merged.values());
		int[] parent = new int[tris.size()];
		Map<Long, Integer> edgeTri = new HashMap<>();
		long n = all.d_points.size();
		for (int t = 0; t < tris.size(); t++)
		{
			parent[t] = t;
			int[] ix = tris.get(t).ix;
			for (int e = 0; e < 3; e++)
			{
				int a = ix[e], b = ix[(e + 1) % 3];
				Integer other = edgeTri.putIfAbsent(Math.min(a, b) * n + Math.max(a, b), t);
				if (other != null)
					parent[find(parent, t)] = find(parent, other);
			}
		}

		// refine each mesh
		double maxEdge = params.maxEdgeLen.getValue(Geometry.LENGTH_UNIT);
		double minSplit = Math.max(2 * agentHalfWidth, 1e-3);
		Map<Integer, InfernoGeomBuilder> meshes = new LinkedHashMap<>();
		for (int t = 0; t < tris.size(); t++)
		{
			RawTri rt = tris.get(t);
			List<Point3d> pts = all.d_points;
			meshes.computeIfAbsent(find(parent, t), k -> new InfernoGeomBuilder())
				.refine(pts.get(rt.ix[0]), pts.get(rt.ix[1]), pts.get(rt.ix[2]), rt.sources, maxEdge, minSplit, params.refOptions.maxArea);
		}
		return meshes.values().toArray(new InfernoGeomBuilder[0]);
	}

	private static int find(int[] parent, int i)
	{
		while (parent[i] != i)
			i = parent[i] = parent[parent[i]];
		return i;
	}

	/** Adds the triangle abc, split at the middle of its longest edge while too long or too large. */
	private void refine(Point3d a, Point3d b, Point3d c, List<InfernoGeom> sources, double maxEdge, double minSplit, double maxArea)
	{
		double ab = a.distance(b), bc = b.distance(c), ca = c.distance(a), longest = Math.max(ab, Math.max(bc, ca));
		Vector3d u = new Vector3d(), v = new Vector3d(), w = new Vector3d();
		u.sub(b, a);
		v.sub(c, a);
		w.cross(u, v);
		if (longest > minSplit && (longest > maxEdge || (maxArea > 0 && w.length() / 2 > maxArea)))
		{
			Point3d m = new Point3d();
			if (ab == longest)
			{
				m.interpolate(a, b, 0.5);
				refine(a, m, c, sources, maxEdge, minSplit, maxArea);
				refine(m, b, c, sources, maxEdge, minSplit, maxArea);
			}
			else if (bc == longest)
			{
				m.interpolate(b, c, 0.5);
				refine(a, b, m, sources, maxEdge, minSplit, maxArea);
				refine(a, m, c, sources, maxEdge, minSplit, maxArea);
			}
			else
			{
				m.interpolate(c, a, 0.5);
				refine(a, b, m, sources, maxEdge, minSplit, maxArea);
				refine(m, b, c, sources, maxEdge, minSplit, maxArea);
			}
			return;
		}
		d_triangles.add(new NavTriangle(index(a), index(b), index(c), sources));
	}
}
