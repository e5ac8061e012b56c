package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;

/** Tells where points lie relative to a closed solid, from the triangles of its faces. */
public class ManifoldSolid
{
	/** Where a point lies. */
	public enum PointClassify
	{
		INSIDE,
		ON,
		OUTSIDE
	}

	private final List<Point3d[]> d_tris = new ArrayList<>();
	private final boolean d_useOrientation;

	/**
	 * @param useOrientation whether to trust the faces' orientation (winding number: points enclosed by
	 * outward facing faces are inside) rather than count ray crossings (which ignores orientation)
	 */
	public ManifoldSolid(IGeom solid, boolean useOrientation)
	{
		d_useOrientation = useOrientation;
		for (IFace face : GeomUtil.explode(solid, IFace.class))
		{
			Mesh m = face.triangulate(1e-3);
			for (int k = 0; k + 2 < m.indices.length; k += 3)
				d_tris.add(new Point3d[] {m.vertices[m.indices[k]], m.vertices[m.indices[k + 1]],
					m.vertices[m.indices[k + 2]]});
		}
	}

	public PointClassify classify(Point3d p, double tol)
	{
		for (Point3d[] t : d_tris)
		{
			Triangle tri = new Triangle(t[0], t[1], t[2]);
			if (tri.getPlaneIfValid(true) != null && Math.abs(tri.getPlane(true).distance(p)) <= tol
				&& tri.classify(p, tol).positive)
				return PointClassify.ON;
		}
		return (d_useOrientation ? windingInside(p) : parityInside(p)) ? PointClassify.INSIDE : PointClassify.OUTSIDE;
	}

	/** whether the solid angle of the triangles about p makes a full turn */
	private boolean windingInside(Point3d p)
	{
		double total = 0;
		for (Point3d[] t : d_tris)
		{
			Vector3d a = Util3D.vector(p, t[0]), b = Util3D.vector(p, t[1]), c = Util3D.vector(p, t[2]);
			double la = a.length(), lb = b.length(), lc = c.length();
			double num = a.dot(Util3D.cross(b, c));
			double den = la * lb * lc + a.dot(b) * lc + a.dot(c) * lb + b.dot(c) * la;
			total += 2 * Math.atan2(num, den);
		}
		return Math.abs(total) > 2 * Math.PI;
	}

	/** whether a ray from p crosses the triangles an odd number of times */
	private boolean parityInside(Point3d p)
	{
		Vector3d dir = new Vector3d(0.5773, 0.5774, 0.5775);
		int crossings = 0;
		for (Point3d[] t : d_tris)
		{
			Triangle tri = new Triangle(t[0], t[1], t[2]);
			if (tri.getPlaneIfValid(true) == null)
				continue;
			double tt = Inter3D.linePlaneIntersectionT(p, dir, tri.getPlane(true), 1e-15);
			if (!Double.isNaN(tt) && tt > 0 && tri.classify(Util3D.linePoint(p, dir, tt), 0).positive)
				++crossings;
		}
		return crossings % 2 == 1;
	}
}
