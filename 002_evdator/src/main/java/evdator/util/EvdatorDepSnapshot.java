package evdator.util;

import java.util.Collection;

import melvotra.dependencies.DepSnapshot;

/**
 * The dependency snapshot of an evdator model (see {@link evdator.data.EvdatorData#takeDependencySnapshot}).
 */
public class EvdatorDepSnapshot extends DepSnapshot
{
	/** A snapshot of the links to any object. */
	public EvdatorDepSnapshot()
	{
		super();
	}

	/** A snapshot of the links to the given objects only (any object if empty). */
	public EvdatorDepSnapshot(Collection<?> interestingTargets)
	{
		// The targets go to DepSnapshot unchanged; this class adds no behavior.
		super(interestingTargets);
	}
}
