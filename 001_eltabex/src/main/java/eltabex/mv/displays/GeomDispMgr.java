package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;

import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Keeps the displays of the objects of a type in a scene: one geometry display for each display source of an
 * object (the object itself, or the parts it shows as). Displays show what the sources give with the view's display
 * properties, are hidden while the object or a source is invisible or filtered out, and are marked while the object
 * or a group holding it is selected.
 *
 * @param <T> the type of the objects.
 */
public class GeomDispMgr<T> implements IDisplayMgr<T>
{
	private final DisplayManager d_owner;
	private final Class<T> d_type;
	private final Predicate<? super T> d_accept;
	private final ModelScene d_scene;
	private final Function<? super T, ? extends List<? extends IDisplayableGeomSrc>> d_sources;
	private final Map<T, List<GeomDisplay>> d_displays = new LinkedIdentityHashMap<>();
	/** Sources shown instead of the objects' own while the displays are built from the model's rasterization. */
	private Function<? super T, ? extends List<? extends IDisplayableGeomSrc>> d_rasterSources;
	private boolean d_useRaster;

	/**
	 * @param accept which objects of the type are managed.
	 * @param sources what each object shows as.
	 */
	public GeomDispMgr(DisplayManager owner, Class<T> type, Predicate<? super T> accept, ModelScene scene,
			Function<? super T, ? extends List<? extends IDisplayableGeomSrc>> sources)
	{
		d_owner = owner;
		d_type = type;
		d_accept = accept;
		d_scene = scene;
		d_sources = sources;
	}

	public Class<T> getType()
	{
		return d_type;
	}

	/** True if the object is one this manager shows. */
	public boolean isManaged(Object obj)
	{
		return d_type.isInstance(obj) && d_accept.test(d_type.cast(obj));
	}

	public ModelScene getScene()
	{
		return d_scene;
	}

	/** The objects shown. */
	public Collection<T> getObjs()
	{
		return new ArrayList<>(d_displays.keySet());
	}

	/** The displays of the object, empty if it is not shown. */
	public List<GeomDisplay> getDisplays(Object obj)
	{
		List<GeomDisplay> disps = d_displays.get(obj);
		return disps == null ? List.of() : disps;
	}

	/** Sets the sources shown while the displays are built from a rasterization (null for none). */
	void setRasterSources(Function<? super T, ? extends List<? extends IDisplayableGeomSrc>> rasterSources)
	{
		d_rasterSources = rasterSources;
	}

	/**
	 * Builds the displays from the rasterization of the objects (where the model gives one) or from their
	 * geometry.
	 *
	 * @param update rebuild the displays now.
	 */
	public void setSearchTreeEnabled(boolean enabled, boolean update)
	{
		d_useRaster = enabled && d_rasterSources != null;
		if (update)
		{
			updateAll();
		}
	}

	private List<? extends IDisplayableGeomSrc> getSources(T obj)
	{
		return d_useRaster ? d_rasterSources.apply(obj) : d_sources.apply(obj);
	}

	private INativeDisplayProps getProps()
	{
		return d_owner.getDrawProps();
	}

	/** True if the object shows: visible, not filtered out, and in no hidden group. */
	protected boolean isVisible(T obj, IDisplayableGeomSrc src)
	{
		DisplayFilter filter = d_owner.d_dispFilter;
		if (!src.isVisible() || filter.filter(obj) || filter.filter(src))
		{
			return false;
		}
		if (obj instanceof IDisplayableGeomSrc own && own != src && !own.isVisible())
		{
			return false;
		}
		return true;
	}

	/** True if the object, or a group holding it, is selected. */
	protected boolean isSelected(T obj)
	{
		PyroMod mediator = d_owner.getMediator();
		Object o = obj;
		while (o != null)
		{
			if (mediator.getSelectionModel().isSelected(o))
			{
				return true;
			}
			o = o instanceof IPyroObject p ? p.getParent() : null;
		}
		return false;
	}

	private List<GeomDisplay> createDisplays(T obj)
	{
		List<GeomDisplay> disps = new ArrayList<>();
		for (IDisplayableGeomSrc src : getSources(obj))
		{
			GeomDisplay disp = new GeomDisplay(getProps(), src);
			disp.setVisible(isVisible(obj, src));
			disp.setSelected(isSelected(obj));
			disps.add(disp);
		}
		return disps;
	}

	@Override
	public void addDisplays(Collection<? extends T> objs)
	{
		for (T obj : objs)
		{
			if (!isManaged(obj) || d_displays.containsKey(obj))
			{
				continue;
			}
			List<GeomDisplay> disps = createDisplays(obj);
			d_displays.put(obj, disps);
			d_scene.addObjects(disps);
		}
	}

	@Override
	public void removeDisplays(Collection<? extends T> objs)
	{
		for (T obj : objs)
		{
			List<GeomDisplay> disps = d_displays.remove(obj);
			if (disps != null)
			{
				d_scene.removeObjects(disps);
			}
		}
	}

	@Override
	public void updateDisplays(Collection<? extends T> objs)
	{
		for (T obj : objs)
		{
			List<GeomDisplay> old = d_displays.get(obj);
			if (old == null)
			{
				continue;
			}
			List<GeomDisplay> disps = createDisplays(obj);
			d_scene.removeObjects(old);
			d_displays.put(obj, disps);
			d_scene.addObjects(disps);
		}
	}

	/** Rebuilds all displays. */
	public void updateAll()
	{
		updateDisplays(getObjs());
	}

	@Override
	public void removeFromScene(Collection<? extends T> objs)
	{
		for (T obj : objs)
		{
			d_scene.removeObjects(getDisplays(obj));
		}
	}

	@Override
	public void addToScene(Collection<? extends T> objs)
	{
		for (T obj : objs)
		{
			d_scene.addObjects(getDisplays(obj));
		}
	}

	@Override
	public void updateVisibility(Collection<? extends T> objs)
	{
		for (T obj : objs)
		{
			List<GeomDisplay> disps = getDisplays(obj);
			List<? extends IDisplayableGeomSrc> srcs = disps.stream().map(GeomDisplay::getSource).toList();
			for (int m = 0; m < disps.size(); m++)
			{
				disps.get(m).setVisible(isVisible(obj, srcs.get(m)));
			}
		}
	}

	/** Marks the displays of the objects as their selection says. */
	public void updateSelection(Collection<? extends T> objs)
	{
		for (T obj : objs)
		{
			boolean sel = isSelected(obj);
			for (GeomDisplay disp : getDisplays(obj))
			{
				disp.setSelected(sel);
			}
		}
	}

	@Override
	public void removeAll()
	{
		removeDisplays(getObjs());
	}

	/** Shows the objects of the model this manager shows. */
	public void addAll(PyroMod mediator)
	{
		addDisplays(Hierarchy.flatten(mediator.getMembers(), d_type));
	}

	/**
	 * Brings the displays up to date with the events: objects added or removed (with all they hold), objects
	 * changed (rebuilt; only marked or shown/hidden for selection and visibility changes, which apply to all
	 * they hold), filters changed (all shown or hidden again).
	 */
	public void processEvents(Events events)
	{
		IEventRecord<Object> all = events.getEvents(Object.class);
		removeDisplays(Hierarchy.flatten(all.getRemovedObjs(), d_type));
		List<T> added = new ArrayList<>();
		for (T obj : Hierarchy.flatten(all.getAddedObjs(), d_type))
		{
			if (!(obj instanceof IPyroObject p) || p.getDomain() == d_owner.getMediator())
			{
				added.add(obj);
			}
		}
		addDisplays(added);
		Set<Object> selChanged = all.getChangedObjs(PyroMod.EVT_SEL);
		Set<Object> visChanged = all.getChangedObjs(PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_PARENT_CHANGED);
		Set<Object> changed = new LinkedIdentityHashSet<>(all.getChangedNotOfType(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED,
				PyroMod.EVT_PARENT_CHANGED, PyroMod.EVT_CHILDREN_ADDED, PyroMod.EVT_CHILDREN_REMOVED));
		changed.removeIf(o -> !d_type.isInstance(o));
		updateDisplays(Hierarchy.flatten(changed, d_type));
		updateSelection(Hierarchy.flatten(selChanged, d_type));
		if (!events.getEvents(DisplayFilter.class).getChanges().isEmpty())
		{
			updateVisibility(getObjs());
		}
		else
		{
			updateVisibility(Hierarchy.flatten(visChanged, d_type));
		}
	}
}
