package melvotra.dependencies;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melvotra.gui.IDomainObject;

/**
 * The dependencies among the objects of a model at one moment. The snapshot walks the object graph from
 * its roots breadth-first along the fields that serialization would save (not static, not transient, not
 * {@link SkipDep}), through collections, maps and arrays, and asks every {@link IDirectDependent} it meets
 * for its links. It also remembers, for every object met, the object that holds it (the first one the
 * walk came from), so that the owners of a dependent can be found.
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
				fields.addAll(List.of(get(type.getSuperclass())));
			for (Field f : type.getDeclaredFields())
			{
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.getType().isPrimitive()
						|| f.isAnnotationPresent(SkipDep.class) || !f.trySetAccessible())
					continue;
				fields.add(f);
			}
			return fields.toArray(new Field[0]);
		}
	};

	private final Set<Object> d_interesting;
	private final Map<Object, Set<Dependency>> d_dependents = new IdentityHashMap<>();
	private final Map<Object, Object> d_parents = new IdentityHashMap<>();

	/** A snapshot of the links to any object. */
	public DepSnapshot()
	{
		this(Collections.emptySet());
	}

	/** A snapshot of the links to the given objects only; an empty collection means any object. */
	public DepSnapshot(Collection<?> interestingTargets)
	{
		d_interesting = Collections.newSetFromMap(new IdentityHashMap<>());
		d_interesting.addAll(interestingTargets);
	}

	/** Walks the model of <tt>domain</tt> from its top-level objects <tt>roots</tt>. */
	public void start(Object domain, Collection<?> roots)
	{
		walk(roots);
	}

	/** Adds the dependencies found in the graph reachable from <tt>obj</tt>. */
	public void takeSnapshot(Object obj)
	{
		walk(List.of(obj));
	}

	/** The links pointing at <tt>target</tt> (an empty set when there are none). */
	public Set<Dependency> getDependents(Object target)
	{
		return d_dependents.getOrDefault(target, Collections.emptySet());
	}

	/** The domain objects that some dependent refers to. */
	public Set<IDomainObject> getAllDirectDependedOn()
	{
		Set<IDomainObject> result = new LinkedHashSet<>();
		for (Object target : d_dependents.keySet())
			if (target instanceof IDomainObject<?> o)
				result.add(o);
		return result;
	}

	/**
	 * The nearest object of the given type that holds <tt>obj</tt>, directly or through other objects
	 * (none when the walk did not reach <tt>obj</tt> through such an object).
	 */
	public <T> List<T> getAncestors(Class<T> type, Object obj)
	{
		for (Object p = d_parents.get(obj); p != null; p = d_parents.get(p))
			if (type.isInstance(p))
				return List.of(type.cast(p));
		return List.of();
	}

	/** Whether links to <tt>target</tt> are recorded. */
	protected boolean isInteresting(Object target)
	{
		return d_interesting.isEmpty() || d_interesting.contains(target);
	}

	void addDependency(Dependency dep)
	{
		if (isInteresting(dep.target))
			d_dependents.computeIfAbsent(dep.target, t -> new LinkedHashSet<>()).add(dep);
	}

	private void walk(Collection<?> roots)
	{
		List<Object> start = new ArrayList<>();
		roots.forEach(root -> addValue(root, start));
		Deque<Object> open = new ArrayDeque<>();
		for (Object root : start)
			if (!d_parents.containsKey(root))
			{
				d_parents.put(root, null);
				open.add(root);
			}
		while (!open.isEmpty())
		{
			Object obj = open.removeFirst();
			if (obj instanceof IDirectDependent<?> dd)
				dd.takeDepSnapshot(new DepList(this, dd));
			List<Object> children = new ArrayList<>();
			collectChildren(obj, children);
			for (Object child : children)
				if (!d_parents.containsKey(child))
				{
					d_parents.put(child, obj);
					open.addLast(child);
				}
		}
	}

	/** Adds the objects held by <tt>obj</tt>, looking through collections, maps and arrays. */
	private static void collectChildren(Object obj, List<Object> children)
	{
		for (Field f : s_fields.get(obj.getClass()))
		{
			Object v;
			try
			{
				v = f.get(obj);
			}
			catch (IllegalAccessException e)
			{
				continue;
			}
			addValue(v, children);
		}
	}

	private static void addValue(Object v, List<Object> children)
	{
		if (v == null || v instanceof Enum<?> || v instanceof Class<?>)
			return;
		if (v instanceof Collection<?> c)
			c.forEach(e -> addValue(e, children));
		else if (v instanceof Map<?, ?> m)
			m.forEach((k, e) ->
			{
				addValue(k, children);
				addValue(e, children);
			});
		else if (v instanceof Object[] a)
			for (Object e : a)
				addValue(e, children);
		else if (isWalkable(v.getClass()))
			children.add(v);
	}

	/** Objects of the platform's own classes (strings, numbers, vectors, ...) hold no model objects. */
	private static boolean isWalkable(Class<?> type)
	{
		if (type.isArray())
			return false;
		String name = type.getName();
		return !(name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.")
				|| name.startsWith("sun.") || name.startsWith("com.sun."));
	}
}
