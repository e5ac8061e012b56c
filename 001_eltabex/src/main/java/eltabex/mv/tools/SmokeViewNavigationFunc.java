/*
 * Mouse drags, the wheel and the arrow keys each change the camera of the tool's view directly and
 * then repaint. Drags work incrementally: mousePressed stores a start point, each mouseDragged
 * applies only the movement since the previous event, and release or cancel ends the drag.
 */
package eltabex.mv.tools;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import eltabex.Intl;

import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;

/**
 * Navigation as in Smokeview: dragging turns the model about the vertical axis (left-right) and tilts it (up-down),
 * with Ctrl zooms, with Shift pans; the wheel zooms; the arrow keys move the viewer forward, back and sideways.
 */
public class SmokeViewNavigationFunc extends AToolFunction<CursorTool>
{
	/**
	 * At these rates a 100 pixel drag orbits by 1 radian, and a Ctrl drag of 100 pixels upward
	 * zooms by a factor of e (about 2.72). A wheel rotation of +1 zooms by 1/1.2, and an arrow key
	 * steps 5% of the view vector's length.
	 */
	private static final double RADIANS_PER_PIXEL = 0.01, ZOOM_PER_PIXEL = 0.01, ZOOM_PER_NOTCH = 1.2, STEP_FRACTION = 0.05;

	/**
	 * Null while no drag is in progress.
	 */
	private Point d_last;

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e)
	{
		d_last = e.getPoint();
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e)
	{
		// A drag whose press this function never saw, for example one begun before it became
		// current, is ignored.
		if (d_last == null)
		{
			return;
		}
		Point p = e.getPoint();
		double dx = p.x - d_last.x, dy = p.y - d_last.y;
		d_last = p;
		Camera cam = tool.getView().getCamera();
		RenderComponent surf = tool.getView().getSurface();
		if (e.isControlDown())
		{
			// Ctrl zoom is centered on the middle of the surface, whereas the wheel zooms about
			// the cursor.
			cam.zoom(Math.exp(-dy * ZOOM_PER_PIXEL), new Point2d(surf.getWidth() * 0.5, surf.getHeight() * 0.5), surf.getWidth(),
					surf.getHeight());
		}
		else if (e.isShiftDown())
		{
			cam.pan(dx, dy, surf.getHeight());
		}
		else
		{
			cam.orbit(-dx * RADIANS_PER_PIXEL, -dy * RADIANS_PER_PIXEL);
		}
		tool.repaintSurface();
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
		d_last = null;
	}

	@Override
	public boolean cancel(CursorTool tool)
	{
		d_last = null;
		return false;
	}

	@Override
	public void mouseWheelMoved(CursorTool tool, MouseWheelEvent e)
	{
		RenderComponent surf = tool.getView().getSurface();
		tool.getView().getCamera().zoom(Math.pow(ZOOM_PER_NOTCH, -e.getPreciseWheelRotation()), new Point2d(e.getX(), e.getY()),
				surf.getWidth(), surf.getHeight());
		tool.repaintSurface();
	}

	@Override
	public void keyPressed(CursorTool tool, KeyEvent e)
	{
		Camera cam = tool.getView().getCamera();
		Vector3d view = cam.getViewVector();
		// The step is taken before normalizing so it scales with the view vector: a length of 40
		// gives a step of 2. A zero vector has no direction to move along.
		double step = view.length() * STEP_FRACTION;
		if (view.length() == 0)
		{
			return;
		}
		view.normalize();
		Vector3d side = new Vector3d();
		side.cross(view, cam.getUpVector());
		// When the view is parallel to the up vector, the cross product is zero and left and right
		// move nothing.
		if (side.length() > 0)
		{
			side.normalize();
		}
		Vector3d move = new Vector3d();
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_UP:
				move.scale(step, view);
				break;
			case KeyEvent.VK_DOWN:
				move.scale(-step, view);
				break;
			case KeyEvent.VK_LEFT:
				move.scale(-step, side);
				break;
			case KeyEvent.VK_RIGHT:
				move.scale(step, side);
				break;
			default:
				// Other keys return without consuming the event or repainting.
				return;
		}
		cam.translate(move);
		e.consume();
		tool.repaintSurface();
	}

	@Override
	public String getStatusMessage(CursorTool tool)
	{
		return Intl.intl("Drag to turn the model, Ctrl+drag to zoom, Shift+drag to pan; arrow keys move");
	}
}
