package eltabex.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;
import eltabex.unitsystem.UnitSystem;

import melvotra.util.theUtil;

/** Helpers of the EltaBex model objects. */
public final class Util
{
	private Util()
	{
	}

	/** True if the two sets hold the same objects (the same instances), in any order. */
	public static <T> boolean identitySetsEqual(Set<T> s1, Set<T> s2)
	{
		if (s1 == s2)
		{
			return true;
		}
		if (s1 == null || s2 == null || s1.size() != s2.size())
		{
			return false;
		}
		for (T e : s1)
		{
			if (s2.stream().noneMatch(o -> o == e))
			{
				return false;
			}
		}
		return true;
	}

	/** True if the maps have the same keys (the same instances), each with an equal value. */
	public static <K, V> boolean isObjMapEqual(Map<K, V> m1, Map<K, V> m2)
	{
		if (m1.size() != m2.size())
		{
			return false;
		}
		for (Map.Entry<K, V> e1 : m1.entrySet())
		{
			boolean found = false;
			for (Map.Entry<K, V> e2 : m2.entrySet())
			{
				if (e1.getKey() == e2.getKey())
				{
					found = Objects.equals(e1.getValue(), e2.getValue());
					break;
				}
			}
			if (!found)
			{
				return false;
			}
		}
		return true;
	}

	/** Keeps in the set only null and the objects of the type (candidate replacements a reference can take). */
	public static <T> void keepIfNullOr(Set<T> objs, Class<?> type)
	{
		objs.removeIf(o -> o != null && !type.isInstance(o));
	}

	/** Keeps in the set only null and the objects the filter accepts. */
	public static <T> void keepIfNullOr(Set<T> objs, Predicate<? super T> filter)
	{
		objs.removeIf(o -> o != null && !filter.test(o));
	}

	/** Keeps in the set only the objects the filter accepts (null included only if it accepts it). */
	public static <T> void keepIf(Set<T> objs, Predicate<? super T> filter)
	{
		objs.removeIf(filter.negate());
	}

	/** Keeps only null in the set: the reference can only be cleared. */
	public static <T> void keepOnlyNull(Set<T> objs)
	{
		objs.removeIf(Objects::nonNull);
	}

	/** The name the object shows under in the tree. */
	public static String getName(IPyroObject obj)
	{
		if (obj instanceof INamed named)
		{
			return named.getName();
		}
		return TVEntryPoints.ep(obj).getName(obj);
	}

	/** The objects sorted by name, ignoring case. */
	public static <T> List<T> sort(Collection<T> objs)
	{
		return theUtil.sort(Comparator.comparing(o -> String.valueOf(o instanceof IPyroObject p ? getName(p) : o),
				String.CASE_INSENSITIVE_ORDER), objs);
	}

	/** The index of the object (the same instance) in the collection, or -1. */
	public static int indexOf(Collection<?> coll, Object obj)
	{
		int m = 0;
		for (Object e : coll)
		{
			if (e == obj)
			{
				return m;
			}
			m++;
		}
		return -1;
	}

	/** True if objects like this one are told apart by name in the model (a pasted one may clash by name). */
	public static boolean isKeyedByName(PyroMod md, Object obj)
	{
		return obj instanceof INamed && PyroMod.getNameGroup(obj.getClass()) != null;
	}

	/** Sets a final field of the object (used when reading old files and undoing). */
	public static void assignFinalField(Object obj, String field, Object value)
	{
		try
		{
			theUtil.assignFinalField(obj, field, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The unit system of the running application, or null when none runs. */
	public static UnitSystem getUnitSystemSafe()
	{
		EltaBex app = EltaBex.getApp();
		return app != null ? app.getUnitSystem() : null;
	}
}
