/*
 * A single shared geometry with no parts: counts are 0, searches find nothing, and transforms
 * return it as it is.
 */
package melvotra.geometry.objs;

import java.util.List;

import melvotra.geometry.objs.transform.TransformInfo;

/** Geometry without primitives. */
public final class EmptyGeom extends APartsGeom
{
	private static final long serialVersionUID = 1L;

	public static final IGeom INSTANCE = new EmptyGeom();

	private EmptyGeom()
	{
	}

	@Override
	List<? extends IGeom> parts()
	{
		return List.of();
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		return this;
	}

	private Object readResolve()
	{
		// Reading it from a stream gives back the shared instance.
		return INSTANCE;
	}
}
