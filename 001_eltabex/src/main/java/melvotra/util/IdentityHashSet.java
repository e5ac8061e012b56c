/*
 * Keeps each element as a key of a map whose values are all Boolean.TRUE. The map comes from
 * newMap, which a subclass can override to change the iteration order. Since the map is transient,
 * readObject rebuilds it through the same newMap.
 */
package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/** A set that compares its elements by identity (==), not by equals(). */
public class IdentityHashSet<E> extends AbstractSet<E> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Rebuilt in readObject, because default serialization skips it.
	 */
	private transient Map<E, Boolean> d_map;

	public IdentityHashSet() {
		this(16);
	}

	public IdentityHashSet(Collection<? extends E> c) {
		this(c.size());
		addAll(c);
	}

	/**
	 * The constructor calls the overridable newMap, so a subclass's override runs before that
	 * subclass's own fields are set.
	 */
	IdentityHashSet(int expectedSize) {
		d_map = newMap(expectedSize);
	}

	/** The map holding the elements as keys. */
	Map<E, Boolean> newMap(int expectedSize) {
		return new IdentityHashMap<>(expectedSize);
	}

	@Override
	public Iterator<E> iterator() {
		return d_map.keySet().iterator();
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public boolean add(E e) {
		// Values are never null, so put returns null exactly when the element was new.
		return d_map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return d_map.remove(o) != null;
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Writing the count first lets readObject know how many elements follow.
		out.writeInt(size());
		for(E e : this) {
			out.writeObject(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		final int n = in.readInt();
		// The count read back is used as the expected size.
		d_map = newMap(n);
		for(int i = 0; i < n; ++i) {
			add((E)in.readObject());
		}
	}
}
