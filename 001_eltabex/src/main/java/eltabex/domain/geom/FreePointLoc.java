package eltabex.domain.geom;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.transform.TransformInfo;

/**
 * Where a device placed freely in the gas sits: its geometry (a point, or a line or box for devices over a
 * region), the direction it faces (FDS ORIENTATION) and its rotation about that direction (ROTATION, degrees).
 * Immutable.
 */
public class FreePointLoc implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The orientation FDS gives a device that has none: facing down. */
	public static final Vector3d DEF_ORIENTATION = new Vector3d(0, 0, -1);

	public final IGeom d_geom;
	public final Vector3d d_orientation;
	/** degrees */
	public final double d_rotation;

	/** A point at the origin, facing down. */
	public FreePointLoc()
	{
		this(new Point(new Point3d()), DEF_ORIENTATION, 0);
	}

	public FreePointLoc(IGeom geom, Vector3d orientation, double rotation)
	{
		d_geom = geom;
		d_orientation = new Vector3d(orientation);
		d_rotation = rotation;
	}

	/** The location moved by the matrix: the geometry moved, the orientation turned along. */
	public FreePointLoc transform(Matrix4d matrix)
	{
		IGeom geom = d_geom.transform(new TransformInfo(matrix), 0);
		Vector3d orient = Util3D.xform(matrix, d_orientation);
		if (Util3D.safeNormalize(orient, 1e-9) == 0)
		{
			orient = d_orientation;
		}
		return new FreePointLoc(geom, orient, d_rotation);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof FreePointLoc loc && Objects.equals(loc.d_geom, d_geom)
				&& loc.d_orientation.equals(d_orientation) && loc.d_rotation == d_rotation;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_geom, d_orientation, d_rotation);
	}
}
