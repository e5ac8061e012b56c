package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;

import melvotra.util.CompositeTask;

/**
 * Runs its tasks, then selects the given objects; undoing undoes the tasks and brings the earlier
 * selection back.
 */
public class SelectTask extends CompositeTask<PyroMod>
{
	private final List<Object> d_newSelection;
	private List<Object> d_oldSelection;

	public SelectTask(PyroMod domain, Collection<?> objs)
	{
		super(domain);
		d_newSelection = new ArrayList<>(objs);
	}

	public SelectTask(PyroMod domain, Object obj)
	{
		this(domain, List.of(obj));
	}

	@Override
	public void run()
	{
		d_oldSelection = new ArrayList<>(d_domain.getSelectionModel().getSelection());
		super.run();
		d_domain.getSelectionModel().setSelection(d_newSelection);
	}

	@Override
	public void undo()
	{
		super.undo();
		d_domain.getSelectionModel().setSelection(d_oldSelection);
	}
}
