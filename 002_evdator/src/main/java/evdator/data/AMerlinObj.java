package evdator.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import melvotra.scene3d.geom.IDisplayableGeomSrc;

import evdator.data.schematics.ISchematicObj;
import evdator.io.EvdatorOIS;

/**
 * Base of the model objects. It keeps the domain the object belongs to (not saved: the model sets it when
 * it takes the object in), reports changes as events of the domain, and keeps the domain's hierarchy, search
 * tree and schematic topology up to date as the object joins, changes and leaves.
 */
public abstract class AMerlinObj implements IMerlinObj
{
	private static final long serialVersionUID = 1L;
	private static final AtomicLong s_nextResultsId = new AtomicLong(1);

	private transient EvdatorData d_domain;
	private long d_resultsId = s_nextResultsId.getAndIncrement();

	protected AMerlinObj()
	{
	}

	@Override
	public EvdatorData getDomain()
	{
		return d_domain;
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren()
	{
		return Collections.emptyList();
	}

	@Override
	public void setDomain(EvdatorData domain, IMerlinObj parent)
	{
		if(d_domain != null)
			d_domain.hierarchy.removeFromHierarchy(this);
		setOwnDomain(domain);
		if(domain != null)
			domain.hierarchy.addToHierarchy(parent, this);
		for(IMerlinObj child : getChildren())
			child.setDomain(domain, this);
	}

	@Override
	public void setDomain(EvdatorData domain)
	{
		setOwnDomain(domain);
		for(IMerlinObj child : getChildren())
			child.setDomain(domain, this);
	}

	/** Moves this object to the domain's search tree and topology. */
	private void setOwnDomain(EvdatorData domain)
	{
		EvdatorData old = d_domain;
		if(old == domain)
			return;
		if(old != null)
		{
			if(this instanceof IDisplayableGeomSrc geom)
				old.geomLocation.remove(geom);
			if(this instanceof ISchematicObj sobj)
				old.topology.remove(sobj);
		}
		d_domain = domain;
		if(domain != null)
		{
			if(this instanceof IDisplayableGeomSrc geom)
				domain.geomLocation.add(geom);
			if(this instanceof ISchematicObj sobj)
				domain.topology.add(sobj);
		}
	}

	/** Joins a child that is not a member of a composite (e.g. a door of a room) to this object's domain. */
	protected void addChild(IMerlinObj child)
	{
		if(d_domain == null)
			return;
		child.setDomain(d_domain, this);
		announce(d_domain, child, true);
		changedEvt(EvdatorData.CHILD_ADDED);
	}

	/** Takes a child out of this object's domain. */
	protected void removeChild(IMerlinObj child)
	{
		if(d_domain == null)
			return;
		announce(d_domain, child, false);
		child.setDomain(null, null);
		changedEvt(EvdatorData.CHILD_REMOVED);
	}

	/** Reports the object and everything under it as added to (or removed from) the domain: observers of a type see its objects come and go at any depth. */
	private static void announce(EvdatorData domain, IMerlinObj obj, boolean added)
	{
		if(added)
			domain.getEvents().added(obj);
		else
			domain.getEvents().removed(obj);
		for(IMerlinObj child : obj.getChildren())
			announce(domain, child, added);
	}

	@Override
	public boolean changedEvt(Object... changes)
	{
		EvdatorData md = d_domain;
		if(md == null)
			return false;
		if(this instanceof IDisplayableGeomSrc geom)
			md.geomLocation.update(geom);
		if(this instanceof ISchematicObj sobj && Arrays.asList(changes).contains(EvdatorData.TOPOLOGY))
			md.topology.changed(sobj);
		md.getEvents().changed(this, changes);
		return true;
	}

	@Override
	public void pauseUpdates()
	{
		if(d_domain != null)
			d_domain.pauseUpdates();
	}

	@Override
	public boolean resumeUpdates()
	{
		return d_domain != null && d_domain.resumeUpdates();
	}

	@Override
	public long getResultsId()
	{
		return d_resultsId;
	}

	/** A copy outside the model (no domain) with its own results id. */
	@Override
	public Object clone()
	{
		try
		{
			AMerlinObj clone = (AMerlinObj)super.clone();
			clone.d_domain = null;
			clone.d_resultsId = s_nextResultsId.getAndIncrement();
			return clone;
		}
		catch(CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if(in instanceof EvdatorOIS ois && ois.getResetResultsIds())
			d_resultsId = s_nextResultsId.getAndIncrement();
		else
			s_nextResultsId.accumulateAndGet(d_resultsId + 1, Math::max);
	}
}
