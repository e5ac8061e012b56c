package melvotra.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** An affine transform of geometry. Transforms are immutable and compose into chains. */
public interface ITransform extends Serializable
{
	/** Applies a transform to points and directions, giving new objects. */
	interface ITransformer
	{
		Point3d transformNew(Point3d p);

		/** @return the direction v moved by the linear part of the transform */
		Vector3d transformNew(Vector3d v);
	}

	/** @return the matrix of this transform, or of its inverse */
	Matrix4d toMatrix(boolean inverse);

	/** @return the transform applying next first, then this one (matrix this * next) */
	default ITransform concatenate(ITransform next)
	{
		return CompositeXform.of(this, next);
	}

	default TransformInfo getInfo()
	{
		return new TransformInfo(this);
	}

	default boolean isIdentity()
	{
		return TransformInfo.isIdentity(toMatrix(false));
	}

	default boolean isInvertible()
	{
		return Math.abs(toMatrix(false).determinant()) > 1e-300;
	}
}
