package eltabex.domain.tasks;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import melvotra.util.AUndoableTask;

/**
 * Inserts an object in a group at an index; undoing removes it.
 *
 * @param <T> the type of the object.
 */
public class InsertTask<T extends IPyroObject> extends AUndoableTask
{
	private final Composite<?> d_group;
	private final int d_index;
	private final T d_obj;

	public InsertTask(Composite<?> group, int index, T obj)
	{
		d_group = group;
		d_index = index;
		d_obj = obj;
	}

	@Override
	public void run()
	{
		d_group.insert(Math.min(d_index, d_group.getMembers().size()), d_obj);
	}

	@Override
	public void undo()
	{
		d_group.remove(d_obj);
	}
}
