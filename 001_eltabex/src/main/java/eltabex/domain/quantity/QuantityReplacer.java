package eltabex.domain.quantity;

import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * Replaces an object a quantity is taken of (e.g. the species of a volume fraction) by another, for an
 * object that measures the quantity. Subclasses say how the new quantity is stored and which they accept.
 */
public abstract class QuantityReplacer
{
	private final PyroMod d_domain;

	/** @param domain the model of the object measuring, or null. */
	public QuantityReplacer(PyroMod domain)
	{
		d_domain = domain;
	}

	/** True if the measuring object can take <tt>repl</tt> instead of <tt>old</tt>. */
	protected boolean canReplaceQuant(IQuantity old, IQuantity repl)
	{
		return true;
	}

	/** A task storing the new quantity. */
	protected abstract Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr);

	/**
	 * Removes from <tt>objs</tt> the objects that cannot replace <tt>old</tt> in the quantity: those not of the
	 * type the quantity takes there, of another model, or giving a quantity the measuring object refuses. A
	 * quantity cannot lose an object (null is removed).
	 */
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs, IQuantity quantity)
	{
		if (!QuantityUtil.isQuantityRef(old, quantity))
		{
			return;
		}
		ObjectQuantity oq = (ObjectQuantity) quantity;
		objs.removeIf(repl -> repl == null || !isValid(oq, old, repl));
	}

	/** The task taking <tt>replacement</tt> instead of <tt>old</tt> in the quantity. */
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement, IQuantity quantity)
	{
		if (replacement == null || !QuantityUtil.isQuantityRef(old, quantity))
		{
			return EmptyTask.INSTANCE;
		}
		return taskReplaceQuant(quantity, ((ObjectQuantity) quantity).replaceArg(old, replacement));
	}

	private boolean isValid(ObjectQuantity oq, IPyroObject old, IPyroObject repl)
	{
		Quantity q = oq.get();
		for (int m = 0; m < q.getNumArgs(); m++)
		{
			if (oq.getArg(m) == old)
			{
				if (!q.requiredTypes[m].isInstance(repl)
						|| d_domain != null && repl.getDomain() != null && repl.getDomain() != d_domain)
				{
					return false;
				}
			}
		}
		return canReplaceQuant(oq, oq.replaceArg(old, repl));
	}
}
