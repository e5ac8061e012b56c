package eltabex.geom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/** The units and axes the geometry of a model is given in. */
public final class Geometry
{
	/** The length unit of all model coordinates. */
	public static final Unit LU = SI.METER;

	/** The coordinate axes. */
	public enum Axis
	{
		X, Y, Z;

		/** The index of the coordinate (x 0, y 1, z 2). */
		public int index()
		{
			return ordinal();
		}
	}

	private Geometry()
	{
	}
}
