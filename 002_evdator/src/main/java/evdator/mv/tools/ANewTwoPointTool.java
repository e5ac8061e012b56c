package evdator.mv.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import evdator.builders.ATwoPointBuilder;
import evdator.mv.ModelView;

/**
 * Base of the tools drawing a shape by two points on the working plane (a rectangle by its corners, a wall
 * by its ends). The first point is set where the button goes down; the second either where a drag ends, or
 * (after a click) where the next click is; until then it follows the cursor. The right button cancels.
 *
 * @param <T> the builder of the shape
 */
public abstract class ANewTwoPointTool<T extends ATwoPointBuilder> extends NewPlanarGeomTool<T>
{
	/** whether the current press set the first point (a click without a drag then waits for the second) */
	private boolean d_pressSetP1 = false;

	public ANewTwoPointTool(ModelView mv)
	{
		this(mv, new Func<T>());
	}

	public ANewTwoPointTool(ModelView mv, Func<T> func)
	{
		super(mv, func);
	}

	/** @return how far the cursor must move for a press and release to be a drag ({@link #TOLMODE_X_OR_Y} ...) */
	protected abstract int getTolMode();

	/** @return the status while the first point is sought, at p1 (may be null) */
	protected abstract String getOnePointMessage(Point3d p1);

	/** @return the status while the second point is sought, at p2 (either may be null) */
	protected abstract String getTwoPointMessage(Point3d p1, Point3d p2);

	@Override
	protected String getStatusMessage()
	{
		T props = props();
		if (props == null)
			return "";
		return props.isReadyToBegin() ? getOnePointMessage(getAddLoc()) : getTwoPointMessage(getLoc(props.getP1()), getAddLoc());
	}

	/** Tool function of the two point tools. */
	public static class Func<T extends ATwoPointBuilder> extends NewPlanarGeomTool.Func<T, ANewTwoPointTool<T>>
	{
		@Override
		public void mousePressed(ANewTwoPointTool<T> tool, MouseEvent e)
		{
			Point2d loc = tool.getPlanarAddLoc();
			tool.d_pressSetP1 = e.getButton() == MouseEvent.BUTTON1 && loc != null && tool.props().isReadyToBegin();
			if (tool.d_pressSetP1)
			{
				tool.props().setP1(loc, true);
				tool.props().setP2(loc, false);
			}
		}

		@Override
		public void mouseMoved(ANewTwoPointTool<T> tool, MouseEvent e)
		{
			Point2d loc = tool.getPlanarAddLoc();
			if (loc != null && !tool.props().isReadyToBegin())
				tool.props().setP2(loc, false);
			tool.updateStatusMessage();
		}

		@Override
		public void mouseReleased(ANewTwoPointTool<T> tool, MouseEvent e)
		{
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				tool.cancel();
				return;
			}
			Point2d loc = tool.getPlanarAddLoc();
			if (e.getButton() != MouseEvent.BUTTON1 || loc == null || tool.props().isReadyToBegin()
				|| (tool.d_pressSetP1 && !tool.dragAboveTolerance(tool.getTolMode())))
				return; // a click set the first point: the second comes with the next click
			tool.props().setP2(loc, true);
			tool.props().complete(e.getComponent());
			tool.finish();
		}
	}
}
