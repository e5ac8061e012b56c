package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A 3D curve parameterized on [0, 1]. */
public interface IParametric3D
{
	Point3d get(double t);

	/** @return the unit tangent at t */
	Vector3d getTangent(double t);

	boolean isLinear();

	double length();

	/** @return this curve moved by the point transform m */
	IParametric3D transform(Matrix4d m);

	/**
	 * @return this curve in the 2D coordinates (x, y) of the plane's frame, given the plane's world to local
	 * transform (see {@link Util#getWorldToLocalXform(Plane3d)})
	 */
	IParametric2D projectToPlane(Plane3d plane, Matrix4d worldToLocal);
}
