/*
 * Wraps a stored 4x4 matrix as a transform.
 */
package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/** A transform given by a matrix. */
public class MatrixXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	private final Matrix4d d_matrix;

	public MatrixXform(Matrix4d matrix)
	{
		d_matrix = new Matrix4d(matrix);
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		// Copy first: invert works in place and must not alter the stored matrix.
		Matrix4d m = new Matrix4d(d_matrix);
		if (inverse)
			m.invert();
		return m;
	}
}
