package melvotra.geometry.objs;

import java.util.List;

import melvotra.geometry.Plane3d;

/** A face lying in a plane. */
public interface IPlanarFace extends IFace
{
	/** @return the plane, its normal facing the front if ccw, else the back */
	Plane3d getPlane(boolean ccw);

	/** Adds the curves bounding the face to result. */
	void getBoundary(List<ICurve> result);

	/** @return the face as a polygon, curves approximated within error */
	IPolygon toPoly(double error);
}
