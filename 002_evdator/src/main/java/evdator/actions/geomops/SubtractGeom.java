/*
 * Cuts the shapes of the other selected rooms out of the first selected room as one undoable step.
 * It can also delete those other rooms. The action is enabled only when the deep selection holds
 * two or more rooms. run asks a Yes/No/Cancel question, then takes the first room in the
 * selection's iteration order as the target and the rest as cutters. subtract then works under the
 * write lock: it records a restore entry for each target, applies every cutter to it, optionally
 * removes the cutters from their parents, and passes changed targets to room cleanup.
 */
package evdator.actions.geomops;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

/**
 * Operation to subtract other rooms from the currently selected
 */
public class SubtractGeom extends AMerlinOp implements IEventObserver
{
    //-------------------------------------------------------------------------
    // constructors
    //-------------------------------------------------------------------------
    public SubtractGeom()
    {
        SelectionObserver.add(this, SchematicRoom.class);
        // update is called once with no events so the enabled state is right before any selection
        // event arrives.
        update(null);
    }

    //-------------------------------------------------------------------------
    // accessors
    //-------------------------------------------------------------------------
    public static final UIHook UI_HOOK = new UIHook(new SubtractGeom(),
            Intl.intl("&Subtract,T,Subtract the Selected Rooms...,Subtract the last selected rooms from the first in the selection."));

    //-------------------------------------------------------------------------
    // data methods
    //-------------------------------------------------------------------------
    @Override public void update(Events events)
    {
        EvdatorData md = EvdatorApp.getApp().getData();
        Set<SchematicRoom> rooms = md.selection.getDeepSelected(SchematicRoom.class);

        // Two rooms are the minimum: one to cut from and at least one to cut with.
        setEnabled(rooms.size() >= 2);
    }

    @Override public void run(EvdatorApp app, EvdatorData md)
    {
        Set<SchematicRoom> subtractFrom = md.selection.getDeepSelected(SchematicRoom.class);

        // With fewer than two rooms there would be nothing to subtract, so run stops before
        // showing the dialog.
        if (subtractFrom.size() < 2)
            return;

        // Ask if the rooms being subtracted should be deleted

        int selOption = JOptionPane.showConfirmDialog(app.getMainFrame()
                // Would you like to delete the subtracted rooms?
                , Intl.intl("Would you like to delete the subtracted rooms?")
                // Delete subtracted rooms?
                , Intl.intl("Delete subtracted rooms?")
                // Yes/No/Cancel
                , JOptionPane.YES_NO_CANCEL_OPTION);

        // Cancel, or any other result such as closing the dialog, returns without changes; only
        // Yes or No continue.
        if ((selOption != JOptionPane.YES_OPTION) && (selOption != JOptionPane.NO_OPTION))
            return;

        // Yes deletes the subtracted rooms, No keeps them.
        boolean deleteSubtracted = (selOption == JOptionPane.YES_OPTION);

        // Do the subtract
        SchematicRoom first = subtractFrom.iterator().next();
        // Which room becomes the target depends on the iteration order of the set getDeepSelected
        // returned; removing it leaves only the cutters.
        subtractFrom.remove(first);

        // The single target is wrapped in a list because subtract accepts any number of targets.
        subtract(md, Arrays.asList(first), subtractFrom, deleteSubtracted);
    }

    /**
     * Perform the actual subtraction
     *
     * @param md the data
     * @param subtractFrom Rooms to subtract from
     * @param toSubtract Rooms to subtract from {@code subtractFrom}
     * @param deleteSubtracted Delete the subtracted rooms.
     */
    private void subtract(EvdatorData md, Collection<SchematicRoom> subtractFrom, Set<SchematicRoom> toSubtract, boolean deleteSubtracted)
    {
        // Targets are removed from the cutters so no room is subtracted from itself; this changes
        // the caller's set.
        toSubtract.removeAll(subtractFrom);

        // With no cutters left, nothing is locked and no undo step is opened.
        if (toSubtract.isEmpty())
            return;

        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Subtract"));

            List<SchematicRoom> toClean = new ArrayList<>();

            for (SchematicRoom subtract : subtractFrom)
            {
                // Targets that may not be modified are skipped and get no undo entry.
                if (!subtract.getModificationsAllowed())
                    continue;

                // The restore entry is taken before any sub call, so undo brings back the room as
                // it was even after several cutters changed it.
                Object momento = subtract.getRestoreObj();
                Undo.insertUndoEntry_restore(md, subtract, momento);

                boolean modified = false;

                for (SchematicRoom toSub : toSubtract)
                    modified |= subtract.sub(toSub);

                // Only targets that sub actually changed are passed to cleanup.
                if (modified)
                    toClean.add(subtract);
            }

            if (deleteSubtracted)
            {
                // The add entry is recorded before the cutters leave their parents, so undoing
                // puts them back.
                Undo.insertUndoEntry_add(md, toSubtract);
                for (SchematicRoom toSub : toSubtract)
                {
                    @SuppressWarnings("unchecked")
                    Composite<SchematicRoom> parent = (Composite<SchematicRoom>) md.hierarchy.getParent(toSub);

                    // Each cutter is removed from its own parent, which need not be the target's
                    // parent.
                    parent.remove(toSub);
                }
            }

            // Cleanup runs after any deletion, still inside the lock and before the undo step
            // closes.
            SchematicRoom.cleanup(md, toClean);
            Undo.end(md);
        }
    }
}
