package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Actions;
import eltabex.util.Util;

import melvotra.gui.DlgListener;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.Task;

/**
 * A dialog managing the objects of a group of the model: the objects listed on the left, the editor of the
 * selected one on the right, action buttons under the list. Changes in the editor are committed (through
 * the editor, as an undoable task) by Apply or OK, or when another object is chosen and the user agrees.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ManagerDlg extends guiDialog implements DlgListener, IEventObserver
{
	private static final long serialVersionUID = 1L;

	/** The key of an action's value holding the key stroke that runs it in the list. */
	public static final String KEY = "ManagerDlg.KEY";

	private final boolean d_sorted;
	private final RecordList d_recs = new RecordList();
	private final guiPanel d_actPanel = new guiPanel(new GridBagLayout());
	private final guiPanel d_edPanel = new guiPanel(new GridBagLayout());
	/** Marks the list's entry whose changes are not committed. */
	private final Observer d_editorObserver = (Observable o, Object arg) -> d_recs.repaint();

	private Composite d_mgr;
	private IEditor d_editor;
	private Action[] d_actions = new Action[0];
	/** The object in the editor, or null. */
	private Object d_edited;

	/**
	 * @param sorted list the objects by name (else in the group's order).
	 */
	public ManagerDlg(JFrame owner, String title, boolean sorted)
	{
		super(owner, title, OK | APPLY | CANCEL);
		d_sorted = sorted;
		addDlgListener(this);

		guiPanel listPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(d_actPanel, Box.createGlue(), 0, 100, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
		GridBagUtil.add(listPanel, d_recs, 0, 0, 1, 1, 0, 0, 12, 0, GridBagConstraints.BOTH, 1.0, 1.0);
		GridBagUtil.add(listPanel, d_actPanel, 0, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 0.0);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, listPanel, d_edPanel);
		split.setBorder(null);
		split.setDividerSize(12);
		getDialogPane().setLayout(new BorderLayout());
		getDialogPane().add(split, BorderLayout.CENTER);
		setResizable(true);
	}

	/**
	 * Shows the objects of the group, edited by the editor, with the actions as buttons; selects the given
	 * object (the first if it is null or not in the group).
	 */
	public void init(Composite mgr, IEditor editor, Action[] actions, Object selected)
	{
		PyroMod domain = d_mgr != null ? d_mgr.getDomain() : null;
		if (domain != null)
		{
			domain.getEvents().removeObserver(this);
		}
		if (d_editor != null)
		{
			d_editor.removeObserver(d_editorObserver);
		}
		d_mgr = mgr;
		d_editor = editor;
		d_actions = actions;
		if (mgr.getDomain() != null)
		{
			mgr.getDomain().getEvents().addObserver(this);
		}
		d_editor.addObserver(d_editorObserver);

		d_actPanel.removeAll();
		GridBagUtil.add(d_actPanel, Box.createGlue(), 0, 100, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
		for (int m = 0; m < actions.length; m++)
		{
			KeyStroke ks = (KeyStroke) actions[m].getValue(KEY);
			if (ks != null)
			{
				d_recs.d_list.getInputMap().put(ks, actions[m]);
				d_recs.d_list.getActionMap().put(actions[m], actions[m]);
			}
			GridBagUtil.add(d_actPanel, new JButton(actions[m]), 0, m, 1, 1, 0, 0, m == actions.length - 1 ? 0 : 6, 0,
					GridBagConstraints.HORIZONTAL, 1.0, 0.0);
		}
		d_edPanel.removeAll();
		GridBagUtil.add(d_edPanel, editor.getEditorPanel(), 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0,
				GridBagConstraints.NORTHWEST);

		d_edited = null;
		d_recs.updateModelView(mgr);
		int ix = selected != null ? d_recs.indexOf(selected) : -1;
		if (ix < 0 && d_recs.getNumItems() > 0)
		{
			ix = 0;
		}
		if (ix >= 0)
		{
			d_recs.select(ix);
		}
		else
		{
			initItem(null);
		}
		pack();
	}

	/** The list of the objects. */
	public RecordList getList()
	{
		return d_recs;
	}

	/** The model of the objects managed. */
	public PyroMod getDomain()
	{
		return d_mgr != null ? d_mgr.getDomain() : null;
	}

	/** Loads the object into the editor (null clears it). */
	public void initItem(Object item)
	{
		d_edited = item;
		d_editor.init(item);
		d_editor.getEditorPanel().setModified(false);
		enableActions();
	}

	/**
	 * Resolves the editor's uncommitted changes before another object is loaded: asks whether to save them,
	 * and commits or discards them.
	 *
	 * @return false if the user cancelled or the changes are not valid.
	 */
	protected boolean preSave()
	{
		if (d_editor == null || !d_editor.isModified() || d_edited == null)
		{
			return true;
		}
		int opt = showConfirm();
		if (opt == JOptionPane.YES_OPTION)
		{
			return commitEdited();
		}
		if (opt == JOptionPane.NO_OPTION)
		{
			d_editor.init(d_edited);
			d_editor.getEditorPanel().setModified(false);
			return true;
		}
		return false;
	}

	private int showConfirm()
	{
		return JOptionPane.showConfirmDialog(this,
				String.format(Intl.intl("Save changes to \"%s\"?"), Util.getName((IPyroObject) d_edited)));
	}

	/** Validates and commits the editor into the object it shows; false if the editor's values are not valid. */
	private boolean commitEdited()
	{
		if (!d_editor.getEditorPanel().validateData(true, true))
		{
			return false;
		}
		d_editor.commit(d_edited);
		d_editor.getEditorPanel().setModified(false);
		d_recs.repaint();
		return true;
	}

	private void selectionChanged()
	{
		int ix = d_recs.getSelectedIx();
		Object selected = ix >= 0 ? d_recs.getItem(ix) : null;
		if (selected == d_edited)
		{
			return;
		}
		if (!preSave())
		{
			d_recs.selectQuietly(d_recs.indexOf(d_edited));
			return;
		}
		initItem(selected);
	}

	/** Enables the actions that act on the selected object. */
	private void enableActions()
	{
		for (Action action : d_actions)
		{
			if (action instanceof guiAction ga)
			{
				ga.updateEnabled();
			}
		}
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return d_editor == null || !d_editor.isModified() || d_editor.getEditorPanel().validateData(showWarn, allowModify);
	}

	@Override
	public void okPressed()
	{
		applyPressed();
	}

	@Override
	public void applyPressed()
	{
		if (d_editor != null && d_editor.isModified() && d_edited != null)
		{
			d_editor.commit(d_edited);
			d_editor.getEditorPanel().setModified(false);
			d_recs.repaint();
		}
	}

	@Override
	public void cancelPressed()
	{
	}

	@Override
	public void resetPressed()
	{
	}

	@Override
	public void closePressed()
	{
	}

	@Override
	public void helpPressed()
	{
	}

	@Override
	public void dispose()
	{
		PyroMod domain = getDomain();
		if (domain != null)
		{
			domain.getEvents().removeObserver(this);
		}
		super.dispose();
	}

	/** Follows the group's changes made elsewhere (undo, the tree): the list shows its current objects. */
	@Override
	public void update(Events events)
	{
		if (d_mgr == null)
		{
			return;
		}
		IEventRecord<Object> evts = events.getEvents(d_mgr.getType());
		if (evts.hasAddedObjs() || evts.hasRemovedObjs() || evts.hasChangedObjs())
		{
			SwingUtilities.invokeLater(() -> {
				int oldIx = d_recs.indexOf(d_edited);
				d_recs.updateModelView(d_mgr);
				if (d_edited != null && d_recs.indexOf(d_edited) < 0)
				{
					// the edited object is gone: its changes with it
					d_editor.getEditorPanel().setModified(false);
					d_recs.select(Math.min(oldIx, d_recs.getNumItems() - 1));
				}
			});
		}
	}

	/** The list of the managed objects. */
	public class RecordList extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		private final JList<Object> d_list = new JList<>(new DefaultListModel<>());
		private boolean d_quiet;

		RecordList()
		{
			super(new BorderLayout());
			d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			d_list.setCellRenderer(new ItemRenderer());
			d_list.addListSelectionListener((ListSelectionEvent e) -> {
				if (!e.getValueIsAdjusting() && !d_quiet)
				{
					selectionChanged();
				}
			});
			JScrollPane scroll = new JScrollPane(d_list);
			scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scroll.setPreferredSize(new Dimension(160, 220));
			add(scroll, BorderLayout.CENTER);
		}

		/** The index of the selected object, -1 if none. */
		public int getSelectedIx()
		{
			return d_list.getSelectedIndex();
		}

		public Object getItem(int ix)
		{
			return d_list.getModel().getElementAt(ix);
		}

		public int getNumItems()
		{
			return d_list.getModel().getSize();
		}

		int indexOf(Object obj)
		{
			for (int m = 0; m < getNumItems(); m++)
			{
				if (getItem(m) == obj)
				{
					return m;
				}
			}
			return -1;
		}

		/** Selects the object at the index (none if -1) and loads it into the editor. */
		public void select(int ix)
		{
			if (ix < 0)
			{
				d_list.clearSelection();
			}
			else
			{
				d_list.setSelectedIndex(ix);
				d_list.ensureIndexIsVisible(ix);
			}
			selectionChanged();
		}

		/** Selects the object and loads it into the editor. */
		public void select(Object obj)
		{
			select(indexOf(obj));
		}

		private void selectQuietly(int ix)
		{
			d_quiet = true;
			if (ix < 0)
			{
				d_list.clearSelection();
			}
			else
			{
				d_list.setSelectedIndex(ix);
			}
			d_quiet = false;
		}

		/** Fills the list with the objects of the group, keeping the selection. */
		public void updateModelView(Composite mgr)
		{
			Object selected = d_list.getSelectedValue();
			List<Object> objs = new ArrayList<>(mgr.flatten());
			if (d_sorted)
			{
				objs = Util.sort(objs);
			}
			d_quiet = true;
			DefaultListModel<Object> model = (DefaultListModel<Object>) d_list.getModel();
			model.clear();
			model.addAll(objs);
			int ix = indexOf(selected);
			if (ix >= 0)
			{
				d_list.setSelectedIndex(ix);
			}
			d_quiet = false;
		}
	}

	/** Shows each object as the tree does, in italics while its changes are not committed. */
	private class ItemRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			PyroGuiUtil.decorateCellRenderer(getDomain(), icons -> list.repaint(), value, this, isSelected, cellHasFocus);
			if (value == d_edited && d_editor != null && d_editor.isModified())
			{
				setFont(getFont().deriveFont(Font.ITALIC));
			}
			return this;
		}
	}

	/** Deletes the selected object (with what cannot exist without it) as an undoable task. */
	protected class DeleteAction extends guiAction
	{
		private static final long serialVersionUID = 1L;

		public DeleteAction()
		{
			super(Intl.intl("Delete..."));
			putValue(KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		}

		@Override
		public void actionPerformed(ActionEvent evt)
		{
			int ix = getList().getSelectedIx();
			if (ix < 0)
			{
				return;
			}
			IPyroObject obj = (IPyroObject) getList().getItem(ix);
			PyroMod domain = getDomain();
			if (JOptionPane.showConfirmDialog(ManagerDlg.this,
					String.format(Intl.intl("Delete \"%s\"?"), Util.getName(obj)), Intl.intl("Delete"),
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			{
				return;
			}
			Task task = Actions.getDeleteTask(domain, List.of(obj));
			if (task == null)
			{
				return;
			}
			d_editor.getEditorPanel().setModified(false);
			domain.getTaskManager().exec(task, Intl.intl("Delete Objects"));
			getList().updateModelView(d_mgr);
			getList().select(Math.min(ix, getList().getNumItems() - 1));
		}

		@Override
		public void updateEnabled()
		{
			setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		}
	}

	/**
	 * Opens the library of objects of the type (to copy objects between the model and the library), then
	 * shows the group's objects again.
	 */
	protected class LibraryAction extends guiAction
	{
		private static final long serialVersionUID = 1L;

		private final Class<? extends IPyroObject> d_type;

		public LibraryAction(Class<? extends IPyroObject> type)
		{
			super(Intl.intl("Library..."));
			d_type = type;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (!preSave())
			{
				return;
			}
			new FDSLibraryDlg((JFrame) getOwner(), d_type).doModal();
			getList().updateModelView(d_mgr);
			int ix = getList().getSelectedIx();
			initItem(ix >= 0 ? getList().getItem(ix) : null);
		}
	}
}
