package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * A mutable axis-aligned box. A new box is empty (invalid) until points or boxes are added. As a search
 * region it tells how other boxes relate to it.
 */
public class AABox implements ITest<AABox>, Serializable
{
	private static final long serialVersionUID = 1L;

	private double d_minx, d_miny, d_minz, d_maxx, d_maxy, d_maxz;

	/** An empty box. */
	public AABox()
	{
		reset();
	}

	public AABox(AABox b)
	{
		set(b.d_minx, b.d_miny, b.d_minz, b.d_maxx, b.d_maxy, b.d_maxz);
	}

	/** The bounds of the given points. */
	public AABox(Point3d... pts)
	{
		reset();
		for (Point3d p : pts)
			add(p);
	}

	public AABox(double minx, double miny, double minz, double maxx, double maxy, double maxz)
	{
		set(minx, miny, minz, maxx, maxy, maxz);
	}

	public void set(double minx, double miny, double minz, double maxx, double maxy, double maxz)
	{
		d_minx = minx;
		d_miny = miny;
		d_minz = minz;
		d_maxx = maxx;
		d_maxy = maxy;
		d_maxz = maxz;
	}

	/** Makes the box empty. */
	public void reset()
	{
		set(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
			Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
	}

	/** whether the box holds at least one point */
	public boolean isValid()
	{
		return d_minx <= d_maxx && d_miny <= d_maxy && d_minz <= d_maxz;
	}

	/** whether the box is valid and unbounded in some direction */
	public boolean isInfinite()
	{
		return isValid() && (Double.isInfinite(d_minx) || Double.isInfinite(d_miny) || Double.isInfinite(d_minz)
			|| Double.isInfinite(d_maxx) || Double.isInfinite(d_maxy) || Double.isInfinite(d_maxz));
	}

	public void addPoint(double x, double y, double z)
	{
		d_minx = Math.min(d_minx, x);
		d_miny = Math.min(d_miny, y);
		d_minz = Math.min(d_minz, z);
		d_maxx = Math.max(d_maxx, x);
		d_maxy = Math.max(d_maxy, y);
		d_maxz = Math.max(d_maxz, z);
	}

	public void add(Tuple3d p)
	{
		addPoint(p.x, p.y, p.z);
	}

	/** Grows this box to hold b (an invalid or null b adds nothing). */
	public void add(AABox b)
	{
		if (b == null || !b.isValid())
			return;
		addPoint(b.d_minx, b.d_miny, b.d_minz);
		addPoint(b.d_maxx, b.d_maxy, b.d_maxz);
	}

	public double getMinX() { return d_minx; }
	public double getMinY() { return d_miny; }
	public double getMinZ() { return d_minz; }
	public double getMaxX() { return d_maxx; }
	public double getMaxY() { return d_maxy; }
	public double getMaxZ() { return d_maxz; }

	public Point3d getMin()
	{
		return new Point3d(d_minx, d_miny, d_minz);
	}

	public Point3d getMax()
	{
		return new Point3d(d_maxx, d_maxy, d_maxz);
	}

	/** corner at min x, min y, min z */
	public Point3d mmm()
	{
		return new Point3d(d_minx, d_miny, d_minz);
	}

	/** corner at max x, min y, min z */
	public Point3d Mmm()
	{
		return new Point3d(d_maxx, d_miny, d_minz);
	}

	/** corner at min x, max y, min z */
	public Point3d mMm()
	{
		return new Point3d(d_minx, d_maxy, d_minz);
	}

	/** extent along x */
	public double getWidth()
	{
		return d_maxx - d_minx;
	}

	/** extent along y */
	public double getDepth()
	{
		return d_maxy - d_miny;
	}

	/** extent along z */
	public double getHeight()
	{
		return d_maxz - d_minz;
	}

	public Point3d getCenter()
	{
		return new Point3d((d_minx + d_maxx) / 2, (d_miny + d_maxy) / 2, (d_minz + d_maxz) / 2);
	}

	/**
	 * Sets result to a corner: bit 0 of ix selects max x, bit 1 max y, bit 2 max z.
	 */
	public void getCorner(int ix, Point3d result)
	{
		result.set((ix & 1) == 0 ? d_minx : d_maxx, (ix & 2) == 0 ? d_miny : d_maxy, (ix & 4) == 0 ? d_minz : d_maxz);
	}

	/**
	 * @return the 6 faces (min x, max x, min y, max y, min z, max z), each 4 corners counter-clockwise seen
	 * from outside
	 */
	public Point3d[][] getFaces()
	{
		int[][] ixes = {{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}};
		Point3d[][] faces = new Point3d[6][4];
		for (int f = 0; f < 6; ++f)
		{
			for (int c = 0; c < 4; ++c)
			{
				faces[f][c] = new Point3d();
				getCorner(ixes[f][c], faces[f][c]);
			}
		}
		return faces;
	}

	/** @return the product of the extents, each at least minExtent */
	public double volume(double minExtent)
	{
		return Math.max(getWidth(), minExtent) * Math.max(getDepth(), minExtent) * Math.max(getHeight(), minExtent);
	}

	/** @return a copy scaled by f about the center */
	public AABox scale(double f)
	{
		Point3d c = getCenter();
		double hx = getWidth() * f / 2, hy = getDepth() * f / 2, hz = getHeight() * f / 2;
		return new AABox(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
	}

	/** whether b overlaps this box, allowing a gap of tol */
	public boolean intersects(AABox b, double tol)
	{
		return test(b, tol).positive;
	}

	/** How b relates to this box grown by tol. */
	public Containment test(AABox b, double tol)
	{
		if (!isValid() || !b.isValid())
			return Containment.OUTSIDE;
		if (b.d_minx > d_maxx + tol || b.d_maxx < d_minx - tol || b.d_miny > d_maxy + tol || b.d_maxy < d_miny - tol
			|| b.d_minz > d_maxz + tol || b.d_maxz < d_minz - tol)
			return Containment.OUTSIDE;
		if (b.d_minx >= d_minx - tol && b.d_maxx <= d_maxx + tol && b.d_miny >= d_miny - tol
			&& b.d_maxy <= d_maxy + tol && b.d_minz >= d_minz - tol && b.d_maxz <= d_maxz + tol)
			return Containment.INSIDE;
		return Containment.INTERSECTS;
	}

	@Override
	public Containment test(AABox b)
	{
		return test(b, 0);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof AABox b && d_minx == b.d_minx && d_miny == b.d_miny
			&& d_minz == b.d_minz && d_maxx == b.d_maxx && d_maxy == b.d_maxy && d_maxz == b.d_maxz);
	}

	@Override
	public int hashCode()
	{
		int h = Double.hashCode(d_minx);
		for (double v : new double[] {d_miny, d_minz, d_maxx, d_maxy, d_maxz})
			h = 31 * h + Double.hashCode(v);
		return h;
	}

	@Override
	public String toString()
	{
		return "AABox[" + getMin() + " - " + getMax() + "]";
	}
}
