/*
 * Rotates the camera about its reference point while the mouse drags, turning each pixel step into
 * an angle at a fixed rate, and shows a rotate hint as its status.
 */
package melvotra.scene3d.navtools;

import java.awt.Point;

import javax.swing.Icon;

import melvotra.gui.guiUtil;
import melvotra.scene3d.nativebuffered.Camera;

/** Dragging orbits the camera about its reference point. */
public class OrbitFunc extends ANavFunc
{
	public static final Icon ICON = guiUtil.loadTeciIcon("orbit16.gif");
	private static final double RADIANS_PER_PIXEL = 0.01;

	@Override
	protected void dragged(CursorTool tool, Camera cam, double dx, double dy, Point press)
	{
		// Both steps are negated and scaled: a 50-pixel step to the right orbits by -0.5 radians
		// horizontally.
		cam.orbit(-dx * RADIANS_PER_PIXEL, -dy * RADIANS_PER_PIXEL);
	}

	@Override
	public String getStatusMessage(CursorTool tool)
	{
		return melvotra.Intl.intl("Drag to rotate the view");
	}
}
