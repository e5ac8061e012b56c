package evdator.feature;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;

/** A feature, as a collection of components describing elements of the user interface. */
public class Feature {
	/**
	 * Keeps insertion order and allows duplicates, so getComponents returns matches in the order
	 * they were added.
	 */
	private final Collection<Object> d_components = new ArrayDeque<>();
	
	public Feature(Object... components) {
		addComponents(components);
	}
	
	public void addComponents(Object... components) {
		for (Object obj : components)
			d_components.add(obj);
	}
	
	/** Get a collection of all components of the given type. In this way, features appear somewhat
	 * like 'interfaces' in object-oriented code - a single component can be associated with many
	 * features. */
	public <T> Collection<T> getComponents(Class<T> type) {
		// A new list is built on each call. A component matching several types appears in each
		// matching result.
		Collection<T> objs = new ArrayList<>();
		for (Object obj : d_components) {
			if (type.isInstance(obj))
				objs.add(type.cast(obj));
		}
		return objs;
	}
}
