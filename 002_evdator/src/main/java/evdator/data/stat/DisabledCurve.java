/*
 * A constant curve whose value is NaN in the given unit, marking an absent value that CurveUtil
 * turns into zero.
 */
package evdator.data.stat;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.stat.ConstantCurve;

public class DisabledCurve extends ConstantCurve {

	static final long serialVersionUID = 1L;

	/**Represents a null value.*/
	public DisabledCurve(Unit unit) {
		super(new UnitDouble(Double.NaN, unit));
	}

}
