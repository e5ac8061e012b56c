/*
 * Stores level-related settings in a key/value map, where each Prop supplies a key and a default
 * that is returned while the key is absent. set fires changedEvt only when the stored value
 * actually changes. reset clears the map, restoreFrom replaces its contents, and getRestoreObj
 * snapshots it into a new instance for later restoring.
 */
package evdator.data.schematics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

import evdator.data.AMerlinObj;
import evdator.data.IRestorable;

public class FloorOptions extends AMerlinObj implements Serializable, IRestorable {
    static final long serialVersionUID = 1L; 
    
    /**
     * Keys are autoboxed Integers. Each must be distinct, because storage and Prop equality depend
     * on the key alone.
     */
    public static final Prop<Boolean> AUTO_SELECT_FLOOR = new Prop<Boolean>(0, Boolean.TRUE);
    public static final Prop<Boolean> AUTO_CREATE_FLOOR = new Prop<Boolean>(3, Boolean.TRUE);
    public static final Prop<UnitDouble> MIN_AUTO_FLOOR_DIST = new Prop<UnitDouble>(4, new UnitDouble(3, SI.METER));
    public static final Prop<Boolean> SHOW_LOWER_FLOOR = new Prop<Boolean>(0x4571238F, Boolean.TRUE);
    public static final Prop<Boolean> LIMIT_SELECTION_TO_ACTIVE = new Prop<Boolean>(0x07F89A73, Boolean.FALSE);
    
    private final Map<Object, Object> d_props;
    
    public FloorOptions() {
        d_props = new HashMap<Object, Object>();
    }
    
    public FloorOptions(Map<Object, Object> props) {
        d_props = new HashMap<Object, Object>(props);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }
    
    public <T> void set(Prop<T> prop, T value) {
        // put always stores the value, but the event fires only when it differs from the previous
        // one by Objects.equals. Storing an equal value, or null over an absent key, is silent.
        Object oldVal = d_props.put(prop.key, value);
        if (!Objects.equals(oldVal, value)) {
            changedEvt();
        }
    }
    
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop) {
        // Checks containsKey rather than null, so an explicitly stored null is returned instead of
        // the default.
        if (!d_props.containsKey(prop.key)) {
            return prop.defVal;
        } else {
            return (T)d_props.get(prop.key);
        }
    }
    
    public void reset() {
        // An empty map has nothing to clear and produces no event.
        if (!d_props.isEmpty()) {
            d_props.clear();
            changedEvt();
        }
    }

    @Override
    public Object getRestoreObj() {
        // The snapshot gets its own map copy, so later edits to this object do not reach it.
        return new FloorOptions(d_props);
    }

    @Override
    public void restoreFrom(Object obj) {
        // Objects of other types are ignored. For a FloorOptions, changedEvt fires even when the
        // contents already match.
        if (!(obj instanceof FloorOptions)) return;
        FloorOptions fs = (FloorOptions)obj;
        d_props.clear();
        d_props.putAll(fs.d_props);
        changedEvt();
    }
    
    /**
     * equals and hashCode use only key, so two Props with the same key but different defaults
     * address the same map entry.
     */
    public static final class Prop<DataT> {
        public final Serializable key;
        public final DataT defVal;
        
        public Prop(Serializable key, DataT defVal) {
            this.key = key;
            this.defVal = defVal;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof Prop)) return false;
            Prop<?> prop = (Prop<?>)obj;
            return key.equals(prop.key);
        }
        
        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }
}
