package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.LWArray;
import eltabex.util.Util;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class AFDSObject extends NamedPyroObject implements FDSObject,
		IDirectDependent, ITaggable {

	static final long serialVersionUID = 1L;

	/**
	 * The top bit holds visibility. The next bit is only cleared on load, never set.
	 */
	protected static final int FLAG_VIS = 0x80000000;
	@Deprecated
	protected static final int FLAG_SEL = 0x40000000;

	protected static final int DEF_FLAGS = FLAG_VIS; // for convenience

	// primary properties
	private OneLogicInPin d_inPin = new OneLogicInPin(this);
	@SkipDep
	private Object d_colors = null;
	private EvacProps d_evac = EvacProps.DEFAULT;
	private int d_flags = DEF_FLAGS; // visibility & other flags
	private String d_description;
	private Set<Tag> d_tags;
	private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;

	/**
	 * Base constructor for IDFSObjects.
	 * 
	 * @param name
	 *            - name of the object.
	 */
	public AFDSObject(String name) {
		super(name);
		d_description = "";
		d_tags = Collections.emptySet();
	}

	/**
	 * Returns true if <code>obj</code> is the same instance as this IFDSObject.
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality is by identity, so two objects with identical properties are never equal.
		return obj == this;
	}

	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		d_flags &= 0xBFFFFFFF; // clears the deprecated selection flag
		// Fields missing from the stream are null. Restoring the defaults keeps the getters from
		// returning null.
		if (d_customFDSProps == null) {
			d_customFDSProps = CustomFDSProps.EMPTY;
		}
		if (d_description == null) {
			d_description = "";
		}
		if (d_tags == null) {
			d_tags = Collections.emptySet();
		}
	}

	@Override
	public Object clone() {
		AFDSObject clone = (AFDSObject) super.clone();
		// The input pin is cloned against the copy so it refers to the new object.
		clone.d_inPin = (OneLogicInPin) d_inPin.clone(clone);
		return clone;
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType) {
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}

	@Override
	public Set<Tag> getTags() {
		return d_tags;
	}

	@Override
	public void setTags(Set<Tag> tags) {
		d_tags = tags;
		changedEvt();
	}

	@Override
	public boolean registerProximity() {
		return true;
	}

	protected boolean testFlags(int flags) {
		// True only when every requested bit is set. Passing 0 always yields true.
		return (d_flags & flags) == flags;
	}

	protected void setFlags(int flags, boolean set, Object... changes) {
		int before = d_flags;
		if (set) {
			d_flags |= flags;
		} else {
			d_flags &= ~flags;
		}

		// Listeners are notified only when a bit actually changes, and they receive the given
		// change keys.
		if (d_flags != before) {
			changedEvt(changes);
		}
	}

	protected int getSetFlags() {
		return d_flags;
	}

	/**
	 * Sets the special evacuation properties for this object.
	 */
	@Override
	public void setEvac(EvacProps evac) {
		// Pooled props compare the mesh by identity, so an equal setting fires no change event.
		if (evac.equals(d_evac)) {
			return;
		}
		d_evac = evac;
		changedEvt();
	}

	/**
	 * Returns the special evacuation props for this object, or
	 * {@link EvacProps#DEFAULT} if none.
	 */
	@Override
	public EvacProps getEvac() {
		return d_evac;
	}

	/**
	 * Returns this object's description if one has been set.
	 */
	@Override
	public String getDesc() {
		return d_description;
	}

	/**
	 * Set a short description for this object.
	 */
	@Override
	public void setDesc(String desc) {
		d_description = desc;
		changedEvt();
	}

	/**
	 * Sets the colors to use for this object.
	 * 
	 * @param c
	 *            - an array of colors to use for the object.
	 */
	@Override
	public void setColors(Color... c) {
		d_colors = LWArray.newArray(c);
		changedEvt();
	}

	/**
	 * Return the colors that should be used for this object. If there really are
	 * none set, the array will contain one null entry. ALWAYS check for length
	 * before use!
	 */
	@Override
	public Color[] getColors() {
		Color[] c = LWArray.toArray(d_colors, Color.class);
		return c.length == 0 ? new Color[] { null } : c;
	}

	/**
	 * Sets whether this object should be visible.
	 */
	@Override
	public void setVisible(boolean visible) {
		setFlags(FLAG_VIS, visible, PyroMod.EVT_VISIBILITY_CHANGED);
	}

	/**
	 * Returns check whether this object is visible.
	 */
	@Override
	public boolean isVisible() {
		return testFlags(FLAG_VIS);
	}

	/**
	 * Returns the logic input pin of this object. Will not return
	 * <code>null</code>.
	 */
	@Override
	public IInPin getInputPin() {
		return d_inPin;
	}

	// Domain interface

	@Override
	public void takeDepSnapshot(DepList deps) {
		ITaggable.addTagsToDepSnapshot(this, deps);
		// This may be null when no mesh is designated.
		deps.add(DLink.WEAK, d_evac.mesh);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old,
			Set<T> objs) {
		ITaggable.removeInvalidTagReplacements(old, objs);
		if (old instanceof Grid) {
			Util.keepIfNullOr(objs, Grid.class);
		}
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {

		Task tagReplace = ITaggable.taskReplaceTagDep(old, replacement, this);
		// A tag replacement, when there is one, takes precedence over the mesh check.
		if (tagReplace != EmptyTask.INSTANCE) {
			return tagReplace;
		}

		if (old != d_evac.mesh) { // apart from tags, only the evacuation mesh is replaced
			return EmptyTask.INSTANCE;
		}

		return new AReplaceRefTask<Grid>(old, replacement) {
			@Override
			protected void set(Grid obj) {
				// Keeps the evacuation mode and swaps only the mesh. The replacement may be null.
				setEvac(EvacProps.get(d_evac.evacuation, obj));
			}
		};

	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// Changes in dependencies never require updates here.
		return EmptyTask.INSTANCE;
	}

}
