package evdator.data;

import java.util.Optional;
import java.util.Set;

import melvotra.util.IPropertySet;
import melvotra.util.ISurrogate;
import melvotra.util.Nullable;

/**
 * An element of a {@link Composite}: a model object with named properties. A property is looked up by its
 * key (often the {@link IPropertySet.Prop} itself); {@link #NOT_SUPPORTED} answers a key the object does
 * not have, {@link #NON_UNIFORM} a group property whose members differ. It is an {@link ISurrogate} so that
 * the NOT_SUPPORTED of elements that are surrogates too is the same constant.
 */
public interface ICompElement extends IMerlinObj, INamed, ISurrogate
{
	/** The value of a property that differs among the members of a group. */
	Object NON_UNIFORM = new Object()
	{
		@Override
		public String toString()
		{
			return "NON_UNIFORM";
		}
	};

	/** getPropTypes option: only the properties the object itself defines (not its members'). */
	int PROPS_LOCAL = 1;
	/** getPropTypes option for several objects: only the properties they all have. */
	int PROPS_SHARED = 2;

	/** The keys of the properties of this object; see {@link #PROPS_LOCAL}. */
	Set<Object> getPropTypes(int options);

	/** The value of the property, or {@link #NOT_SUPPORTED} / {@link #NON_UNIFORM}. */
	Object getProperty(Object key);

	<T> void setProperty(Object key, T value);

	/** True if this object itself defines the property. */
	default boolean isSupportedLocally(Object key)
	{
		return getPropTypes(PROPS_LOCAL).contains(key);
	}

	/** The value of the typed property (which may be null); empty if it is not supported here or not uniform. */
	@SuppressWarnings("unchecked")
	default <T> Optional<Nullable<T>> getNullableProp(IPropertySet.Prop<T> prop)
	{
		Object val = getProperty(prop);
		return val == NOT_SUPPORTED || val == NON_UNIFORM ? Optional.empty() : Optional.of(Nullable.of((T)val));
	}

	/** The value of the typed property; empty if it is null, not supported here or not uniform. */
	default <T> Optional<T> getProp(IPropertySet.Prop<T> prop)
	{
		return getNullableProp(prop).map(n -> n.val);
	}

	default <T> void setProp(IPropertySet.Prop<T> prop, T value)
	{
		setProperty(prop, value);
	}

	/** Unless an element says otherwise, it stands in for what it equals. */
	@Override
	default boolean surrogateEquals(Object other)
	{
		return equals(other);
	}
}
