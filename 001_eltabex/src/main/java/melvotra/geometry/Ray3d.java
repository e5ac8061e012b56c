package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A ray from origin along dir, of the given length in units of dir. */
public class Ray3d implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point3d origin;
	public final Vector3d dir;
	public final double length;

	public Ray3d(Point3d origin, Vector3d dir, double length)
	{
		this.origin = origin;
		this.dir = dir;
		this.length = length;
	}
}
