package eltabex.gui.geom;

import java.util.Collection;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroGeomSrc;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.units.UnitDouble;

/** Editing values of the geometry of several objects at once, e.g. the coordinates of their locations. */
public final class GeomGuiUtil
{
	private GeomGuiUtil()
	{
	}

	/**
	 * Numbers read from and written into a geometry (the coordinates of a point, ...), in the model's length
	 * unit.
	 *
	 * @param <G> the type of the geometry.
	 */
	public abstract static class AGeomProp<G extends IGeom>
	{
		/** The numbers of the geometry. */
		protected abstract double[] saveData(G geom);

		/** The geometry like the base one with the numbers. */
		protected abstract G constructGeom(G baseGeom, double[] data);
	}

	/**
	 * The numbers of the objects' geometry, each in the unit; null where the objects differ (or there are
	 * none).
	 */
	@SuppressWarnings("unchecked")
	public static <G extends IGeom> UnitDouble[] getDataVals(Collection<? extends IPyroGeomSrc> objs, AGeomProp<G> prop,
			int count, Unit unit)
	{
		UnitDouble[] result = new UnitDouble[count];
		double[] common = null;
		boolean[] mixed = new boolean[count];
		for (IPyroGeomSrc obj : objs)
		{
			double[] data = prop.saveData((G) obj.getGeom().flatten().getLocalGeom());
			if (common == null)
			{
				common = data;
				continue;
			}
			for (int m = 0; m < count; m++)
			{
				mixed[m] |= data[m] != common[m];
			}
		}
		for (int m = 0; common != null && m < count; m++)
		{
			result[m] = mixed[m] ? null : new UnitDouble(common[m], unit);
		}
		return result;
	}

	/** Gives the objects' geometry the numbers (in their unit); a null number leaves each object's own. */
	@SuppressWarnings("unchecked")
	public static <G extends IGeom> void setDataVals(Collection<? extends IPyroGeomSrc> objs, AGeomProp<G> prop, Unit unit,
			UnitDouble[] vals)
	{
		for (IPyroGeomSrc obj : objs)
		{
			G base = (G) obj.getGeom().flatten().getLocalGeom();
			double[] data = prop.saveData(base);
			for (int m = 0; m < data.length && m < vals.length; m++)
			{
				if (vals[m] != null)
				{
					data[m] = vals[m].getValue(unit);
				}
			}
			G geom = prop.constructGeom(base, data);
			if (geom != base)
			{
				obj.setGeom(GeomNodeUtil.newNode(geom));
			}
		}
	}
}
