/*
 * Zooms the camera onto the rectangle between the tool's two screen points when the left button is
 * released, passing the surface size, and then repaints. The drag guides show throughout.
 */
package melvotra.scene3d.navtools;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

import melvotra.gui.guiUtil;

/** Dragging a rectangle zooms the view onto it. */
public class ZoomBoxFunc extends AToolFunction<CursorTool>
{
	public static final Icon ICON = guiUtil.loadTeciIcon("zoomBox16.gif");

	@Override
	public boolean showDragGuides(CursorTool tool)
	{
		return true;
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
		// Clicks, small drags and other buttons leave the view unchanged.
		if (e.getButton() != MouseEvent.BUTTON1 || !tool.aboveTolerance(CursorTool.TOLMODE_X_AND_Y))
			return;
		tool.getView().getCamera().zoomBox(tool.getP0().referenceSnapSc, tool.getP1().referenceSnapSc,
				tool.getView().getSurface().getWidth(), tool.getView().getSurface().getHeight());
		tool.repaintSurface();
	}

	@Override
	public String getStatusMessage(CursorTool tool)
	{
		return melvotra.Intl.intl("Drag a rectangle to zoom in on");
	}
}
