/*
 * Base class for schematic components that keeps visibility, enabled state, colour, opacity and
 * tags, and raises change events through changedEvt when the setters run. setProperty and
 * getProperty map property keys from PROP_TYPES onto those same setters and getters, so generic
 * editors and direct callers go through one path. getRestoreObj hands out a clone, and restoreFrom
 * later copies that snapshot back field by field while updates are paused. Tags are recorded as
 * weak dependencies, and replacing a dependency is handed to TagsUtil.
 */
package evdator.data.schematics.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepList;
import melvotra.dependencies.IDirectDependent;
import melvotra.util.EventChannel;
import melvotra.util.ISurrogate;
import melvotra.util.Pair;
import melvotra.util.Sets;
import melvotra.util.theUtil;

import evdator.data.AMerlinObj;
import evdator.data.IOpacity;
import evdator.data.NamedMerlinObj;
import evdator.data.Opacity;
import evdator.data.EvdatorData;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;

/**
 * 
 * Abstract base class for {@link ISchematicComp} implementations
 * 
 */
abstract public class ASchematicComp extends NamedMerlinObj implements ISchematicComp, Serializable, Cloneable, ISurrogate, IDirectDependent<EvdatorData> {

	static final long serialVersionUID = 1l;

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] {
			EvdatorData.VISIBILITY, NamedMerlinObj.NAME, EvdatorData.TAGS, EvdatorData.COLOR, EvdatorData.OPACITY, EvdatorData.ENABLED });
	
	/** non-transient. The visible state of this and all children. */
	private boolean d_visible = true;
	
	/** non-transient. If on, this is active (alive).
	 * Ex. a disabled wall won't serve any function and isn't rendered. 
	 */
	private boolean d_enabled = true;
	
	/** Display color (or null). */
	private Color d_color = null;
	
	/** Transparency 0-1 */
	private float d_transparency = 0f;
	
	/**
	 * Starts as the shared immutable empty set; setTags swaps the reference rather than adding to
	 * it, and getTags only hands out a read-only view.
	 */
	private Set<Tag> d_tags = Collections.emptySet();

	public ASchematicComp(String name) {
		super(name);
	}
	
	@Override
	public void restoreFrom(Object obj) {
		ASchematicComp c = (ASchematicComp) obj;
		
		// Each setter below can fire its own change event; they all run between pauseUpdates and
		// resumeUpdates.
		pauseUpdates(); {
			this.setName(c.getSetName());
			this.setVisible(c.isVisible());
			this.setEnabled(c.isEnabled());
			this.setColor(c.getColor());
			// Opacity round-trips through getOpacity and setOpacity, so a stored transparency t
			// comes back as 1 - (1 - t), equal up to float rounding.
			this.setOpacity(c.getOpacity());
			this.setTags(c.getTags());
		} resumeUpdates();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		/*
		 * Always set 'd_enabled' to TRUE
		 */
		d_enabled = true;
		in.defaultReadObject();
		// If the stream held null for the tag set, the empty set is put back so getTags and
		// surrogateEqualsHelper never meet null.
		if (d_tags == null)
			d_tags = Collections.emptySet();
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}
	
	private int surrogateHashCode() {
		int hash = super.surrogateHashCodeHelper();
		hash = 31 * hash + theUtil.hashCode(d_color);
		return hash;
	}

	@Override
	public boolean surrogateEquals(Object comparable) {
		return surrogateEqualsHelper(comparable);
	}
	
	@Override
	protected boolean surrogateEqualsHelper(Object obj) {
		if (obj == this)
			return true;
		
		final ASchematicComp comp;
		if (!(obj instanceof ASchematicComp))
			return false;
		else
			comp = (ASchematicComp) obj;

		// Two comps match when the inherited fields match, the tag sets match by surrogate
		// comparison and the colours are equal (two nulls count as equal); visibility, enabled
		// state and opacity are not compared.
		return super.surrogateEqualsHelper(comp) 
				&& theUtil.surrogateSetsEqual(d_tags, comp.d_tags)
				&& Objects.equals(d_color, comp.d_color);
	}
	
	@Override
	public Collection<Pair<ISchematicComp, ConflictType>> getConflicts() {
		return Collections.EMPTY_LIST;
	}
	
	@Override
	public Color getColor() {
		return d_color;
	}
	
	@Override
	public void setColor(Color color) {
		if (!Objects.equals(d_color, color)) {
			d_color = color;
			changedEvt();
		}
	}
	
	@Override
	public void setOpacity(float opacity) {
		// Stored as transparency, so opacity 0.75 stores 0.25 and getOpacity gives back 1 - 0.25 =
		// 0.75; no event fires when the value passes theUtil.eq with tolerance 0.0.
		final float trans = 1f - opacity;
		
		if (theUtil.eq(trans, d_transparency, 0.0))
			return;
		
		d_transparency = trans;
		changedEvt();
	}
	
	@Override
	public float getOpacity() {
		return 1f - d_transparency;
	}
	
	@Override
	public boolean isEnabled() {
		return d_enabled;
	}
	
	public void setEnabled(boolean enabled) {
		if (enabled != d_enabled) {
			d_enabled = enabled;
			// Enabling or disabling also changes what isVisible returns, so the event is raised on
			// the visibility, tags, general and topology channels as well as enabled.
			changedEvt(EvdatorData.VISIBILITY, EvdatorData.ENABLED, EvdatorData.TAGS, EventChannel.EVT_GENERAL, EvdatorData.TOPOLOGY);
		}
	}
	
	public Set<Tag> getTags() {
		return Collections.unmodifiableSet(d_tags);
	}
	
	public void setTags(Set<Tag> tags) {
		d_tags = tags;
		changedEvt();
	}
	
	public Collection<AMerlinObj> getConnObjectsForEnable(EvdatorData md) {
		return Collections.emptyList();
	}
	
	@Override
	public void setVisible(boolean visible) {
		d_visible = visible;
		changedEvt(EvdatorData.VISIBILITY);
	}
	
	@Override
	public boolean isVisible() {
		// Both flags must be on: a disabled comp reports invisible even while d_visible stays
		// true.
		return d_visible && d_enabled;
	}
	
	/*
	 * property interface
	 */
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object property, T value) {
		// Keys are compared by identity, and unknown keys are ignored.
		if (property == EvdatorData.VISIBILITY)
			setVisible((Boolean) value);
		
		if (property == EvdatorData.ENABLED)
			setEnabled((Boolean) value);
		
		else if (property == NamedMerlinObj.NAME) 
			setName((String) value);
		
		else if (property == EvdatorData.COLOR)
			setColor((Color) value);
		
		else if (property == EvdatorData.OPACITY)
			setOpacity(((IOpacity) value).getValue());

		else if (property == EvdatorData.TAGS)
			this.setTags((Set<Tag>) value);
	}
	
	@Override
	public Object getProperty(Object property) {
		// Opacity comes back wrapped in a new Opacity object, and unknown keys give NOT_SUPPORTED.
		if (property == EvdatorData.VISIBILITY)
			return isVisible();
		
		else if (property == EvdatorData.ENABLED)
			return isEnabled();
		
		else if (property == NamedMerlinObj.NAME)
			return getName();
		
		else if (property == EvdatorData.COLOR)
			return getColor();
		
		else if (property == EvdatorData.OPACITY)
			return new Opacity(getOpacity());
		
		else if (property == EvdatorData.TAGS)
			return getTags();
		
		else
			return NOT_SUPPORTED;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}
	
	@Override
	public void takeDepSnapshot(DepList deps) {
		// Registers the current tags, through the read-only view, as weak links.
		deps.add(DLink.WEAK, getTags());
	}
	
	@Override
	public void replaceDependency(EvdatorData md, Object old, Object replacement) {
		TagsUtil.replaceDependency(this, old, replacement);
	}
}
