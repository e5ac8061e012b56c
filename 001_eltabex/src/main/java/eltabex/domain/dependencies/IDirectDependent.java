package eltabex.domain.dependencies;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;

import melvotra.util.Task;

/**
 * An object that refers directly to other objects of the model (its dependencies): it lists them, is
 * told when one of them changes, and can redirect its references to another object.
 */
public interface IDirectDependent
{
	/** Adds every object this one refers to, with the kind of link, to <tt>deps</tt>. */
	void takeDepSnapshot(DepList deps);

	/** Removes from <tt>objs</tt> the objects that could not replace <tt>old</tt> here (null stays if allowed). */
	<T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs);

	/** A task that replaces each reference to <tt>old</tt> by <tt>replacement</tt> (null clears it). */
	Task taskReplaceDep(IPyroObject old, IPyroObject replacement);

	/** A task that brings this object up to date after <tt>dep</tt> changed (the event keys in <tt>changes</tt>). */
	Task taskUpdateDep(IPyroObject dep, Collection<Object> changes);
}
