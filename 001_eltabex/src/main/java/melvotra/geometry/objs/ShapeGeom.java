/*
 * Places a java.awt Shape in 3D with a local-to-world matrix and shows it as a single primitive:
 * an Area becomes a filled planar face, and any other shape its outline curve. The primitive is
 * built in parts() on first use and held in a transient field, so it is rebuilt after
 * deserialization. Both primitive classes keep the shape as a Path2D plus a matrix, and flatten
 * turns it into world points, split into sub-paths. Transforms compose the given matrix in front
 * of the stored one rather than moving points.
 */
package melvotra.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

/**
 * A 2D shape placed in 3D by a local to world transform: an {@link Area} gives a face, other shapes their
 * outline curves.
 */
public class ShapeGeom extends APartsGeom
{
	private static final long serialVersionUID = 1L;

	/** the shape (an Area is kept as its path) */
	public final Shape shape;
	/**
	 * Maps local x, y (with z = 0) to world; a copy of the constructor's matrix.
	 */
	public final Matrix4d lwXform;
	/** whether the shape is a filled area (a face) rather than outlines */
	private final boolean d_filled;
	/**
	 * Null until parts() is first called, and again after deserialization.
	 */
	private transient IPrimitive d_prim;

	public ShapeGeom(Shape shape, Matrix4d lwXform)
	{
		// Decided from the argument's type before an Area is replaced by a path.
		d_filled = shape instanceof Area;
		// Areas and shapes that are not Serializable are copied into a Path2D.Double; other shapes
		// are kept as given.
		this.shape = shape instanceof Serializable && !d_filled ? shape : new Path2D.Double(shape);
		this.lwXform = new Matrix4d(lwXform);
	}

	/** The shape placed in the plane's frame (see {@link Util#getLocalToWorldXform(Plane3d)}). */
	public ShapeGeom(Shape shape, Plane3d plane)
	{
		this(shape, Util.getLocalToWorldXform(plane));
	}

	@Override
	List<? extends IGeom> parts()
	{
		// The wl argument is the inverse of lwXform.
		if (d_prim == null)
			d_prim = d_filled ? new AreaFace(new Area(shape), lwXform, inverse(lwXform), false)
				: new ShapeCurve(shape, lwXform, inverse(lwXform));
		return List.of(d_prim);
	}

	@Override
	public ShapeGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		Matrix4d lw = ti.getMatrix();
		// Matrix4d.mul sets lw = ti * lwXform, so the new transform applies after the existing
		// placement.
		lw.mul(lwXform);
		// The path is wrapped in an Area again, because the new instance decides whether it is
		// filled from the shape's type.
		return new ShapeGeom(d_filled ? new Area(shape) : shape, lw);
	}

	private static Matrix4d inverse(Matrix4d m)
	{
		Matrix4d inv = new Matrix4d(m);
		inv.invert();
		return inv;
	}

	/**
	 * @return the sub paths of the shape, flattened within error and placed by lw; closed ones get the
	 * closing point dropped and a true in closed
	 */
	static List<Point3d[]> flatten(Shape shape, Matrix4d lw, double error, List<Boolean> closed)
	{
		List<Point3d[]> loops = new ArrayList<>();
		List<Point3d> cur = new ArrayList<>();
		// PathIterator needs a 6-slot buffer; after flattening only MOVETO, LINETO and CLOSE
		// occur, so c[0] and c[1] are enough.
		double[] c = new double[6];
		// The flatness is floored at 1e-9, so an error of zero or below still gives a positive
		// bound.
		for (PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), Math.max(error, 1e-9)); !it
			.isDone(); it.next())
		{
			int seg = it.currentSegment(c);
			// A MOVETO or CLOSE ends the current sub-path; only CLOSE marks it closed.
			if (seg == PathIterator.SEG_MOVETO || seg == PathIterator.SEG_CLOSE)
			{
				endLoop(loops, cur, closed, seg == PathIterator.SEG_CLOSE);
				cur = new ArrayList<>();
			}
			if (seg == PathIterator.SEG_MOVETO || seg == PathIterator.SEG_LINETO)
			{
				Point3d p = new Point3d(c[0], c[1], 0);
				lw.transform(p);
				// Consecutive points within 1e-12 of each other are merged into one.
				if (cur.isEmpty() || !cur.get(cur.size() - 1).epsilonEquals(p, 1e-12))
					cur.add(p);
			}
		}
		// Ends a trailing sub-path that has no CLOSE, as an open one.
		endLoop(loops, cur, closed, false);
		return loops;
	}

	private static void endLoop(List<Point3d[]> loops, List<Point3d> cur, List<Boolean> closed, boolean isClosed)
	{
		// Drops a repeated start point: a square given as (0,0),(1,0),(1,1),(0,1),(0,0) then CLOSE
		// keeps 4 points and records true.
		if (isClosed && cur.size() > 1 && cur.get(0).epsilonEquals(cur.get(cur.size() - 1), 1e-12))
			cur.remove(cur.size() - 1);
		// Sub-paths with fewer than 2 points are dropped without a closed entry, so closed stays
		// parallel to loops.
		if (cur.size() > 1)
		{
			loops.add(cur.toArray(new Point3d[0]));
			closed.add(isClosed);
		}
	}

	/** A face filling an area of a plane; curved sides are approximated when needed. */
	public static class AreaFace extends APrim implements IPlanarFace
	{
		private static final long serialVersionUID = 1L;

		private final Path2D.Double d_path;
		private final Matrix4d d_lw;
		private final boolean d_flipped;
		/**
		 * Holds only the polygon built with error exactly 1e-3.
		 */
		private transient IPolygon d_poly;

		/**
		 * @param lw the local to world transform placing the area (wl its inverse)
		 * @param flipped whether the front faces the local -z side
		 */
		public AreaFace(Area area, Matrix4d lw, Matrix4d wl, boolean flipped)
		{
			d_path = new Path2D.Double(area);
			d_lw = new Matrix4d(lw);
			d_flipped = flipped;
		}

		@Override
		int primType()
		{
			return FACES;
		}

		/** @return the polygon with its outlines counter-clockwise about the front, the largest first */
		@Override
		public IPolygon toPoly(double error)
		{
			// The held polygon serves any request at 1e-3 or coarser; finer requests are rebuilt
			// each time and not stored.
			if (d_poly != null && error >= 1e-3)
				return d_poly;
			List<Point3d[]> loops = flatten(d_path, d_lw, error, new ArrayList<>());
			// The third column of the matrix is the image of local +z; it is not normalised.
			Vector3d front = new Vector3d(d_lw.m02, d_lw.m12, d_lw.m22);
			if (d_flipped)
				front.negate();
			List<Pair<Double, Point3d[]>> oriented = new ArrayList<>();
			for (Point3d[] loop : loops)
			{
				// depth counts the other loops holding this loop's first point: 0 for an outline,
				// 1 for a hole in it, and so on.
				int depth = 0;
				for (Point3d[] other : loops)
					if (other != loop && new GeneralPoly(List.of(other), new int[] {0}).classify(loop[0], 0).positive)
						++depth;
				double signed = Util3D.newellNormal(loop).dot(front);
				// Even depth must run counter-clockwise about front and odd depth clockwise. An
				// outline with signed -4 is reversed, as is a hole inside it with signed +1.
				if ((signed < 0) == (depth % 2 == 0))
					Collections.reverse(Arrays.asList(loop));
				// |signed| grows with the loop's area, so sorting on it puts the largest loop
				// first, where newPoly takes the outer loop.
				oriented.add(new Pair<>(Math.abs(signed), loop));
			}
			oriented.sort((a, b) -> Double.compare(b.v1, a.v1));
			Point3d[][] sorted = new Point3d[oriented.size()][];
			for (int m = 0; m < sorted.length; ++m)
				sorted[m] = oriented.get(m).v2;
			// An empty area gives a polygon with no loops.
			IPolygon poly = sorted.length == 0 ? new GeneralPoly(List.of(), new int[0]) : PolyUtil.newPoly(sorted);
			if (error == 1e-3)
				d_poly = poly;
			return poly;
		}

		private IPolygon poly()
		{
			return toPoly(1e-3);
		}

		@Override
		public Plane3d getPlane(boolean ccw)
		{
			Vector3d n = new Vector3d(d_lw.m02, d_lw.m12, d_lw.m22);
			// Negates exactly when d_flipped equals ccw: unflipped, the front normal is +z and the
			// back -z.
			if (d_flipped != !ccw)
				n.negate();
			// The plane passes through the translation column, the image of the local origin.
			return new Plane3d(n, new Point3d(d_lw.m03, d_lw.m13, d_lw.m23));
		}

		@Override
		public void getBoundary(List<ICurve> result)
		{
			poly().getBoundary(result);
		}

		@Override
		public Pair<Mesh, Boolean> triangulate(double error, boolean ccw)
		{
			// Uses the requested error rather than the held polygon's, so finer meshes can be
			// asked for.
			return toPoly(error).triangulate(error, ccw);
		}

		@Override
		public AABox getBoundingBox(AABox box)
		{
			return poly().getBoundingBox(box);
		}

		@Override
		public AreaFace transform(TransformInfo ti, int options)
		{
			if (ti.isIdentity())
				return this;
			Matrix4d lw = ti.getMatrix();
			// Same composition as ShapeGeom.transform; the flipped flag is carried over.
			lw.mul(d_lw);
			return new AreaFace(new Area(d_path), lw, inverse(lw), d_flipped);
		}

		@Override
		public AreaFace optimize(IPointOptimizer pool)
		{
			// Its points are produced on demand from the path, so it is returned unchanged.
			return this;
		}

		@Override
		public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
			IBoxCollector isects) throws CancelObjectPicking
		{
			// Index 0, since the geometry holds a single primitive.
			PickUtil.boxFace(isects, filter, source, 0, visFaceEdges, poly(), region);
		}

		@Override
		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
			IElemSource<Boolean> visFaceEdges, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
		{
			PickUtil.pickPolygon(isects, filter, source, 0, visFaceEdges, poly(), rayBegin, rayDirN, maxDist, tester);
		}
	}

	/** The outlines of a shape as one curve. */
	public static class ShapeCurve extends APrim implements ICurve
	{
		private static final long serialVersionUID = 1L;

		private final Path2D.Double d_path;
		private final Matrix4d d_lw;

		/** @param lw the local to world transform placing the shape (wl its inverse) */
		public ShapeCurve(Shape shape, Matrix4d lw, Matrix4d wl)
		{
			d_path = new Path2D.Double(shape);
			d_lw = new Matrix4d(lw);
		}

		@Override
		int primType()
		{
			return CURVES;
		}

		@Override
		public Mesh getSegments(double error)
		{
			List<Boolean> closed = new ArrayList<>();
			List<Point3d[]> loops = flatten(d_path, d_lw, error, closed);
			List<Point3d> verts = new ArrayList<>();
			List<Integer> ixes = new ArrayList<>();
			for (int l = 0; l < loops.size(); ++l)
			{
				Point3d[] loop = loops.get(l);
				int base = verts.size();
				verts.addAll(List.of(loop));
				// A closed loop gets one extra segment from its last point back to base + 0: a
				// closed square gives 4 segments, an open 3-point chain 2.
				int n = closed.get(l) ? loop.length : loop.length - 1;
				for (int m = 0; m < n; ++m)
				{
					ixes.add(base + m);
					ixes.add(base + (m + 1) % loop.length);
				}
			}
			return new Mesh(verts.toArray(new Point3d[0]), ixes.stream().mapToInt(Integer::intValue).toArray(),
				Mesh.TYPE_LINES);
		}

		@Override
		public AABox getBoundingBox(AABox box)
		{
			// The box is grown by the vertices flattened at 1e-3.
			for (Point3d p : getSegments(1e-3).vertices)
				box.add(p);
			return box;
		}

		@Override
		public ShapeCurve transform(TransformInfo ti, int options)
		{
			if (ti.isIdentity())
				return this;
			Matrix4d lw = ti.getMatrix();
			lw.mul(d_lw);
			// d_path is passed as the shape; the constructor copies it again.
			return new ShapeCurve(d_path, lw, inverse(lw));
		}

		@Override
		public ShapeCurve optimize(IPointOptimizer pool)
		{
			return this;
		}

		@Override
		public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
			IBoxCollector isects) throws CancelObjectPicking
		{
			PickUtil.boxLines(isects, filter, source, 0, visFaceEdges, getSegments(1e-3), region);
		}

		@Override
		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
			IElemSource<Boolean> visFaceEdges, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
		{
			Mesh segs = getSegments(1e-3);
			// Each index pair is picked as its own two-point open chain.
			for (int m = 0; m + 1 < segs.indices.length; m += 2)
				PickUtil.pickSegments(isects, filter, source, 0, visFaceEdges,
					new Point3d[] {segs.vertices[segs.indices[m]], segs.vertices[segs.indices[m + 1]]}, false,
					GeomType.EDGE, rayBegin, rayDirN, maxDist, tester);
		}
	}
}
