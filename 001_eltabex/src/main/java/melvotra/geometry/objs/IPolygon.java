package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.Containment;

/**
 * A planar polygon face: an outer loop and optional hole loops of points. The front is where the outer loop
 * runs counter-clockwise.
 */
public interface IPolygon extends IPlanarFace
{
	int getNumLoops();

	int getNumPoints(int loop);

	Point3d getPoint(int loop, int ix);

	/** @return the number of points of all loops */
	int getNumVerts();

	/** @return the plane, or null if the polygon is degenerate */
	Plane3d getPlaneIfValid(boolean ccw);

	/** @return the area (holes excluded) */
	double getArea();

	/** @return the unit normal of the front if ccw, else of the back */
	Vector3d getNormal(boolean ccw);

	/**
	 * @return how p, taken in the polygon's plane, relates to it: INSIDE, INTERSECTS if within tol of its
	 * boundary, or OUTSIDE
	 */
	Containment classify(Point3d p, double tol);

	/** @return the nearest point of the polygon's plane to p */
	Point3d project(Point3d p);

	@Override
	IPolygon transform(TransformInfo ti, int options);
}
