/*
 * Wraps each key in an Id record inside a LinkedHashMap, so lookups hash with
 * System.identityHashCode and compare with ==. Iteration follows insertion order, and putting a
 * key that is already present keeps its place. The entry-set view unwraps keys as it iterates and
 * is created once, then cached. Serialization writes bare key and value pairs, and reading them
 * back re-wraps each key.
 */
package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map that compares its keys by identity (==) and iterates in insertion order. */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Wraps a key so that the backing map hashes and compares it by identity. */
	private record Id<K>(K key) {
		@Override
		public boolean equals(Object o) {
			// Two wrappers are equal only when they hold the very same key object, so equal but
			// distinct keys stay separate entries.
			return o instanceof Id<?> id && id.key == key;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(key);
		}
	}

	private transient LinkedHashMap<Id<K>, V> d_map;
	private transient Set<Map.Entry<K, V>> d_entries;

	public LinkedIdentityHashMap() {
		d_map = new LinkedHashMap<>();
	}

	public LinkedIdentityHashMap(int expectedSize) {
		// The capacity is sized so the default 0.75 load factor holds expectedSize entries without
		// resizing. For example, 30 gives 30*4/3+1 = 41, and anything smaller than 16 rounds up to
		// 16.
		d_map = new LinkedHashMap<>(Math.max(16, expectedSize * 4 / 3 + 1));
	}

	public LinkedIdentityHashMap(Map<? extends K, ? extends V> m) {
		this(m.size());
		putAll(m);
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean containsKey(Object key) {
		// A fresh wrapper finds the stored one, because wrappers compare by the identity of their
		// keys.
		return d_map.containsKey(new Id<>(key));
	}

	@Override
	public V get(Object key) {
		return d_map.get(new Id<>(key));
	}

	@Override
	public V put(K key, V value) {
		return d_map.put(new Id<>(key), value);
	}

	@Override
	public V remove(Object key) {
		return d_map.remove(new Id<>(key));
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		if(d_entries == null) {
			d_entries = new AbstractSet<>() {
				@Override
				public Iterator<Map.Entry<K, V>> iterator() {
					final Iterator<Map.Entry<Id<K>, V>> it = d_map.entrySet().iterator();
					return new Iterator<>() {
						public boolean hasNext() {
							return it.hasNext();
						}

						public Map.Entry<K, V> next() {
							final Map.Entry<Id<K>, V> e = it.next();
							// Each entry is a copy holding the unwrapped key. setValue writes both
							// the copy and the backing entry, so the change reaches the map.
							return new AbstractMap.SimpleEntry<>(e.getKey().key, e.getValue()) {
								private static final long serialVersionUID = 1L;

								@Override
								public V setValue(V value) {
									super.setValue(value);
									return e.setValue(value);
								}
							};
						}

						public void remove() {
							// Removing through the backing iterator keeps the map and the
							// iteration in step.
							it.remove();
						}
					};
				}

				@Override
				public int size() {
					return d_map.size();
				}

				@Override
				public void clear() {
					d_map.clear();
				}
			};
		}
		return d_entries;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(size());
		// Entries are written in iteration order, so putting them back in readObject restores the
		// insertion order.
		for(Map.Entry<Id<K>, V> e : d_map.entrySet()) {
			out.writeObject(e.getKey().key);
			out.writeObject(e.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// A default-sized map is used here, because the count is only read in the loop.
		d_map = new LinkedHashMap<>();
		for(int i = in.readInt(); i > 0; --i) {
			put((K)in.readObject(), (V)in.readObject());
		}
	}
}
