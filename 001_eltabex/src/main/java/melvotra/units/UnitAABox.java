package melvotra.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;

/** An axis-aligned box whose corners are given in a unit. */
public class UnitAABox implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final UnitPoint3D d_min, d_max;

	/** The box <tt>box</tt>, whose coordinates are in <tt>unit</tt>. */
	public UnitAABox(AABox box, Unit<?> unit)
	{
		d_min = new UnitPoint3D(box.getMin(), unit);
		d_max = new UnitPoint3D(box.getMax(), unit);
	}

	public UnitPoint3D getMin()
	{
		return d_min;
	}

	public UnitPoint3D getMax()
	{
		return d_max;
	}

	public UnitPoint3D getCenter()
	{
		Unit<?> u = d_min.getUnit();
		var lo = d_min.getPoint3dValue(u);
		lo.interpolate(d_max.getPoint3dValue(u), 0.5);
		return new UnitPoint3D(lo, u);
	}
}
