package eltabex.domain.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Where the textures of an object's surfaces start (FDS TEXTURE_ORIGIN): a point in world coordinates, or
 * relative to the object. Immutable.
 */
public final class TexOrigin implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The default: textures start at the world origin. */
	public static final TexOrigin DEF_WORLD = new TexOrigin(new Point3d(), false);

	private final Point3d d_origin;
	private final boolean d_relative;

	/** @param relative the origin is relative to the object's location, not to the world's origin */
	public TexOrigin(Point3d origin, boolean relative)
	{
		d_origin = new Point3d(origin);
		d_relative = relative;
	}

	public Point3d getOrigin()
	{
		return new Point3d(d_origin);
	}

	public boolean isRelative()
	{
		return d_relative;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof TexOrigin o && o.d_origin.equals(d_origin) && o.d_relative == d_relative;
	}

	@Override
	public int hashCode()
	{
		return d_origin.hashCode() * 2 + (d_relative ? 1 : 0);
	}
}
