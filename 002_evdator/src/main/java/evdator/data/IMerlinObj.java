package evdator.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Predicate;

import melvotra.gui.IDomainObject;
import melvotra.util.IFilteredCollection;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

import evdator.util.MerlinUtil;

/**
 * An object of the model: it belongs to a domain (the EvdatorData it is part of), has children in the
 * model tree and reports its changes as events of the domain.
 */
public interface IMerlinObj extends IDomainObject<EvdatorData>, Serializable, Cloneable
{
	/** The children of this object in the model tree. */
	Collection<? extends IMerlinObj> getChildren();

	@Override
	EvdatorData getDomain();

	/** Joins this object and its children to the domain (leaves it if null) under the given parent. */
	void setDomain(EvdatorData domain, IMerlinObj parent);

	/** Sets the domain of this object and its children, leaving its place in the model tree as it is. */
	void setDomain(EvdatorData domain);

	/**
	 * Records a change of this object with the given event keys (a general change if none).
	 * @return false if the object has no domain to report to
	 */
	boolean changedEvt(Object... changes);

	/** Holds back the domain's notifications until the matching resumeUpdates(). */
	void pauseUpdates();

	/** @return true if this ended the last pause */
	boolean resumeUpdates();

	Object clone();

	/** The id that links this object to simulation results and to the geometry file. */
	long getResultsId();

	/** The parent of this object in the domain's hierarchy, null if none. */
	default Object getParent()
	{
		EvdatorData md = getDomain();
		return md == null ? null : md.hierarchy.getParent(this);
	}

	/** The objects of the type among the descendants of this object in the model tree. */
	default <X> IFilteredCollection<X> flatten(Class<X> type)
	{
		return flatten(type, Predicates.alwaysTrue());
	}

	default <X> IFilteredCollection<X> flatten(Class<X> type, Predicate<? super X> filter)
	{
		return theUtil.filter(MerlinUtil.flatten(getChildren()), type, filter);
	}

	/** True for a stand-in that only shows in the tree (no model data of its own). */
	default boolean isPlaceholder()
	{
		return false;
	}
}
