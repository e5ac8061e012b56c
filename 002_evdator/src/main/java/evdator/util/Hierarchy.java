/*
 * Walks object trees given only by a parent function that returns null at a root. Paths are built
 * root first by recursion, and the ancestor set, descendant test and common-parent search all
 * derive from those paths, while the typed iterator repeats parent lookups directly.
 */
package evdator.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import melvotra.util.LinkedIdentityHashSet;

public class Hierarchy {
	
	public static Object[] getPath(Object child, Function<Object, Object> parentMap)
	{
		return getPath(child, null, false, parentMap);
	}

	public static Object[] getPath(Object child, Object stopParent, boolean includeStopParent, Function<Object, Object> parentMap)
	{
		List<Object> path = new ArrayList<>();
		getPath(path, child, stopParent, includeStopParent, parentMap);
		return path.toArray();
	}


	/**
	 * Recurses to the root before adding, so the path is root first; the stop parent ends the
	 * climb and is added only when includeStopParent is set. E.g. with c→b→a and stop b the path
	 * is [c], or [b, c] when included; with no stop it is [a, b, c].
	 */
	public static void getPath(List<Object> path, Object child, Object stopParent, boolean includeStopParent, Function<Object, Object> parentMap) {
		if (child != stopParent)
		{
			Object parent = parentMap.apply(child);
			if (parent != null)
				getPath(path, parent, stopParent, includeStopParent, parentMap);
			path.add(child);
		}
		if (child == stopParent && includeStopParent)
			path.add(child);
	}

	public static <T> Iterator<T> iterateParents(Class<T> parentType, Object child, Function<Object, Object> parentMap)
	{
		return new ParentIterator<>(parentType, child, parentMap);
	}
	
	public static class ParentIterator<T> implements Iterator<T>
	{
		private final Function<Object, Object> d_parentMap;
		private final Class<T> d_parentType;
		
		private T d_nextParent = null;
		public ParentIterator(Class<T> parentType, Object o, Function<Object, Object> parentMap)
		{
			d_parentType = parentType;
			d_parentMap = parentMap;
			prefetchNext(o);
		}
		
		/**
		 * Climbs past ancestors that are not parentType instances, so hasNext is true only while a
		 * matching ancestor remains above.
		 */
		private void prefetchNext(Object o)
		{
			Object next = d_parentMap.apply(o);
			while(next != null && !d_parentType.isInstance(next)) {
				next = d_parentMap.apply(next);
			}
			if (next == null)
				d_nextParent = null;
			else
				d_nextParent = d_parentType.cast(next);
		}

		@Override
		public boolean hasNext() {
			return d_nextParent != null;
		}

		@Override
		public T next() {
			T next = d_nextParent;
			prefetchNext(next);
			return next;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * Adds every path entry except the last, which is the object itself; the identity set keeps
	 * shared ancestors once, in first-seen order.
	 */
	public static Set<Object> getParents(Collection<?> objs, Function<Object, Object> parentMap)
	{
		Set<Object> parents = new LinkedIdentityHashSet<>();
		for(Object o : objs)
		{
			Object[] path = getPath(o, parentMap);
			for(int m = 0; m < path.length - 1; m++)
				parents.add(path[m]);
		}
		return parents;
	}
	
	/**
	 * The path includes child itself, so an object counts as its own descendant.
	 */
	public static boolean isDescendent(Object parent, Object child, Function<Object, Object> parentMap)
	{
		Object[] path = getPath(child, parentMap);
		for(Object o : path)
			if (o == parent)
				return true;
		return false;
	}
	
	public static Object getCommonParent(Collection<?> objs, Function<Object, Object> parentMap)
	{
		if (objs.isEmpty()) return null;
		Iterator<?> it = objs.iterator();
		Object[] path = getPath(it.next(), parentMap);
		// E.g. first path [r, a, x] starts at a; a node with path [r, b, y] does not descend from
		// a, so best drops to r. A single object yields its parent, a root yields null.
		int best = path.length - 2;//ignore the last one, can't be a parent
		while(it.hasNext() && best >= 0)
		{
			Object node = it.next();
			//invariant: best is the deepest level still matching
			while(best >= 0 && !isDescendent(path[best], node, parentMap))
				best--;
		}
		return best >= 0 ? path[best] : null;
	}
}
