package eltabex.domain.hvac;

import java.awt.Color;
import java.util.Collection;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.Task;

/**
 * A node of the HVAC network (FDS <tt>HVAC</tt> with <tt>TYPE_ID='NODE'</tt>), where ducts join. It sits at a
 * point (<tt>XYZ</tt>) inside the domain, or on a vent (<tt>VENT_ID</tt>) where the network meets the domain, or
 * outside (<tt>AMBIENT</tt>); a node on a vent or outside ends one duct. It may hold a filter
 * (<tt>FILTER_ID</tt>).
 */
public class HvacNode extends AHvacGeomComponent
{
	private static final long serialVersionUID = 1L;

	static
	{
		TVEntryPoint.registerReferencedUpdateTypes(Vent.class);
	}

	private static final Color NODE_COLOR = new Color(0xFFA500).darker();

	/** The point of the node when it is not on a vent (m). */
	private Point3d d_location;

	public HvacNode(String id)
	{
		this(id, new Point3d());
	}

	public HvacNode(String id, Point3d location)
	{
		super(id);
		d_location = new Point3d(location);
		setProp("TYPE_ID", "NODE");
		setProp("VENT_ID", null);
		setProp("FILTER_ID", null);
		setProp("AMBIENT", false);
	}

	/** Where the node is: the center of its vent, or its point. */
	public Point3d getLocation()
	{
		Vent vent = getVent();
		if (vent != null)
		{
			AABox bounds = vent.getBounds();
			if (bounds != null && bounds.isValid())
			{
				return bounds.getCenter();
			}
		}
		return new Point3d(d_location);
	}

	public void setLocation(Point3d location)
	{
		d_location = new Point3d(location);
		changedEvt();
	}

	/** The vent the node is on, or null. */
	public Vent getVent()
	{
		return (Vent) getProp("VENT_ID");
	}

	/** Puts the node on the vent; with null the node stays where the vent was. */
	public void setVent(Vent vent)
	{
		pauseUpdates();
		d_location = getLocation();
		setProp("VENT_ID", vent);
		resumeUpdates();
	}

	/** True if the node is outside the domain (the ambient air). */
	public boolean isAmbient()
	{
		return Boolean.TRUE.equals(getProp("AMBIENT"));
	}

	public void setAmbient(boolean ambient)
	{
		setProp("AMBIENT", ambient);
	}

	/** The filter in the node, or null. */
	public HvacFilter getFilter()
	{
		return (HvacFilter) getProp("FILTER_ID");
	}

	public void setFilter(HvacFilter filter)
	{
		setProp("FILTER_ID", filter);
	}

	/**
	 * How many more ducts can end at the node, given the number that do: one in all at a node on a vent or
	 * outside, any number at a node inside the domain.
	 */
	public int getOpenDuctCount(int numDucts)
	{
		if (getVent() != null || isAmbient())
		{
			return Math.max(0, 1 - numDucts);
		}
		return Integer.MAX_VALUE - numDucts;
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(new Point(getLocation()));
	}

	/** Moves the node to the point of the geometry. */
	@Override
	public void setGeom(IGeomNode geom)
	{
		IGeom g = geom.flatten().getLocalGeom();
		if (g instanceof Point p)
		{
			setLocation(p.loc);
		}
		else
		{
			AABox bounds = g.getBoundingBox(new AABox());
			if (bounds.isValid())
			{
				setLocation(bounds.getCenter());
			}
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return new DisplayGeom(getGeom(), new IPrimProps.Vertex(NODE_COLOR, 8.0));
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		super.takeDepSnapshot(deps);
		addDep(deps, "VENT_ID");
		addDep(deps, "FILTER_ID");
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		super.removeInvalidReplacements(old, objs);
		if (old instanceof Vent)
		{
			Util.keepIfNullOr(objs, Vent.class);
		}
		else if (old instanceof HvacFilter)
		{
			Util.keepIfNullOr(objs, HvacFilter.class);
		}
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		if (old instanceof Vent && old == getVent())
		{
			return new AReplaceRefTask<Vent>(old, replacement)
			{
				@Override
				protected void set(Vent obj)
				{
					setVent(obj);
				}
			};
		}
		return super.taskReplaceDep(old, replacement);
	}

	/** A node on a vent moves with the vent. */
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		if (dep instanceof Vent && dep == getVent())
		{
			return GeomUtil.taskChanged(this);
		}
		return super.taskUpdateDep(dep, changes);
	}

	@Override
	public Object clone()
	{
		HvacNode clone = (HvacNode) super.clone();
		clone.d_location = new Point3d(d_location);
		return clone;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || super.equals(obj) && obj instanceof HvacNode node && d_location.equals(node.d_location);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
