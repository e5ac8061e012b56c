/*
 * Moves or duplicates selected schematic objects under geometric transforms, then redoes room
 * subtraction and floor assignment for the result. getValidObjs narrows a selection: floors and
 * direct children of the data root are flattened into their members, elevator doors and rooms are
 * dropped, and only geometry sources or composites that contain them are kept. transform either
 * changes the objects in place, after recording restore undo entries, or builds one deep copy per
 * TransformInfo. Each copy is renamed with a numbered suffix, added to the source's parent and
 * given a delete undo entry. Afterwards floors are updated, subtraction runs, and the surviving
 * copies become the new selection.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.IRestorable;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.elevators.Elevator;
import evdator.data.schematics.elevators.ElevatorDoor;
import evdator.data.schematics.elevators.ElevatorRoom;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.util.MerlinUtil;

public class TransformAction extends AMerlinOp {

    @Override
    public void run(final EvdatorApp app, final EvdatorData md) {
    }

    /**
     * Delegates to MerlinUtil.flatten with the IMerlinGeomSrc type, so the result holds only
     * geometry sources drawn from objs.
     */
    public static Collection<IMerlinGeomSrc> getGeom(final EvdatorData md, final Collection<? extends IMerlinObj> objs) {
        return MerlinUtil.flatten(objs, IMerlinGeomSrc.class);
    }

    public static Set<IMerlinObj> getValidObjs(final EvdatorData md) {
        final Set<IMerlinObj> selObjs = md.selection.getSelected(IMerlinObj.class);
        // Runs before the elevator filter and the geometry test, so members exposed by flattening
        // a floor or top-level composite also pass through both.
        flattenRoots(md, selObjs);
        modifySelElevatorComponents(md, selObjs);

        // A composite is kept only if some deep member is a geometry source, so an empty group or
        // one holding only non-geometry objects is dropped.
        return MerlinUtil.filter(selObjs, new Predicate<IMerlinObj>() {
            @Override
            public boolean test(final IMerlinObj o) {
                if (o instanceof Composite) {
                    return !((Composite<?>) o).getDeepMembers(IMerlinGeomSrc.class).isEmpty();
                } else {
                    return o instanceof IMerlinGeomSrc;
                }
            }
        });
    }

    /**
     * Mutates and returns the given set, repeating passes until one changes nothing. Example: if
     * parent A has exactly children B and C and both are selected, a pass replaces them with A. If
     * A is the only child of P, the next pass replaces A with P.
     */
    private static Collection<? extends IMerlinObj> promoteSelection(final EvdatorData md, final Set<IMerlinObj> selection) {
        // replace children with their common parent in the selection, if all siblings are present
        final Set<IMerlinObj> newSelObjs = new LinkedIdentityHashSet();
        final List<Object> remSelObjs = new ArrayList();
        final Set<IMerlinObj> testParents = new LinkedIdentityHashSet();
        while (true) {
            for (final IMerlinObj obj : selection) {
                if (newSelObjs.contains(obj)) {
                    continue;
                }
                final Object parent = md.hierarchy.getParent(obj);
                if (parent instanceof IMerlinObj) {
                    testParents.add((IMerlinObj) parent);
                }
            }
            for (final IMerlinObj parent : testParents) {
                // The ancestor check keeps a parent out when it, or any ancestor, is already in
                // the selection or was promoted earlier in this pass.
                if (!containsAncestor(newSelObjs, selection, md, parent) //
                        && selection.containsAll(md.hierarchy.getChildren(parent))) {
                    newSelObjs.add(parent);
                    remSelObjs.addAll(md.hierarchy.getChildren(parent)); // ok unchecked
                }
            }
            // A pass that promoted nothing ends the loop.
            if (newSelObjs.isEmpty() && remSelObjs.isEmpty()) {
                return selection;
            }
            // Children are removed before parents are added, and the scratch collections are
            // cleared so the next pass starts fresh.
            selection.removeAll(remSelObjs);
            selection.addAll(newSelObjs);
            newSelObjs.clear();
            remSelObjs.clear();
            testParents.clear();
        }
    }

    /**
     * Checks obj itself first, then walks up through parents while they are IMerlinObj; returns
     * true if any of them is in either set.
     */
    private static boolean containsAncestor(final Set<IMerlinObj> set1, final Set<IMerlinObj> set2, final EvdatorData md, Object obj) {
        while (obj instanceof IMerlinObj) {
            if (set1.contains(obj) || set2.contains(obj)) {
                return true;
            }
            obj = md.hierarchy.getParent(obj);
        }
        return false;
    }

    /**
     * Changes are gathered in lists and applied after the loop, so the set is not modified while
     * it is being iterated.
     */
    private static void flattenRoots(final EvdatorData md, final Set<IMerlinObj> objs) {
        final List<IMerlinObj> toAdd = new ArrayList();
        final List<IMerlinObj> toRemove = new ArrayList();
        for (final IMerlinObj obj : objs) {
            flattenRoots(md, obj, toAdd, toRemove);
        }

        objs.removeAll(toRemove);
        objs.addAll(toAdd);
    }

    /** Decomposes or 'flattens' top-level {@code Composite} types to a set of member objects. */
    private static boolean flattenRoots(final EvdatorData md, final IMerlinObj obj, final List<IMerlinObj> addObjs, final List<IMerlinObj> removeObjs) {
        if (!(obj instanceof Composite)) {
            return false;
        }
        final Composite<? extends ICompElement> group = (Composite<? extends ICompElement>) obj;
        if (isDuplicateRoot(md, group)) {
            removeObjs.add(group);
            for (final IMerlinObj child : group.getMembers()) {
                if (!flattenRoots(md, child, addObjs, removeObjs)) {
                    addObjs.add(child);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A root is any Floor, or a composite that is a direct child of md.
     */
    private static boolean isDuplicateRoot(final EvdatorData md, final Composite<?> group) {
        return (group instanceof Floor) || md.getChildren().contains(group);
    }

    // drops elevator doors and elevator rooms from the selection
    private static void modifySelElevatorComponents(final EvdatorData md, final Set<IMerlinObj> objs) {
        // Matches are collected first and removed in one step, leaving objects of other types
        // untouched.
        final List<IMerlinObj> toRemove = new ArrayList();
        toRemove.addAll(theUtil.filter(objs, ElevatorDoor.class));
        toRemove.addAll(theUtil.filter(objs, ElevatorRoom.class));
        objs.removeAll(toRemove);
    }

    public static List<List<IMerlinObj>> transform(final EvdatorApp app, final EvdatorData md, //
            final Consumer<? super SchematicRoom> toClean, final Collection<? extends IMerlinObj> objs, final int numCopies, final TransformInfo... xforms) {
        return transformImpl(app, md, toClean, objs, numCopies, xforms);
    }

    /**
     * Bit 1 is set only when none of the transforms contains a scaling step, as found by
     * findTransformLastToFirst. For an empty xforms array, allMatch is true, so the result is 1.
     */
    public static int getSubtractOptions(final TransformInfo... xforms) {
        int sopts = 0;
        final boolean noScaling = Stream.of(xforms) //
                .map(ti -> ti.xform) //
                .allMatch(xform -> TransformUtil.findTransformLastToFirst(xform, TransformUtil.SCALING_FILTER) == null);
        if (noScaling) {
            sopts |= 1;
        }
        return sopts;
    }

    private static List<List<IMerlinObj>> transformImpl(final EvdatorApp app, final EvdatorData md, final Consumer<? super SchematicRoom> toClean, final Collection<? extends IMerlinObj> objs, final int numCopies, final TransformInfo... xforms) {
        // Either in-place mode with exactly one transform, or one transform per copy; this is
        // checked only when assertions are enabled.
        assert (numCopies == 0 && xforms.length == 1) || xforms.length == numCopies;

        final int sopts = getSubtractOptions(xforms);

        if (numCopies == 0) {
            final Set<IMerlinObj> srcObjs = new LinkedIdentityHashSet(objs);
            final Predicate<IMerlinObj> copyXformFilter = getCopyXformFilter(md, srcObjs);

            // Restore entries are recorded before any geometry changes, so undo can return the
            // objects to their prior state.
            final Collection<IRestorable> rest = MerlinUtil.flatten(srcObjs, IRestorable.class);
            Undo.insertUndoEntry_restore(md, rest);

            final TransformInfo xform = xforms[0];
            final List<SchematicRoom> subtractors = new ArrayList();
            for (final IMerlinGeomSrc src : getGeom(md, theUtil.filter(srcObjs, copyXformFilter))) {
                src.transform(xform);
                // Moved rooms become the subtractors passed to SubtractAction together with
                // toClean.
                if (src instanceof SchematicRoom) {
                    subtractors.add((SchematicRoom) src);
                }
            }
            SubtractAction.subtract(app, md, sopts, toClean, subtractors);
            final Collection<ISchematicComp> sortable = FloorSortActions.getSortableObjs(md, srcObjs);
            FloorSortActions.updateComponentFloors(md, sortable);
            // In-place mode creates nothing, so an empty list is returned.
            return Collections.EMPTY_LIST;
        }

        final Set<IMerlinObj> srcObjs = new LinkedIdentityHashSet(objs);
        final Predicate<IMerlinObj> copyXformFilter = getCopyXformFilter(md, srcObjs);

        // Holds one list of new objects per transform, in the order of xforms.
        final List<List<IMerlinObj>> newObjs = new ArrayList(numCopies);
        int copy = 0;
        for (final TransformInfo ti : xforms) {
            final Map<IMerlinObj, IMerlinObj> copyMap = new LinkedIdentityHashMap();
            final List<IMerlinObj> copiedObjs = new ArrayList(objs.size());
            newObjs.add(copiedObjs);

            // The counter is 1-based. If Intl leaves the format unchanged, the second copy of an
            // object named Lobby becomes Lobby_2.
            copy += 1;
            final String copyNamePostfix = String.format(Intl.intl("_%s"), copy);

            for (final IMerlinObj obj : theUtil.filter(srcObjs, copyXformFilter)) {
                final IMerlinObj newObj = copy(md, copyMap, ti, obj);
                // Skipped if copy returns the source object itself, so it is neither renamed nor
                // added again.
                if (newObj == obj) {
                    continue;
                }
                renameCopy(newObj, copyNamePostfix);

                @SuppressWarnings({"unchecked", "rawtypes"})
                final Composite<?> parent = (Composite) md.hierarchy.getParent(obj);
                Undo.insertUndoEntry_delete(md, parent, newObj);
                parent.add((ICompElement) newObj);
                copiedObjs.add(newObj);
            }
            fixRefs(srcObjs, copyMap);
        }

        // collect all new objects to update floors + calc collisions
        final List<ISchematicComp> sortableComps = new ArrayList();
        for (final List<IMerlinObj> xformedObjs : newObjs) {
            sortableComps.addAll(FloorSortActions.getSortableObjs(md, xformedObjs));
        }
        FloorSortActions.updateComponentFloors(md, sortableComps);

        // Pass m subtracts the rooms of copy m and of every later copy. With three copies, pass 0
        // uses copies 0 to 2, pass 1 uses 1 and 2, and pass 2 uses only 2. toClean is applied to
        // each room first.
        for (int m = 0; m < newObjs.size(); m += 1) {
            final List<IMerlinObj> xformedObjs = new ArrayList(newObjs.get(m));
            for (int n = m + 1; n < newObjs.size(); n += 1) {
                xformedObjs.addAll(newObjs.get(n));
            }
            final Collection<SchematicRoom> newXformedRooms = MerlinUtil.flatten(xformedObjs, SchematicRoom.class);
            newXformedRooms.forEach(toClean);
            SubtractAction.subtract(app, md, sopts, toClean, newXformedRooms);
        }

        // The selection is replaced by the copies. Objects whose parent is now null, such as those
        // removed during subtraction, are left unselected.
        md.selection.clear();
        for (final List<IMerlinObj> xformedObjs : newObjs) {
            for (final IMerlinObj obj : xformedObjs) {
                if (md.hierarchy.getParent(obj) != null) {
                    // only select objects that are still in the hierarchy
                    md.selection.select(obj);
                }
            }
        }
        return newObjs;
    }

    /**
     * Appends the postfix to every named object. It recurses only through children of
     * non-Composite objects, so members of a copied composite keep their names.
     */
    private static void renameCopy(final IMerlinObj newObj, final String copyNamePostfix) {
        if (newObj instanceof INamed) {
            final String newName = ((INamed) newObj).getName() + copyNamePostfix;
            ((INamed) newObj).setName(newName);
        }
        if (!(newObj instanceof Composite)) {
            for (final IMerlinObj child : newObj.getChildren()) {
                renameCopy(child, copyNamePostfix);
            }
        }
    }

    /**
     * Lets checked exceptions from the clone calls pass without a throws clause.
     */
    @SneakyThrows
    private static IMerlinObj copy(final EvdatorData md, final Map<IMerlinObj, IMerlinObj> copyMap, final TransformInfo ti, final IMerlinObj obj) {
        // Elevator is tested first, so it takes the elevator path even if it also matches a later
        // type. A composite is cloned, emptied and refilled with recursive copies, so only the
        // leaf geometry gets transformed. Other objects are cloned unchanged. Every source-to-copy
        // pair is recorded in copyMap.
        final IMerlinObj copiedObj;
        if (obj instanceof Elevator) {
            copiedObj = copyElevator((Elevator) obj, ti, copyMap);
        } else if (obj instanceof Composite) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            final Composite<? extends ICompElement> group = (Composite) obj;
            @SuppressWarnings({"unchecked", "rawtypes"})
            final Composite<? extends ICompElement> newGroup = (Composite) group.clone();
            newGroup.clear();
            for (final ICompElement child : group.getMembers()) {
                newGroup.add((ICompElement) copy(md, copyMap, ti, child));
            }
            copiedObj = newGroup;
        } else if (obj instanceof IMerlinGeomSrc) {
            final IMerlinGeomSrc newObj = (IMerlinGeomSrc) obj.clone();
            newObj.transform(ti);
            copiedObj = (IMerlinObj) newObj;
        } else {
            copiedObj = (IMerlinObj) obj.clone();
        }
        copyMap.put(obj, copiedObj);
        return copiedObj;
    }

    /**
     * Each room is cloned with copyMap, and the clone and its doors are moved by ti. The level
     * data is carried over to the cloned room. Discharge room, init room and level priority are
     * remapped through roomClones, so the new elevator refers only to its own cloned rooms.
     */
    private static Elevator copyElevator(final Elevator obj, final TransformInfo ti, final Map<IMerlinObj, IMerlinObj> copyMap) {
        final Elevator newElevator = (Elevator) obj.clone();
        final Map<ElevatorRoom, ElevatorRoom> roomClones = new LinkedIdentityHashMap();
        for (final ElevatorRoom er : obj.getMembers(ElevatorRoom.class)) {
            final ElevatorRoom clone = er.clone(true, true, copyMap);
            clone.transform(ti);
            for (final ElevatorDoor door : MerlinUtil.filter(clone.getDoors(), ElevatorDoor.class)) {
                door.transform(ti);
            }
            roomClones.put(er, clone);
            copyMap.put(er, clone);
            newElevator.add(clone);
            newElevator.setLevelData(clone, obj.getLevelData(er));
        }
        newElevator.setDischargeRoom(roomClones.get(obj.getDischargeRoom()));
        newElevator.setInitRoom(roomClones.get(obj.getInitRoom()));
        if (!obj.getLevelPriority().isEmpty()) {
            final List<ElevatorRoom> oldPriority = obj.getLevelPriority();
            final List<ElevatorRoom> newPriority = new ArrayList(oldPriority.size());
            for (final ElevatorRoom er : oldPriority) {
                newPriority.add(roomClones.get(er));
            }
            newElevator.setLevelPriority(newPriority);
        }
        return newElevator;
    }

    private static Predicate<IMerlinObj> getCopyXformFilter(final EvdatorData md, final Set<IMerlinObj> xformObjs) {
        final Set<IMerlinObj> excludeObjs = new IdentityHashSet();

        return Filters.reject(excludeObjs);
    }

    private static void fixRefs(final Collection<? extends IMerlinObj> copyObjs, final Map<IMerlinObj, IMerlinObj> copyMap) {
        for (IMerlinObj obj : MerlinUtil.flatten(copyObjs, IMerlinObj.class)) {
            obj = copyMap.get(obj);
        }
    }
}
