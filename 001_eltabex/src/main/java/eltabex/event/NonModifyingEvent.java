/*
 * Marks events that leave the model unchanged, and every instance adds itself to one shared
 * synchronized set when it is constructed. An event with an id hashes and compares by that id. An
 * event without one falls back to Object identity.
 */
package eltabex.event;

import java.util.Collections;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;

public class NonModifyingEvent {
    // this set contains every NonModifyingEvent created, i.e. events that don't modify the model.
    private static final Set<Object> ALL = Collections.synchronizedSet( new LinkedIdentityHashSet<Object>() );


    private final String d_id;

    public NonModifyingEvent()  { this(null); }

    public NonModifyingEvent(String id)  { ALL.add(this); d_id = id; }


    @Override
    public int hashCode() {  return d_id != null ? d_id.hashCode() : super.hashCode(); }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }

        if (! (obj instanceof NonModifyingEvent) ) { return false; }

        NonModifyingEvent evt = (NonModifyingEvent) obj;
        // With no id, Object.equals applies, so only the same instance is equal.
        return  d_id != null ? d_id.equals( evt.d_id ) : super.equals(obj);
    }


    /**
     * This returns the live synchronized set, so code iterating it must synchronize on it, as
     * Collections.synchronizedSet requires.
     */
    public static Set<Object> getAll()  { return ALL; }

    @Override
    public String toString() {
        if ( d_id != null ) { return d_id; }

        return super.toString();
    }
}  // end class
