package eltabex.domain.dependencies;

import eltabex.domain.IPyroObject;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

/** Helpers for redirecting dependencies. */
public final class DepUtil
{
	private DepUtil()
	{
	}

	/**
	 * The task that makes the dependent refer to <tt>replacement</tt> instead of <tt>old</tt>; nothing if the
	 * dependent cannot take the replacement there.
	 */
	public static Task getReplacementTask(DepSnapshot deps, Object source, IPyroObject old, IPyroObject replacement)
	{
		if (!(source instanceof IDirectDependent dependent))
		{
			return EmptyTask.INSTANCE;
		}
		java.util.Set<IPyroObject> valid = new melvotra.util.LinkedIdentityHashSet<>();
		valid.add(replacement);
		dependent.removeInvalidReplacements(old, valid);
		if (!valid.contains(replacement))
		{
			return EmptyTask.INSTANCE;
		}
		return dependent.taskReplaceDep(old, replacement);
	}
}
