package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import melvotra.util.CompositeTask;

/** Takes objects out of the model, first clearing the references other objects hold to them. */
public class DeletePreserveTask extends CompositeTask<PyroMod>
{
	private final List<IPyroObject> d_objs;

	public DeletePreserveTask(List<? extends IPyroObject> objs)
	{
		super(null);
		d_objs = new ArrayList<>(objs);
	}

	@Override
	protected void queueBeginRuntimeTasks()
	{
		for (IPyroObject obj : d_objs)
		{
			if (obj.getDomain() != null)
			{
				addTask(Tasks.redirect(obj.getDomain().getDependencies(obj), obj, null));
			}
			addTask(Tasks.delete(obj));
		}
	}
}
