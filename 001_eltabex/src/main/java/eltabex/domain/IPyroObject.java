package eltabex.domain;

import java.util.Collection;

import eltabex.PyroMod;

/**
 * An object of an EltaBex model. It belongs to one {@link PyroMod} (its domain) once it is added
 * to the model, has a parent (the object that holds it) and may hold member objects. Changes are
 * reported through the domain's events.
 */
public interface IPyroObject
{
	/** The model this object is in, or null while it is not in a model. */
	PyroMod getDomain();

	/** The object holding this one, or null. */
	IPyroObject getParent();

	/** Puts this object (and its members) in the given model, under the given parent. */
	void setDomain(PyroMod domain, IPyroObject parent);

	/** The objects this one holds (empty for a leaf). */
	Collection<? extends IPyroObject> getMembers();

	/**
	 * Disabled objects are left out when the model is handed to the importer; disabled holes cut
	 * nothing.
	 */
	boolean isEnabled();

	void setEnabled(boolean enabled);

	/** Reports a change of this object, with the given event keys; false if it is in no model to report to. */
	boolean changedEvt(Object... evtKeys);

	/** True if the object has the same content as this one (the same as equals, unless overridden). */
	boolean isEquiv(Object obj);

	/** A copy of this object that is in no model. */
	Object clone();
}
