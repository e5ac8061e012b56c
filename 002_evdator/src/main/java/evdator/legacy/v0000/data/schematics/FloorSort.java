/*
 * Restores a serialized FloorSort and swaps it for a FloorOptions during deserialization.
 * readObject first loads the raw property map and normalizes the minimum auto-floor distance;
 * readResolve then copies three properties into a new FloorOptions, with any missing key falling
 * back to that property's default value.
 */
package evdator.legacy.v0000.data.schematics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import melvotra.units.UnitDouble;

import evdator.data.AMerlinObj;
import evdator.data.schematics.FloorOptions;

public class FloorSort extends AMerlinObj implements Serializable {
    static final long serialVersionUID = 1L;


    private Map<Object, Object> d_props;

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        var floorDist = this.<UnitDouble>get(FloorOptions.MIN_AUTO_FLOOR_DIST);
        // Normalizes the stored distance: -2 becomes 2, 0 becomes the property's default, and
        // positive values are kept.
        if (floorDist.getValueNoUnit() < 0.0) {
            set(FloorOptions.MIN_AUTO_FLOOR_DIST, floorDist.abs());
        } else if (floorDist.getValueNoUnit() == 0.0) {
            set(FloorOptions.MIN_AUTO_FLOOR_DIST, FloorOptions.MIN_AUTO_FLOOR_DIST.defVal);
        }
    }

    private <T> void set(final FloorOptions.Prop<T> prop, final T value) {
        var oldVal = d_props.put(prop.key, value);
        // changedEvt fires only when the stored value actually changes, judged by Objects.equals.
        if (!Objects.equals(oldVal, value)) changedEvt();
    }

    private <T> T get(final FloorOptions.Prop<T> prop) {
        if (!d_props.containsKey(prop.key)) {
            return prop.defVal;
        } else {
            // The cast is unchecked, so a stored value of the wrong type surfaces only where the
            // caller uses it.
            return (T) d_props.get(prop.key);
        }
    }

    /**
     * Java serialization returns this object to the reader in place of the FloorSort, so callers
     * only ever see a FloorOptions.
     */
    private Object readResolve() throws ObjectStreamException {
        final var result = new FloorOptions();
        result.set(FloorOptions.AUTO_SELECT_FLOOR, get(FloorOptions.AUTO_SELECT_FLOOR));
        result.set(FloorOptions.AUTO_CREATE_FLOOR, get(FloorOptions.AUTO_CREATE_FLOOR));
        result.set(FloorOptions.MIN_AUTO_FLOOR_DIST, get(FloorOptions.MIN_AUTO_FLOOR_DIST));
        return result;
    }
}
