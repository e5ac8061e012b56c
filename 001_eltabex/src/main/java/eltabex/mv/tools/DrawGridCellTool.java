package eltabex.mv.tools;

import javax.vecmath.Point3d;

import eltabex.mv.ModelView;
import eltabex.mv.snappers.IGridSnapper;

import melvotra.geometry.AABox;
import melvotra.scene3d.navtools.IToolController;

/**
 * Draws a block: a box by two opposite corners on the drawing plane, reaching over the height of the settings.
 * Clicking the same point twice gives the cell of the snapping grid around it.
 */
public class DrawGridCellTool extends DrawAABoxGeomTool
{
	public DrawGridCellTool(IToolController mv, DrawProps toolProps)
	{
		super(mv, toolProps);
	}

	@Override
	protected AABox getBox(Point3d p1, Point3d p2)
	{
		AABox box = super.getBox(p1, p2);
		if (box != null || !(getModelView() instanceof ModelView mv) || p1.distance(p2) > 1e-9)
		{
			return box;
		}
		IGridSnapper snapper = mv.getCurrentSnapperObj();
		int axis = getWorkingAxis();
		AABox cell = snapper == null ? null : snapper.getCell(p1, axis);
		if (cell == null)
		{
			return null;
		}
		return getExtrudedBox(cell.getMin(), cell.getMax(), getHeight());
	}
}
