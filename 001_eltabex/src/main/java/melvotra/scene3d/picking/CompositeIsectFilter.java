/*
 * Combines filters by logical AND in each of the three checks, stopping at the first rejection.
 * With no filters, every check accepts.
 */
package melvotra.scene3d.picking;

/** Accepts what all of its filters accept. */
public class CompositeIsectFilter implements IIsectFilter
{
	private final IIsectFilter[] d_filters;

	public CompositeIsectFilter(IIsectFilter... filters)
	{
		// Filters run in the order given, so cheap ones placed first save work.
		d_filters = filters;
	}

	@Override
	public boolean acceptPickObject(Object obj)
	{
		for (IIsectFilter f : d_filters)
			if (!f.acceptPickObject(obj))
				return false;
		return true;
	}

	@Override
	public boolean acceptGeomType(Object obj, GeomType type)
	{
		for (IIsectFilter f : d_filters)
			if (!f.acceptGeomType(obj, type))
				return false;
		return true;
	}

	@Override
	public boolean acceptIntersection(IsectInfo isect)
	{
		for (IIsectFilter f : d_filters)
			if (!f.acceptIntersection(isect))
				return false;
		return true;
	}
}
