package melvotra.util;

import java.util.LinkedHashMap;

/** A map that keeps its entries in the order they were added. */
public class ListMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	public ListMap() {
	}
}
