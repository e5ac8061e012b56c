/*
 * Filters by object class and by geometry kind, while every intersection passes. An empty class
 * array accepts any non-null object, and an empty kind array accepts every kind.
 */
package melvotra.scene3d.picking;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.function.Predicate;

/** Accepts objects of given types and intersections on given kinds of geometry (all, by default). */
public class DefaultFilter implements IIsectFilter
{
	private final Class<?>[] d_types;
	private final Predicate<GeomType> d_geomTypes;

	/** Accepts everything. */
	public DefaultFilter()
	{
		this(new Class<?>[0], type -> true);
	}

	public DefaultFilter(Class<?> type)
	{
		this(new Class<?>[] {type}, t -> true);
	}

	public DefaultFilter(Class<?> type, GeomType... geomTypes)
	{
		this(new Class<?>[] {type}, geomTypes);
	}

	public DefaultFilter(Class<?>[] types, GeomType[] geomTypes)
	{
		// The kinds are copied into an EnumSet, and its contains method becomes the predicate. The
		// length check is needed because EnumSet.copyOf throws on an empty collection.
		this(types, geomTypes.length == 0 ? t -> true : EnumSet.copyOf(Arrays.asList(geomTypes))::contains);
	}

	public DefaultFilter(Class<?> type, Predicate<GeomType> geomTypes)
	{
		this(new Class<?>[] {type}, geomTypes);
	}

	private DefaultFilter(Class<?>[] types, Predicate<GeomType> geomTypes)
	{
		d_types = types;
		d_geomTypes = geomTypes;
	}

	/** @return true if objects of the given class are accepted */
	@SuppressWarnings("rawtypes")
	public boolean acceptPickObjType(Class type)
	{
		if (d_types.length == 0)
			return true;
		for (Class<?> t : d_types)
			if (t.isAssignableFrom(type))
				return true;
		return false;
	}

	@Override
	public boolean acceptPickObject(Object obj)
	{
		// Null objects are rejected even when the filter accepts every type.
		return obj != null && acceptPickObjType(obj.getClass());
	}

	@Override
	public boolean acceptGeomType(Object obj, GeomType type)
	{
		return d_geomTypes.test(type);
	}

	@Override
	public boolean acceptIntersection(IsectInfo isect)
	{
		return true;
	}
}
