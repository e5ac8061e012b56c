package melvotra.geometry.nmt;

import melvotra.geometry.ITriInterpolator3d;
import melvotra.geometry.objs.transform.ITransform;

/**
 * Makes the per face vertex attributes of a {@link Model} (normals, texture coordinates, ...) for the vertices
 * that splitting creates, and moves them with the model.
 */
public interface IAttribInterpolator<T>
{
	/** @return the attribute of vertices that have none */
	T getDefault();

	/** @return the attribute at the point whose barycentric parameters in the triangle of a1, a2, a3 are given */
	T interpolate(ITriInterpolator3d interpolator, double[] params, T a1, T a2, T a3);

	T transform(T attrib, ITransform.ITransformer transform);
}
