package eltabex.domain.view;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.APyroObject;
import eltabex.geom.Geometry;

import melvotra.geometry.Plane3d;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

/** A plane of a view that clips the model shown in it. */
public class ClipPlane extends APyroObject
{
	private static final long serialVersionUID = 1L;

	/** The plane of a clip plane: the points p with n.p + w = 0, n normalized. Immutable. */
	public static final class Plane implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final Plane3d plane;

		public Plane(Plane3d plane)
		{
			this.plane = new Plane3d(plane).normalize();
		}

		/** The plane in the length unit: "X = 2 m" for a plane normal to an axis, else its normal and a point. */
		public String toString(Unit lu)
		{
			String[] axes = { "X", "Y", "Z" };
			double[] n = { plane.x, plane.y, plane.z };
			for (int a = 0; a < 3; a++)
			{
				if (Math.abs(Math.abs(n[a]) - 1) < 1e-9)
				{
					return axes[a] + " = " + Global.format(new UnitDouble(-plane.w / n[a], Geometry.LU), lu);
				}
			}
			Point3d p = plane.projectOntoPlane(new Point3d());
			Vector3d nv = plane.getNormal();
			return String.format("(%s, %s, %s) : (%s, %s, %s)", Global.format(nv.x), Global.format(nv.y),
					Global.format(nv.z), Global.format(new UnitDouble(p.x, Geometry.LU), lu),
					Global.format(new UnitDouble(p.y, Geometry.LU), lu), Global.format(new UnitDouble(p.z, Geometry.LU), lu));
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof Plane p && p.plane.equals(plane);
		}

		@Override
		public int hashCode()
		{
			return plane.hashCode();
		}
	}

	private Plane d_plane;

	public ClipPlane(Plane3d plane)
	{
		d_plane = new Plane(plane);
	}

	public Plane getPlane()
	{
		return d_plane;
	}

	public void setPlane(Plane3d plane)
	{
		Plane p = new Plane(plane);
		if (!Objects.equals(p, d_plane))
		{
			d_plane = p;
			changedEvt();
		}
	}
}
