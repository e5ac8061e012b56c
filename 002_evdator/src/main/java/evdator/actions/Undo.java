package evdator.actions;

import java.awt.BorderLayout;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import melvotra.gui.guiMenu;
import melvotra.gui.guiUtil;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.IRestorable;

/**
 * The undo history. An edit is one step:
 * <pre>
 * try (WriteLock l = md.lockWrite()) {
 *     Undo.begin(label);
 *     Undo.insertUndoEntry_...(md, ...);   // before each change: what undoes it
 *     ...change the model...
 *     Undo.end(md);
 * }
 * </pre>
 * Steps may nest; the outermost one goes onto the history. Each entry is an {@link UndoOp} whose
 * {@link UndoOp#perform()} undoes its change and returns the op that redoes it. "Undo Edit" undoes steps
 * back to and including the last major one (one that changes the model, not only the selection).
 * The history keeps {@link MerlinPrefs#UNDO_STACK_SIZE} steps each way.
 */
public final class Undo
{
	/** An entry of the history: performing it applies it and returns its inverse. */
	public interface UndoOp
	{
		/**
		 * Applies the entry and returns its inverse. Redo performs that inverse, which returns the
		 * next undo in turn.
		 */
		UndoOp perform();

		/** True if it changes the model (not only e.g. the selection). */
		boolean isMajor();
	}

	/** Steps listed in the recent undo and redo menus. */
	private static final int MENU_SIZE = 20;

	/**
	 * Used as stacks: push and pop at the head, newest first. trim drops from the tail, the
	 * oldest.
	 */
	private static final Deque<CompositeUndo> s_undos = new ArrayDeque<>();
	private static final Deque<CompositeUndo> s_redos = new ArrayDeque<>();
	/**
	 * Replaced by the preference once a StackSizePrefObserver is created.
	 */
	private static int s_stackSize = MerlinPrefs.UNDO_STACK_SIZE.defVal;

	/** The step being recorded, null if none. */
	private static CompositeUndo s_step;
	/** For each open begin(), the step's size at that point. */
	private static final Deque<Integer> s_marks = new ArrayDeque<>();
	/** True if the step being recorded cannot be undone. */
	private static boolean s_broken;

	public static final UIHook UI_HOOK_UNDO = new UIHook(new HistoryOp(false, false),
		Intl.intl("&Undo,Z,Undo the last action"), UIHook.loadIcon("melvotra/gui/graphics/Undo16.gif"));
	public static final UIHook UI_HOOK_REDO = new UIHook(new HistoryOp(true, false),
		Intl.intl("&Redo,Y,Redo the last undone action"), UIHook.loadIcon("melvotra/gui/graphics/Redo16.gif"));
	public static final UIHook UI_HOOK_UNDO_MAJOR = new UIHook(new HistoryOp(false, true),
		Intl.intl("Undo &Edit,-,Undo the last edit,Undo the actions back to and including the last edit of the model"));
	public static final UIHook UI_HOOK_REDO_MAJOR = new UIHook(new HistoryOp(true, true),
		Intl.intl("Redo E&dit,-,Redo the next edit,Redo the actions up to and including the next edit of the model"));

	private Undo()
	{
	}

	// ==== steps ====

	/** Opens a step (or, inside an open step, a nested part of it). */
	public static void begin(String label)
	{
		// Only the outermost begin creates the step and resets the broken flag. Nested begins
		// share it.
		if(s_step == null)
		{
			s_step = new CompositeUndo(label);
			s_broken = false;
		}
		// The mark lets the matching end drop only the entries recorded since this begin.
		s_marks.push(s_step.marker());
	}

	public static void end(EvdatorData md)
	{
		end(md, true);
	}

	/**
	 * Closes what the matching begin() opened; if nothing was modified, its entries are dropped. Closing
	 * the outermost step puts it on the history (and clears the redos), or clears the history if the step
	 * broke the chain.
	 */
	public static void end(EvdatorData md, boolean modified)
	{
		// An end without an open step is ignored.
		if(s_step == null)
			return;
		int mark = s_marks.pop();
		if(!modified)
			while(s_step.marker() > mark)
				s_step.cancelEntry();
		// Inner ends return here, and the step stays open until the outermost end.
		if(!s_marks.isEmpty())
			return;
		CompositeUndo step = s_step;
		// Cleared before the step is filed, so a later begin starts a new one.
		s_step = null;
		// A broken step empties both stacks and is not itself kept, even if it recorded entries.
		if(s_broken)
			clearHistory();
		else if(!step.isEmpty())
		{
			step.complete();
			s_undos.push(step);
			// A new step makes the undone steps unreachable, so the redos go.
			s_redos.clear();
			trim(s_undos);
		}
		changed();
	}

	/** Adds the entry to the open step; without an open step there is nothing to record it in. */
	public static void insertEntry(EvdatorData md, UndoOp op)
	{
		// Outside a step the entry is dropped silently.
		if(s_step != null)
			s_step.insertEntry(op);
	}

	/** Records that what is being done cannot be undone: the history is cleared (at the end of the step). */
	public static void insertEntry_breakChain(EvdatorData md)
	{
		// Inside a step clearing is deferred to end or abort. Otherwise the history is cleared at
		// once.
		if(s_step != null)
			s_broken = true;
		else
		{
			clearHistory();
			changed();
		}
	}

	/** Rolls back and drops the open step (after an op failed or was cancelled halfway). */
	static void abort(EvdatorData md)
	{
		if(s_step == null)
			return;
		CompositeUndo step = s_step;
		s_step = null;
		// Abort closes every nesting level, not only the innermost.
		s_marks.clear();
		// The rollback changes the model, so it runs under the write lock.
		try(EvdatorData.WriteLock lock = md.lockWrite())
		{
			step.cancel(0);
		}
		// Even when rolled back, a broken step still clears the history.
		if(s_broken)
		{
			clearHistory();
			changed();
		}
	}

	// ==== entries ====

	/** On undo, the selection is put back as it is now. */
	public static void insertUndoEntry_restoreSelection(EvdatorData md)
	{
		// Not major: it only restores the selection.
		insertEntry(md, new RestoreOp(md.selection, md.selection.getRestoreObj(), false));
	}

	/** On undo, the object is put back as it is now. */
	public static void insertUndoEntry_restore(EvdatorData md, IRestorable obj)
	{
		insertUndoEntry_restore(md, obj, obj.getRestoreObj());
	}

	/** On undo, the object is put back to the state taken earlier with getRestoreObj(). */
	public static void insertUndoEntry_restore(EvdatorData md, IRestorable obj, Object restoreObj)
	{
		insertEntry(md, new RestoreOp(obj, restoreObj, true));
	}

	public static void insertUndoEntry_restore(EvdatorData md, Collection<? extends IRestorable> objs)
	{
		for(IRestorable obj : objs)
			insertUndoEntry_restore(md, obj);
	}

	/** On undo, the objects get back their present values of the property. */
	public static void insertUndoEntry_propRestore(EvdatorData md, Collection<? extends ICompElement> objs, Object key)
	{
		Map<ICompElement, Object> vals = new LinkedHashMap<>();
		for(ICompElement obj : objs)
		{
			Object val = obj.getProperty(key);
			// Elements without the property, or with a mixed value, are skipped and left alone on
			// undo.
			if(val != ICompElement.NOT_SUPPORTED && val != ICompElement.NON_UNIFORM)
				vals.put(obj, val);
		}
		insertEntry(md, new PropRestoreOp(key, vals));
	}

	/** On undo, the child (about to be added) is removed from the parent. */
	public static void insertUndoEntry_delete(EvdatorData md, Composite<?> parent, IMerlinObj child)
	{
		insertUndoEntry_delete(md, parent, Arrays.asList(child));
	}

	public static void insertUndoEntry_delete(EvdatorData md, Composite<?> parent, Collection<? extends IMerlinObj> children)
	{
		insertEntry(md, new RemoveOp(parent, children));
	}

	/** On undo, the object (about to be removed) is added back to its present parent. */
	public static void insertUndoEntry_add(EvdatorData md, IMerlinObj obj)
	{
		insertUndoEntry_add(md, Arrays.asList(obj));
	}

	public static void insertUndoEntry_add(EvdatorData md, Collection<? extends IMerlinObj> objs)
	{
		Map<Composite<?>, List<IMerlinObj>> byParent = new LinkedHashMap<>();
		for(IMerlinObj obj : objs)
			if(md.hierarchy.getParent(obj) instanceof Composite<?> parent)
				byParent.computeIfAbsent(parent, p -> new ArrayList<>()).add(obj);
		byParent.forEach((parent, children) -> insertEntry(md, new AddOp(parent, children)));
	}

	/** On undo, the object (about to be removed) is inserted back at its present place in its parent. */
	public static void insertUndoEntry_insert(EvdatorData md, IMerlinObj obj)
	{
		if(md.hierarchy.getParent(obj) instanceof Composite<?> parent && obj instanceof ICompElement elem)
			insertEntry(md, new InsertOp<>(parent, new ICompElement[] {elem}, parent.indexOf(elem)));
	}

	// ==== the history ====

	/** Undoes (or redoes) count steps, or with untilMajor, steps up to and including a major one. */
	static void step(boolean redo, int count, boolean untilMajor)
	{
		// Undo moves steps from undos to redos, and redo the other way.
		Deque<CompositeUndo> from = redo ? s_redos : s_undos;
		Deque<CompositeUndo> to = redo ? s_undos : s_redos;
		for(int n = 0; n < count && !from.isEmpty(); n++)
		{
			CompositeUndo done = from.pop();
			// The inverse goes onto the other stack. This relies on a CompositeUndo performing to
			// a CompositeUndo.
			to.push((CompositeUndo)done.perform());
			// The check comes after the move, so the major step itself is included.
			if(untilMajor && done.isMajor())
				break;
		}
		trim(to);
		changed();
	}

	public static void setStackSize(int size)
	{
		s_stackSize = size;
		// Shrinking the size drops the oldest steps on both stacks.
		trim(s_undos);
		trim(s_redos);
		changed();
	}

	private static void trim(Deque<CompositeUndo> steps)
	{
		while(steps.size() > s_stackSize)
			steps.removeLast();
	}

	private static void clearHistory()
	{
		s_undos.clear();
		s_redos.clear();
	}

	/** Enables the undo and redo actions by what the history holds. */
	private static void changed()
	{
		UI_HOOK_UNDO.setEnabled(!s_undos.isEmpty());
		UI_HOOK_UNDO_MAJOR.setEnabled(!s_undos.isEmpty());
		UI_HOOK_REDO.setEnabled(!s_redos.isEmpty());
		UI_HOOK_REDO_MAJOR.setEnabled(!s_redos.isEmpty());
	}

	/** Undoes or redoes under the model's write lock. */
	private static class HistoryOp extends AMerlinOp
	{
		private final boolean d_redo;
		private final int d_count;
		private final boolean d_major;

		HistoryOp(boolean redo, boolean major)
		{
			// "Until major" has no count limit. It stops at the first major step or an empty
			// history.
			this(redo, major ? Integer.MAX_VALUE : 1, major);
			// Disabled until changed() finds something to undo or redo.
			setEnabled(false);
		}

		HistoryOp(boolean redo, int count, boolean major)
		{
			d_redo = redo;
			d_count = count;
			d_major = major;
		}

		@Override
		public void run(EvdatorApp app, EvdatorData md)
		{
			try(EvdatorData.WriteLock lock = md.lockWrite())
			{
				step(d_redo, d_count, d_major);
			}
		}
	}

	/** Lists the recent steps in the menu; choosing one undoes (redoes) the steps up to it. */
	private static void fillMenu(JComponent menu, boolean redo)
	{
		menu.removeAll();
		Iterator<CompositeUndo> it = (redo ? s_redos : s_undos).iterator();
		// Newest first, at most MENU_SIZE items.
		for(int n = 1; n <= MENU_SIZE && it.hasNext(); n++)
		{
			String name = it.next().getName();
			// The n-th item undoes n steps: all the newer ones and itself.
			HistoryOp op = new HistoryOp(redo, n, false);
			JMenuItem item = new JMenuItem(name);
			item.addActionListener(e -> UIHook.run(UIHook.getComponent(e), (redo ? "Redo " : "Undo ") + name, op, 0));
			menu.add(item);
		}
	}

	// ==== user interface ====

	/** Follows the undo stack size preference. */
	public static class StackSizePrefObserver implements IEventObserver
	{
		private final EvdatorApp d_app;

		public StackSizePrefObserver(EvdatorApp app)
		{
			d_app = app;
			// The current preference applies from the start, not only after the first change.
			setStackSize(app.getPrefs().get(MerlinPrefs.UNDO_STACK_SIZE));
		}

		@Override
		public void update(Events events)
		{
			if(events.getEvents(EvdatorData.class).hasChangedObjs(MerlinPrefs.UNDO_STACK_SIZE, EvdatorData.PREFS_CHANGED))
				setStackSize(d_app.getPrefs().get(MerlinPrefs.UNDO_STACK_SIZE));
		}
	}

	/** The Edit menu's submenu of recent undos (or redos), enabled when there are any. */
	private abstract static class ARecentAction
	{
		private final JMenu d_menu;

		ARecentAction(EvdatorData md, boolean redo)
		{
			UIHook hook = redo ? UI_HOOK_REDO : UI_HOOK_UNDO;
			d_menu = new guiMenu(redo ? Intl.intl("&Redo") : Intl.intl("&Undo"));
			d_menu.setEnabled(hook.isEnabled());
			// The submenu follows the enabled state of the one-step action.
			hook.addPropertyChangeListener(e -> d_menu.setEnabled(hook.isEnabled()));
			d_menu.addMenuListener(new MenuListener()
			{
				@Override
				public void menuSelected(MenuEvent e)
				{
					// Rebuilt on every opening, so it shows the history as it is now.
					fillMenu(d_menu, redo);
				}

				@Override
				public void menuDeselected(MenuEvent e)
				{
				}

				@Override
				public void menuCanceled(MenuEvent e)
				{
				}
			});
		}

		public JMenu getMenu()
		{
			return d_menu;
		}
	}

	public static class RecentUndosAction extends ARecentAction
	{
		public RecentUndosAction(EvdatorData md)
		{
			super(md, false);
		}
	}

	public static class RecentRedosAction extends ARecentAction
	{
		public RecentRedosAction(EvdatorData md)
		{
			super(md, true);
		}
	}

	/** A toolbar button that undoes (redoes) one step, with an arrow that lists the recent ones. */
	private abstract static class ADropdownButton extends JPanel
	{
		private static final long serialVersionUID = 1L;

		ADropdownButton(boolean redo)
		{
			super(new BorderLayout(0, 0));
			setOpaque(false);
			UIHook hook = redo ? UI_HOOK_REDO : UI_HOOK_UNDO;
			JButton arrow = new JButton("\u25BE");
			arrow.setFocusable(false);
			arrow.setEnabled(hook.isEnabled());
			hook.addPropertyChangeListener(e -> arrow.setEnabled(hook.isEnabled()));
			arrow.addActionListener(e -> {
				JPopupMenu popup = new JPopupMenu();
				fillMenu(popup, redo);
				popup.show(arrow, 0, arrow.getHeight());
			});
			add(guiUtil.createToolbarButton(hook), BorderLayout.CENTER);
			add(arrow, BorderLayout.EAST);
			// binds the hotkey (Ctrl+Z, Ctrl+Y) in the main window: these actions have no menu item of their own
			hook.registerUIComponent(this);
		}
	}

	public static class UndoDropdownButton extends ADropdownButton
	{
		private static final long serialVersionUID = 1L;

		public UndoDropdownButton(EvdatorData md)
		{
			super(false);
		}
	}

	public static class RedoDropdownButton extends ADropdownButton
	{
		private static final long serialVersionUID = 1L;

		public RedoDropdownButton(EvdatorData md)
		{
			super(true);
		}
	}

	// ==== entry ops ====

	/** Puts an object back to a state taken with getRestoreObj(). */
	private static class RestoreOp implements UndoOp
	{
		private final IRestorable d_obj;
		private final Object d_state;
		private final boolean d_major;

		RestoreOp(IRestorable obj, Object state, boolean major)
		{
			d_obj = obj;
			d_state = state;
			d_major = major;
		}

		@Override
		public UndoOp perform()
		{
			// The present state is captured before restoring, and the inverse returns to it.
			UndoOp inverse = new RestoreOp(d_obj, d_obj.getRestoreObj(), d_major);
			d_obj.restoreFrom(d_state);
			return inverse;
		}

		@Override
		public boolean isMajor()
		{
			return d_major;
		}
	}

	/** Gives objects back values of a property. */
	private static class PropRestoreOp implements UndoOp
	{
		private final Object d_key;
		private final Map<ICompElement, Object> d_vals;

		PropRestoreOp(Object key, Map<ICompElement, Object> vals)
		{
			d_key = key;
			d_vals = vals;
		}

		@Override
		public UndoOp perform()
		{
			// Present values are read before any is set, so the inverse holds the state this op
			// replaces.
			Map<ICompElement, Object> now = new LinkedHashMap<>();
			d_vals.keySet().forEach(obj -> now.put(obj, obj.getProperty(d_key)));
			d_vals.forEach((obj, val) -> obj.setProperty(d_key, val));
			return new PropRestoreOp(d_key, now);
		}

		@Override
		public boolean isMajor()
		{
			return true;
		}
	}

	/** Inserts elements into a group at given places; its inverse removes them. */
	public static class InsertOp<T extends ICompElement> implements UndoOp
	{
		private final Composite<?> d_parent;
		private final ICompElement[] d_objs;
		private final int[] d_ix;

		/** Inserts the elements, in order, from the index on. */
		public InsertOp(Composite<? super T> parent, Collection<? extends ICompElement> objs, int ix)
		{
			this(parent, objs.toArray(new ICompElement[0]), ix);
		}

		private InsertOp(Composite<?> parent, ICompElement[] objs, int ix)
		{
			// Consecutive places: from index 3, two elements go to 3 and 4.
			this(parent, objs, new int[objs.length]);
			for(int m = 0; m < objs.length; m++)
				d_ix[m] = ix + m;
		}

		private InsertOp(Composite<?> parent, ICompElement[] objs, int[] ix)
		{
			d_parent = parent;
			d_objs = objs;
			d_ix = ix;
		}

		@Override
		public UndoOp perform()
		{
			d_parent.insert(d_objs, d_ix);
			// The inverse removes the same elements again.
			return new RemoveOp(d_parent, Arrays.asList(d_objs));
		}

		@Override
		public boolean isMajor()
		{
			return true;
		}
	}

	/** Adds elements at the end of a group; its inverse removes them. */
	public static class AddOp implements UndoOp
	{
		private final Composite<?> d_dest;
		private final List<?> d_objs;

		public AddOp(Composite<?> dest, List<?> objs)
		{
			d_dest = dest;
			d_objs = objs;
		}

		@Override
		public UndoOp perform()
		{
			d_dest.pauseUpdates();
			for(Object obj : d_objs)
				d_dest.add((ICompElement)obj);
			d_dest.resumeUpdates();
			return new RemoveOp(d_dest, d_objs);
		}

		@Override
		public boolean isMajor()
		{
			return true;
		}
	}

	/** Removes elements from a group; its inverse inserts them back where they were. */
	private static class RemoveOp implements UndoOp
	{
		private final Composite<?> d_parent;
		private final Collection<?> d_objs;

		RemoveOp(Composite<?> parent, Collection<?> objs)
		{
			d_parent = parent;
			d_objs = objs;
		}

		@Override
		public UndoOp perform()
		{
			List<ICompElement> present = new ArrayList<>();
			// Elements no longer in the parent are skipped, so the inverse puts back only what
			// this removed.
			for(Object obj : d_objs)
				if(obj instanceof ICompElement elem && d_parent.indexOf(elem) >= 0)
					present.add(elem);
			// Ascending order means reinserting in list order rebuilds the places. Elements at 1
			// and 4 return to 1 and then 4.
			present.sort((a, b) -> Integer.compare(d_parent.indexOf(a), d_parent.indexOf(b)));
			int[] ix = new int[present.size()];
			for(int m = 0; m < ix.length; m++)
				ix[m] = d_parent.indexOf(present.get(m));
			d_parent.pauseUpdates();
			for(ICompElement obj : present)
				d_parent.remove(obj);
			d_parent.resumeUpdates();
			return new InsertOp<>(d_parent, present.toArray(new ICompElement[0]), ix);
		}

		@Override
		public boolean isMajor()
		{
			return true;
		}
	}
}
