package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import melvotra.animate.IAnimSession;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * Hands the input to the functions registered for it. A press of a mouse button goes to the first function
 * registered for the button whose modifier keys are down, which then gets the drag and the release; moves,
 * wheel and keys go to every function registered for them. What the tool shows and snaps to comes from the
 * function handling the drag, else from the first function.
 */
public class CompositeFunc<ToolT extends CursorTool> extends AToolFunction<ToolT>
{
	/** mouse button bits */
	public static final int BUTTON1 = 1, BUTTON2 = 2, BUTTON3 = 4;
	/** event kind bits: press-drag-release of the buttons, moves, the wheel, keys */
	public static final int EVT_DRAG = 1, EVT_MOVE = 2, EVT_WHEEL = 4, EVT_KEYS = 8;

	/** A registered function. */
	protected static final class Entry<ToolT extends CursorTool>
	{
		public final IToolFunction<? super ToolT> func;
		final int buttons, modifiers, events;

		Entry(IToolFunction<? super ToolT> func, int buttons, int modifiers, int events)
		{
			this.func = func;
			this.buttons = buttons;
			this.modifiers = modifiers;
			this.events = events;
		}
	}

	private final List<Entry<ToolT>> d_entries = new ArrayList<>();
	private Entry<ToolT> d_active;

	/**
	 * Registers (or re-registers) a function.
	 * @param buttons {@link #BUTTON1} ... bits of the buttons whose drags it takes
	 * @param modifiers InputEvent extended modifier masks that must be down for its drags, 0 for none
	 * @param events {@link #EVT_DRAG} ... bits of the kinds of input it gets
	 */
	public void setToolEvents(IToolFunction<? super ToolT> func, int buttons, int modifiers, int events)
	{
		d_entries.removeIf(e -> e.func == func);
		d_entries.add(new Entry<>(func, buttons, modifiers, events));
	}

	private static int buttonBit(MouseEvent e)
	{
		switch (e.getButton())
		{
		case MouseEvent.BUTTON1:
			return BUTTON1;
		case MouseEvent.BUTTON2:
			return BUTTON2;
		case MouseEvent.BUTTON3:
			return BUTTON3;
		default:
			return 0;
		}
	}

	/** @return true if the entry may take the drag starting with the press e (for subclasses to refine) */
	protected boolean accepts(Entry<ToolT> entry, ToolT tool, MouseEvent e)
	{
		return true;
	}

	private Entry<ToolT> route(ToolT tool, MouseEvent e)
	{
		int button = buttonBit(e), mods = e.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK
				| InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK);
		for (Entry<ToolT> entry : d_entries)
			if ((entry.events & EVT_DRAG) != 0 && (entry.buttons & button) != 0 && (mods & entry.modifiers) == entry.modifiers
					&& accepts(entry, tool, e))
				return entry;
		return null;
	}

	/** @return the function handling the drag, else the first one */
	private IToolFunction<? super ToolT> current()
	{
		return d_active != null ? d_active.func : d_entries.isEmpty() ? null : d_entries.get(0).func;
	}

	private List<IToolFunction<? super ToolT>> funcs(int events)
	{
		List<IToolFunction<? super ToolT>> funcs = new ArrayList<>();
		for (Entry<ToolT> entry : d_entries)
			if ((entry.events & events) != 0)
				funcs.add(entry.func);
		return funcs;
	}

	@Override
	public void activate(ToolT tool)
	{
		d_entries.forEach(e -> e.func.activate(tool));
	}

	@Override
	public void deactivate(ToolT tool)
	{
		d_active = null;
		d_entries.forEach(e -> e.func.deactivate(tool));
	}

	@Override
	public boolean cancel(ToolT tool)
	{
		d_active = null;
		boolean modified = false;
		for (Entry<ToolT> e : d_entries)
			modified |= e.func.cancel(tool);
		return modified;
	}

	@Override
	public boolean animate(ToolT tool, IAnimSession session)
	{
		boolean more = false;
		for (Entry<ToolT> e : d_entries)
			more |= e.func.animate(tool, session);
		return more;
	}

	@Override
	public <FuncT> Optional<FuncT> findFunc(ToolT tool, Class<FuncT> type, Predicate<? super FuncT> test)
	{
		Optional<FuncT> self = super.findFunc(tool, type, test);
		if (self.isPresent())
			return self;
		for (Entry<ToolT> e : d_entries)
		{
			Optional<FuncT> found = e.func.findFunc(tool, type, test);
			if (found.isPresent())
				return found;
		}
		return Optional.empty();
	}

	@Override
	public boolean enableZoomAboutPoint(ToolT tool)
	{
		IToolFunction<? super ToolT> f = current();
		return f == null || f.enableZoomAboutPoint(tool);
	}

	@Override
	public Cursor getCursor(ToolT tool)
	{
		IToolFunction<? super ToolT> f = current();
		return f == null ? null : f.getCursor(tool);
	}

	@Override
	public ISnapConstraint getDefaultConstraint(ToolT tool)
	{
		IToolFunction<? super ToolT> f = current();
		return f == null ? null : f.getDefaultConstraint(tool);
	}

	@Override
	public ISnapConstraint getSnapConstraint(ToolT tool)
	{
		IToolFunction<? super ToolT> f = current();
		return f == null ? null : f.getSnapConstraint(tool);
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(ToolT tool)
	{
		IToolFunction<? super ToolT> f = current();
		return f == null ? super.getSnapInfo(tool) : f.getSnapInfo(tool);
	}

	@Override
	public String getStatusMessage(ToolT tool)
	{
		IToolFunction<? super ToolT> f = current();
		return f == null ? "" : f.getStatusMessage(tool);
	}

	@Override
	public boolean isAltMenuAccessEnabled()
	{
		for (Entry<ToolT> e : d_entries)
			if (!e.func.isAltMenuAccessEnabled())
				return false;
		return true;
	}

	@Override
	public boolean isDrawable(ToolT tool)
	{
		IToolFunction<? super ToolT> f = current();
		return f == null || f.isDrawable(tool);
	}

	@Override
	public boolean showDragGuides(ToolT tool)
	{
		return d_active != null && d_active.func.showDragGuides(tool);
	}

	@Override
	public void keyPressed(ToolT tool, KeyEvent e)
	{
		funcs(EVT_KEYS).forEach(f -> f.keyPressed(tool, e));
	}

	@Override
	public void keyReleased(ToolT tool, KeyEvent e)
	{
		funcs(EVT_KEYS).forEach(f -> f.keyReleased(tool, e));
	}

	@Override
	public void mousePressed(ToolT tool, MouseEvent e)
	{
		if (d_active != null)
			return; // another button joined the drag
		d_active = route(tool, e);
		if (d_active != null)
			d_active.func.mousePressed(tool, e);
	}

	@Override
	public void mouseDragged(ToolT tool, MouseEvent e)
	{
		if (d_active != null)
			d_active.func.mouseDragged(tool, e);
	}

	@Override
	public void mouseReleased(ToolT tool, MouseEvent e)
	{
		Entry<ToolT> active = d_active;
		if (active == null || (active.buttons & buttonBit(e)) == 0)
			return;
		d_active = null;
		active.func.mouseReleased(tool, e);
	}

	@Override
	public void mouseMoved(ToolT tool, MouseEvent e)
	{
		funcs(EVT_MOVE).forEach(f -> f.mouseMoved(tool, e));
	}

	@Override
	public void mouseEntered(ToolT tool, MouseEvent e)
	{
		funcs(EVT_MOVE).forEach(f -> f.mouseEntered(tool, e));
	}

	@Override
	public void mouseExited(ToolT tool, MouseEvent e)
	{
		funcs(EVT_MOVE).forEach(f -> f.mouseExited(tool, e));
	}

	@Override
	public void mouseWheelMoved(ToolT tool, MouseWheelEvent e)
	{
		funcs(EVT_WHEEL).forEach(f -> f.mouseWheelMoved(tool, e));
	}
}
