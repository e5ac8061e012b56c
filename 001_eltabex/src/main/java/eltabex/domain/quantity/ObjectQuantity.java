package eltabex.domain.quantity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/** A quantity together with the model objects it is taken of (e.g. the species of a volume fraction). Immutable. */
public final class ObjectQuantity implements IQuantity, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Quantity d_quantity;
	private final IPyroObject[] d_args;

	ObjectQuantity(Quantity quantity, IPyroObject[] args)
	{
		if (args.length == 0 || args.length != quantity.getNumArgs())
		{
			throw new IllegalArgumentException(quantity.name + " takes " + quantity.getNumArgs() + " objects");
		}
		for (int m = 0; m < args.length; m++)
		{
			if (!quantity.requiredTypes[m].isInstance(args[m]))
			{
				throw new IllegalArgumentException(quantity.name + " takes a " + quantity.requiredTypes[m].getSimpleName());
			}
		}
		d_quantity = quantity;
		d_args = args.clone();
	}

	@Override
	public Quantity get()
	{
		return d_quantity;
	}

	/** The objects the quantity is taken of, in the order of {@link Quantity#requiredTypes}. */
	public IPyroObject[] getArgs()
	{
		return d_args.clone();
	}

	public IPyroObject getArg(int index)
	{
		return d_args[index];
	}

	/** The same quantity with <tt>replacement</tt> in the places of <tt>old</tt> (the same object). */
	public ObjectQuantity replaceArg(IPyroObject old, IPyroObject replacement)
	{
		IPyroObject[] args = d_args.clone();
		for (int m = 0; m < args.length; m++)
		{
			if (args[m] == old)
			{
				args[m] = replacement;
			}
		}
		return new ObjectQuantity(d_quantity, args);
	}

	@Override
	public String getDescription()
	{
		StringBuilder sb = new StringBuilder(d_quantity.name).append(" (");
		for (int m = 0; m < d_args.length; m++)
		{
			sb.append(m > 0 ? ", " : "").append(d_args[m] instanceof INamed n ? n.getName() : String.valueOf(d_args[m]));
		}
		return sb.append(')').toString();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ObjectQuantity oq && oq.d_quantity == d_quantity && Arrays.equals(oq.d_args, d_args);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_quantity.name, Arrays.hashCode(d_args));
	}

	@Override
	public String toString()
	{
		return getDescription();
	}
}
