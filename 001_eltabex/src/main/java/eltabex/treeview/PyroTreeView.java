package eltabex.treeview;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import eltabex.PyroMod;
import eltabex.gui.actions.Actions;

import melvotra.gui.AbstractDnDTree;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * The model tree of the main window: the categories of the model and their objects, named and drawn as
 * their entry points say. Selecting nodes selects the objects (and the other way round), nodes can be
 * renamed and dragged, the menu button shows the selection's context menu and a double click opens the
 * object's editor.
 */
public class PyroTreeView extends AbstractDnDTree implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	private final PyroMod d_pyMod;
	private final PyroTreeModel d_treeModel;
	private final PyroTreeSelectionHandler d_selHandler;

	public PyroTreeView(PyroMod pyMod, Consumer<Object> editor)
	{
		this(pyMod, new PyroTreeModel(pyMod), editor);
	}

	private PyroTreeView(PyroMod pyMod, PyroTreeModel model, Consumer<Object> editor)
	{
		super(model);
		d_pyMod = pyMod;
		d_treeModel = model;
		getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		d_selHandler = new PyroTreeSelectionHandler(pyMod, getSelectionModel(), model);
		setRootVisible(false);
		setShowsRootHandles(true);
		setEditable(true);
		setCellRenderer(new Renderer());
		pyMod.getEvents().addObserver(this);
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				showMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				showMenu(e);
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				TreePath path = getPathForLocation(e.getX(), e.getY());
				if (path != null && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
				{
					editor.accept(path.getLastPathComponent());
				}
			}
		});
	}

	public PyroTreeModel getPyroTreeModel()
	{
		return d_treeModel;
	}

	private void showMenu(MouseEvent e)
	{
		if (!e.isPopupTrigger())
		{
			return;
		}
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (path != null && !isPathSelected(path))
		{
			setSelectionPath(path);
		}
		JPopupMenu menu = Actions.getContextMenu(d_pyMod.getSelectionModel().getSelection());
		if (menu != null)
		{
			menu.show(this, e.getX(), e.getY());
		}
	}

	/** Brings the tree, then its selection, up to date with the model's changes. */
	@Override
	public void update(Events events)
	{
		d_selHandler.preUpdate(events);
		d_treeModel.update(events);
		d_selHandler.update(events);
	}

	/** Draws a node as its entry point names it, with its icon, greyed when the object is disabled. */
	private class Renderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		@SuppressWarnings("unchecked")
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus)
		{
			JLabel c = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			TVEntryPoint<Object> ep = TVEntryPoints.ep(value);
			if (ep != null)
			{
				c.setText(ep.getDisplayName(value));
				c.setFont(ep.getBaseFont(d_pyMod, value));
				Icon[] icons = ep.getIcons(d_pyMod, value, icns -> d_treeModel.fireDecorationChanged(List.of(value)));
				if (icons != null && icons.length > 0 && icons[0] != null)
				{
					c.setIcon(icons[0]);
				}
				c.setEnabled(ep.isEnabled(d_pyMod, value));
			}
			return c;
		}
	}
}
