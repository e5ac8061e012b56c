package melvotra.scene3d.navtools;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point2d;

import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;

/** What the application does with a click or a box of the selection function. */
public interface ISelectionLogic
{
	void selectSingle(CursorTool tool, MouseEvent e, Point2d viewPoint, GeomPicker picker);

	void selectMultiple(CursorTool tool, MouseEvent e, Point2d viewPoint1, Point2d viewPoint2, GeomPicker picker);

	/** @return what lies under the view point, the preferred first */
	static Collection<IsectInfo> find(CursorTool tool, GeomPicker picker, Point2d viewPoint, IIsectFilter filter)
	{
		return picker.pick(() -> {}, GeomPicker.Mode.PICK, viewPoint, CursorTool.SNAP_PIXEL_TOL, filter, false, false);
	}

	/** @return the objects in the box between the view points */
	static Collection<Object> find(CursorTool tool, GeomPicker picker, Point2d viewPoint1, Point2d viewPoint2, IIsectFilter filter)
	{
		return picker.pickBox(() -> {}, viewPoint1, viewPoint2, filter);
	}
}
