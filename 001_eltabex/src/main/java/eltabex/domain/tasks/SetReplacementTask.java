package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.domain.IPyroObject;

import melvotra.util.AUndoableTask;

/**
 * Replaces an element of a collection an object holds (a set of surfaces, ...) by another, keeping its
 * place; a null replacement removes it. Undoing restores the collection.
 *
 * @param <T> the type of the elements.
 */
public class SetReplacementTask<T> extends AUndoableTask
{
	private final IPyroObject d_owner;
	private final Collection<T> d_coll;
	private final Object d_old;
	private final Object d_replacement;
	private List<T> d_before;

	public SetReplacementTask(IPyroObject owner, Collection<T> coll, Object old, Object replacement)
	{
		d_owner = owner;
		d_coll = coll;
		d_old = old;
		d_replacement = replacement;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run()
	{
		d_before = new ArrayList<>(d_coll);
		List<T> after = new ArrayList<>();
		for (T e : d_before)
		{
			if (e != d_old)
			{
				after.add(e);
			}
			else if (d_replacement != null && !after.contains(d_replacement))
			{
				after.add((T) d_replacement);
			}
		}
		d_coll.clear();
		d_coll.addAll(after);
		d_owner.changedEvt();
	}

	@Override
	public void undo()
	{
		d_coll.clear();
		d_coll.addAll(d_before);
		d_owner.changedEvt();
	}
}
