/*
 * An air handling system keeps its name in the named base type and every other value in a
 * PropertySet keyed by TypedProp, with PROP_TYPES listing the keys it accepts. Writes go through
 * set, which filters on PROP_TYPES and fires a change event. The generic setProperty and
 * getProperty send NAME to the name and other TypedProps to that store. DEFAULT_TYPE marks a
 * default system, and clone and getRestoreObj differ only in whether that mark survives: copies
 * are ordinary systems, while restore snapshots keep it.
 */
package evdator.feature.ahssimple;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jscience.physics.units.SI;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepList;
import melvotra.units.UnitDouble;
import melvotra.util.ISurrogate;
import melvotra.util.PropertySet;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

import evdator.data.ICompElement;
import evdator.data.IRestorable;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.IDirectDependent;
import evdator.feature.tags.TagsUtil;

public class SimpleAHS extends NamedMerlinObj implements Serializable, ICompElement, IRestorable, ISurrogate, IDirectDependent {

    private static final long serialVersionUID = 1L;

    /**
     * A non-null value here is what makes isDefault return true.
     */
    static public final TypedProp<SimpleAHSRoot.Default> DEFAULT_TYPE = new TypedProp<>("SimpleAHS.DEFAULT_TYPE", SimpleAHSRoot.Default.class);

    public static final TypedProp<String> DESC = new TypedProp<>("SimpleAHS.DESC", "");
    public static final TypedProp<UnitDouble> MINIMUM_OA_FLOW = new TypedProp<>("SimpleAHS.MINIMUM_OA_FLOW", new UnitDouble(0.0, SI.KILOGRAM.divide(SI.SECOND)));

    // Properties supported by this type
    public final static Set<Object> PROP_TYPES = new LinkedHashSet<>();
    static {
        PROP_TYPES.add(DEFAULT_TYPE);

        PROP_TYPES.add(NAME);
        PROP_TYPES.add(DESC);
        PROP_TYPES.add(MINIMUM_OA_FLOW);
        PROP_TYPES.add(EvdatorData.TAGS);
    }

    private PropertySet d_properties = new PropertySet();

    /** Creates a simple air handling system with the given name */
    public SimpleAHS(String name) {
        super(name);
    }

    /**
     * Construct an {@link SimpleAHS} with the given name and default type.
     *
     * @param name
     */
    public SimpleAHS(String name, SimpleAHSRoot.Default defaultType) {
        super(name);
        d_properties.setIfNotDefault(DEFAULT_TYPE, defaultType);
    }

    public <T> T get(TypedProp<T> prop) {
        return d_properties.get(prop);
    }

    /**
     * Keys outside PROP_TYPES are dropped with no store and no change event, so a TypedProp not
     * added in the static block can never be set.
     */
    public <T> void set(TypedProp<T> prop, T value) {
        if (!PROP_TYPES.contains(prop)) {
            return; // unsupported properties are ignored
        }
        pauseUpdates();
        d_properties.set(prop, value);
        changedEvt(prop);
        resumeUpdates();
    }

    public boolean isDefault() {
        return get(DEFAULT_TYPE) != null;
    }

    @Override
    public String toString() {
        return getName();
    }

    public boolean surrogateEquals(Object comparable) {
        if (!(comparable instanceof SimpleAHS)) { return false; }
        if (this == comparable) { return true; }

        SimpleAHS other = (SimpleAHS) comparable;
        // The comparison rests on the two property maps alone, after the type check and the
        // same-instance shortcut.
        return theUtil.surrogateMapsEqual(d_properties.getMap(), other.d_properties.getMap(), false);
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        return PROP_TYPES;
    }

    @Override
    public <T> void setProperty(Object property, T value) {
        if (property == NAME) {
          setName((String)value);
        }
        if(!(property instanceof TypedProp)){return;}
        set((TypedProp<T>) property, value);
    }

    @Override
    public Object getProperty(Object property) {
        if (property == NAME){return getName();}
        if(!(property instanceof TypedProp)){return NOT_SUPPORTED;}
        return get((TypedProp<?>) property);
    }

    @Override
    public void restoreFrom(Object obj) {
        if (!(obj instanceof SimpleAHS element)) { return;}
        // The other object's PropertySet is taken over by reference, not copied, and then one
        // change event is fired for the whole object.
        this.d_properties = element.d_properties;
        this.changedEvt();
    }

    @Override
    public Object clone() {
        SimpleAHS system = (SimpleAHS) super.clone();
        system.d_properties = d_properties.clone();
        // Clearing DEFAULT_TYPE through set fires a change event on the copy and leaves isDefault
        // false, so a duplicate never counts as a default system.
        system.set(DEFAULT_TYPE, null);
        return system;
    }

    @Override
    public Object getRestoreObj() {
        SimpleAHS system = (SimpleAHS) clone();
        // Writing the store directly skips set, so the snapshot gets the original's default type
        // back without firing a change event.
        system.d_properties.set(DEFAULT_TYPE, get(DEFAULT_TYPE));
        return system;
    }

    public void takeDepSnapshot(DepList deps) {
        // The assigned tags are the only dependency recorded, held as a weak link.
        deps.add(DLink.WEAK, get(EvdatorData.TAGS));
    }

    @Override
    public void replaceDependency(EvdatorData md, Object old, Object replacement) {
        TagsUtil.replaceDependency(this, old, replacement);
    }

}
