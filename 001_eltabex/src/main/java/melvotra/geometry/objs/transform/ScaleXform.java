/*
 * Scales by per-axis factors, building a diagonal matrix on demand.
 */
package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/** Scaling along the axes about the origin. */
public class ScaleXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final double sx, sy, sz;

	public ScaleXform(double sx, double sy, double sz)
	{
		this.sx = sx;
		this.sy = sy;
		this.sz = sz;
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		Matrix4d m = new Matrix4d();
		// Inverse uses reciprocals, e.g. sx=4 gives 0.25; a zero factor yields infinity, not an
		// exception.
		m.m00 = inverse ? 1 / sx : sx;
		m.m11 = inverse ? 1 / sy : sy;
		m.m22 = inverse ? 1 / sz : sz;
		m.m33 = 1;
		return m;
	}
}
