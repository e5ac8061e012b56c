package eltabex.domain.tasks;

import melvotra.util.AUndoableTask;

/**
 * Replaces one reference (or value) by another: running sets the replacement, undoing sets the old value
 * back. Subclasses say where the value is stored.
 *
 * @param <T> the type of the value.
 */
public abstract class AReplaceRefTask<T> extends AUndoableTask
{
	private final T d_old;
	private final T d_replacement;

	@SuppressWarnings("unchecked")
	public AReplaceRefTask(Object old, Object replacement)
	{
		d_old = (T) old;
		d_replacement = (T) replacement;
	}

	/** Stores the value. */
	protected abstract void set(T obj);

	@Override
	public void run()
	{
		set(d_replacement);
	}

	@Override
	public void undo()
	{
		set(d_old);
	}
}
