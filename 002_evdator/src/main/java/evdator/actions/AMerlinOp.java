/*
 * A base for operations that tracks an enabled flag and tells registered property listeners when
 * it flips. Subclasses implement run and can send their own property events through fireEvt to the
 * same listeners.
 */
package evdator.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;

public abstract class AMerlinOp implements MerlinOp {
	private final Set<PropertyChangeListener> d_listeners;
	private boolean d_enabled = true;
	
	public AMerlinOp() {
		d_listeners = new LinkedIdentityHashSet<>();
	}
	
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		d_listeners.add(listener);
	}
	
	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		d_listeners.remove(listener);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Setting the current value again returns early, so listeners only hear about real
		// changes.
		if (d_enabled == enabled) return;
		d_enabled = enabled;
		
		// The old value is the negation of the new one, because the early return guarantees that
		// the flag flipped.
		fireEvt("ENABLED_CHANGED", !d_enabled, d_enabled);
	}
	
	@Override
	public boolean isEnabled() {
		return d_enabled;
	}
	
	protected void fireEvt(String propName, Object oldVal, Object newVal) {
		PropertyChangeEvent evt = new PropertyChangeEvent(this, propName, oldVal, newVal);
		for (PropertyChangeListener listener : d_listeners) {
			listener.propertyChange(evt);
		}
	}

}
