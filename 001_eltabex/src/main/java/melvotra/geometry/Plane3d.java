package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The plane x*px + y*py + z*pz + w = 0. The normal (x, y, z) points to the outside: a point p with
 * {@link #distance(Point3d)} &lt;= 0 lies on the inside (as {@link ConvexHull} uses it).
 */
public class Plane3d implements Serializable
{
	private static final long serialVersionUID = 1L;

	public double x, y, z, w;

	public Plane3d(double x, double y, double z, double w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	/** The plane through p with the given normal (normalized). */
	public Plane3d(Vector3d normal, Point3d p)
	{
		double len = normal.length();
		if (len > 0)
		{
			x = normal.x / len;
			y = normal.y / len;
			z = normal.z / len;
		}
		w = -(x * p.x + y * p.y + z * p.z);
	}

	/**
	 * The plane of a polygon (Newell's method, through the centroid of the points). The normal follows
	 * the right-hand rule of the point order if ccw, else it is reversed. A degenerate polygon gives a zero
	 * normal.
	 */
	public Plane3d(boolean ccw, Point3d... pts)
	{
		Vector3d n = Util3D.newellNormal(pts);
		if (!ccw)
			n.negate();
		double len = n.length();
		if (len > 0)
			n.scale(1 / len);
		Point3d c = new Point3d();
		for (Point3d p : pts)
			c.add(p);
		if (pts.length > 0)
			c.scale(1.0 / pts.length);
		x = n.x;
		y = n.y;
		z = n.z;
		w = -n.dot(new Vector3d(c));
	}

	public Plane3d(Plane3d p)
	{
		this(p.x, p.y, p.z, p.w);
	}

	public Vector3d getNormal()
	{
		return new Vector3d(x, y, z);
	}

	/** whether the normal is non-zero */
	public boolean isValid()
	{
		return x != 0 || y != 0 || z != 0;
	}

	/** @return signed distance of p (for a unit normal), positive on the normal's side */
	public double distance(Point3d p)
	{
		return x * p.x + y * p.y + z * p.z + w;
	}

	/** @return a copy with a unit normal */
	public Plane3d normalize()
	{
		double len = Math.sqrt(x * x + y * y + z * z);
		return len == 0 ? new Plane3d(this) : new Plane3d(x / len, y / len, z / len, w / len);
	}

	/** @return the plane facing the other way */
	public Plane3d negate()
	{
		return new Plane3d(-x, -y, -z, -w);
	}

	/** @return this plane moved by the point transform m, with a unit normal */
	public Plane3d transformBy(Matrix4d m)
	{
		Plane3d u = normalize();
		Point3d p = new Point3d(-u.x * u.w, -u.y * u.w, -u.z * u.w);
		m.transform(p);
		Matrix4d inv = new Matrix4d(m);
		inv.invert();
		// normals transform with the inverse transpose
		Vector3d n = new Vector3d(
			inv.m00 * u.x + inv.m10 * u.y + inv.m20 * u.z,
			inv.m01 * u.x + inv.m11 * u.y + inv.m21 * u.z,
			inv.m02 * u.x + inv.m12 * u.y + inv.m22 * u.z);
		return new Plane3d(n, p);
	}

	/** @return the nearest point of the plane to p */
	public Point3d projectOntoPlane(Point3d p)
	{
		double len2 = x * x + y * y + z * z;
		double d = len2 == 0 ? 0 : distance(p) / len2;
		return new Point3d(p.x - d * x, p.y - d * y, p.z - d * z);
	}

	public boolean epsilonEquals(Plane3d p, double eps)
	{
		return Math.abs(x - p.x) <= eps && Math.abs(y - p.y) <= eps && Math.abs(z - p.z) <= eps
			&& Math.abs(w - p.w) <= eps;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof Plane3d p && x == p.x && y == p.y && z == p.z && w == p.w);
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(x) * 31 * 31 * 31 + Double.hashCode(y) * 31 * 31 + Double.hashCode(z) * 31
			+ Double.hashCode(w);
	}

	@Override
	public String toString()
	{
		return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
