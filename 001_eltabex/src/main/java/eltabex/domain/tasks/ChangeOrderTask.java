/*
 * Reorders a group's members with a caller-given function and restores the earlier order on undo;
 * run snapshots the current members before calling reorder, so undo relies on run having been
 * called first.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import melvotra.util.AUndoableTask;

/** Puts the members of a group in the order a function gives from the current order; undoing restores it. */
public class ChangeOrderTask extends AUndoableTask
{
	private final Composite<IPyroObject> d_group;
	private final Function<List<IPyroObject>, Collection<? extends IPyroObject>> d_newOrder;
	private List<IPyroObject> d_oldOrder;

	@SuppressWarnings("unchecked")
	public ChangeOrderTask(Composite<?> group, Function<List<IPyroObject>, Collection<? extends IPyroObject>> newOrder)
	{
		d_group = (Composite<IPyroObject>) group;
		d_newOrder = newOrder;
	}

	@Override
	public void run()
	{
		d_oldOrder = new ArrayList<>(d_group.getMembers());
		// The function gets its own copy, so editing its argument cannot alter the saved order
		// that undo restores.
		d_group.reorder(new ArrayList<>(d_newOrder.apply(new ArrayList<>(d_oldOrder))));
	}

	@Override
	public void undo()
	{
		d_group.reorder(d_oldOrder);
	}
}
