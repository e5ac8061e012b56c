package melvotra.scene3d.navtools;

import java.awt.Point;
import java.awt.event.MouseEvent;

import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.RenderComponent;

/** Base of the functions moving the view's camera by mouse drags. */
abstract class ANavFunc extends AToolFunction<CursorTool>
{
	private Point d_last, d_press;

	/** Moves the camera for a drag step of (dx, dy) pixels from the press point. */
	protected abstract void dragged(CursorTool tool, Camera cam, double dx, double dy, Point press);

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e)
	{
		d_press = d_last = e.getPoint();
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e)
	{
		if (d_last == null)
			return;
		Point p = e.getPoint();
		dragged(tool, tool.getView().getCamera(), p.x - d_last.x, p.y - d_last.y, d_press);
		d_last = p;
		tool.repaintSurface();
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
		d_last = d_press = null;
	}

	@Override
	public boolean cancel(CursorTool tool)
	{
		d_last = d_press = null;
		return false;
	}

	protected static RenderComponent surface(CursorTool tool)
	{
		return tool.getView().getSurface();
	}
}
