package melvotra.util;

import java.util.List;
import java.util.Objects;

/** A set of typed values looked up by property; an undefined property reads as its default. */
public interface IPropertySet {
	/** A property: the key its value is stored under, and the value it has when not defined. */
	class Prop<T> {
		public final Object key;
		public final T defVal;

		public Prop(Object key, T defVal) {
			this.key = key;
			this.defVal = defVal;
		}

		@Override
		public String toString() {
			return String.valueOf(key);
		}
	}

	<T> T get(Prop<T> prop);

	<T> boolean isDefined(Prop<T> prop);

	<T> void set(Prop<T> prop, T val);

	<T> void remove(Prop<T> prop);

	/** Stores the value (which must be a T), or removes the property if the value equals its default. */
	@SuppressWarnings("unchecked")
	default <T> void setIfNotDefault(Prop<T> prop, Object val) {
		if(Objects.equals(val, prop.defVal)) {
			remove(prop);
		} else {
			set(prop, (T)val);
		}
	}

	/** The values of the public static fields of the class (not inherited) that are properties, in declaration order. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <T extends Prop<?>> List<T> getAllDeclaredPublicStaticProps(Class<?> owner) {
		return (List<T>)(List)theUtil.getAllDeclaredPublicStaticMembers(owner, Prop.class);
	}
}
