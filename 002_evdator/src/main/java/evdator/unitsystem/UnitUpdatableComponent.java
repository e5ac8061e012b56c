/*
 * Contract for components that redisplay their values when given a new unit.
 */
package evdator.unitsystem;

import org.jscience.physics.units.Unit;

public interface UnitUpdatableComponent {
	public void update(Unit unit);
	public Unit getDisplayUnit();
}
