/*
 * Models an opening of a given area between two zones; two leaks match when they join the same
 * zone instances, in either order, and have equal areas. The leak reports both zones as the
 * objects it bridges. Its replace task swaps one zone reference for another by rewriting the final
 * zone field through Util.assignFinalField.
 */
package eltabex.domain.zones;

import java.io.Serializable;
import java.util.Collection;

import eltabex.domain.IPyroObject;
import eltabex.domain.bridge.ABridgeObj;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.Task;

public class Leak extends ABridgeObj implements Serializable {
    static final long serialVersionUID = 1;

    // the two zones connected by the leak
    public final Zone zone1, zone2;

    // the area of the leak
    public final UnitDouble area;

    public Leak(Zone zone1, Zone zone2, UnitDouble area) {
        this.zone1 = zone1;
        this.zone2 = zone2;
        this.area = area;
    }

    // Returns the zone on the other side of the leak from the specified zone,
    // which must be either zone1 or zone2
    public Zone otherZone(Zone zone) {
        // Any zone other than zone1 yields zone1, so passing an unrelated zone silently returns
        // zone1 instead of failing.
        return zone == zone1 ? zone2 : zone1;
    }

    // Returns true if the specified zone is one of the ones connected to this leak
    public boolean containsZone(Zone z) {
        return zone1 == z || zone2 == z;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Leak)) {
            return false;
        }

        Leak leak = (Leak) obj;

        // Zones are compared by identity and order is ignored, so Leak(A, B, 1) equals Leak(B, A,
        // 1); the area must still be equal by equals.
        return
                ((zone1 == leak.zone1 && zone2 == leak.zone2) ||
                        (zone1 == leak.zone2 && zone2 == leak.zone1)) &&
                        area.equals(leak.area);
    }

    @Override
    public int hashCode() {
        // Adding the two zone hashes gives the same sum for either order, which keeps hashCode
        // consistent with equals for swapped leaks.
        return 232753806 + zone1.hashCode() + zone2.hashCode() + area.hashCode();
    }

    @Override
    public boolean isEquiv(Object obj) {
        return equals(obj);
    }

    @Override
    public void getBridgedObjects(Collection<IPyroObject> objs) {
        // we bridge zone1 and zone2
        objs.add(zone1);
        objs.add(zone2);
    }

    @Override
    public String toString() {
        return String.format(
                "Leak[zone1=\"%s\",zone2=\"%s\",area=%s]",
                zone1.getName(), zone2.getName(), area.toString());
    }

    @Override
    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
        // The current references are captured when the task is built, so the field to replace is
        // chosen from the zones as they were then, not when set runs.
        final Zone oldZone1 = zone1;
        final Zone oldZone2 = zone2;

        return new AReplaceRefTask<Zone>(old, replacement) {
            @Override
            protected void set(Zone setZone) {

                if (oldZone1 == old)
                    try {
                        // A failed assignment is printed and not rethrown, so the task's caller
                        // gets no error.
                        Util.assignFinalField(Leak.this, "zone1", setZone);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                else if (oldZone2 == old) {
                    try {
                        Util.assignFinalField(Leak.this, "zone2", setZone);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }
}
