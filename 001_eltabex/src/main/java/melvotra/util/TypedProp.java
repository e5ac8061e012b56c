package melvotra.util;

/** A property that also knows the class of its values. */
public class TypedProp<T> extends IPropertySet.Prop<T> {
	public final Class<T> type;

	@SuppressWarnings("unchecked")
	public TypedProp(Object key, T defVal) {
		super(key, defVal);
		type = (Class<T>)(defVal == null ? Object.class
			: defVal instanceof Enum<?> e ? e.getDeclaringClass() : defVal.getClass());
	}

	/** A property of the given type whose default is null. */
	public TypedProp(Object key, Class<T> type) {
		super(key, null);
		this.type = type;
	}
}
