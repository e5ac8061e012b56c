package eltabex.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import eltabex.PyroMod;
import eltabex.domain.dependencies.SkipDep;

/**
 * The base of the model objects: holds the domain and the parent, and reports changes through the
 * domain's events. A change made while the object is in no model is not reported.
 */
public abstract class APyroObject implements IPyroObject, Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	@SkipDep
	private PyroMod d_domain;
	@SkipDep
	private IPyroObject d_parent;
	private boolean d_enabled = true;

	@Override
	public PyroMod getDomain()
	{
		return d_domain;
	}

	@Override
	public IPyroObject getParent()
	{
		return d_parent;
	}

	@Override
	public void setDomain(PyroMod domain, IPyroObject parent)
	{
		boolean changedParent = d_parent != parent;
		d_domain = domain;
		d_parent = parent;
		for (IPyroObject member : getMembers())
		{
			member.setDomain(domain, this);
		}
		if (changedParent && parent != null)
		{
			changedEvt(PyroMod.EVT_PARENT_CHANGED);
		}
	}

	@Override
	public Collection<? extends IPyroObject> getMembers()
	{
		return Collections.emptyList();
	}

	@Override
	public boolean isEnabled()
	{
		return d_enabled;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		if (d_enabled != enabled)
		{
			d_enabled = enabled;
			changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
		}
	}

	@Override
	public boolean changedEvt(Object... evtKeys)
	{
		if (d_domain == null)
		{
			return false;
		}
		d_domain.getEvents().changed(this, evtKeys);
		return true;
	}

	/** Holds back the domain's notifications until {@link #resumeUpdates()}. */
	protected void pauseUpdates()
	{
		if (d_domain != null)
		{
			d_domain.pauseUpdates();
		}
	}

	protected void resumeUpdates()
	{
		if (d_domain != null)
		{
			d_domain.resumeUpdates();
		}
	}

	@Override
	public boolean isEquiv(Object obj)
	{
		return equals(obj);
	}

	/** A shallow copy that is in no model. */
	@Override
	public Object clone()
	{
		try
		{
			APyroObject clone = (APyroObject) super.clone();
			clone.d_domain = null;
			clone.d_parent = null;
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
}
