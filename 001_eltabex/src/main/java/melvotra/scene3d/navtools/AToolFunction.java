/*
 * Gives every IToolFunction method a neutral default, so a subclass overrides only the input it
 * reacts to. Events are ignored, cancel and animate report no change and no further frames, and
 * the tool keeps its default cursor and constraints, no snapping and an empty status. findFunc
 * matches only the function itself, and the two-argument form goes through the three-argument one,
 * so a function holding others needs to override only the latter to search them.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Optional;
import java.util.function.Predicate;

import melvotra.animate.IAnimSession;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/** A tool function doing nothing with the input it does not override. */
public abstract class AToolFunction<ToolT extends CursorTool> implements IToolFunction<ToolT>
{
	@Override
	public void activate(ToolT tool)
	{
	}

	@Override
	public void deactivate(ToolT tool)
	{
	}

	@Override
	public boolean cancel(ToolT tool)
	{
		return false;
	}

	@Override
	public boolean animate(ToolT tool, IAnimSession session)
	{
		return false;
	}

	@Override
	public boolean enableZoomAboutPoint(ToolT tool)
	{
		return true;
	}

	@Override
	public <FuncT> Optional<FuncT> findFunc(ToolT tool, Class<FuncT> type)
	{
		return findFunc(tool, type, f -> true);
	}

	/**
	 * Casts twice instead of keeping a local, and the predicate runs only after isInstance passes,
	 * so it never sees an object of the wrong type. Example: a DragFunc asked for ANavFunc with a
	 * test that returns false gives an empty Optional.
	 */
	@Override
	public <FuncT> Optional<FuncT> findFunc(ToolT tool, Class<FuncT> type, Predicate<? super FuncT> test)
	{
		return type.isInstance(this) && test.test(type.cast(this)) ? Optional.of(type.cast(this)) : Optional.empty();
	}

	@Override
	public Cursor getCursor(ToolT tool)
	{
		return null;
	}

	@Override
	public ISnapConstraint getDefaultConstraint(ToolT tool)
	{
		return null;
	}

	@Override
	public ISnapConstraint getSnapConstraint(ToolT tool)
	{
		return null;
	}

	/**
	 * A new pair on each call: SnapMode.NONE with a null filter, so points are not snapped by
	 * default.
	 */
	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(ToolT tool)
	{
		return new Pair<>(SnapMode.NONE, null);
	}

	@Override
	public String getStatusMessage(ToolT tool)
	{
		return "";
	}

	@Override
	public boolean isAltMenuAccessEnabled()
	{
		return true;
	}

	@Override
	public boolean isDrawable(ToolT tool)
	{
		return true;
	}

	@Override
	public boolean showDragGuides(ToolT tool)
	{
		return false;
	}

	@Override
	public void keyPressed(ToolT tool, KeyEvent e)
	{
	}

	@Override
	public void keyReleased(ToolT tool, KeyEvent e)
	{
	}

	@Override
	public void mouseDragged(ToolT tool, MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(ToolT tool, MouseEvent e)
	{
	}

	@Override
	public void mouseExited(ToolT tool, MouseEvent e)
	{
	}

	@Override
	public void mouseMoved(ToolT tool, MouseEvent e)
	{
	}

	@Override
	public void mousePressed(ToolT tool, MouseEvent e)
	{
	}

	@Override
	public void mouseReleased(ToolT tool, MouseEvent e)
	{
	}

	@Override
	public void mouseWheelMoved(ToolT tool, MouseWheelEvent e)
	{
	}
}
