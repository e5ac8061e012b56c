package melvotra.units;

import org.jscience.physics.units.Unit;

import melvotra.util.IObservable;

/**
 * A source of the unit a value is shown in (e.g. the length unit of the current unit system). Observers
 * are told when the unit changes.
 */
public interface IUnitSrc extends IObservable
{
	Unit getUnit();
}
