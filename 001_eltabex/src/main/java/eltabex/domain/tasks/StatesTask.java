package eltabex.domain.tasks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.signals.IOutPin;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;

/**
 * Makes undoable a task that cannot undo itself (one that runs once, e.g. an editor saving its fields into
 * the object it edits): the states of the model's objects are kept before it runs; undo puts back the states
 * that the objects it changed had before, redo those they had after. The state of an object is the value of
 * its fields (of a group: also its members), the model objects it refers to (and their output pins) kept as they are.
 */
public class StatesTask implements Task
{
	private final PyroMod d_domain;
	private final Task d_task;
	/** The model objects the states refer to, by their index. */
	private final List<Object> d_refs = new ArrayList<>();
	private final Map<Object, Integer> d_refIxs = new IdentityHashMap<>();
	/** The objects the task changed, with their states before (index 0) and after (1); null before it ran. */
	private Map<IPyroObject, byte[][]> d_changes;

	public StatesTask(PyroMod domain, Task task)
	{
		d_domain = domain;
		d_task = task;
	}

	@Override
	public void run()
	{
		// A second run is a redo: the task does not run again; the changed objects get back their
		// states from after its first run.
		if (d_changes != null)
		{
			restore(1);
			return;
		}
		// The states of every object in the model are kept, because the task may change any of
		// them, not only the object it edits.
		Map<IPyroObject, byte[]> before = new LinkedHashMap<>();
		for (IPyroObject obj : Hierarchy.flatten(d_domain.getMembers(), IPyroObject.class))
		{
			before.put(obj, state(obj));
		}
		d_task.run();
		// This is set only after the task returned, so a task that throws leaves it null and the
		// next run starts over.
		d_changes = new LinkedHashMap<>();
		before.forEach((obj, state) -> {
			byte[] after = state(obj);
			// A state that could not be written counts as changed, which makes canUndo false.
			if (state == null || !Arrays.equals(state, after))
			{
				d_changes.put(obj, new byte[][] { state, after });
			}
		});
	}

	@Override
	public void undo()
	{
		restore(0);
	}

	@Override
	public boolean canUndo()
	{
		// Before the first run the task is taken as undoable; after it, only if both states of
		// every changed object could be written.
		return d_changes == null || d_changes.values().stream().allMatch(s -> s[0] != null && s[1] != null);
	}

	@Override
	public int getEst()
	{
		return d_task.getEst();
	}

	@Override
	public boolean isMajor()
	{
		return d_task.isMajor();
	}

	/** Gives the changed objects their states before (0) or after (1) the task. */
	private void restore(int when)
	{
		d_changes.forEach((obj, states) -> {
			try (ObjectInputStream in = new StateInputStream(new ByteArrayInputStream(states[when])))
			{
				// The members are copied before the fields are set, so follow can compare the old
				// members with the new.
				List<IPyroObject> members = new ArrayList<>(obj.getMembers());
				// The values are in the order that fields gives for the object's class; state and
				// restore both rely on that order being the same.
				Object[] values = (Object[]) in.readObject();
				List<Field> fields = fields(obj);
				for (int m = 0; m < fields.size(); m++)
				{
					fields.get(m).set(obj, values[m]);
				}
				follow(obj, members);
				obj.changedEvt();
			}
			catch (IOException | ClassNotFoundException | IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		});
	}

	/** Takes the members the object gained into the model, and out those it lost, as a group's add and remove do. */
	private void follow(IPyroObject obj, List<IPyroObject> oldMembers)
	{
		LinkedIdentityHashSet<IPyroObject> members = new LinkedIdentityHashSet<>(obj.getMembers());
		LinkedIdentityHashSet<IPyroObject> old = new LinkedIdentityHashSet<>(oldMembers);
		for (IPyroObject member : oldMembers)
		{
			// A member that now has another parent has moved to another group and keeps its place
			// there.
			if (!members.contains(member) && member.getParent() == obj)
			{
				member.setDomain(null, null);
				d_domain.getEvents().removed(member);
			}
		}
		for (IPyroObject member : members)
		{
			if (!old.contains(member))
			{
				// A gained member takes the group's model and the group as its parent, as if it
				// were added to the group.
				member.setDomain(obj.getDomain(), obj);
				d_domain.getEvents().added(member);
			}
		}
	}

	/** The values of the object's fields, written; null if they cannot be. */
	private byte[] state(IPyroObject obj)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new StateOutputStream(bytes))
		{
			List<Field> fields = fields(obj);
			Object[] values = new Object[fields.size()];
			for (int m = 0; m < values.length; m++)
			{
				values[m] = fields.get(m).get(obj);
			}
			out.writeObject(values);
		}
		catch (IOException | IllegalAccessException e)
		{
			// Null marks the state as unusable; the object then counts as changed and the task as
			// not undoable.
			return null;
		}
		return bytes.toByteArray();
	}

	/**
	 * The fields holding the object's state: those it serializes, and a group's members; not its model and
	 * parent (its place in the model follows its group's members).
	 */
	private static List<Field> fields(IPyroObject obj)
	{
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = obj.getClass(); c != Object.class; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				int mod = f.getModifiers();
				// A group's members are transient but still part of its state.
				boolean members = c == Composite.class && f.getName().equals("d_members");
				// Of the fields of the base class, only d_enabled is kept; the others place the
				// object in the model.
				boolean place = c == APyroObject.class && !f.getName().equals("d_enabled");
				if (!Modifier.isStatic(mod) && (!Modifier.isTransient(mod) || members) && !place)
				{
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	/** A model object a state refers to. */
	private record Ref(int index) implements Serializable
	{
	}

	private final class StateOutputStream extends ObjectOutputStream
	{
		StateOutputStream(OutputStream out) throws IOException
		{
			super(out);
			enableReplaceObject(true);
		}

		@Override
		protected Object replaceObject(Object obj)
		{
			// Model objects, the model and the output pins of model objects are written as
			// references, so a restore puts back the same instances rather than copies of them.
			if (obj instanceof IPyroObject || obj instanceof PyroMod || obj instanceof IOutPin pin && pin.getAttachedSource() instanceof IPyroObject)
			{
				// The indexes are shared by all states of this task, so a reference keeps its
				// meaning in the states before and after.
				return new Ref(d_refIxs.computeIfAbsent(obj, o -> {
					d_refs.add(o);
					return d_refs.size() - 1;
				}));
			}
			return obj;
		}
	}

	private final class StateInputStream extends ObjectInputStream
	{
		StateInputStream(InputStream in) throws IOException
		{
			super(in);
			enableResolveObject(true);
		}

		@Override
		protected Object resolveObject(Object obj)
		{
			return obj instanceof Ref ref ? d_refs.get(ref.index()) : obj;
		}
	}
}
