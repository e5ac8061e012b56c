package melvotra.units;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

/** An immutable point (or vector) whose three coordinates are given in one unit. */
public class UnitPoint3D implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final double d_x, d_y, d_z;
	private final Unit<?> d_unit;

	public UnitPoint3D(double x, double y, double z, Unit<?> unit)
	{
		d_x = x;
		d_y = y;
		d_z = z;
		d_unit = unit;
	}

	public UnitPoint3D(Tuple3d p, Unit<?> unit)
	{
		this(p.x, p.y, p.z, unit);
	}

	public UnitPoint3D(double[] xyz, Unit<?> unit)
	{
		this(xyz[0], xyz[1], xyz[2], unit);
	}

	/** The point of the three coordinates, in the unit of <tt>x</tt>. */
	public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z)
	{
		this(x.getValueNoUnit(), y.getValue(x.getUnit()), z.getValue(x.getUnit()), x.getUnit());
	}

	/** The point <tt>p</tt>, given in <tt>from</tt>, in the unit <tt>to</tt>. */
	public static UnitPoint3D convert(Point3d p, Unit<?> from, Unit<?> to)
	{
		return new UnitPoint3D(UnitDouble.convert(p.x, from, to), UnitDouble.convert(p.y, from, to),
				UnitDouble.convert(p.z, from, to), to);
	}

	public Unit getUnit()
	{
		return d_unit;
	}

	public UnitDouble xu()
	{
		return new UnitDouble(d_x, d_unit);
	}

	public UnitDouble yu()
	{
		return new UnitDouble(d_y, d_unit);
	}

	public UnitDouble zu()
	{
		return new UnitDouble(d_z, d_unit);
	}

	/** The coordinates in the given unit. */
	public Point3d getPoint3dValue(Unit<?> unit)
	{
		return new Point3d(UnitDouble.convert(d_x, d_unit, unit), UnitDouble.convert(d_y, d_unit, unit),
				UnitDouble.convert(d_z, d_unit, unit));
	}

	/** The coordinates in the given unit (same as {@link #getPoint3dValue(Unit)}). */
	public Point3d getValue(Unit<?> unit)
	{
		return getPoint3dValue(unit);
	}

	/** The coordinates in the given unit, as a vector. */
	public Vector3d getVector3dValue(Unit<?> unit)
	{
		return new Vector3d(getPoint3dValue(unit));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof UnitPoint3D o && d_unit.equals(o.d_unit) && d_x == o.d_x && d_y == o.d_y && d_z == o.d_z;
	}

	@Override
	public int hashCode()
	{
		return ((d_unit.hashCode() * 31 + Double.hashCode(d_x)) * 31 + Double.hashCode(d_y)) * 31 + Double.hashCode(d_z);
	}

	@Override
	public String toString()
	{
		return "(" + d_x + ", " + d_y + ", " + d_z + ") " + d_unit;
	}
}
