package eltabex.gui;

import java.text.ParseException;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.util.Util;

import melvotra.gui.format.AFormat;

/**
 * The text format of a model object of a type: its name; a name is read as the object of that name in the
 * group (or its sub-groups).
 *
 * @param <T> the type of the objects.
 */
public class NamedObjFormat<T extends IPyroObject> extends AFormat<T>
{
	private static final long serialVersionUID = 1L;

	private final PyroMod d_domain;
	private final Composite<?> d_root;
	private final Class<T> d_type;

	public NamedObjFormat(PyroMod domain, Composite<?> root, Class<T> type)
	{
		d_domain = domain;
		d_root = root;
		d_type = type;
	}

	@Override
	protected String toString(T val)
	{
		return val == null ? "" : Util.getName(val);
	}

	@Override
	protected T parse(String text) throws ParseException
	{
		for (T obj : d_root.flatten(d_type))
		{
			if (obj.getDomain() == d_domain && Util.getName(obj).equalsIgnoreCase(text))
			{
				return obj;
			}
		}
		throw new ParseException(String.format(Intl.intl("There is no \"%s\"."), text), 0);
	}
}
