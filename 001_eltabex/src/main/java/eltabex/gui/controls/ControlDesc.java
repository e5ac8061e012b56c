package eltabex.gui.controls;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.util.Util;

/** How the inputs of controls are named in the control editors. */
final class ControlDesc
{
	private ControlDesc()
	{
	}

	/** The name an input (a model object, a named signal source, a constant, ...) shows as. */
	static String getName(Object obj)
	{
		if (obj instanceof IPyroObject pobj)
		{
			return Util.getName(pobj);
		}
		if (obj instanceof INamed named)
		{
			return named.getName();
		}
		return String.valueOf(obj);
	}
}
