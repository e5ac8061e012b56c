/*
 * Represents a straight 3D segment as a curve. Points and the unit tangent come from the two end
 * points, and transforms move both ends. Projecting onto a plane maps both ends through the
 * world-to-local matrix into a 2D segment, whose line intersections are found by solving a 2x2
 * system with cross products.
 */
package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/** A straight segment from p1 (t=0) to p2 (t=1). Equal to another with the same end points. */
public class LineSeg3D implements IParametric3D, Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg3D(Point3d p1, Point3d p2)
	{
		// The end points are copied, so later changes to the caller's points don't move the
		// segment.
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	@Override
	public Point3d get(double t)
	{
		return Util3D.linesegPoint(p1, p2, t);
	}

	@Override
	public Vector3d getTangent(double t)
	{
		return Util3D.vectorN(p1, p2);
	}

	@Override
	public boolean isLinear()
	{
		return true;
	}

	@Override
	public double length()
	{
		return p1.distance(p2);
	}

	@Override
	public LineSeg3D transform(Matrix4d m)
	{
		return new LineSeg3D(Util3D.xform(m, p1), Util3D.xform(m, p2));
	}

	@Override
	public IParametric2D projectToPlane(Plane3d plane, Matrix4d worldToLocal)
	{
		Point3d a = Util3D.xform(worldToLocal, p1), b = Util3D.xform(worldToLocal, p2);
		// Only the local x and y are kept; the local z is dropped.
		return new Seg2d(new Point2d(a.x, a.y), new Point2d(b.x, b.y));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof LineSeg3D s && p1.equals(s.p1) && p2.equals(s.p2));
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(p1, p2);
	}

	@Override
	public String toString()
	{
		return "LineSeg3D(" + p1 + ", " + p2 + ")";
	}

	/** A 2D straight segment. */
	private static class Seg2d implements IParametric2D, Serializable
	{
		private static final long serialVersionUID = 1L;
		private final Point2d d_p1, d_p2;

		Seg2d(Point2d p1, Point2d p2)
		{
			d_p1 = p1;
			d_p2 = p2;
		}

		@Override
		public Point2d get(double t)
		{
			return new Point2d(d_p1.x + t * (d_p2.x - d_p1.x), d_p1.y + t * (d_p2.y - d_p1.y));
		}

		@Override
		public Vector2d getTangent(double t)
		{
			Vector2d v = new Vector2d(d_p2.x - d_p1.x, d_p2.y - d_p1.y);
			if (v.lengthSquared() > 0)
				v.normalize();
			return v;
		}

		@Override
		public List<double[]> getLineIsects(Point2d p, Vector2d dir, double tol)
		{
			List<double[]> result = new ArrayList<>(1);
			Vector2d seg = new Vector2d(d_p2.x - d_p1.x, d_p2.y - d_p1.y);
			double denom = Util2D.cross(seg, dir);
			// Parallel lines and zero-length segments give no intersection, even when the segment
			// lies on the line.
			if (Math.abs(denom) <= 1e-15)
				return result;
			Vector2d w = new Vector2d(p.x - d_p1.x, p.y - d_p1.y);
			// Cramer's rule on p1 + t*seg = p + s*dir. For example, seg (2,0) from the origin
			// against the line from (1,-1) along (0,1) gives denom 2 and w (1,-1), so t = 1/2 and
			// s = 1.
			double t = Util2D.cross(w, dir) / denom;
			double s = Util2D.cross(w, seg) / denom;
			// The distance tolerance becomes a tolerance in t by dividing it by the segment
			// length.
			double tolT = tol / Math.max(seg.length(), 1e-300);
			if (t >= -tolT && t <= 1 + tolT)
				result.add(new double[] {t, s});
			return result;
		}
	}
}
