package eltabex.treeview;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroTaskManager;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.LinkedIdentityHashSet;

/**
 * 
 * Handles selection in the domain tree.
 * Updates domain object selection after UI selection change, and updates UI
 * selection after domain selection change.
 * 
 */
public class PyroTreeSelectionHandler implements TreeSelectionListener {

    private final PyroMod d_pyMod;
    private final TreeSelectionModel d_tsm;
    private final PyroTreeModel d_ptm;
    /**
     * A single permit acts as a non-blocking guard. Whichever side holds it, tree listener or
     * domain update, suppresses the echo of its own selection changes from the other side.
     */
    private final Semaphore d_sema;

    public PyroTreeSelectionHandler(PyroMod mediator,
            TreeSelectionModel tsm, PyroTreeModel ptm) {
        d_pyMod = mediator;
        d_tsm = tsm;
        d_ptm = ptm;
        d_sema = new Semaphore(1);
        tsm.addTreeSelectionListener(this);
    }

    /**
     * Never blocks; returns false if the permit is held. Call unlock only after this returned
     * true.
     */
    public boolean lock() {
        return d_sema.tryAcquire();
    }

    public void unlock() {
        d_sema.release();
    }

    /**
     * Added or removed objects, selection changes and model changes all count, because each can
     * make the tree selection stale.
     */
    private boolean containsSelEvents(Events events) {
        for (EventChannel<?> channel : events.getAffectedChannels(Object.class)) {
            if (channel.hasAddedObjs()
                    || channel.hasRemovedObjs()
                    || channel.containsChange(PyroMod.EVT_SEL)
                    || channel.containsChange(PyroMod.EVT_MODEL_CHANGED)) {
                return true;
            }
        }
        return false;
    }

    public void preUpdate(Events events) {
        if (!containsSelEvents(events)) {
            return;
        }
        if (!lock()) {
            return;
        }
        // The lock is held, so the event caused by clearing is ignored by valueChanged.
        d_tsm.clearSelection();
        unlock();
    }

    public void update(Events events) {
        if (!containsSelEvents(events)) {
            return;
        }
        if (!lock()) {
            return;
        }
        Set sel = d_pyMod.getSelectionModel().getSelection();
        // Selected objects that have no path in the tree are left out.
        List<TreePath> newSel = new ArrayList<>(sel.size());
        for (Object o : sel) {
            TreePath path = d_ptm.pathForObject(o);
            if (path != null) {
                newSel.add(path);
            }
        }
        // The lock is still held, so the resulting tree events do not come back as a new
        // SelectTask.
        d_tsm.setSelectionPaths(newSel.toArray(new TreePath[newSel.size()]));
        unlock();
    }

    private boolean objectInModel(Object obj) {
        TVEntryPoint ep = TVEntryPoints.ep(obj);
        if (ep == null) {
            return false;
        }
        return ep.objectInModel(d_pyMod, obj);
    }

    @Override
    public void valueChanged(TreeSelectionEvent evt) {
        // Check if we're in the middle of a drag. If so, we never care about
        // any changes or even re-acquire lock.
        if (d_ptm.isDragging()) {
            return;
        }

        if (!lock()) {
            // If updating the selection elsewhere, don't try to update selection
            // from event which comes from updating ourselves.
            return;
        }

        TreePath[] changedNodes = evt.getPaths();
        // The lock is released before every early return.
        if (changedNodes.length == 0) {
            unlock();
            return;//new selection path is empty meaning selection was cleared.
        }
        // Only the first changed path is checked against the model.
        if (!objectInModel(changedNodes[0].getLastPathComponent())) {
            // The object is no longer in the model, so just make sure
            // the tree has no selection.
            d_tsm.clearSelection();
            unlock();
            return;
        }

        // Domain updates stay paused while the new selection is built, and they are resumed before
        // unlock.
        d_pyMod.pauseUpdates();

        LinkedIdentityHashSet<Object> newSelection = new LinkedIdentityHashSet<>(
                d_pyMod.getSelectionModel().getSelection());
        boolean modified = false;
        // first remove existing selected things that are deselected from the tree
        // so we don't have collisions with things being simultaneously
        // deselected and selected (obj is parent of previously selected 
        // object -- if both are selected, they should remain selected).
        for (int i = 0; i < changedNodes.length; ++i) {
            assert changedNodes[i] != null;
            Object treeObj = changedNodes[i].getLastPathComponent();
            // A deselected domain object stays selected while its parent is selected. Other tree
            // objects are always removed.
            if (!evt.isAddedPath(i)) {
                if (treeObj instanceof IPyroObject) {
                    if (!objectsParentIsSelected((IPyroObject) treeObj)) {
                        newSelection.remove(treeObj);
                        modified = true;
                    }
                } else {
                    newSelection.remove(treeObj);
                    modified = true;
                }
            }
        }
        for (int i = 0; i < changedNodes.length; ++i) {
            assert changedNodes[i] != null;
            Object treeObj = changedNodes[i].getLastPathComponent();
            if (evt.isAddedPath(i)) {
                newSelection.add(treeObj);
                modified = true;
            }
        }

        // A task runs only when something changed, and the current tool is kept.
        if (modified) {
            d_pyMod.getTaskManager().exec(new SelectTask(d_pyMod, newSelection),
                    Intl.intl("Select Objects"), PyroTaskManager.OPT_RETAIN_CURR_TOOL);
        }

        d_pyMod.resumeUpdates();
        unlock();
    }

    private boolean objectsParentIsSelected(IPyroObject obj) {
        IPyroObject parent = obj.getParent();
        // A root object has no selected parent.
        if (parent == null) {
            return false;
        }
        return d_pyMod.getSelectionModel().isSelected(parent);
    }
}
