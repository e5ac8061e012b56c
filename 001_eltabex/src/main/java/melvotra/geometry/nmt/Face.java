package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import melvotra.delaunay.Mesh;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;

/**
 * A planar face of a {@link Model}: a region of its plane bounded by edge loops (see {@link FaceLoop}). The
 * face's orientation is its plane's normal.
 */
public class Face extends Element
{
	private static final long serialVersionUID = 1L;

	/** Triangulates with the face's own vertices only. */
	public static final RefinementOptions NO_REFINEMENT = new RefinementOptions(0);

	public Plane3d plane;
	public final List<FaceLoop> edgeLoops = new ArrayList<>();
	/** the bounds of the loops (which splitting edges and rebuilding the face with the same edges keep) */
	private transient AABox d_bounds;

	Face(Plane3d plane, int[] groups)
	{
		super(groups);
		this.plane = plane;
	}

	public AABox getBounds()
	{
		return new AABox(bounds());
	}

	/** @return the bounds, not to be changed */
	AABox bounds()
	{
		if (d_bounds == null)
		{
			d_bounds = new AABox();
			for (FaceLoop loop : edgeLoops)
			{
				for (EdgeUse eu : loop.edges)
					d_bounds.add(eu.v1().loc);
			}
		}
		return d_bounds;
	}

	/** Forgets the bounds, after the face's vertices moved. */
	void boundsChanged()
	{
		d_bounds = null;
	}

	/** @return the area of the face (the outer loop's less its holes') */
	public double getArea()
	{
		return Frame.area2(new Frame(plane).segs(this)) / 2;
	}

	/** Turns the face over: negates its plane and reverses its loops. */
	public void flipOrient()
	{
		plane = plane.negate();
		for (FaceLoop loop : edgeLoops)
		{
			Collections.reverse(loop.edges);
			loop.edges.replaceAll(EdgeUse::reverse);
		}
	}

	/** Whether the edge lies inside this face, bounding nothing (the face uses it both ways). */
	public boolean isInternalEdge(Edge edge)
	{
		int uses = 0;
		for (FaceLoop loop : edgeLoops)
		{
			for (EdgeUse eu : loop.edges)
			{
				if (eu.edge == edge)
					++uses;
			}
		}
		return uses > 1;
	}

	/** @return the edges lying inside this face (see {@link #isInternalEdge}) */
	public Set<Edge> getInternalEdges()
	{
		Set<Edge> seen = Collections.newSetFromMap(new IdentityHashMap<>()), internal = new LinkedHashSet<>();
		for (FaceLoop loop : edgeLoops)
		{
			for (EdgeUse eu : loop.edges)
			{
				if (!seen.add(eu.edge))
					internal.add(eu.edge);
			}
		}
		return internal;
	}

	/** @return the face as a polygon (loops of fewer than three edges left out), or null if none is left */
	public IPolygon toGeomFace()
	{
		List<Point3d[]> loops = new ArrayList<>();
		for (FaceLoop loop : edgeLoops)
		{
			if (loop.edges.size() < 3)
				continue;
			Point3d[] pts = new Point3d[loop.edges.size()];
			for (int m = 0; m < pts.length; ++m)
				pts[m] = new Point3d(loop.edges.get(m).v1().loc);
			loops.add(pts);
		}
		return loops.isEmpty() ? null : PolyUtil.newPoly(loops.toArray(new Point3d[loops.size()][]));
	}

	/**
	 * Triangulates the face (constrained Delaunay, its edges kept), refined as the options say; the face's
	 * vertices come first, then the inserted points.
	 */
	public Triangulation triangulate(RefinementOptions options)
	{
		Frame frame = new Frame(plane);
		Mesh mesh = new Mesh();
		Map<Vertex, Integer> index = new IdentityHashMap<>();
		List<Point3d> verts = new ArrayList<>();
		Set<Edge> internal = getInternalEdges(), done = Collections.newSetFromMap(new IdentityHashMap<>());
		for (FaceLoop loop : edgeLoops)
		{
			if (loop.vert != null)
				pointIndex(loop.vert, mesh, frame, index, verts);
			for (EdgeUse eu : loop.edges)
			{
				if (done.add(eu.edge))
				{
					mesh.addSegment(pointIndex(eu.edge.v1, mesh, frame, index, verts),
						pointIndex(eu.edge.v2, mesh, frame, index, verts), !internal.contains(eu.edge));
				}
			}
		}
		mesh.triangulate(options.minAngle, options.maxArea);
		TriangulatorInfo out = mesh.getOutput(Mesh.OUT_TRIANGLES);
		for (int m = verts.size(); m < out.points.length; ++m)
			verts.add(frame.to3(out.points[m].x, out.points[m].y));
		return new Triangulation(verts.toArray(new Point3d[verts.size()]), out.triangles);
	}

	private static int pointIndex(Vertex v, Mesh mesh, Frame frame, Map<Vertex, Integer> index, List<Point3d> verts)
	{
		return index.computeIfAbsent(v, k -> {
			verts.add(new Point3d(k.loc));
			return mesh.addPoint(frame.x(k.loc), frame.y(k.loc));
		});
	}

	/** How finely {@link Face#triangulate} divides a face. */
	public static class RefinementOptions
	{
		/** the smallest angle allowed (degrees), 0 for any */
		public final double minAngle;
		/** the largest triangle area allowed, 0 for any */
		public final double maxArea;

		/** @param minAngle the smallest angle allowed (degrees), 0 for any */
		public RefinementOptions(double minAngle)
		{
			this(0, minAngle);
		}

		/**
		 * @param maxArea the largest triangle area allowed, 0 for any
		 * @param minAngle the smallest angle allowed (degrees), 0 for any
		 */
		public RefinementOptions(double maxArea, int minAngle)
		{
			this(maxArea, (double) minAngle);
		}

		private RefinementOptions(double maxArea, double minAngle)
		{
			this.maxArea = maxArea;
			this.minAngle = minAngle;
		}
	}
}
