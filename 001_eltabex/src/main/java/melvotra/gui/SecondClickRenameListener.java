package melvotra.gui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

/**
 * Starts renaming a tree node when it is clicked again (a second single
 * click, not a double click). Subclasses decide with
 * {@link #canRename(MouseEvent, int, TreePath, TreePath)}, and may supply their
 * own rename action.
 */
public abstract class SecondClickRenameListener extends MouseAdapter {
	protected final JTree d_tree;
	private final Timer d_timer;
	private TreePath d_lastPath;
	private TreePath d_pendingPath;

	protected SecondClickRenameListener(JTree tree) {
		d_tree = tree;
		final Object interval = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
		d_timer = new Timer(interval instanceof Integer ? (Integer)interval : 500, e -> rename());
		d_timer.setRepeats(false);
	}

	/**
	 * @param mouseButtonNumber The button that renames.
	 * @param clickPath The path clicked before.
	 * @param secondClickPath The path clicked now.
	 */
	protected abstract boolean canRename(MouseEvent evt, int mouseButtonNumber, TreePath clickPath,
		TreePath secondClickPath);

	/** The action renaming the node at <tt>path</tt> (by default: edit it in the tree), or null. */
	protected Action getRenameAction(TreePath path) {
		if(!d_tree.isEditable())
			return null;
		return new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				d_tree.startEditingAtPath(path);
			}
		};
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		d_timer.stop();
		final TreePath path = d_tree.getPathForLocation(e.getX(), e.getY());
		if(d_lastPath != null && path != null && canRename(e, MouseEvent.BUTTON1, d_lastPath, path)) {
			d_pendingPath = path;
			d_timer.restart();
		}
		d_lastPath = path;
	}

	private void rename() {
		final Action action = getRenameAction(d_pendingPath);
		if(action != null && action.isEnabled())
			action.actionPerformed(new ActionEvent(d_tree, ActionEvent.ACTION_PERFORMED, "rename"));
	}
}
