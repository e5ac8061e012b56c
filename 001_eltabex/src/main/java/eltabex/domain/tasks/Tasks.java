package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/** Tasks that take objects out of the model or put others in their place. */
@SuppressWarnings({ "unchecked", "rawtypes" })
public final class Tasks
{
	private Tasks()
	{
	}

	/** Takes the object out of its container; undoing puts it back in its place. */
	public static Task delete(IPyroObject obj)
	{
		return new AUndoableTask()
		{
			private IPyroObject d_parent;
			private List<IPyroObject> d_order;

			@Override
			public void run()
			{
				d_parent = obj.getParent();
				if (d_parent != null)
				{
					d_order = new ArrayList<>(d_parent.getMembers());
					ep(d_parent).remove(d_parent, obj);
				}
			}

			@Override
			public void undo()
			{
				if (d_parent != null)
				{
					ep(d_parent).add(d_parent, obj);
					ep(d_parent).reorder(d_parent, d_order);
				}
			}
		};
	}

	/** Takes the objects out of their containers. */
	public static Task delete(Collection<? extends IPyroObject> objs)
	{
		CompositeTask<PyroMod> task = new CompositeTask<>(null);
		for (IPyroObject obj : objs)
		{
			task.addTask(delete(obj));
		}
		return task;
	}

	/**
	 * Puts each of <tt>addObjs</tt> in the place of the object of <tt>delObjs</tt> at the same index.
	 *
	 * @param redirectRefs also make what referred to a replaced object refer to its replacement.
	 */
	public static Task replace(List<? extends IPyroObject> delObjs, List<? extends IPyroObject> addObjs, boolean redirectRefs)
	{
		assert delObjs.size() == addObjs.size();
		return new CompositeTask<PyroMod>(null)
		{
			@Override
			protected void queueBeginRuntimeTasks()
			{
				for (int m = 0; m < delObjs.size(); m++)
				{
					IPyroObject old = delObjs.get(m);
					if (redirectRefs && old.getDomain() != null)
					{
						addTask(redirect(old.getDomain().getDependencies(old), old, addObjs.get(m)));
					}
					addTask(replace(old, addObjs.get(m)));
				}
			}
		};
	}

	/** The tasks that make every object referring to <tt>old</tt> refer to <tt>replacement</tt> (null clears). */
	static Task redirect(DepSnapshot deps, IPyroObject old, IPyroObject replacement)
	{
		CompositeTask<PyroMod> task = new CompositeTask<>(null);
		for (Dependency dep : deps.getDependents(old))
		{
			Task t = DepUtil.getReplacementTask(deps, dep.source, old, replacement);
			if (t != EmptyTask.INSTANCE)
			{
				task.addTask(t);
			}
		}
		return task;
	}

	/** Puts <tt>replacement</tt> in the place of <tt>old</tt> in its container. */
	private static Task replace(IPyroObject old, IPyroObject replacement)
	{
		return new AUndoableTask()
		{
			private IPyroObject d_parent;
			private List<IPyroObject> d_order;

			@Override
			public void run()
			{
				d_parent = old.getParent();
				if (d_parent != null)
				{
					d_order = new ArrayList<>(d_parent.getMembers());
					List<IPyroObject> order = new ArrayList<>(d_order);
					for (int m = 0; m < order.size(); m++)
					{
						if (order.get(m) == old)
						{
							order.set(m, replacement);
						}
					}
					ep(d_parent).remove(d_parent, old);
					ep(d_parent).add(d_parent, replacement);
					ep(d_parent).reorder(d_parent, order);
				}
			}

			@Override
			public void undo()
			{
				if (d_parent != null)
				{
					ep(d_parent).remove(d_parent, replacement);
					ep(d_parent).add(d_parent, old);
					ep(d_parent).reorder(d_parent, d_order);
				}
			}
		};
	}

	static TVEntryPoint ep(Object obj)
	{
		return TVEntryPoints.ep(obj);
	}
}
