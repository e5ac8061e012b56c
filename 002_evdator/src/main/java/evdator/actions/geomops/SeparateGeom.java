/*
 * Splits each selected room whose geometry falls into several disjoint pieces into one room per
 * piece. The pieces go under the original's parent, the original is deleted, and all of it is one
 * undo step. The action is enabled only while the deep selection holds at least one room. run
 * takes the write lock, calls separate, and passes every new piece to room cleanup. separate opens
 * and closes its own undo step, and callers choose what happens to each piece through the cleanup
 * and selection callbacks.
 */
package evdator.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.Delete;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.RoomUtil;
import evdator.data.schematics.geom.SchematicRoom;

/**
 * Operation to separate rooms made up of disjoint geometries into those disjoint parts.
 *
 */
public class SeparateGeom extends AMerlinOp implements IEventObserver
{
    //-------------------------------------------------------------------------
    // constructors
    //-------------------------------------------------------------------------
    public SeparateGeom()
    {
        SelectionObserver.add(this, SchematicRoom.class);
        // update is called once with no events so the enabled state is right before any selection
        // event arrives.
        update(null);
    }

    //-------------------------------------------------------------------------
    // accessors
    //-------------------------------------------------------------------------
    public static final UIHook UI_HOOK = new UIHook(new SeparateGeom(), Intl.intl("Sepa&rate,P,Separate the selected rooms,Separate disjoint rooms from one another."));

    //-------------------------------------------------------------------------
    // data methods
    //-------------------------------------------------------------------------
    @Override public void update(Events events)
    {
        EvdatorData md = EvdatorApp.getApp().getData();

        // Any selected room enables the action, even one with a single part; separate leaves such
        // a room unchanged.
        setEnabled(!md.selection.isDeepEmpty(SchematicRoom.class));
    }

    @Override public void run(EvdatorApp app, EvdatorData md)
    {
        Set<SchematicRoom> sel = md.selection.getDeepSelected(SchematicRoom.class);

        // With no rooms selected the write lock is never taken and no undo step is opened.
        if (sel.isEmpty()) return;

        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            List<SchematicRoom> toClean = new ArrayList<>();
            // The selection callback does nothing here, so the selection is not moved to the new
            // pieces.
            separate(md, sel, toClean::add, (parent, child) -> { });
            // Cleanup runs while the write lock is still held, after separate has already deleted
            // the split originals.
            SchematicRoom.cleanup(md, toClean);
        }
    }

    /** Separate {@code Room} and add the results to the {@link EvdatorData} */
    public static Map<SchematicRoom, List<SchematicRoom>> separate(EvdatorData md, Collection<SchematicRoom> rooms, Consumer<? super SchematicRoom> toClean)
    {
        return separate(md, rooms, toClean, (parent, child) -> { });
    }

    /** Separate {@code Room} and add the results to the {@link EvdatorData} */
    public static Map<SchematicRoom, List<SchematicRoom>> separate(EvdatorData md, Collection<SchematicRoom> rooms, Consumer<? super SchematicRoom> toClean, BiConsumer<? super SchematicRoom, ? super SchematicRoom> toSelect)
    {
        // Undo.begin and Undo.end bracket every change below into one undoable Separate step; run
        // holds the write lock around this call.
        Undo.begin(Intl.intl("Separate"));
        Map<SchematicRoom, List<SchematicRoom>> result = new LinkedIdentityHashMap<>();
        boolean modified = false;

        for (SchematicRoom geom : rooms)
        {
            // Rooms that may not be modified are skipped and do not appear in the returned map.
            if (!geom.getModificationsAllowed())
                continue;

            List<SchematicRoom> comps = geom.separate();

            // Every room that was allowed to change is recorded, including rooms whose list holds
            // just one entry.
            result.put(geom, comps);

            // A single piece means the room is already connected, so it stays in place and is not
            // deleted.
            if (comps.size() > 1)
            {
                // Properties for the pieces are assigned from the model's room name generator
                // before they are inserted.
                RoomUtil.assignSeparatedProps(comps, md.roomNameGen);

                @SuppressWarnings("unchecked")
                Composite<SchematicRoom> parent = (Composite<SchematicRoom>) md.hierarchy.getParent(geom);

                // The delete entry is recorded before the pieces are added, so undoing removes
                // them from the parent again.
                Undo.insertUndoEntry_delete(md, parent, comps);
                parent.addAll(comps);
                modified = true;

                comps.forEach(toClean);

                for (SchematicRoom comp : comps)
                    toSelect.accept(geom, comp);
            }
        }

        // Originals are deleted only after the loop and only if they split; a room split into 3
        // pieces is deleted, one with 1 piece stays.
        Set<SchematicRoom> toDelete //
                = result.entrySet().stream().filter(e -> e.getValue().size() > 1).map(e -> e.getKey()).collect(Collectors.toSet());

        if (!toDelete.isEmpty())
            Delete.deleteAll(md, toDelete);

        // modified stays false when no room split, which tells Undo.end that nothing changed.
        Undo.end(md, modified);
        return result;
    }
}
