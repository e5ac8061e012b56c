package eltabex.treeview;

import java.util.Collection;
import java.util.Objects;

import eltabex.PyroMod;
import eltabex.domain.INamed;

/**
 * The objects of a model among which a name must be unique (e.g. all surfaces): an object can only be
 * renamed to a name that no other object of its group has.
 */
@FunctionalInterface
public interface IRenameGroup
{
	/** The objects of the group in the model. */
	Collection<?> getObjects(PyroMod pyMod);

	/** The object of the group other than <tt>except</tt> that has the name, or null. */
	default Object findNamed(PyroMod pyMod, String name, Object except)
	{
		for (Object obj : getObjects(pyMod))
		{
			if (obj != except && obj instanceof INamed named && Objects.equals(named.getName(), name))
			{
				return obj;
			}
		}
		return null;
	}
}
