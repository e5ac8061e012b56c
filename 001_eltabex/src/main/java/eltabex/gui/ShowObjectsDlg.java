/*
 * Adapts the generic object-list dialog to the EltaBex model through a callback that reads the
 * model's events, selection state and context menus. A selection made in the list is applied as a
 * SelectTask run by the model's task manager under the given undo description. Selection and
 * model-change events count as selection events, and appearance events trigger cell redecoration.
 */
package eltabex.gui;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPopupMenu;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.Actions;
import eltabex.util.Util;

import melvotra.gui.dialogs.ShowObjectsDialog;
import melvotra.util.Events;
import melvotra.util.IEventRecord;

public class ShowObjectsDlg extends ShowObjectsDialog<IPyroObject>
{
    private static final long serialVersionUID = 1L;

    public ShowObjectsDlg(Window owner, PyroMod pyMod, String title, String undoDesc, Collection<? extends IPyroObject> objs)
    {
        // The callback is built by a static method because it must exist before the superclass
        // constructor runs; it captures the model and undo description for the dialog's lifetime.
        super(owner, title, getCallback(pyMod, undoDesc), objs);
    }
    
    private static ShowObjectsDialog.ICallback<IPyroObject> getCallback(PyroMod d_pyro, String undoDesc)
    {
        return new ShowObjectsDialog.ICallback<IPyroObject>()
        {
            @Override
            public Events getEvents()
            {
                return d_pyro.getEvents();
            }

            @Override
            public boolean isSelectionEvent(IEventRecord<?> events)
            {
                // A model change can add or remove selected objects, so it is treated like a
                // selection change.
                return events.containsChange(PyroMod.EVT_SEL) ||
                       events.containsChange(PyroMod.EVT_MODEL_CHANGED);
            }

            @Override
            public boolean isDecorationEvent(IEventRecord<?> events)
            {
                return events.containsChange(PyroMod.EVT_APPEARANCE);
            }

            @Override
            public boolean isSelected(IPyroObject obj)
            {
                return d_pyro.getSelectionModel().isSelected(obj);
            }

            @Override
            public void setSelection(ShowObjectsDialog<IPyroObject> dlg, Collection<? extends IPyroObject> objs)
            {
                // select the given objects
                SelectTask selLocalSelectionTask = new SelectTask(d_pyro, objs);
                d_pyro.getTaskManager().exec(selLocalSelectionTask, undoDesc, 0);
            }

            @Override
            public void decorateCells(DefaultListCellRenderer r, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                PyroGuiUtil.decorateCellRenderer(d_pyro, icons -> {   
                        r.setIcon(icons[0]);
                        r.setIcon(icons[1]);
                        
                        list.repaint();
                    },
                    value, r, isSelected, cellHasFocus);
                
                // The cast requires every list value to be an IPyroObject; any other value throws
                // ClassCastException.
                IPyroObject obj = (IPyroObject)value;
                
                // The text is set after decoration, so the object's name replaces whatever text
                // the decorator left.
                r.setText(Util.getName(obj));
            }

            @Override
            public JPopupMenu getContextMenu(MouseEvent e)
            {
                // The menu is built from the model's current selection, not from the item under
                // the mouse.
                return Actions.getContextMenu(d_pyro.getSelectionModel().getSelection());
            }
        };
    }

}
