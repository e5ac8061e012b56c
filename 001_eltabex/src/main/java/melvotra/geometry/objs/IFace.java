package melvotra.geometry.objs;

import melvotra.util.Pair;

/** A face primitive. */
public interface IFace extends IPrimitive
{
	/** @return triangles (mesh of type 2) covering the face within error, wound counter-clockwise */
	default Mesh triangulate(double error)
	{
		return triangulate(error, true).v1;
	}

	/**
	 * @return triangles covering the face within error, and whether they are wound counter-clockwise (about
	 * the face's front if ccw, else its back)
	 */
	Pair<Mesh, Boolean> triangulate(double error, boolean ccw);
}
