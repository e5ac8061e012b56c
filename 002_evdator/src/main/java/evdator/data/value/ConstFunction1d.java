/*
 * A one-dimensional function with the same unit-bearing value everywhere, compared by that value
 * and convertible to a flat piecewise line.
 */
package evdator.data.value;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

public class ConstFunction1d implements IFunction1d, Serializable {
	static final long serialVersionUID = 1L;
	public final UnitDouble val;
	
	public ConstFunction1d(UnitDouble val) {
		this.val=val;
	}
	@Override public boolean equals(Object obj) {
		return obj==this || (obj instanceof ConstFunction1d && ((ConstFunction1d)obj).val.equals(val));
	}
	@Override public int hashCode() {
		return 0xf88d83ef^val.hashCode();
	}
	@Override
	public PiecewiseFunction1d toPiecewise(Unit xUnit) {
		// Two points, at x 0 and x 1 in xUnit, both carry val, giving one flat segment.
		return PiecewiseFunction1d.newFunction(new UnitDouble(0,xUnit), val, new UnitDouble(1,xUnit), val);
	}
}
