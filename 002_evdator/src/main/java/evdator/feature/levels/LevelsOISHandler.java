package evdator.feature.levels;

import java.util.ArrayList;
import java.util.Collection;

import melvotra.util.WarningReport;

import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.feature.ahs.AHSPoint;
import evdator.feature.flowpaths.FlowElement;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.windprofiles.WindProfile;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class LevelsOISHandler implements IInputStreamFeatureHandler
{
    /**
     * Acts only when update 204 is applied to a stream saved before 204; every other combination
     * returns without changes.
     */
    @Override
    public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker r,
                                    EvdatorOIS.ChangeTracker tr, WarningReport wr, EvdatorData vd)
    {
        /*
            Version 204 update: replace the composites of each floor and remove
            stranded objects, recording them as changed.
         */
        if (updateVer == 204 && streamVer < 204) {
            // get all the floors
            var floors = vd.floors.flatten(Floor.class);

            // Collects the stranded objects from all floors so they are recorded under version 204
            // in one step.
            var removedObjs = new ArrayList<ICompElement>();

            // go through each floor
            for (var floor: floors) {

                EvdatorOIS.findAndReplaceComposites(floor, (name) -> new GeomComposite<>(name));

                // Runs after the replacement, so the walk sees the rebuilt composites.
                markAndRemoveStrandedObjs(floor, removedObjs);
            }

            // putIfAbsent keeps entries already recorded for 204; the new removals are appended to
            // them.
            tr.changeObjs.putIfAbsent(204, new ArrayList<>());
            tr.changeObjs.get(204).addAll(removedObjs);
        }

        // Returns false on every path.
        return false;
    }

    /**
     * Is the given object an element which was stranded -- in other words,
     * was it saved as a child of the floor even though it should have been a child of a
     * boundary or a zone?
     */
    private static boolean isStrandedObj(ICompElement child) {
        // Only these four types count as stranded; any other non-composite child stays on the
        // floor.
        return child instanceof AHSPoint
            || child instanceof FlowElement
            || child instanceof FlowPath
            || child instanceof WindProfile;
    }

    /**
     * Mark all stranded child elements, then remove them from the given composite.
     * Stranded objects include AHS points, flow entities, and wind profiles.
     * @param root The root
     * @param markedObjs The marked objects. Add the removed objects to this collection
     */
    private static void markAndRemoveStrandedObjs(GeomComposite root, Collection<ICompElement> markedObjs) {
        // Removals are deferred until the loop ends, so the member collection is not changed while
        // it is being iterated.
        Collection<ICompElement> toRemove = new ArrayList<>();
        Collection<ICompElement> children = root.getMembers();

        for (var child : children) {
            // recursive case
            if (child instanceof GeomComposite) {
                // Nested composites are never removed themselves; only their stranded descendants
                // are, depth first.
                markAndRemoveStrandedObjs((GeomComposite) child, markedObjs);

            // base case
            } else if (isStrandedObj(child)) {
                // markedObjs is shared across every recursion level and gathers removals from the
                // whole subtree.
                markedObjs.add(child);
                toRemove.add(child);
            }
        }

        root.removeAll(toRemove);
    }
}
