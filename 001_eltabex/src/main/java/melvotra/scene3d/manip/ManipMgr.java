package melvotra.scene3d.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Point3d;

import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * Shows the handles of the selected objects and runs the manipulation of one: begin on a handle, modify to
 * points, end committing or cancelling. While an object is manipulated its display is taken out of the scene
 * and its changed geometry shows with the handles.
 */
public class ManipMgr implements IEventObserver
{
	/** the type of the handle displays: filtering it out hides the handles */
	public static final Class<HandleGroup> FILTER_TYPE = HandleGroup.class;
	/** point size of handles, pixels */
	public static final TypedProp<Integer> PREF_HANDLE_SIZE = new TypedProp<>("manip.handleSize", 8);

	/** What the manager needs from the application. */
	public interface IAppHook
	{
		/** Makes the object pickable. */
		void addSearch(IDisplayableGeomSrc obj);

		void removeSearch(IDisplayableGeomSrc obj);

		<T> Set<T> getSelected(Class<T> type);

		/** @return true if the events reset the model */
		boolean isResetEvent(Events events);

		<T> boolean isSelectionEvent(IEventRecord<T> events);

		/** Updates the handles' visibility if the events change what is shown. */
		void updateVisibilityIfNeeded(Events events, IDisplayMgr<HandleGroup> handleDispMgr);
	}

	private final TeciProps d_prefs;
	private final IDisplayMgr<Object> d_dispMgr;
	private final IDisplayMgr<HandleGroup> d_handleDispMgr;
	private final IAppHook d_hook;
	private final List<IManipListener> d_listeners = new CopyOnWriteArrayList<>();
	private final List<HandleGroup> d_groups = new ArrayList<>();
	// the manipulation in progress
	private HandleGroup d_group;
	private IHandle d_handle;
	private ISnapConstraint d_constraint;
	private Point3d d_begin, d_last;
	private IGeomNode d_newNode;

	public ManipMgr(Events events, TeciProps prefs, IDisplayMgr<Object> dispMgr, IDisplayMgr<HandleGroup> handleDispMgr, IAppHook hook)
	{
		d_prefs = prefs;
		d_dispMgr = dispMgr;
		d_handleDispMgr = handleDispMgr;
		d_hook = hook;
		events.addObserver(this);
	}

	public void addListener(IManipListener listener)
	{
		d_listeners.add(listener);
	}

	private void fire(ManipEvent evt)
	{
		for (IManipListener l : d_listeners)
			l.manipChanged(evt);
	}

	@Override
	public void update(Events events)
	{
		if (d_hook.isResetEvent(events))
		{
			end(false);
			rebuildHandles();
		}
		else
		{
			IEventRecord<Object> rec = events.getEvents(Object.class);
			boolean ownerChanged = false;
			for (HandleGroup g : d_groups)
				ownerChanged |= rec.getChangedObjs().contains(g.owner) || rec.getRemovedObjs().contains(g.owner);
			if (d_hook.isSelectionEvent(rec) || ownerChanged)
			{
				if (d_group != null && !d_hook.getSelected(Object.class).contains(d_group.owner))
					end(false);
				if (d_group == null)
					rebuildHandles();
			}
		}
		d_hook.updateVisibilityIfNeeded(events, d_handleDispMgr);
	}

	private double handleSize()
	{
		return d_prefs.get(PREF_HANDLE_SIZE);
	}

	private void setGroups(List<HandleGroup> groups)
	{
		d_handleDispMgr.removeDisplays(d_groups);
		d_groups.forEach(d_hook::removeSearch);
		d_groups.clear();
		d_groups.addAll(groups);
		d_handleDispMgr.addDisplays(d_groups);
		d_groups.forEach(d_hook::addSearch);
	}

	/** Shows the handles of the selected objects. */
	private void rebuildHandles()
	{
		List<HandleGroup> groups = new ArrayList<>();
		for (IMutableGeomSrc obj : d_hook.getSelected(IMutableGeomSrc.class))
		{
			List<IHandle> handles = new ArrayList<>();
			obj.getGeom().generateManipHandles(handles::add);
			if (!handles.isEmpty())
				groups.add(new HandleGroup(obj, handles, null, handleSize()));
		}
		setGroups(groups);
	}

	/** @return the handles shown */
	public Collection<IHandle> getHandles()
	{
		List<IHandle> all = new ArrayList<>();
		d_groups.forEach(g -> all.addAll(g.getHandles()));
		return all;
	}

	/** Starts manipulating the object of a shown handle by dragging the handle from loc. */
	public void begin(IHandle handle, Point3d loc)
	{
		end(false);
		for (HandleGroup g : d_groups)
			if (g.getHandles().contains(handle))
				d_group = g;
		if (d_group == null)
			return;
		d_handle = handle;
		d_constraint = handle.getConstraint(loc);
		handle.begin(loc, d_constraint);
		d_begin = new Point3d(loc);
		d_last = null;
		d_newNode = null;
		d_dispMgr.removeFromScene(Collections.singleton(d_group.owner));
		fire(new ManipEvent(ManipEvent.Type.MANIP_STARTED, false, null));
	}

	private static IGeomNode toNode(Object geom)
	{
		return geom instanceof IGeomNode n ? n : geom instanceof IGeom g ? GeomNodeUtil.newNode(g) : null;
	}

	/** Drags the handle to p; the object's changed geometry shows with its handles. */
	public void modify(Point3d p) throws ManipException
	{
		if (d_handle == null)
			return;
		IGeomNode node = toNode(d_handle.modify(p));
		if (node == null)
			return;
		d_newNode = node;
		d_last = new Point3d(p);
		List<HandleGroup> groups = new ArrayList<>(d_groups);
		HandleGroup shown = new HandleGroup(d_group.owner, d_group.getHandles(), node, handleSize());
		groups.set(groups.indexOf(d_group), shown);
		setGroups(groups);
		d_group = shown;
		fire(new ManipEvent(ManipEvent.Type.HANDLES_MODIFIED, false, node));
	}

	/** Ends the manipulation; listeners get the changed geometry to keep if committed. */
	public void end(boolean commit)
	{
		if (d_handle == null)
			return;
		IGeomNode node = toNode(d_handle.end());
		boolean committed = commit && d_newNode != null && node != null;
		Object owner = d_group.owner;
		d_handle = null;
		d_constraint = null;
		d_dispMgr.addToScene(Collections.singleton(owner));
		fire(new ManipEvent(ManipEvent.Type.MANIP_ENDED, committed, committed ? node : null));
		d_group = null;
		d_begin = d_last = null;
		d_newNode = null;
		rebuildHandles();
	}

	public boolean isManipulating()
	{
		return d_handle != null;
	}

	/** @return true if obj is the object manipulated */
	public boolean isManipulating(Object obj)
	{
		return d_handle != null && d_group.owner == obj;
	}

	/** @return the object manipulated, null if none */
	public IMutableGeomSrc getCurrentManipObj()
	{
		return d_group == null ? null : (IMutableGeomSrc)d_group.owner;
	}

	/** @return the handles of the object manipulated, empty if none */
	public Collection<IHandle> getCurrentHandles()
	{
		return d_group == null ? Collections.emptyList() : d_group.getHandles();
	}

	public Point3d getManipBegin()
	{
		return d_begin;
	}

	/** @return the last point the handle was dragged to, null if not yet dragged */
	public Point3d getManipLast()
	{
		return d_last;
	}

	/** @return what the dragged handle is kept on, null for nothing */
	public ISnapConstraint getManipConstraint()
	{
		return d_constraint;
	}

	/** @return true if the handle was dragged */
	public boolean isModified()
	{
		return d_newNode != null;
	}

	/** @return the handle dragged, null if none */
	public IHandle getCurrentHandle()
	{
		return d_handle;
	}
}
