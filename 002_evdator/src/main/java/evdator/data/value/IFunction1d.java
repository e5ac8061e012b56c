/*
 * A function of one variable that can be expressed as a piecewise-linear function with x in a
 * requested unit.
 */
package evdator.data.value;

import org.jscience.physics.units.Unit;

public interface IFunction1d {
	public PiecewiseFunction1d toPiecewise(Unit xUnit);
}
