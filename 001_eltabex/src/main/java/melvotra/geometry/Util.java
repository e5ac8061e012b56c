package melvotra.geometry;

import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Static helpers for plane frames and matrices. */
public final class Util
{
	private Util()
	{
	}

	/**
	 * The frame of a plane: local z is the plane normal, the local origin is the point of the plane nearest
	 * the world origin. Local x is world x projected onto the plane for planes facing mostly along z, else the
	 * horizontal direction z x normal (so local y points up on walls).
	 * @return the matrix taking local coordinates to world coordinates
	 */
	public static Matrix4d getLocalToWorldXform(Plane3d plane)
	{
		Plane3d p = plane.normalize();
		Vector3d n = p.getNormal();
		Vector3d xdir;
		if (Util3D.getClosestAxis(n) == 2)
		{
			xdir = new Vector3d(1, 0, 0);
			xdir.scaleAdd(-xdir.dot(n), n, xdir);
		}
		else
			xdir = Util3D.cross(GeomConstants.VEC3D_ZPOS, n);
		xdir.normalize();
		Vector3d ydir = Util3D.cross(n, xdir);
		Matrix4d m = new Matrix4d();
		m.setColumn(0, xdir.x, xdir.y, xdir.z, 0);
		m.setColumn(1, ydir.x, ydir.y, ydir.z, 0);
		m.setColumn(2, n.x, n.y, n.z, 0);
		m.setColumn(3, -n.x * p.w, -n.y * p.w, -n.z * p.w, 1);
		return m;
	}

	/** @return the inverse of {@link #getLocalToWorldXform} */
	public static Matrix4d getWorldToLocalXform(Plane3d plane)
	{
		Matrix4d m = getLocalToWorldXform(plane);
		m.invert();
		return m;
	}

	/** Sets worldToLocal and localToWorld to the frame of the plane. */
	public static void getPlaneTransforms(Plane3d plane, Matrix4d worldToLocal, Matrix4d localToWorld)
	{
		localToWorld.set(getLocalToWorldXform(plane));
		worldToLocal.invert(localToWorld);
	}

	/** @return the local z = 0 plane of the given local-to-world transform */
	public static Plane3d getPlane(Matrix4d localToWorld)
	{
		Vector3d n = new Vector3d(localToWorld.m02, localToWorld.m12, localToWorld.m22);
		return new Plane3d(n, new Point3d(localToWorld.m03, localToWorld.m13, localToWorld.m23));
	}

	public static Matrix4d translateMat(double x, double y, double z)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}

	/** @return t clamped to [min, max] */
	public static double clampT(double t, double min, double max)
	{
		return t < min ? min : (t > max ? max : t);
	}

	/** @see Util3D#getClosestAxis(Vector3d) */
	public static int getClosestAxis(Vector3d v)
	{
		return Util3D.getClosestAxis(v);
	}

	/** @return a sorted copy of vals */
	public static double[] rectify(double[] vals)
	{
		double[] r = vals.clone();
		Arrays.sort(r);
		return r;
	}
}
