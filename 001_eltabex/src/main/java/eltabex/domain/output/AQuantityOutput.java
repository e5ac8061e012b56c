package eltabex.domain.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.util.CompositeTask;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * An output setting of the model (one of each): the list of quantities FDS writes. A quantity whose object (a
 * species, ...) is deleted is taken off the list; one whose object is replaced takes the replacement.
 */
public abstract class AQuantityOutput extends APyroObject implements IDirectDependent
{
	private static final long serialVersionUID = 1L;

	private List<IQuantity> d_quantities;

	/** While the tasks of one replacement are built: the list the tasks built so far leave. */
	private transient List<IQuantity> d_pending;

	protected AQuantityOutput(Collection<? extends IQuantity> quantities)
	{
		d_quantities = new ArrayList<>(quantities);
	}

	/** The quantities written, in order. */
	public List<IQuantity> getQuantities()
	{
		// Read-only view; changes go through setQuantities so that an event is sent.
		return Collections.unmodifiableList(d_quantities);
	}

	public void setQuantities(Collection<? extends IQuantity> quantities)
	{
		// Copied, so later changes to the caller's collection do not reach the list.
		d_quantities = new ArrayList<>(quantities);
		changedEvt();
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		for (IQuantity q : d_quantities)
		{
			// A WEAK link: deleting the referred object clears the reference, which here takes the
			// quantity off the list.
			QuantityUtil.takeDepSnapshot(deps, DLink.WEAK, q);
		}
	}

	/** Keeps the objects each quantity of <tt>old</tt> can take instead; null (dropping the quantity) stays. */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// The Replacer may take null out. It is put back if it was there, so dropping the quantity
		// stays possible.
		boolean hadNull = objs.contains(null);
		for (IQuantity q : d_quantities)
		{
			if (QuantityUtil.isQuantityRef(old, q))
			{
				new Replacer().removeInvalidReplacements(old, objs, q);
			}
		}
		if (hadNull)
		{
			objs.add(null);
		}
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		CompositeTask<PyroMod> task = new CompositeTask<>(getDomain());
		// Several quantities may refer to old. Each task is built from the list the earlier ones
		// leave, so run in order they replace them all. Built from d_quantities instead, each task
		// would undo the ones before it.
		d_pending = new ArrayList<>(d_quantities);
		try
		{
			for (IQuantity q : d_quantities)
			{
				if (QuantityUtil.isQuantityRef(old, q))
				{
					task.addTask(replacement == null ? newReplaceTask(q, null)
							: new Replacer().taskReplaceDep(old, replacement, q));
				}
			}
		}
		finally
		{
			// Cleared even on failure, so later calls start again from the current list.
			d_pending = null;
		}
		return task;
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		return EmptyTask.INSTANCE;
	}

	/** Puts the new quantity in the place of the old (null: takes the old off the list). */
	private Task newReplaceTask(IQuantity oldQ, IQuantity newQ)
	{
		// Outside taskReplaceDep the task starts from the current list.
		List<IQuantity> before = d_pending != null ? d_pending : new ArrayList<>(d_quantities);
		List<IQuantity> after = new ArrayList<>();
		for (IQuantity q : before)
		{
			// Compared by identity: every occurrence of that very object is replaced, while equal
			// but different quantities stay.
			if (q != oldQ)
			{
				after.add(q);
			}
			else if (newQ != null)
			{
				after.add(newQ);
			}
		}
		if (d_pending != null)
		{
			d_pending = after;
		}
		return new AReplaceRefTask<List<IQuantity>>(before, after)
		{
			@Override
			protected void set(List<IQuantity> obj)
			{
				setQuantities(obj);
			}
		};
	}

	@Override
	public Object clone()
	{
		AQuantityOutput clone = (AQuantityOutput) super.clone();
		// A new list; the quantities themselves are shared with this object.
		clone.d_quantities = new ArrayList<>(d_quantities);
		return clone;
	}

	@Override
	public boolean equals(Object obj)
	{
		// The class must match exactly, so two different outputs with the same quantities are not
		// equal.
		return obj == this || obj != null && obj.getClass() == getClass()
				&& d_quantities.equals(((AQuantityOutput) obj).d_quantities);
	}

	@Override
	public int hashCode()
	{
		return d_quantities.hashCode();
	}

	private class Replacer extends QuantityReplacer
	{
		Replacer()
		{
			super(AQuantityOutput.this.getDomain());
		}

		@Override
		protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr)
		{
			return newReplaceTask(oldMsr, newMsr);
		}
	}
}
