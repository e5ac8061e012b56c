package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Shared axis vectors and the origin. Callers must not modify them. */
public interface GeomConstants
{
	Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
	Vector3d VEC3D_XNEG = new Vector3d(-1, 0, 0);
	Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
	Vector3d VEC3D_YNEG = new Vector3d(0, -1, 0);
	Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
	Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);
	Point3d PNT3D_ORIGIN = new Point3d(0, 0, 0);
}
