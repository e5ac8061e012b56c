/*
 * A unit source for one type id that resolves its unit from the application's current unit system
 * on every call, falling back to SI when no application exists, and flags its observers when a
 * unit-system change event arrives.
 */
package evdator.unitsystem;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitSrc;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

public class MerlinUnitType implements IUnitSrc, IEventObserver {
	
	private final ObservableProxy d_observable = new ObservableProxy(this);
	private final int d_id;
	
	public MerlinUnitType(int id) {
		d_id = id;
	}
	
	public void addObserver(IObserver observer, boolean weakRef) {
		d_observable.addObserver(observer, weakRef);
	}
	
	public void deleteObserver(IObserver observer) {
		d_observable.deleteObserver(observer);
	}
	
	@Override
	public Unit getUnit() {
		if (EvdatorApp.getApp() != null) {
			return EvdatorApp.getApp().getUnitSystem().getUnit(d_id);
		} else {
			return SIUS.unit(d_id);
		}
	}

	@Override
	public void update(Events events) {
		// Only the UNITSYSTEM_CHANGED marker from EvdatorData sets the changed flag; other events
		// are ignored.
		if (events.getEvents(EvdatorData.class, new Class[] {}).hasChangedObjs(
				new Object[] { EvdatorData.UNITSYSTEM_CHANGED })) {
			d_observable.setChanged(true);
		}		
	}
}
