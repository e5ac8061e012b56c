package eltabex.domain.geom;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.transform.TransformInfo;

/**
 * Where a device measuring at a solid surface sits: its geometry, a point on the surface (FDS finds the face
 * and its orientation there). Immutable.
 */
public class AttachedPointLoc implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final IGeom d_geom;

	/** A point at the origin. */
	public AttachedPointLoc()
	{
		this(new Point(new Point3d()));
	}

	public AttachedPointLoc(IGeom geom)
	{
		d_geom = geom;
	}

	/** The location moved by the matrix. */
	public AttachedPointLoc transform(Matrix4d matrix)
	{
		return new AttachedPointLoc(d_geom.transform(new TransformInfo(matrix), 0));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof AttachedPointLoc loc && Objects.equals(loc.d_geom, d_geom);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(d_geom);
	}
}
