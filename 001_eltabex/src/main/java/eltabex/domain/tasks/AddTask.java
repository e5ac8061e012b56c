package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import melvotra.util.AUndoableTask;

/**
 * Adds objects to a container of the model (a group, a view, ...) through the container's tree entry
 * point; undoing removes them again.
 *
 * @param <T> the type of the objects added.
 */
public class AddTask<T extends eltabex.domain.IPyroObject> extends AUndoableTask
{
	private final Object d_container;
	private final List<T> d_objs;

	public AddTask(Object container, Collection<? extends T> objs)
	{
		d_container = container;
		d_objs = new ArrayList<>(objs);
	}

	public AddTask(Object container, T obj)
	{
		this(container, List.of(obj));
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void run()
	{
		if (!d_objs.isEmpty())
		{
			((TVEntryPoint) TVEntryPoints.ep(d_container)).addAll(d_container, d_objs);
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void undo()
	{
		if (!d_objs.isEmpty())
		{
			((TVEntryPoint) TVEntryPoints.ep(d_container)).removeAll(d_container, d_objs);
		}
	}
}
