package melvotra.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IDOF;

/** A transform with its matrix worked out. */
public class TransformInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final ITransform xform;
	private final Matrix4d d_matrix;
	private final boolean d_identity;

	public TransformInfo(ITransform xform)
	{
		this.xform = xform;
		d_matrix = xform.toMatrix(false);
		d_identity = isIdentity(d_matrix);
	}

	public TransformInfo(Matrix4d matrix)
	{
		this(new MatrixXform(matrix));
	}

	/** @return a copy of the matrix */
	public Matrix4d getMatrix()
	{
		return new Matrix4d(d_matrix);
	}

	public boolean isIdentity()
	{
		return d_identity;
	}

	/** whether geometry with the given degrees of freedom may take this transform */
	public boolean isAccepted(IDOF dof)
	{
		return dof.accepts(d_matrix);
	}

	/** @return the transform applying xf first, then this one */
	public TransformInfo concatenate(ITransform xf)
	{
		return xform.concatenate(xf).getInfo();
	}

	/** @return the transform applying ti first, then this one */
	public TransformInfo concatenate(TransformInfo ti)
	{
		return concatenate(ti.xform);
	}

	public ITransform.ITransformer getTransformer()
	{
		return new ITransform.ITransformer()
		{
			@Override
			public Point3d transformNew(Point3d p)
			{
				Point3d r = new Point3d(p);
				d_matrix.transform(r);
				return r;
			}

			@Override
			public Vector3d transformNew(Vector3d v)
			{
				Vector3d r = new Vector3d(v);
				d_matrix.transform(r);
				return r;
			}
		};
	}

	static boolean isIdentity(Matrix4d m)
	{
		Matrix4d id = new Matrix4d();
		id.setIdentity();
		return m.epsilonEquals(id, 1e-12);
	}
}
