package eltabex.domain.bridge;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * An object joining other objects of the model (a leak between two zones, a loss between two ducts). It
 * lives as long as they do: deleting one of them deletes the bridge. Its references are final fields;
 * replacing a bridged object sets the fields that held it.
 */
public abstract class ABridgeObj extends APyroObject implements IDirectDependent
{
	private static final long serialVersionUID = 1L;

	/** Adds the objects the bridge joins. */
	public abstract void getBridgedObjects(Collection<IPyroObject> objs);

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		List<IPyroObject> objs = new ArrayList<>();
		getBridgedObjects(objs);
		deps.add(DLink.STRONG, objs);
	}

	/** Only an object of the same class can take the place of a bridged one. */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		objs.removeIf(o -> o == null || o.getClass() != old.getClass());
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		List<Field> fields = getFieldsHolding(old);
		if (fields.isEmpty())
		{
			return EmptyTask.INSTANCE;
		}
		return new AReplaceRefTask<IPyroObject>(old, replacement)
		{
			@Override
			protected void set(IPyroObject obj)
			{
				for (Field f : fields)
				{
					Util.assignFinalField(ABridgeObj.this, f.getName(), obj);
				}
				changedEvt();
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		return EmptyTask.INSTANCE;
	}

	/** The instance fields of this bridge's class that hold the object. */
	private List<Field> getFieldsHolding(IPyroObject obj)
	{
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = getClass(); c != ABridgeObj.class; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				if (!Modifier.isStatic(f.getModifiers()) && IPyroObject.class.isAssignableFrom(f.getType())
						&& f.trySetAccessible())
				{
					try
					{
						if (f.get(this) == obj)
						{
							fields.add(f);
						}
					}
					catch (IllegalAccessException e)
					{
						// not readable: holds no bridged object for us
					}
				}
			}
		}
		return fields;
	}
}
