package eltabex.domain.dependencies;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;

import melvotra.util.LinkedIdentityHashSet;

/**
 * The dependencies among the objects of a model at one moment. Every model object is visited, and with
 * it the objects it holds in its fields (pins, byproducts, alarms, ...) up to the next model object, which
 * is a reference and not held; each {@link IDirectDependent} met lists its links. The snapshot remembers
 * the model object that holds each dependent.
 */
public class DepSnapshot
{
	private static final ClassValue<Field[]> s_fields = new ClassValue<>()
	{
		@Override
		protected Field[] computeValue(Class<?> type)
		{
			List<Field> fields = new ArrayList<>();
			if (type.getSuperclass() != null)
			{
				fields.addAll(List.of(get(type.getSuperclass())));
			}
			for (Field f : type.getDeclaredFields())
			{
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || f.getType().isPrimitive() || f.isAnnotationPresent(SkipDep.class)
						|| !f.trySetAccessible())
				{
					continue;
				}
				fields.add(f);
			}
			return fields.toArray(new Field[0]);
		}
	};

	private final Set<Object> d_interesting = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Map<Object, Set<Dependency>> d_dependents = new IdentityHashMap<>();
	private final Map<Object, IPyroObject> d_holders = new IdentityHashMap<>();

	/** A snapshot of the links to the given objects only; an empty collection means to any object. */
	public DepSnapshot(Collection<?> interestingTargets)
	{
		d_interesting.addAll(interestingTargets);
	}

	/** Visits the model objects under the roots (the roots included). */
	public void takeSnapshot(Collection<?> roots)
	{
		for (IPyroObject obj : Hierarchy.flatten(roots, IPyroObject.class))
		{
			visit(obj, obj);
		}
	}

	/** The links pointing at <tt>target</tt> (an empty set when there are none). */
	public Set<Dependency> getDependents(Object target)
	{
		return d_dependents.getOrDefault(target, Collections.emptySet());
	}

	/** The model object that holds the dependent (itself if it is a model object), or null. */
	public IPyroObject getHolder(Object dependent)
	{
		return d_holders.get(dependent);
	}

	/**
	 * The objects of the type that refer to <tt>obj</tt>: each dependent, or if it is not of the type, the
	 * model object holding it.
	 */
	public <T> Set<T> findAllDependents(Class<T> type, IPyroObject obj)
	{
		Set<T> result = new LinkedIdentityHashSet<>();
		findAllDependents(type::isInstance, obj, result);
		return result;
	}

	/**
	 * Adds to <tt>out</tt> the objects that refer to <tt>obj</tt> and that the filter accepts: each dependent,
	 * or if the filter refuses it, the model object holding it.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> Set<T> findAllDependents(Predicate filter, IPyroObject obj, Set<T> out)
	{
		for (Dependency dep : getDependents(obj))
		{
			Object src = dep.source;
			if (!filter.test(src))
			{
				src = d_holders.get(src);
			}
			if (src != null && src != obj && filter.test(src))
			{
				out.add((T) src);
			}
		}
		return out;
	}

	void addDependency(Dependency dep)
	{
		if (d_interesting.isEmpty() || d_interesting.contains(dep.target))
		{
			d_dependents.computeIfAbsent(dep.target, t -> new LinkedHashSet<>()).add(dep);
		}
	}

	private void visit(Object obj, IPyroObject holder)
	{
		if (d_holders.containsKey(obj))
		{
			return;
		}
		d_holders.put(obj, holder);
		if (obj instanceof IDirectDependent dd)
		{
			dd.takeDepSnapshot(new DepList(this, dd));
		}
		for (Field f : s_fields.get(obj.getClass()))
		{
			try
			{
				visitValue(f.get(obj), holder);
			}
			catch (IllegalAccessException e)
			{
				// not readable: holds nothing for the snapshot
			}
		}
	}

	private void visitValue(Object v, IPyroObject holder)
	{
		if (v == null || v instanceof IPyroObject || v instanceof Enum<?> || v instanceof Class<?>)
		{
			return;
		}
		if (v instanceof Collection<?> c)
		{
			c.forEach(e -> visitValue(e, holder));
		}
		else if (v instanceof Map<?, ?> m)
		{
			m.forEach((k, e) ->
			{
				visitValue(k, holder);
				visitValue(e, holder);
			});
		}
		else if (v instanceof Object[] a)
		{
			for (Object e : a)
			{
				visitValue(e, holder);
			}
		}
		else if (isWalkable(v.getClass()))
		{
			visit(v, holder);
		}
	}

	/** Objects of the platform's and of melvotra's classes (strings, units, geometry, ...) hold no dependents. */
	private static boolean isWalkable(Class<?> type)
	{
		return type.getName().startsWith("eltabex.");
	}
}
