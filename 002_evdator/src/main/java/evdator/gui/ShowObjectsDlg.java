/*
 * A list dialog over a collection of IMerlinObj, built on the library ShowObjectsDialog with a
 * callback tied to the given EvdatorData. The callback reads selection state from vd.selection and
 * treats selection-change and name-change event records as reasons to refresh. It draws each cell
 * with the object's name and takes its context menu from the running app. Choosing rows in the
 * dialog replaces the data's selection through an undoable operation run under a write lock.
 */
package evdator.gui;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPopupMenu;

import melvotra.gui.dialogs.ShowObjectsDialog;
import melvotra.util.Events;
import melvotra.util.IEventRecord;

import evdator.EvdatorApp;
import evdator.actions.MerlinOp;
import evdator.actions.MerlinOpImpl;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

/**
 * A dialog that lists a set of {@link IMerlinObj}s.
 */
public class ShowObjectsDlg extends ShowObjectsDialog<IMerlinObj>
{
	private static final long serialVersionUID = 1;

	public ShowObjectsDlg(Window owner, final EvdatorData vd, String dlgTitle, final String undoDesc, Collection<? extends IMerlinObj> objs)
	{
		// The raw Collection cast lets a collection of any IMerlinObj subtype be passed to the
		// superclass constructor.
		super(owner, dlgTitle, getCallback(vd, undoDesc), (Collection) objs);
	}

	private static ShowObjectsDialog.ICallback<IMerlinObj> getCallback(final EvdatorData vd, final String undoDesc)
	{
		return new ShowObjectsDialog.ICallback<IMerlinObj>()
		{
			@Override
			public Events getEvents()
			{
				return vd.getEvents();
			}
			@Override
			public boolean isSelectionEvent(IEventRecord<?> events)
			{
				return events.containsChange(EvdatorData.SELECTION_CHANGED);
			}
			@Override
			public boolean isDecorationEvent(IEventRecord<?> events)
			{
				return events.containsChange(NamedMerlinObj.NAME);
			}

			@Override
			public boolean isSelected(IMerlinObj obj)
			{
				return vd.selection.isSelected(obj);
			}
			@Override
			public void setSelection(final ShowObjectsDialog<IMerlinObj> dlg, final Collection<? extends IMerlinObj> objs)
			{
				final MerlinOp op = new MerlinOpImpl((app, md) ->
				{
					// The write lock is held for the whole undo group and released by
					// try-with-resources even if a step throws.
					try (final EvdatorData.WriteLock lock = md.lockWrite())
					{
						Undo.begin(undoDesc);
						// The restore-selection undo entry is recorded before the selection is
						// cleared, so undoing brings back the earlier selection.
						Undo.insertUndoEntry_restoreSelection(md);

						// Clearing first makes the dialog's chosen objects replace the selection
						// instead of adding to it.
						md.selection.clear();
						md.selection.selectAll(objs);

						Undo.end(md);
					}
				});
				// The operation is handed to UIHook with the dialog and a label naming this
				// action, rather than being run in place.
				UIHook.run(dlg, "ShowObjectsDlg.updateSelAction.valueChanged", op, 0);
			}

			@Override
			public void decorateCells(DefaultListCellRenderer r, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				guiUtil.decorateCellRenderer(vd, list::repaint, value, r, isSelected, cellHasFocus);
				// The text is set after decoration so that the object's name replaces the text the
				// default renderer put there.
				r.setText(MerlinUtil.getName(value));
			}

			@Override
			public JPopupMenu getContextMenu(MouseEvent e)
			{
				return EvdatorApp.getApp().getContextMenu();
			}
		};
	}
}
