package melvotra.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Interpolates values given at the corners of a triangle, by the barycentric parameters of a point in it.
 */
public interface ITriInterpolator3d
{
	/** @return the barycentric parameters (weights of corners 1, 2, 3) of p in the triangle */
	double[] getParams(Point3d p);

	default Point2d interpolate(double[] params, Point2d v1, Point2d v2, Point2d v3)
	{
		return new Point2d(params[0] * v1.x + params[1] * v2.x + params[2] * v3.x,
			params[0] * v1.y + params[1] * v2.y + params[2] * v3.y);
	}

	/** @return the interpolated direction, normalized */
	default Vector3d interpolateNorm(double[] params, Vector3d v1, Vector3d v2, Vector3d v3)
	{
		Vector3d n = new Vector3d(params[0] * v1.x + params[1] * v2.x + params[2] * v3.x,
			params[0] * v1.y + params[1] * v2.y + params[2] * v3.y, params[0] * v1.z + params[1] * v2.z + params[2] * v3.z);
		Util3D.safeNormalize(n, 0);
		return n;
	}

	/** @return the interpolator of the triangle p1, p2, p3 */
	static ITriInterpolator3d forTriangle(Point3d p1, Point3d p2, Point3d p3)
	{
		Vector3d e1 = Util3D.vector(p1, p2), e2 = Util3D.vector(p1, p3);
		double d11 = e1.dot(e1), d12 = e1.dot(e2), d22 = e2.dot(e2);
		double denom = d11 * d22 - d12 * d12;
		return p -> {
			if (denom == 0)
				return new double[] {1, 0, 0};
			Vector3d v = Util3D.vector(p1, p);
			double d1 = v.dot(e1), d2 = v.dot(e2);
			double b = (d22 * d1 - d12 * d2) / denom, c = (d11 * d2 - d12 * d1) / denom;
			return new double[] {1 - b - c, b, c};
		};
	}
}
