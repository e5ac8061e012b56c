package melvotra.geometry.objs.elem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import melvotra.util.IPropertySet;

/** The elements of a geometry's primitives: an element source (or map of them, for UV sets) per property. */
class ElementSet implements IPropertySet, Serializable
{
	private static final long serialVersionUID = 1L;

	/** element properties and their sources; written as (property id, source) pairs, see {@link Elements#byId} */
	transient LinkedHashMap<Prop<?>, Object> values = new LinkedHashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop)
	{
		// containsKey rather than a null check, so an explicitly set null stays null instead of
		// the default.
		return values.containsKey(prop) ? (T) values.get(prop) : prop.defVal;
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return values.containsKey(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		values.put(prop, val);
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		values.remove(prop);
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		// Stream format: a count, then (id, value) pairs; readObject reads them in the same order.
		out.writeInt(values.size());
		for (Map.Entry<Prop<?>, Object> e : values.entrySet())
		{
			out.writeInt(Elements.idOf(e.getKey()));
			out.writeObject(e.getValue());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		values = new LinkedHashMap<>();
		for (int n = in.readInt(); n > 0; --n)
		{
			Prop<?> prop = Elements.byId(in.readInt());
			// The value is read even when the id is unknown, so the stream stays in step.
			Object value = in.readObject();
			// elements of properties no longer known read as their defaults
			if (prop != null)
				values.put(prop, value);
		}
	}

	/** @return the elements of one primitive */
	IPrimElements getPrimElements(int primIx)
	{
		return new IPrimElements()
		{
			@Override
			public <T> Optional<T> getElement(Elements.ElemProp<T> prop)
			{
				// An undefined property yields its default source.
				return Optional.ofNullable(get(prop).getPrimElement(primIx));
			}
		};
	}

	/** @return the element properties and their values of any set (of a foreign set, the standard ones) */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static Map<Prop<?>, Object> entries(IPropertySet elems)
	{
		if (elems instanceof ElementSet es)
			return es.values;
		Map<Prop<?>, Object> result = new LinkedHashMap<>();
		// For a foreign set, only these four properties are carried over.
		for (Prop p : new Prop[] {Elements.CREASE, Elements.ORIENT, Elements.NORMAL, Elements.UV})
			if (elems.isDefined(p))
				result.put(p, elems.get(p));
		return result;
	}
}
