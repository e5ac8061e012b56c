package melvotra.scene3d.navtools;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.Icon;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.gui.guiUtil;
import melvotra.scene3d.nativebuffered.Camera;

/**
 * Walks through the model: dragging the left button looks around, dragging the right button or the wheel moves
 * forward and back, the arrow and W/A/S/D keys walk, Q/E go down and up. Steps are a part of the model's size.
 * A click without drag selects.
 */
public class RoamFunc<ToolT extends CursorTool> extends AToolFunction<ToolT>
{
	public static final Icon ICON = guiUtil.loadTeciIcon("roam16.gif");
	private static final double RADIANS_PER_PIXEL = 0.005, STEPS_PER_MODEL = 100;

	private final SelectionFunc d_sel;
	private double d_step = 0.5;
	private Point d_last;
	private int d_button;

	public RoamFunc(SelectionFunc sel)
	{
		d_sel = sel;
	}

	/** Sets the step size from the model's bounds. */
	public void setModelBounds(AABox bounds)
	{
		if (bounds.isValid() && !bounds.isInfinite())
		{
			double diag = Math.sqrt(bounds.getWidth() * bounds.getWidth() + bounds.getDepth() * bounds.getDepth()
					+ bounds.getHeight() * bounds.getHeight());
			if (diag > 0)
				d_step = diag / STEPS_PER_MODEL;
		}
	}

	/** Moves the eye: forward along the view direction kept level, right, and up. */
	private void walk(ToolT tool, double forward, double right, double up)
	{
		Camera cam = tool.getView().getCamera();
		Vector3d view = cam.getViewVector();
		Vector3d level = new Vector3d(view.x, view.y, 0);
		if (level.lengthSquared() < 1e-12)
			level = cam.getUpVector();
		level.normalize();
		Vector3d side = new Vector3d();
		side.cross(level, new Vector3d(0, 0, 1));
		Vector3d move = new Vector3d();
		move.scaleAdd(forward * d_step, level, move);
		move.scaleAdd(right * d_step, side, move);
		move.z += up * d_step;
		cam.translate(move);
		tool.repaintSurface();
	}

	@Override
	public void mousePressed(ToolT tool, MouseEvent e)
	{
		d_last = e.getPoint();
		d_button = e.getButton();
		d_sel.mousePressed(tool, e);
	}

	@Override
	public void mouseDragged(ToolT tool, MouseEvent e)
	{
		if (d_last == null)
			return;
		Point p = e.getPoint();
		if (d_button == MouseEvent.BUTTON1)
		{
			tool.getView().getCamera().look(-(p.x - d_last.x) * RADIANS_PER_PIXEL, -(p.y - d_last.y) * RADIANS_PER_PIXEL);
			tool.repaintSurface();
		}
		else if (d_button == MouseEvent.BUTTON3)
			walk(tool, (d_last.y - p.y) * 0.1, 0, 0);
		d_last = p;
	}

	@Override
	public void mouseReleased(ToolT tool, MouseEvent e)
	{
		d_last = null;
		if (d_button == MouseEvent.BUTTON1 && !tool.aboveTolerance(CursorTool.TOLMODE_X_OR_Y))
			d_sel.mouseReleased(tool, e);
		else
			d_sel.cancel(tool);
	}

	@Override
	public void mouseWheelMoved(ToolT tool, MouseWheelEvent e)
	{
		walk(tool, -e.getPreciseWheelRotation(), 0, 0);
	}

	@Override
	public void keyPressed(ToolT tool, KeyEvent e)
	{
		switch (e.getKeyCode())
		{
		case KeyEvent.VK_UP, KeyEvent.VK_W -> walk(tool, 1, 0, 0);
		case KeyEvent.VK_DOWN, KeyEvent.VK_S -> walk(tool, -1, 0, 0);
		case KeyEvent.VK_LEFT, KeyEvent.VK_A -> walk(tool, 0, -1, 0);
		case KeyEvent.VK_RIGHT, KeyEvent.VK_D -> walk(tool, 0, 1, 0);
		case KeyEvent.VK_Q -> walk(tool, 0, 0, -1);
		case KeyEvent.VK_E -> walk(tool, 0, 0, 1);
		default -> {
		}
		}
	}

	@Override
	public String getStatusMessage(ToolT tool)
	{
		return melvotra.Intl.intl("Drag to look around, arrow keys or W/A/S/D to walk, Q/E to go down and up");
	}
}
