package evdator.geom;

import java.util.List;
import java.util.Objects;

import javax.vecmath.Point3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * The marker of an entity placed at a point (an air handling point, a source): a six-sided double pyramid
 * standing on the point, 12 triangles followed by its 18 edges. Moving it gives a new marker at the moved
 * point.
 */
public abstract class PointEntityGeom extends GeomGroup
{
	private static final long serialVersionUID = 1L;

	private static final int SIDES = 6;

	public final Point3d location;
	/** the height of the marker */
	public final double size;

	protected PointEntityGeom(Point3d location, double size)
	{
		super(List.of(new Mesh(verts(location, size), triangles(), Mesh.TYPE_TRIANGLES),
			new Mesh(verts(location, size), lines(), Mesh.TYPE_LINES)));
		this.location = new Point3d(location);
		this.size = size;
	}

	/** @return a marker of the same kind at loc */
	public abstract PointEntityGeom newPoint(Point3d loc);

	/** the bottom apex (0), the top apex (1), then the corners of the middle */
	private static Point3d[] verts(Point3d loc, double size)
	{
		Point3d[] v = new Point3d[SIDES + 2];
		v[0] = new Point3d(loc);
		v[1] = new Point3d(loc.x, loc.y, loc.z + size);
		double r = size / 3;
		for (int m = 0; m < SIDES; ++m)
		{
			double a = 2 * Math.PI * m / SIDES;
			v[m + 2] = new Point3d(loc.x + r * Math.cos(a), loc.y + r * Math.sin(a), loc.z + size / 2);
		}
		return v;
	}

	private static int[] triangles()
	{
		int[] ix = new int[SIDES * 6];
		for (int m = 0, k = 0; m < SIDES; ++m)
		{
			int c1 = m + 2, c2 = (m + 1) % SIDES + 2;
			ix[k++] = c1;
			ix[k++] = c2;
			ix[k++] = 1;
			ix[k++] = c2;
			ix[k++] = c1;
			ix[k++] = 0;
		}
		return ix;
	}

	private static int[] lines()
	{
		int[] ix = new int[SIDES * 6];
		for (int m = 0, k = 0; m < SIDES; ++m)
		{
			int c1 = m + 2, c2 = (m + 1) % SIDES + 2;
			ix[k++] = c1;
			ix[k++] = c2;
			ix[k++] = c1;
			ix[k++] = 1;
			ix[k++] = c1;
			ix[k++] = 0;
		}
		return ix;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		return ti.isIdentity() ? this : newPoint(Util3D.xform(ti.getMatrix(), location));
	}

	/** A moved marker is a new marker at the moved point. */
	@Override
	public boolean getBakeTransform()
	{
		return true;
	}

	/** Drags the marker to a new point. */
	public static class Handle implements IHandle
	{
		private final PointEntityGeom d_orig;
		private PointEntityGeom d_geom;

		public Handle(PointEntityGeom geom)
		{
			d_orig = geom;
			d_geom = geom;
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(new Point(d_geom.location));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return null;
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
			d_geom = d_orig;
		}

		@Override
		public PointEntityGeom modify(Point3d newLoc)
		{
			d_geom = d_orig.newPoint(newLoc);
			return d_geom;
		}

		@Override
		public PointEntityGeom end()
		{
			return d_geom;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj != null && obj.getClass() == getClass() && ((Handle) obj).d_orig.location.equals(d_orig.location);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(getClass(), d_orig.location);
		}
	}
}
