package melvotra.util;

import java.util.Properties;

/**
 * Application preferences: a Properties (so loaded from and stored to a properties file with
 * load/store) whose values are read and written through properties. Values are kept as text and
 * read back as the type of the property (a TypedProp's type, else its default's class); a property
 * that is not defined, or whose text does not read as its type, has its default.
 */
public class TeciProps extends Properties implements IPropertySet {
	private static final long serialVersionUID = 1L;

	public TeciProps() {
	}

	/** Stores the value as text; null removes the property. */
	@Override
	public <T> void set(Prop<T> prop, T val) {
		if(val == null) {
			remove(prop.key);
		} else {
			put(prop.key, val instanceof Enum<?> e ? e.name() : val.toString());
		}
	}

	@Override
	public <T> T get(Prop<T> prop) {
		return parse(prop, super.get(prop.key));
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return containsKey(prop.key);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		remove(prop.key);
	}

	/** The value of the system property of the same key if there is one, else get(prop). */
	public <T> T getSystemOverLocal(Prop<T> prop) {
		final String sys = System.getProperty(String.valueOf(prop.key));
		return sys != null ? parse(prop, sys) : get(prop);
	}

	public String getString(Prop<?> prop) {
		final Object val = get(prop);
		return val == null ? null : val.toString();
	}

	public boolean getBoolean(Prop<Boolean> prop) {
		return get(prop);
	}

	public int getInt(Prop<Integer> prop) {
		return get(prop);
	}

	public long getLong(Prop<Long> prop) {
		return get(prop);
	}

	public float getFloat(Prop<Float> prop) {
		return get(prop);
	}

	public double getDouble(Prop<Double> prop) {
		return get(prop);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> T parse(Prop<T> prop, Object stored) {
		if(!(stored instanceof String s)) {
			return stored == null ? prop.defVal : (T)stored;
		}
		final Class<?> type = prop instanceof TypedProp<?> tp ? tp.type
			: prop.defVal instanceof Enum<?> e ? e.getDeclaringClass()
			: prop.defVal != null ? prop.defVal.getClass() : String.class;
		try {
			final String t = s.trim();
			final Object val;
			if(type == Boolean.class) {
				val = Boolean.valueOf(t);
			} else if(type == Integer.class) {
				val = Integer.valueOf(t);
			} else if(type == Long.class) {
				val = Long.valueOf(t);
			} else if(type == Float.class) {
				val = Float.valueOf(t);
			} else if(type == Double.class) {
				val = Double.valueOf(t);
			} else if(type.isEnum()) {
				val = Enum.valueOf((Class<Enum>)type, t);
			} else {
				val = s;
			}
			return (T)type.cast(val);
		} catch(IllegalArgumentException | ClassCastException e) {
			return prop.defVal;
		}
	}
}
