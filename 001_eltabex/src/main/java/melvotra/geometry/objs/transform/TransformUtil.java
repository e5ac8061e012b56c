package melvotra.geometry.objs.transform;

import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple3d;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;

/** Static makers of transforms. */
public final class TransformUtil
{
	private TransformUtil()
	{
	}

	public static final ITransform IDENTITY = new Identity();
	public static final TransformInfo IDENTITY_INFO = new TransformInfo(IDENTITY);

	/** accepts the transforms that change lengths (their linear part is not a rotation or reflection) */
	public static final Predicate<ITransform> SCALING_FILTER = xf -> {
		Matrix3d m = new Matrix3d();
		xf.toMatrix(false).getRotationScale(m);
		Matrix3d mtm = new Matrix3d();
		mtm.mulTransposeLeft(m, m);
		Matrix3d id = new Matrix3d();
		id.setIdentity();
		return !mtm.epsilonEquals(id, 1e-9);
	};

	private static class Identity implements ITransform
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Matrix4d toMatrix(boolean inverse)
		{
			Matrix4d m = new Matrix4d();
			m.setIdentity();
			return m;
		}

		@Override
		public boolean isIdentity()
		{
			return true;
		}

		private Object readResolve()
		{
			return IDENTITY;
		}
	}

	public static ITransform translate(double dx, double dy, double dz)
	{
		return new MatrixXform(Util.translateMat(dx, dy, dz));
	}

	public static ITransform translate(Tuple3d d)
	{
		return translate(d.x, d.y, d.z);
	}

	public static ITransform scale(double sx, double sy, double sz)
	{
		return new ScaleXform(sx, sy, sz);
	}

	/** @return the reflection in the plane */
	public static ITransform mirror(Plane3d plane)
	{
		Plane3d p = plane.normalize();
		double[] n = {p.x, p.y, p.z};
		Matrix4d m = new Matrix4d();
		for (int r = 0; r < 3; ++r)
		{
			for (int c = 0; c < 3; ++c)
				m.setElement(r, c, (r == c ? 1 : 0) - 2 * n[r] * n[c]);
			m.setElement(r, 3, -2 * n[r] * p.w);
		}
		m.m33 = 1;
		return new MatrixXform(m);
	}

	/**
	 * @return the last-applied-first search result: the first part of the transform chain, taken from the
	 * part applied first, that the filter accepts; or null
	 */
	public static ITransform findTransformLastToFirst(ITransform xform, Predicate<? super ITransform> filter)
	{
		if (xform instanceof CompositeXform c)
		{
			List<ITransform> parts = c.parts;
			for (int m = parts.size() - 1; m >= 0; --m)
			{
				ITransform found = findTransformLastToFirst(parts.get(m), filter);
				if (found != null)
					return found;
			}
			return null;
		}
		return filter.test(xform) ? xform : null;
	}
}
