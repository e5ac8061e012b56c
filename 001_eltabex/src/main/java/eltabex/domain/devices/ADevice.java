/*
 * Provides the state shared by device objects: a visibility flag, custom FDS properties stored per
 * record type, and a set of tags. Setters raise change events through the inherited `changedEvt`.
 * When deserializing or cloning, the final property map is reassigned by reflection so that it is
 * never null and is never shared between copies. Dependency work is handed to the `ITaggable`
 * static helpers, so only tag references are tracked, replaced or checked, and updates produce no
 * work.
 */
package eltabex.domain.devices;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.util.Util;

import melvotra.util.EmptyTask;
import melvotra.util.ListMap;
import melvotra.util.Task;
import melvotra.util.theUtil;

/** Common implementation and fields for {@link IDevice} objects */
public abstract class ADevice extends NamedPyroObject implements IDevice
{
	// Constants
	static final long serialVersionUID = 1L;
	
	// Properties
	private boolean d_visible = true;
	/**
	 * Keyed by FDS record type; a missing key means `CustomFDSProps.EMPTY`. The field is final, so
	 * `readObject` and `clone` set it by reflection.
	 */
	private final Map<String, CustomFDSProps> d_customProps = new ListMap<>();
	/**
	 * Starts as the shared immutable empty set and is only ever replaced as a whole by `setTags`.
	 */
	private Set<Tag> d_tags = Collections.emptySet();
	
	
	/**
	 * Creates a new ADevice object.
	 * 
	 * @param name Name of the device
	 */
	public ADevice(String name)
	{
		super(name);
	}

	// Methods
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		
		// A stream without these fields leaves them null after `defaultReadObject`; any failure in
		// the reflective assignment is rethrown as `IOException`.
		if (d_customProps == null) try {
			theUtil.assignFinalField(this, ADevice.class, "d_customProps", new ListMap<>());
		} catch (Throwable t) {
			throw new IOException(t);
		}
		
		if (d_tags == null)
			d_tags = Collections.emptySet();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Besides superclass equality, the property maps must be equal and the tag sets must hold
		// the same tag instances, compared by identity.
		return obj == this ||
			super.equals(obj) && (obj instanceof ADevice &&
				(((ADevice)obj).d_customProps.equals(d_customProps) &&
				Util.identitySetsEqual(getTags(), ((ADevice)obj).getTags())));
	}
	
	
	@Override
	public CustomFDSProps getCustomFDSProps(String recType)
	{
		// Callers get the shared `EMPTY` instance rather than null for an unset record type.
		return d_customProps.getOrDefault(recType, CustomFDSProps.EMPTY);
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props)
	{
		boolean modified = false;
		// Passing `EMPTY` removes the entry, so `EMPTY` is never stored. A put counts as a change
		// whenever the previous value is a different object, so setting the same instance again
		// fires no event.
		if (props == CustomFDSProps.EMPTY)
			modified |= (d_customProps.remove(recType) != null);
		else
			modified |= (d_customProps.put(recType, props) != props);
		
		if (modified)
			changedEvt();
	}
	
	@Override
	public Set<Tag> getTags()
	{
		return d_tags;
	}
	
	@Override
	public void setTags(Set<Tag> tags)
	{
		d_tags = tags;
		// Fires even when the new set equals the old one.
		changedEvt();
	}
	
	@Override
	public Icon[] getIcons()
	{
		return new Icon[] {null,null};
	}
	
	public TexOrigin getTextureOrigin()
	{
		return TexOrigin.DEF_WORLD;
	}
	
	@Override
	public boolean isVisible() {
		return d_visible;
	}
	
	@Override
	public void setVisible(boolean visible) {
		d_visible = visible;
		// Visibility changes raise their own event type rather than a generic change.
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}
	
	@Override
	public Object clone()
	{
		// `super.clone` leaves the clone pointing at this object's map, so a fresh copy is
		// assigned before the clone is returned.
		ADevice device = (ADevice)super.clone();
		
		// Copy custom properties into a map of the clone's own
		try {
			Map<String, CustomFDSProps> newProps = new ListMap<>();
			d_customProps.forEach((key,val) -> newProps.put(key, val));
			theUtil.assignFinalField(device, ADevice.class, "d_customProps", newProps);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return device;
	}
	
	
	/**
	 * Creates a dependency snapshot of this {@link ADevice}, consisting of
	 * any dependencies implied by {@link ITaggable} traits.
	 * 
	 * @param deps List to populate with dependencies that were discovered
	 */
	@Override
	public void takeDepSnapshot(DepList deps)
	{
		ITaggable.addTagsToDepSnapshot(this, deps);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		ITaggable.removeInvalidTagReplacements(old, objs);
	}
	
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		return ITaggable.taskReplaceTagDep(old, replacement, this);
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		return EmptyTask.INSTANCE;
	}
}
