/*
 * Keeps a box as its two corners and makes its six faces as quads only when asked, through the
 * face list the superclass caches. A transform that keeps the axes moves just the two corners and
 * builds the result through newBox, so a subclass can keep its own type. Any other transform moves
 * every face and gives a general solid.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.transform.TransformInfo;

/**
 * An axis-aligned box solid: 6 faces (min x, max x, min y, max y, min z, max z). Transforms that keep the axes
 * give a box again, others a general solid.
 */
public class AABoxGeom extends AFacesGeom
{
	private static final long serialVersionUID = 1L;

	public final Point3d min, max;

	public AABoxGeom(Point3d min, Point3d max)
	{
		// The corners are sorted per axis, so min holds the smallest coordinate on each axis even
		// when the arguments are given crosswise; e.g. (2, 0, 5) and (1, 3, 4) give min (1, 0, 4)
		// and max (2, 3, 5).
		this.min = new Point3d(Math.min(min.x, max.x), Math.min(min.y, max.y), Math.min(min.z, max.z));
		this.max = new Point3d(Math.max(min.x, max.x), Math.max(min.y, max.y), Math.max(min.z, max.z));
	}

	public AABoxGeom(AABox box)
	{
		this(box.getMin(), box.getMax());
	}

	/** @return a box of this class */
	AABoxGeom newBox(Point3d newMin, Point3d newMax)
	{
		return new AABoxGeom(newMin, newMax);
	}

	@Override
	List<IPolygon> makeFaces()
	{
		List<IPolygon> faces = new ArrayList<>(6);
		for (Point3d[] f : new AABox(min, max).getFaces())
			faces.add(new Quad(f[0], f[1], f[2], f[3]));
		return faces;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		box.add(min);
		box.add(max);
		return box;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return IDOF.ALIGNED;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform)
	{
		return parentXform.isAccepted(IDOF.ALIGNED);
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		if (!ti.isAccepted(IDOF.ALIGNED))
			return transformFaces(ti);
		Point3d a = new Point3d(min), b = new Point3d(max);
		ti.getMatrix().transform(a);
		ti.getMatrix().transform(b);
		// The moved corners may have swapped on an axis, e.g. under a mirror, and the constructor
		// reached through newBox sorts them again.
		return newBox(a, b);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj != null && obj.getClass() == getClass() && ((AABoxGeom) obj).min.equals(min)
			&& ((AABoxGeom) obj).max.equals(max));
	}

	@Override
	public int hashCode()
	{
		return min.hashCode() * 31 + max.hashCode();
	}
}
