package melvotra.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A property set stored in a map from property key to value. */
public class PropertySet implements IPropertySet, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private HashMap<Object, Object> d_map = new HashMap<>();

	public PropertySet() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Prop<T> prop) {
		final Object val = d_map.get(prop.key);
		return val != null || d_map.containsKey(prop.key) ? (T)val : prop.defVal;
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_map.containsKey(prop.key);
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		d_map.put(prop.key, val);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		d_map.remove(prop.key);
	}

	/** The stored values by key (live). */
	public Map<Object, Object> getMap() {
		return d_map;
	}

	/** Copies all values defined in the other set into this one. */
	public void merge(PropertySet other) {
		d_map.putAll(other.d_map);
	}

	public void clear() {
		d_map.clear();
	}

	/** A copy with its own map (the values are shared). */
	@SuppressWarnings("unchecked")
	@Override
	public PropertySet clone() {
		try {
			PropertySet copy = (PropertySet)super.clone();
			copy.d_map = (HashMap<Object, Object>)d_map.clone();
			return copy;
		} catch(CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
