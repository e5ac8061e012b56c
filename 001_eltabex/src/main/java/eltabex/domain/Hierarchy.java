package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** Walks the hierarchy of model objects: groups and their members. */
public final class Hierarchy
{
	private Hierarchy()
	{
	}

	/** The objects of the type among the given objects and all their descendants, in tree order. */
	public static <T> List<T> flatten(Collection<?> objs, Class<T> type)
	{
		return flatten(objs, type, null);
	}

	/** As {@link #flatten(Collection, Class)}, keeping those the filter accepts (all if it is null). */
	public static <T> List<T> flatten(Collection<?> objs, Class<T> type, Predicate<T> filter)
	{
		List<T> result = new ArrayList<>();
		for (Object obj : objs)
		{
			collect(obj, type, filter, result);
		}
		return result;
	}

	private static <T> void collect(Object obj, Class<T> type, Predicate<T> filter, List<T> result)
	{
		if (type.isInstance(obj))
		{
			T t = type.cast(obj);
			if (filter == null || filter.test(t))
			{
				result.add(t);
			}
		}
		if (obj instanceof IPyroObject pobj)
		{
			for (IPyroObject member : pobj.getMembers())
			{
				collect(member, type, filter, result);
			}
		}
	}

	/** The objects with each group replaced by its descendants that are not groups. */
	public static Collection<IPyroObject> flattenComposites(Collection<? extends IPyroObject> objs)
	{
		List<IPyroObject> result = new ArrayList<>();
		for (IPyroObject obj : objs)
		{
			if (obj instanceof Composite<?> c)
			{
				result.addAll(flattenComposites(c.getMembers()));
			}
			else
			{
				result.add(obj);
			}
		}
		return result;
	}

	/** The outermost group holding the group (the group itself if its parent is not a group). */
	public static IPyroObject getCategoryRoot(Composite<?> comp)
	{
		IPyroObject root = comp;
		while (root.getParent() instanceof Composite<?>)
		{
			root = root.getParent();
		}
		return root;
	}

	/** True if obj is the ancestor or one of its descendants. */
	public static boolean isDescendent(IPyroObject ancestor, IPyroObject obj)
	{
		for (IPyroObject p = obj; p != null; p = p.getParent())
		{
			if (p == ancestor)
			{
				return true;
			}
		}
		return false;
	}
}
