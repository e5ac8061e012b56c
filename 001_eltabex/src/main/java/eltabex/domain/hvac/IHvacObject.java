package eltabex.domain.hvac;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.tags.ITaggable;

/**
 * An HVAC component that is not placed in space (fan, filter, aircoil, leak): an FDS <tt>HVAC</tt> record whose
 * parameters it keeps by their FDS names (plus <tt>opt_*</tt> keys for the choices of the editors).
 */
public interface IHvacObject extends IPyroObject, INamed, ITaggable, ICustomFDSPropsContainer
{
	String getDesc();

	void setDesc(String desc);

	/** The value of the parameter (null if it has none). */
	Object getProp(String key);

	void setProp(String key, Object value);
}
