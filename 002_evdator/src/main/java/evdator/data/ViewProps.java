/*
 * Holds view-wide display settings, sketch grid spacing and X-ray opacity, in a private property
 * store and raises a change event through the base class after each set or remove. reset and
 * restoreFrom walk the ALL list, so a property left out of ALL is neither reset nor restored. Undo
 * snapshots come from getRestoreObj as a second ViewProps wrapping a clone of the store, and
 * restoreFrom copies their values back with updates paused.
 */
package evdator.data;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

/**
 * Global state settings for evdator views.
 */
public class ViewProps extends AMerlinObj implements IPropertySet, IRestorable {
    static final long serialVersionUID = 1L;
    
    /** Grid spacing for the 2D sketch views */
    public static final IPropertySet.Prop<UnitDouble> SKETCH_GRID_SPACING =
        new IPropertySet.Prop<>("ViewProps.SKETCH_GRID_SPACING", new UnitDouble(0.5, SI.METER));
    
    /**
     * Opacity of modeled objects in the "X-Ray" display OTHER THAN highlighted geometry.
     * X-Ray renders non-highlighted geometry as transparent.
     * 
     * Range
     * [0,1]
     */
    public static final IPropertySet.Prop<Float> XRAY_OPACITY = new IPropertySet.Prop<>("ViewProps.XRAY_OPACITY", 0.5f);
    
    /** All properties */
    public static final List<? extends IPropertySet.Prop<?>> ALL = Arrays.asList(
        SKETCH_GRID_SPACING,
        XRAY_OPACITY
    );
    
    /** Properties store. */
    private final PropertySet d_props;

    /**
     * Wraps the given store as is; getRestoreObj passes it a clone so the snapshot does not hold
     * this object's own store.
     */
    private ViewProps(PropertySet props) {
        d_props = props;
    }

    /** Default constructor */
    public ViewProps() {
        d_props = new PropertySet();
    }

    @Override
    public <T> void set(Prop<T> prop, T val) {
        d_props.set(prop, val);
        // The event is raised on every call, with no comparison against the value already stored.
        changedEvt(prop);
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return d_props.isDefined(prop);
    }

    @Override
    public <T> void remove(Prop<T> prop) {
        d_props.remove(prop);
        changedEvt(prop);
    }

    @Override
    public <T> T get(Prop<T> prop) {
        return (T) d_props.get(prop);
    }

    /** Reset all properties to default values */
    public void reset() {
        // Brackets the loop so that the per-property events raised by remove fire while updates
        // are paused.
        pauseUpdates();
        for (IPropertySet.Prop<?> prop : ALL) {
            remove(prop);
        }
        resumeUpdates();
    }

    @Override
    public void restoreFrom(Object obj) {
        // Null and any type other than ViewProps are ignored without error.
        if (!(obj instanceof ViewProps)) return;
        pauseUpdates();
        final ViewProps props = (ViewProps) obj;
        for (IPropertySet.Prop<?> prop : ALL) {
            // Each value read from the source goes through setIfNotDefault, inherited from the
            // base class, rather than through set.
            setIfNotDefault(prop, props.get(prop));
        }
        resumeUpdates();
    }

    @Override
    public Object getRestoreObj() {
        return new ViewProps(d_props.clone());
    }
}
