/*
 * Zooms the camera by a factor that grows exponentially with vertical drag distance or with wheel
 * rotation. The zoom centres on the press or mouse point, or on the surface centre when the tool
 * disables zooming about a point.
 */
package melvotra.scene3d.navtools;

import java.awt.Point;
import java.awt.event.MouseWheelEvent;

import javax.swing.Icon;
import javax.vecmath.Point2d;

import melvotra.gui.guiUtil;
import melvotra.scene3d.nativebuffered.Camera;

/** Dragging up zooms in, down zooms out, about the press point; the wheel zooms about the mouse. */
public class ZoomFunc extends ANavFunc
{
	public static final Icon ICON = guiUtil.loadTeciIcon("zoom16.gif");
	private static final double PER_PIXEL = 0.01, PER_NOTCH = 1.2;

	private static Point2d about(CursorTool tool, Point p)
	{
		// The fallback is the surface centre, for example (400, 300) on an 800 by 600 surface.
		return tool.enableZoomAboutPoint() ? new Point2d(p.x, p.y)
				: new Point2d(surface(tool).getWidth() * 0.5, surface(tool).getHeight() * 0.5);
	}

	@Override
	protected void dragged(CursorTool tool, Camera cam, double dx, double dy, Point press)
	{
		// The factor is exp(-dy * 0.01). A dy of -100 gives e, about 2.72, and +100 gives about
		// 0.37, so equal drags in opposite directions undo each other.
		cam.zoom(Math.exp(-dy * PER_PIXEL), about(tool, press), surface(tool).getWidth(), surface(tool).getHeight());
	}

	@Override
	public void mouseWheelMoved(CursorTool tool, MouseWheelEvent e)
	{
		// One notch of rotation 1 gives 1.2^-1, about 0.83, and -1 gives 1.2. Fractional rotations
		// from precise wheels scale smoothly in between.
		tool.getView().getCamera().zoom(Math.pow(PER_NOTCH, -e.getPreciseWheelRotation()), about(tool, e.getPoint()),
				surface(tool).getWidth(), surface(tool).getHeight());
		tool.repaintSurface();
	}

	@Override
	public String getStatusMessage(CursorTool tool)
	{
		return melvotra.Intl.intl("Drag up to zoom in, down to zoom out");
	}
}
