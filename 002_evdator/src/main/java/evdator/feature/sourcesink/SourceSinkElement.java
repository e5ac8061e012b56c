/*
 * Models a named source/sink element tied to a species, with its description, color, tags,
 * species, model, rate unit and generation and removal rates held in property sets. Every typed
 * read and write goes through the static PROP_TYPES table, which works on the persistent
 * d_properties and the transient d_transientProps together. changedEvt tells registered observers
 * first and then the superclass. clone and getRestoreObj give a snapshot that restoreFrom later
 * writes back into the live object. Dependency snapshots and replacements cover the tag set and
 * every property in the table.
 */
package evdator.feature.sourcesink;

import static evdator.Intl.intl;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepList;
import melvotra.units.UnitDouble;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ISurrogate;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Nullable;
import melvotra.util.PropertySet;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

import evdator.data.ICompElement;
import evdator.data.IRestorable;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.IDirectDependent;
import evdator.feature.props.TypedPropSet;
import evdator.feature.species.Species;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;

public class SourceSinkElement extends NamedMerlinObj
implements Serializable, IRestorable, ICompElement, ISurrogate, IDirectDependent, IObservable {
	private static final long serialVersionUID = 1l;
	
	/**
	 * Only one model is defined; its third field is a short code kept beside the display name and
	 * description.
	 */
	public enum SourceSinkModel {
		CONSTANT_COEFFICIENT(intl("Constant Coefficient"), intl("Contaminant generation and removal rates are constant."), "ccf");
		
		public final String name, desc, type;
		private SourceSinkModel(String name, String desc, String type) {
			this.name = name;
			this.desc = desc;
			this.type = type;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Each rate unit carries the default unit that set uses to reset both rates when the element
	 * switches units.
	 */
	@SuppressWarnings("unchecked")
	public static enum GenRateUnit {
		MASS_RATE(intl("Mass"), 
				intl("Rates by unit mass per unit time."), 
				SI.KILOGRAM.divide(SI.SECOND)),
		VOLUME_RATE(intl("Volume"), 
				intl("Rates by unit volume per unit time.\nDepends on Species Molar Mass.\nNOTE: For simulation, this rate will be converted\nto a Mass rate at standard temperature and pressure."), 
				(Unit<?>)SI.METER.pow(3).divide(SI.SECOND));
		
		public final String name, desc;
		public final Unit<?> defaultUnit;
		
		private GenRateUnit(String name, String desc, Unit<?> defaultUnit) {
			this.name = name;
			this.desc = desc;
			this.defaultUnit = defaultUnit;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * NAME and TAGS are registered with getter and setter functions, while the others are
	 * registered with a key and a default value; SPECIES is a strong dependent and TAGS a weak
	 * one.
	 */
	public static final TypedPropSet<SourceSinkElement> PROP_TYPES = new TypedPropSet<>();
	public static final TypedProp<String> NAME = PROP_TYPES.add(NamedMerlinObj.NAME, NamedMerlinObj::getName, NamedMerlinObj::setName);
	public static final TypedProp<String> DESC = PROP_TYPES.add("SourceSinkElement.DESC", "");
	public static final TypedProp<Color> COLOR = PROP_TYPES.add("SourceSinkElement.COLOR", Color.BLACK);
	@SuppressWarnings("unchecked")
	public static final TypedProp<Set<Tag>> TAGS = PROP_TYPES.add(EvdatorData.TAGS, SourceSinkElement::getTags, SourceSinkElement::setTags, TypedPropSet.Options.WEAK_DEPENDENT);
	public static final TypedProp<Species> SPECIES = PROP_TYPES.add(new TypedProp<>("SourceSinkElement.Species", Species.class), TypedPropSet.Options.STRONG_DEPENDENT);
	public static final TypedProp<SourceSinkModel> MODEL = PROP_TYPES.add("SourceSinkElement.MODEL", SourceSinkModel.CONSTANT_COEFFICIENT);
	public static final TypedProp<GenRateUnit> GEN_RATE_UNIT = PROP_TYPES.add("SourceSinkElement.GEN_RATE_UNIT", GenRateUnit.MASS_RATE);
	@SuppressWarnings("unchecked")
	public static final TypedProp<UnitDouble> GENERATION_RATE = PROP_TYPES.add("SourceSinkElement.GENERATION_RATE", new UnitDouble(0, SI.KILOGRAM.divide(SI.SECOND)));
	@SuppressWarnings("unchecked")
	public static final TypedProp<UnitDouble> REMOVAL_RATE = PROP_TYPES.add("SourceSinkElement.REMOVAL_RATE", new UnitDouble(0, SI.KILOGRAM.divide(SI.SECOND)));
	private PropertySet d_properties = new PropertySet();
	/**
	 * Transient members are not serialized, so readObject has to rebuild them.
	 */
	private transient PropertySet d_transientProps = new PropertySet();
	/**
	 * Observers are neither serialized nor carried over by clone.
	 */
	private transient LinkedIdentityHashSet<IObserver> d_observers = new LinkedIdentityHashSet<>();
	
	public SourceSinkElement(String name, Species species) {
		// Elements built without a color get a random saturated one.
		this(name, species, theUtil.newRandomSatColor());
	}
	
	public SourceSinkElement(String name, Species species, Color color) {
		super(name);
		set(SPECIES, species);
		set(COLOR, color);
	}
	
	// ---------- Serialization ----------
	
	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
		// defaultReadObject leaves both transient fields null, and get or changedEvt would fail on
		// them if they were not recreated here.
		is.defaultReadObject();
		
		// Initialize transient data members
		d_transientProps = new PropertySet();
		d_observers = new LinkedIdentityHashSet<>();
	}
	
	// ---------- Cloning Operations ----------
	
	@Override
	public SourceSinkElement clone() {
		// super.clone copies fields shallowly, so each property set is cloned here to keep the
		// copy off the original's set objects.
		SourceSinkElement element = (SourceSinkElement)super.clone();
		element.d_properties = d_properties.clone();
		element.d_transientProps = d_transientProps.clone();
		// A new observer set means that changes to the copy do not reach the original's observers.
		element.d_observers = new LinkedIdentityHashSet<>();
		
		return element;
	}
	
	// ---------- Restoration Operations -----------
	
	@Override
	public Object getRestoreObj() {
		// A clone serves as the undo snapshot that restoreFrom takes back later.
		return clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		if (obj instanceof SourceSinkElement element) {
			// The name and properties are copied between pauseUpdates and resumeUpdates, and one
			// changedEvt follows; an argument that is not a SourceSinkElement is ignored.
			pauseUpdates();
			setName(element.getName());
			PROP_TYPES.restoreFrom(this, d_properties, element.d_properties, 
					d_transientProps, element.d_transientProps);
			changedEvt();
			resumeUpdates();
		}
	}

	// --- IDirectDependent operations. ---
	
	/**
	 * Insert immediate dependencies.
	 * @param deps List of dependencies
	 */
	public void takeDepSnapshot(DepList deps) {
		// The tag set is added as a weak link before the dependencies drawn from the property
		// table.
		deps.add(DLink.WEAK, getTags());
		PROP_TYPES.takeDepSnapshot(this, d_properties, d_transientProps, deps);
	}
	
	/**
	 * Replaces one dependency ("from") with another ("to").
	 */
	@Override
	public void replaceDependency(EvdatorData md, Object from, Object to) {
		// TagsUtil handles tag references and PROP_TYPES handles the remaining properties.
		TagsUtil.replaceDependency(this, from, to);
		PROP_TYPES.replaceDependency(this, d_properties, d_transientProps, 
				from, to);
	}
	
	@Override
	public boolean changedEvt(Object... changes) {
		// Observers are told before the superclass event, and the superclass result is returned.
		d_observers.forEach((o) -> o.update(this, changes));
		return super.changedEvt(changes);
	}
	
	/** Add an observer for when this element updates. */
	public void addObserver(IObserver observer, boolean weakRef) {
		// TODO: Can add weak references to the set. 
		d_observers.add(observer);
	}

	/** Removes the given observer. */
	public void deleteObserver(IObserver observer) {
		d_observers.remove(observer);
	}

	// --- Surrogates ---

	@Override
	public String toString() {
		return getName();
	}

	public boolean surrogateEquals(Object comparable) {
		// The class must match exactly, so a subclass instance never compares equal; after that
		// the name and then every registered property are compared with theUtil.equal.
		if (comparable == this) return true;
		if (comparable == null || 
				!getClass().equals(comparable.getClass())) {
			return false;
		}
		
		SourceSinkElement element = (SourceSinkElement)comparable;
		if (!getName().equals(element.getName())) return false;
		for (TypedProp<?> prop : PROP_TYPES.props()) {
			if (!theUtil.equal(get(prop), element.get(prop))) {
				return false;
			}
		}
		
		return true;
	}

	// --- PropertySet ---
	
	@SuppressWarnings("unchecked")
	public Set<Tag> getTags() {
		// Tags are read straight from d_properties under the shared EvdatorData.TAGS key, using an
		// unchecked cast.
		return (Set<Tag>)d_properties.get(EvdatorData.TAGS);
	}

	public void setTags(Set<Tag> tags) {
		// Writes go through compareAndSetDirect instead of set.
		PROP_TYPES.compareAndSetDirect(this, d_properties, d_transientProps, 
				EvdatorData.TAGS, tags);
	}

	@Override
	public Object getProperty(Object key) {
		var prop = PROP_TYPES.get(key);
		// An unknown key yields the NOT_SUPPORTED sentinel, not null, so callers can tell it apart
		// from a property that is null.
		return (prop == null) ? 
				NOT_SUPPORTED : get(prop);
	}

	public <T> T get(TypedProp<T> prop) {
		Optional<Nullable<T>> val = PROP_TYPES.getValue(this, d_properties, 
				d_transientProps, prop);
		// An empty result and a stored null both come back as null.
		return val.map((v) -> v.val).orElse(null);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object key, T value) {
		// TAGS is sent to setTags before the strict lookup takes place.
		if (key.equals(EvdatorData.TAGS)) {
			setTags((Set<Tag>)value);
			return;
		}
		TypedProp<T> prop = (TypedProp<T>)PROP_TYPES.getStrict(key, value);
		// If getStrict finds no property for this key and value, the call does nothing.
		if (prop == null) {
			return;
		}
		set(prop, value);
	}
	
	public <T> void set(TypedProp<T> prop, T value) {
		// Changing the unit resets both rates to zero in the new default unit; switching MASS_RATE
		// to VOLUME_RATE, for example, turns 0 kg/s into 0 m^3/s. Setting the same unit again
		// keeps the rates, and the resets happen before the new unit is stored.
		if (prop == GEN_RATE_UNIT && value instanceof GenRateUnit && 
				value != get(GEN_RATE_UNIT)) {
			GenRateUnit gru = (GenRateUnit)value;
			set(GENERATION_RATE, new UnitDouble(0, gru.defaultUnit));
			set(REMOVAL_RATE, new UnitDouble(0, gru.defaultUnit));
		}
		
		PROP_TYPES.setValue(this, d_properties, d_transientProps, prop, value);
	}

	@Override
	public Set<Object> getPropTypes(int includeFlags) {
		// Every key is returned, whatever includeFlags holds.
		return PROP_TYPES.keys();
	}
}
