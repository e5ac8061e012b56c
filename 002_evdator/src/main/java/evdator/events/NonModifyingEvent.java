package evdator.events;

import java.util.Collections;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;

/** 
 * Base-class for an event that does not result in the data-structure being modified.
 */
public class NonModifyingEvent {
	/**
	 * Identity-based, so instances with equal ids are each held in the set.
	 */
	private static final Set<Object> ALL = Collections.synchronizedSet(new LinkedIdentityHashSet<>());
	private final String d_id;
	
	/** Construct an instanced non-modifying event */
	public NonModifyingEvent() {
		this(null);
	}
	
	/** Construct a non-modifying event that is not equal to any other non-modifying events except
	 * other non-modifying events with the same Id.
	 */
	public NonModifyingEvent(String id) {
		ALL.add(this);
		d_id = id;
	}
	
	@Override
	public int hashCode() {
		// Must agree with equals: an event with an id hashes by that id, and one without hashes by
		// identity.
		return d_id != null ? d_id.hashCode() : super.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		
		if (!(obj instanceof NonModifyingEvent))
			return false;
		
		NonModifyingEvent evt = (NonModifyingEvent) obj;
		// With no id, only the same instance is equal, so id-less events never match one another.
		return d_id != null ? d_id.equals(evt.d_id) : super.equals(obj);
	}
	
	public static Set<Object> getAll() {
		return ALL;
	}
	
	public String toString() {
		if (d_id != null) {
			return d_id;
		} else {
			return super.toString();
		}
	}
}
