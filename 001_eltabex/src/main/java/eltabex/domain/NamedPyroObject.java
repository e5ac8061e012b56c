package eltabex.domain;

import java.util.Objects;

/** A model object with a name; two are equal when their classes and names are. */
public abstract class NamedPyroObject extends APyroObject implements INamed
{
	private static final long serialVersionUID = 1L;

	/** Event key of a change of the name. */
	public static final Object EVT_NAME = new Object();

	private String d_name;
	/** Write the object to the FDS input even if nothing uses it. */
	private boolean d_forceWrite;

	public NamedPyroObject(String name)
	{
		d_name = name;
	}

	/** An object named later (by setName). */
	protected NamedPyroObject()
	{
	}

	@Override
	public String getName()
	{
		return d_name;
	}

	/** Renames the object, keeping the model's name registry up to date. */
	@Override
	public void setName(String name)
	{
		if (!Objects.equals(d_name, name))
		{
			if (getDomain() != null)
			{
				getDomain().getNames(this).updateRegisteredName(d_name, name);
			}
			d_name = name;
			changedEvt(EVT_NAME);
		}
	}

	public boolean isForceWrite()
	{
		return d_forceWrite;
	}

	public void setForceWrite(boolean forceWrite)
	{
		if (d_forceWrite != forceWrite)
		{
			d_forceWrite = forceWrite;
			changedEvt();
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass() && Objects.equals(d_name, ((NamedPyroObject) obj).d_name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(d_name);
	}

	@Override
	public String toString()
	{
		return d_name;
	}
}
