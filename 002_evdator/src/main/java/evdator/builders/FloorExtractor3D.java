/*
 * Holds the inputs of a floor extraction: a picked point with the imported geometry it lies on,
 * plus slope, head-height and gap limits. Each change fires a property event. extractFloor
 * converts the inputs to radians and Geometry.LENGTH_UNIT. It then runs a 3D extraction over the
 * picked geometry when there is one, or a 2D extraction from the point alone.
 */
package evdator.builders;

import java.awt.Component;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

import evdator.actions.MerlinOp;
import evdator.actions.UIHook;
import evdator.actions.floorextract.ExtractFloor2D;
import evdator.actions.floorextract.ExtractFloor3D;
import evdator.data.ImportedGeom;
import evdator.geom.Geometry;
import evdator.util.MerlinProps;

public class FloorExtractor3D extends MerlinProps
{
	private static final boolean EXTRACT_V2 = false;
	public static final Object PICK_POINT_CHANGED = "FloorExtractor3D.PICK_POINT_CHANGED",
		SLOPE_CHANGED = "FloorExtractor3D.SLOPE_CHANGED",
		HEAD_HEIGHT_CHANGED = "FloorExtractor3D.HEAD_HEIGHT_CHANGED", GAP_TOLERANCE = "FloorExtractor3D.GAP_TOLERANCE";

	private UnitPoint3D d_pickPoint = null;

	private ImportedGeom d_pickGeom = null;

	private UnitDouble d_maxSlope = new UnitDouble(45, NonSI.DEGREE_ANGLE),
		d_maxHeadHeight = new UnitDouble(6, NonSI.FOOT), d_closeGapSize = new UnitDouble(6, NonSI.INCH);

	public void setGapTolerance(UnitDouble tol)
	{
		if (!lock())
			return;
		d_closeGapSize = tol;
		firePropChanged(GAP_TOLERANCE);
		release();
	}

	public UnitDouble getGapTolerance()
	{
		return d_closeGapSize;
	}

	/**
	 * The point and the geometry change together under a single event; a null geometry with a
	 * non-null point selects the 2D path.
	 */
	public void setPickPoint(UnitPoint3D pickPoint, ImportedGeom pickGeom)
	{
		if (!lock())
			return;
		d_pickPoint = pickPoint;
		d_pickGeom = pickGeom;
		firePropChanged(PICK_POINT_CHANGED);
		release();
	}

	public UnitPoint3D getPickPoint()
	{
		return d_pickPoint;
	}

	public ImportedGeom getPickGeom()
	{
		return d_pickGeom;
	}

	public void setMaxSlope(UnitDouble maxSlope)
	{
		if (!lock())
			return;
		d_maxSlope = maxSlope;
		firePropChanged(SLOPE_CHANGED);
		release();
	}

	public UnitDouble getMaxSlope()
	{
		return d_maxSlope;
	}

	public void setMaxHeadHeight(UnitDouble maxHeadHeight)
	{
		if (!lock())
			return;
		d_maxHeadHeight = maxHeadHeight;
		firePropChanged(HEAD_HEIGHT_CHANGED);
		release();
	}

	public UnitDouble getMaxHeadHeight()
	{
		return d_maxHeadHeight;
	}

	/**
	 * Only the point is required; the geometry decides which extraction runs.
	 */
	public boolean canExtractFloor()
	{
		return d_pickPoint != null;
	}

	public void extractFloor(Component c)
	{
		if (!canExtractFloor())
			return;
		final MerlinOp op;
		// The 2D branch uses only the point and the gap tolerance, so slope and head height have
		// no effect there.
		if (d_pickGeom != null)
			op = new ExtractFloor3D(d_pickGeom, d_pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT),
				d_maxSlope.getValue(SI.RADIAN), d_maxHeadHeight.getValue(Geometry.LENGTH_UNIT),
				d_closeGapSize.getValue(Geometry.LENGTH_UNIT));
		else
			op = new ExtractFloor2D(d_pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT), d_closeGapSize
				.getValue(Geometry.LENGTH_UNIT));
		UIHook.run(c, "FloorExtractor3D.extractFloor", op, UIHook.NO_WAIT_CURSOR);
	}

}
