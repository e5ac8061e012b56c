/*
 * Turns each drag step that ANavFunc reports into a camera pan, passing the surface height in
 * pixels along with the step, and shows a pan hint as its status.
 */
package melvotra.scene3d.navtools;

import java.awt.Point;

import javax.swing.Icon;

import melvotra.gui.guiUtil;
import melvotra.scene3d.nativebuffered.Camera;

/** Dragging pans the view: the content follows the mouse. */
public class DragFunc extends ANavFunc
{
	public static final Icon ICON = guiUtil.loadTeciIcon("pan16.gif");

	@Override
	protected void dragged(CursorTool tool, Camera cam, double dx, double dy, Point press)
	{
		cam.pan(dx, dy, surface(tool).getHeight());
	}

	@Override
	public String getStatusMessage(CursorTool tool)
	{
		return melvotra.Intl.intl("Drag to pan the view");
	}
}
