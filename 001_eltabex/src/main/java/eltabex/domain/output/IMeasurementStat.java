package eltabex.domain.output;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.quantity.IQuantity;

import melvotra.geometry.objs.IGeom;

/**
 * A statistic of a quantity over a region (a point, a box, a plane, a mesh or a line of points): an FDS
 * <tt>DEVC</tt> with <tt>STATISTICS</tt>, one per statistic type it gives.
 */
public interface IMeasurementStat extends IPyroGeomSrc, INamed, ICustomFDSPropsContainer
{
	/** The measured quantity. */
	IQuantity getQuantity();

	/** The statistic types given (flags). */
	Set<Long> getStats();

	void setStats(Collection<Long> stats);

	/** The region measured. */
	IGeom getMsrGeom();

	@Override
	default void getCustomFDSTypes(Collection<String> recTypes)
	{
		recTypes.add("DEVC");
	}
}
