package eltabex.domain;

import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

/**
 * A named model object whose settings are properties: typed values stored by property, reading as the
 * property's default when not set. Setting or removing a property reports a change keyed by the property.
 */
public class PropertyObject extends NamedPyroObject
{
	private static final long serialVersionUID = 1L;

	private PropertySet d_props = new PropertySet();

	public PropertyObject(String name)
	{
		super(name);
	}

	public <T> T get(IPropertySet.Prop<T> prop)
	{
		return d_props.get(prop);
	}

	public <T> boolean isDefined(IPropertySet.Prop<T> prop)
	{
		return d_props.isDefined(prop);
	}

	/** Sets the property and returns its old value. */
	public <T> T set(IPropertySet.Prop<T> prop, T value)
	{
		T old = d_props.get(prop);
		d_props.set(prop, value);
		changedEvt(prop);
		return old;
	}

	/** Removes the property (it reads as its default again) and returns its old value. */
	public <T> T remove(IPropertySet.Prop<T> prop)
	{
		T old = d_props.get(prop);
		d_props.remove(prop);
		changedEvt(prop);
		return old;
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && d_props.getMap().equals(((PropertyObject) obj).d_props.getMap());
	}

	/** A copy with its own properties (holding the same values). */
	@Override
	public PropertyObject clone()
	{
		PropertyObject clone = (PropertyObject) super.clone();
		clone.d_props = d_props.clone();
		return clone;
	}
}
