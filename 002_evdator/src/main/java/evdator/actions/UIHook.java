package evdator.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import melvotra.gui.CrashCatcher;
import melvotra.gui.guiUtil;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * The Swing action through which the user runs a {@link MerlinOp} from a menu, a toolbar, a context menu
 * or a key. Its label reads "Name,Key,Short description,Long description": '&amp;' in the name marks the
 * mnemonic, Key (or "-" for none) is the letter of its Ctrl+letter accelerator. The action is enabled when
 * its op is. {@link #run(Component, String, MerlinOp, int)} is how every op runs from the user interface.
 */
public class UIHook extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	/** run option: no wait cursor while the op runs (quick or interactive ops). */
	public static final int NO_WAIT_CURSOR = 4;
	/** run option: the run is not written to the action log of crash reports. */
	public static final int NO_ACTION_LOG = 16;

	/** A second accelerator bound with {@link #registerUIComponent(JComponent)}. */
	public static final String ACCELERATOR_KEY_1 = "AcceleratorKey1";

	private static final List<MerlinOpImpl> s_preOps = new CopyOnWriteArrayList<>();

	private final MerlinOp d_op;
	private final int d_options;
	private final transient List<JComponent> d_components = new ArrayList<>();

	public UIHook(MerlinOp op, String label)
	{
		this(op, label, null, 0);
	}

	public UIHook(MerlinOp op, String label, Icon icon)
	{
		this(op, label, icon, 0);
	}

	public UIHook(MerlinOp op, String label, int options)
	{
		this(op, label, null, options);
	}

	public UIHook(MerlinOp op, String label, Icon icon, int options)
	{
		d_op = op;
		d_options = options;
		String[] parts = label.split(",", 4);
		String name = parts[0];
		int amp = name.indexOf('&');
		if(amp >= 0 && amp + 1 < name.length())
		{
			putValue(MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(name.charAt(amp + 1)));
			putValue(DISPLAYED_MNEMONIC_INDEX_KEY, amp);
			name = name.substring(0, amp) + name.substring(amp + 1);
		}
		putValue(NAME, name);
		if(parts.length > 1 && parts[1].length() == 1 && !parts[1].equals("-"))
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(parts[1].charAt(0)), InputEvent.CTRL_DOWN_MASK));
		if(parts.length > 2)
			putValue(SHORT_DESCRIPTION, parts[2]);
		if(parts.length > 3)
			putValue(LONG_DESCRIPTION, parts[3]);
		if(icon != null)
			putValue(SMALL_ICON, icon);
		super.setEnabled(op.isEnabled());
		op.addPropertyChangeListener(e -> {
			if(MerlinOp.ENABLED_CHANGED.equals(e.getPropertyName()) || "enabled".equals(e.getPropertyName()))
				super.setEnabled(op.isEnabled());
		});
	}

	public MerlinOp getMerOp()
	{
		return d_op;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		d_op.setEnabled(enabled);
		super.setEnabled(d_op.isEnabled());
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		run(getComponent(e));
	}

	/** Runs the op as if the user chose this action in the component. */
	public void run(Component c)
	{
		run(c, formatForActionLog(this), d_op, d_options);
	}

	/** A new menu item for this action. */
	public JMenuItem getMenuItem()
	{
		return new JMenuItem(this);
	}

	/** Sets the accelerator, in the menus and in the components registered with this action. */
	public void setKeyStroke(KeyStroke ks)
	{
		putValue(ACCELERATOR_KEY, ks);
		for(JComponent comp : d_components)
			guiUtil.keyboardShortcutUpdate(comp, ks, this);
	}

	/** Binds the accelerators of this action in the component, for actions that are in no menu bar. */
	public void registerUIComponent(JComponent comp)
	{
		d_components.add(comp);
		guiUtil.keyboardShortcutSet(comp, (KeyStroke)getValue(ACCELERATOR_KEY), this, this);
		KeyStroke ks1 = (KeyStroke)getValue(ACCELERATOR_KEY_1);
		if(ks1 != null)
			comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks1, this);
	}

	// ==== running ops ====

	/** Adds an op run before each op the user runs (e.g. one that cancels a background task). */
	public static void addPreOp(MerlinOpImpl op)
	{
		s_preOps.add(op);
	}

	public static void removePreOp(MerlinOpImpl op)
	{
		s_preOps.remove(op);
	}

	/**
	 * Runs the op on the event thread: logs it for crash reports (unless {@link #NO_ACTION_LOG} or no
	 * name), runs the pre-ops, then the op with a wait cursor (unless {@link #NO_WAIT_CURSOR}). Ops take
	 * the model's write lock themselves around their edits and undo step. If the op fails, the edits of its
	 * unfinished undo step are rolled back; a cancel ends there, another error goes on to the crash handler,
	 * which tells the user.
	 * @param c the component the user acted in, or null
	 */
	public static void run(Component c, String logName, MerlinOp op, int options)
	{
		EvdatorApp app = EvdatorApp.getApp();
		EvdatorData md = app.getData();
		md.ui(() -> {
			if(logName != null && (options & NO_ACTION_LOG) == 0)
				CrashCatcher.logAction(logName);
			for(MerlinOpImpl pre : s_preOps)
				pre.run(app, md);
			boolean wait = (options & NO_WAIT_CURSOR) == 0;
			if(wait)
				app.beginWaitCursor();
			try
			{
				op.run(app, md);
			}
			catch(CancellationException e)
			{
				Undo.abort(md);
			}
			catch(RuntimeException | Error e)
			{
				Undo.abort(md);
				throw e;
			}
			finally
			{
				if(wait)
					app.endWaitCursor();
			}
		});
	}

	/** The component an event comes from; for a popup menu's item, the component the popup shows in. */
	public static Component getComponent(EventObject e)
	{
		Object src = e.getSource();
		if(src instanceof JMenuItem item && item.getParent() instanceof JPopupMenu popup && popup.getInvoker() != null)
			return popup.getInvoker();
		return src instanceof Component c ? c : null;
	}

	public static Icon loadIcon(String path)
	{
		return guiUtil.loadIcon(path);
	}

	/** The name an action is logged under. */
	public static String formatForActionLog(Object obj)
	{
		if(obj instanceof Action a && a.getValue(NAME) != null)
			return a.getValue(NAME).toString();
		return obj.getClass().getName();
	}
}
