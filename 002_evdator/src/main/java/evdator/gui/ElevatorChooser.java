/*
 * Specializes SetChooser for the data's elevators, accepting only enabled ones; its setter and
 * getter forward to setObjs and getObjs.
 */
package evdator.gui;

import java.util.Set;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.elevators.Elevator;

public class ElevatorChooser extends SetChooser<Elevator> {
	private static final long serialVersionUID = 1L;

	public ElevatorChooser(EvdatorData md) {
		super(md, Intl.intl("Elevators"), "any", 5, md.elevators, Elevator.class, el -> el.isEnabled());
	}

	public void setElevators(Set<Elevator> elevators) {
		this.setObjs(elevators);
	}

	public Set<Elevator> getElevators() {
		return this.getObjs();
	}
}
