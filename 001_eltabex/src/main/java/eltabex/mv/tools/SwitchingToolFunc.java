/*
 * Every IToolFunction call is forwarded to the function at index d_current, so only one wrapped
 * function sees events at a time. Activation is tracked in d_activeTool, so switching while the
 * tool is active hands it over: the old function is deactivated before the index changes, and the
 * new one is activated after. findFunc answers with this wrapper first and otherwise searches only
 * the current function, not the inactive ones.
 */
package eltabex.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import melvotra.animate.IAnimSession;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * A tool function that passes everything to one of several functions, the current one; the current function can
 * be switched (e.g. between the usual and the Smokeview-like navigation).
 *
 * @param <T> the type of tool.
 */
public class SwitchingToolFunc<T extends CursorTool> implements IToolFunction<T>
{
	/**
	 * This is a fixed-size list over the constructor's array, and its order defines the indices
	 * used by the constructor and setCurrentFunc.
	 */
	private final List<IToolFunction<? super T>> d_funcs;
	/**
	 * The index is not range-checked here; an index outside d_funcs makes each forwarded call fail
	 * in List.get with IndexOutOfBoundsException.
	 */
	private int d_current;
	/**
	 * Non-null only between activate and deactivate.
	 */
	private T d_activeTool;

	@SafeVarargs
	public SwitchingToolFunc(int current, IToolFunction<? super T>... funcs)
	{
		d_funcs = Arrays.asList(funcs);
		d_current = current;
	}

	public int getCurrentFunc()
	{
		return d_current;
	}

	/** Makes function ix current; while the tool is active the old function is deactivated, the new one activated. */
	public void setCurrentFunc(int ix)
	{
		// Re-selecting the current index must not deactivate and reactivate that function.
		if (ix == d_current)
		{
			return;
		}
		T tool = d_activeTool;
		if (tool != null)
		{
			// Deactivation uses the old index, so it must run before d_current is assigned.
			current().deactivate(tool);
		}
		d_current = ix;
		if (tool != null)
		{
			current().activate(tool);
		}
	}

	private IToolFunction<? super T> current()
	{
		return d_funcs.get(d_current);
	}

	@Override
	public void activate(T tool)
	{
		d_activeTool = tool;
		current().activate(tool);
	}

	@Override
	public void deactivate(T tool)
	{
		current().deactivate(tool);
		// Cleared after the current function is deactivated, so a later setCurrentFunc only
		// changes the index.
		d_activeTool = null;
	}

	@Override
	public boolean cancel(T tool)
	{
		return current().cancel(tool);
	}

	@Override
	public boolean animate(T tool, IAnimSession session)
	{
		return current().animate(tool, session);
	}

	@Override
	public boolean enableZoomAboutPoint(T tool)
	{
		return current().enableZoomAboutPoint(tool);
	}

	@Override
	public <FuncT> Optional<FuncT> findFunc(T tool, Class<FuncT> type)
	{
		return findFunc(tool, type, f -> true);
	}

	@Override
	public <FuncT> Optional<FuncT> findFunc(T tool, Class<FuncT> type, Predicate<? super FuncT> test)
	{
		// This check comes before delegating so that a search for SwitchingToolFunc itself finds
		// the wrapper.
		if (type.isInstance(this) && test.test(type.cast(this)))
		{
			return Optional.of(type.cast(this));
		}
		return current().findFunc(tool, type, test);
	}

	@Override
	public Cursor getCursor(T tool)
	{
		return current().getCursor(tool);
	}

	@Override
	public ISnapConstraint getDefaultConstraint(T tool)
	{
		return current().getDefaultConstraint(tool);
	}

	@Override
	public ISnapConstraint getSnapConstraint(T tool)
	{
		return current().getSnapConstraint(tool);
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool)
	{
		return current().getSnapInfo(tool);
	}

	@Override
	public String getStatusMessage(T tool)
	{
		return current().getStatusMessage(tool);
	}

	@Override
	public boolean isAltMenuAccessEnabled()
	{
		return current().isAltMenuAccessEnabled();
	}

	@Override
	public boolean isDrawable(T tool)
	{
		return current().isDrawable(tool);
	}

	@Override
	public boolean showDragGuides(T tool)
	{
		return current().showDragGuides(tool);
	}

	@Override
	public void keyPressed(T tool, KeyEvent e)
	{
		current().keyPressed(tool, e);
	}

	@Override
	public void keyReleased(T tool, KeyEvent e)
	{
		current().keyReleased(tool, e);
	}

	@Override
	public void mouseDragged(T tool, MouseEvent e)
	{
		// A drag started under one function and continued after a switch reaches the new function,
		// which may not have seen the press.
		current().mouseDragged(tool, e);
	}

	@Override
	public void mouseEntered(T tool, MouseEvent e)
	{
		current().mouseEntered(tool, e);
	}

	@Override
	public void mouseExited(T tool, MouseEvent e)
	{
		current().mouseExited(tool, e);
	}

	@Override
	public void mouseMoved(T tool, MouseEvent e)
	{
		current().mouseMoved(tool, e);
	}

	@Override
	public void mousePressed(T tool, MouseEvent e)
	{
		current().mousePressed(tool, e);
	}

	@Override
	public void mouseReleased(T tool, MouseEvent e)
	{
		current().mouseReleased(tool, e);
	}

	@Override
	public void mouseWheelMoved(T tool, MouseWheelEvent e)
	{
		current().mouseWheelMoved(tool, e);
	}
}
