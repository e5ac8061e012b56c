package evdator.actions.copypaste;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import melvotra.dependencies.IDirectDependent;
import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.IDomainObject;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.Warning;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.TransformAction;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.elevators.Elevator;
import evdator.data.schematics.elevators.ElevatorGroup;
import evdator.data.schematics.elevators.ElevatorRoot;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.GeomLocator;
import evdator.geom.IMerlinGeomSrc;

/**
 * Utility methods that can be used by {@link PasteHandler} classes to
 * simplify pasting duties. Clients are encouraged to use these methods
 * when designing their own PasteHandler classes.
 */
public class CopyPasteUtil {

	/**
	 * Checks whether the given root class name names one of the geometry
	 * roots of {@link EvdatorData}.
	 * @param mdRootClassName fully qualified classname.
	 * @return true if the passed class name corresponds to a {@link GeomComposite},
	 * {@link FloorComposite} or {@link ElevatorRoot}.
	 */
	public static boolean isGeomRoot(String mdRootClassName) {
		// Matches exact class names only, so a subclass of one of these roots is not a geometry
		// root. A null name returns false.
		return GeomComposite.class.getName().equals(mdRootClassName)
			|| FloorComposite.class.getName().equals(mdRootClassName)
			|| ElevatorRoot.class.getName().equals(mdRootClassName);
	}


	/**
	 * Get the root composite cast to the correct elem type.
	 * <p>
	 * Mappings are:
	 * <ul>
	 * <li>{@link GeomComposite} -> {@link EvdatorData#sceneGeom}.
	 * <li>{@link FloorComposite} -> {@link EvdatorData#floors}.
	 * <li>{@link ElevatorRoot}  -> {@link EvdatorData#elevators}.
	 * </ul>
	 * @return a {@link Composite} that acts as the root for that type.
	 * @param md
	 * @param mdRootClassName
	 */
	public static Composite<ICompElement> getGeomRoot(EvdatorData md, String mdRootClassName) {
		//cast to correct EvdatorData root type.
		Composite<? extends ICompElement> root;
		// Same three names as isGeomRoot. Any other name, including the "" from getRootString,
		// throws IllegalArgumentException. The return cast is unchecked, so callers must add only
		// elements the actual root accepts.
		if(GeomComposite.class.getName().equals(mdRootClassName))
			root = md.sceneGeom;
		else if(FloorComposite.class.getName().equals(mdRootClassName))
			root = md.floors;
		else if(ElevatorRoot.class.getName().equals(mdRootClassName))
			root = md.elevators;
		else throw new IllegalArgumentException("No root for " + mdRootClassName);
		//unchecked cast to the common element type
		return (Composite<ICompElement>) root;
	}


	/**
	 * Get the default root for the entry according to the default data
	 * model structure. This is the composite that obj would be added
	 * to if no other context is applicable. This would be the place
	 * the object would appear in the object tree.
	 * <p>
	 * Never selection-dependent.
	 * @param md
	 * @param pasteEntry
	 * @return Relevant {@link Composite} cast as an {@link ICompElement}
	 * composite if one can be found, else null.
	 */
	public static Composite<ICompElement> getDefaultRoot(EvdatorData md, Map.Entry<IDomainObject, String> pasteEntry) {
		IDomainObject pasteObj = pasteEntry.getKey();
		String mdRootClassName = pasteEntry.getValue();
		// Geometry roots are resolved from the class name alone. Other objects fall back to their
		// entry point, whose composite may be null.
		if(CopyPasteUtil.isGeomRoot(mdRootClassName)) return CopyPasteUtil.getGeomRoot(md, mdRootClassName);
		EntryPoint ep = EntryPointFactory.get(pasteObj);
		return ep.getRootComposite(md, pasteObj);
	}


	/**
	 * Get the name of the root associated with pasteObj.
	 * <p>
	 * The class name of the direct child of md that contains the root
	 * composite of pasteObj is returned to signal entry point type.
	 * @param md
	 * @param pasteObj
	 * @return {@link String} representation of the entry point or "" if no match is made.
	 */
	public static String getRootString(EvdatorData md, IDomainObject pasteObj) {
		// Stays "" when the entry point has no root composite or the root's path does not start at
		// md.
		String mdRootClassName = "";
        EntryPoint ep = EntryPointFactory.get(pasteObj);
        Composite root = ep.getRootComposite(md, pasteObj);
        //the goal is to identify the direct child of md related to paste type
        //this can help to decode paste targets during paste
        if(root != null) {
        	// Element 0 of the path is md and element 1 is its direct child. For example, path
        	// [md, md.floors, floor] yields the class name of md.floors.
        	Object[] rootPath = md.hierarchy.getPath(root);
        	if(rootPath.length > 1 && rootPath[0] == md) //confirm that the root is a child of md (ie, MD is direct parent)
        		mdRootClassName = rootPath[1].getClass().getName(); //get the root corresponding to MD's direct child dmObject
        }
		return mdRootClassName;
	}


	/**
	 * Pastes pasteObj into the dest {@link Composite}.
	 * <p>
	 * Convenience method that streamlines steps for proper, undoable
	 * pastes of objects into MD.
	 * @param md
	 * @param dest
	 * @param pasteObj
	 */
	public static void pasteInto(EvdatorData md, Composite dest, IDomainObject pasteObj) {
		// perform applies the add and its result is recorded with Undo.insertEntry, so the paste
		// can be undone.
		Undo.UndoOp op = new Undo.AddOp(dest, Arrays.asList(pasteObj));
		Undo.insertEntry(md, op.perform());
	}


	/**
	 * Check whether this {@link Composite} can contain a certain object
	 * type.
	 * <p>
	 * An {@link ElevatorGroup} may only go into an {@link ElevatorRoot},
	 * and an {@link ElevatorGroup} may only contain {@link Elevator}s.
	 * @param comp the destination {@link Composite} (insert root).
	 * @param obj being pasted into comp.
	 * @return true if comp can contain obj; else false.
	 */
	public static boolean compositeCanContain(Composite comp, IDomainObject obj) {
		//specific case checking
		if(ElevatorGroup.class.isAssignableFrom(obj.getClass())
		&& !ElevatorRoot.class.isAssignableFrom(comp.getClass()))
			return false;
		// Both elevator rules use isAssignableFrom, so subclasses of ElevatorGroup, ElevatorRoot
		// and Elevator are bound by them too.
		if(ElevatorGroup.class.isAssignableFrom(comp.getClass())
		&& !Elevator.class.isAssignableFrom(obj.getClass()))
			return false;
		//general declarative checking
		Map<Class, Class> exclusiveParentChildMap = new HashMap<>();

		// Each entry is exclusive both ways: the parent type takes only that child type, and the
		// child type goes only into that parent type.
		for(java.util.Map.Entry<Class, Class> entry : exclusiveParentChildMap.entrySet()) {
			Class<Composite> parentClass = entry.getKey();
			Class<IDomainObject> childClass = entry.getValue();
			if(parentClass.isAssignableFrom(comp.getClass())
			&& !childClass.isAssignableFrom(obj.getClass()))
				return false;
			if(childClass.isAssignableFrom(obj.getClass())
			&& !parentClass.isAssignableFrom(comp.getClass()))
				return false;
		}
		return true;
	}


	/**
	 * Get the deepest {@link Composite} in path that can contain pasteObj,
	 * as checked by {@link #compositeCanContain(Composite, IDomainObject)}.
	 * @param pasteObj
	 * @param path
	 * @return A {@link Composite} that is in the path or null if none can contain pasteObj.
	 */
	private static Composite getDeepestComposite(IDomainObject pasteObj, Object[] path) {
		//get the most deeply nested composite in the path that is allowed to contain pasteObj
		Composite deepest = null;
		// Paths run from md downward, so the last accepted composite is the deepest. Returns null
		// when none accepts pasteObj.
		for(Object obj : path)
			if(obj instanceof Composite && compositeCanContain((Composite)obj, pasteObj))
				deepest = (Composite)obj;
		return deepest;
	}


	/**
	 * Find the best parent {@link Composite} for pasting pasteObj. The default root
	 * and the current selection are considered, and the most deeply nested valid
	 * composite below the default root is chosen.
	 *
	 * @param md
	 * @param pasteObj
	 * @param defaultRoot
	 * @param selectedComposites
	 * @param selectedLeaves
	 * @return {@link Composite} to paste into, or null if none is valid.
	 */
	public static Composite getBestPasteTarget(EvdatorData md, IDomainObject pasteObj, Composite defaultRoot,
			Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves) {
		//make a set of potential target objects
		Set<Object> potentialTargets = new HashSet<>();
		// The set collapses duplicates, such as a selected composite that is also the default
		// root.
		potentialTargets.add(defaultRoot);
		potentialTargets.addAll(selectedComposites);
		potentialTargets.addAll(selectedLeaves);
		Map<Composite, Object[]> compatTargets = new HashMap<>();
		// path[1] must be defaultRoot, so a defaultRoot that is not a direct child of md gets no
		// candidates and the result is null.
		for(Object obj : potentialTargets) {
			//get the path from md to the object
			Object[] path = md.hierarchy.getPath(obj);
			//only consider objects under the default root
			if(path == null || path.length <= 1 || path[1] != defaultRoot) continue;
			//target is the deepest valid composite in the path
			Composite p = getDeepestComposite(pasteObj, path);
			// The path stored is the chosen composite's, not the selected object's, so sorting
			// measures the target's own depth. Selections resolving to one composite share a key.
			if(p != null) compatTargets.put(p, md.hierarchy.getPath(p));
		}

		List<Composite> sortedTargets = new ArrayList<>(compatTargets.keySet());
		//sort targets by most nested == longest path
		//default comparator sorts in increasing order, we want descending order so that most nested is first
		Collections.sort(sortedTargets, (a, b) -> {
			Object[] pathToA = compatTargets.get(a);
			Object[] pathToB = compatTargets.get(b);
			// Arguments are swapped to sort descending: paths of length 4 and 2 put the length-4
			// target first. Ties keep the unspecified HashMap key order.
			return Integer.compare(pathToB.length, pathToA.length);
		});
		//sort applied above puts the most nested composite in the 0 slot
		return compatTargets.isEmpty()? null : sortedTargets.get(0);
	}


	/**
	 * Rename a given object to avoid a conflict with a given list of
	 * sibling names. Useful for ensuring that pasted root objects
	 * come into scene with unique identifiers.
	 * <p>
	 * Non {@link INamed} objects are ignored.
	 * <p>
	 * Guarantee: Paste objects will be renamed to some name that is not
	 * currently present in list siblingsToBe.
	 * @param siblingsToBe list of sibling objects "to be" at the time of
	 * pasting.
	 * @param pasteObj object who's name to fix.
	 */
	public static void renamePasteObj(Collection<INamed> siblingsToBe, IDomainObject pasteObj) {
		// Objects that are not INamed keep their state unchanged.
		if(!(pasteObj instanceof INamed)) return;
		//collect the names already in use
		Collection<String> inUseNames = new HashSet<>();

		for(INamed siblingToBe : siblingsToBe)
			inUseNames.add(siblingToBe.getName());
		//rename this object if its name conflicts with something currently in the list
		String srcName = ((INamed)pasteObj).getName();
		// Suffixes always build on srcName, never on the previous candidate, so they don't stack.
		// If "Wall" and "Wall - Copy" are taken, the result is "Wall - Copy (2)". Numbering starts
		// at 2 because the plain "- Copy" counts as the first copy.
		String dstName = srcName;
		if(inUseNames.contains(dstName))
			dstName = String.format("%s - Copy", srcName);
		//number further copies until the name is free
		for(int n = 2; inUseNames.contains(dstName); ++n)
			dstName = String.format("%s - Copy (%d)", srcName, n);
		((INamed)pasteObj).setName(dstName);
	}


	/**
	 * Get standard paste hints if pasteObj is based on an {@link IMerlinGeomSrc}.
	 * @param md
	 * @param pasteObjMap
	 * @param pasteObj
	 * @return the hints for pasteObj.
	 */
	public static PasteHints getGeomPasteHints(EvdatorData md, Map<IDomainObject, String> pasteObjMap, IDomainObject pasteObj) {
		PasteHints hints = new PasteHints();
		// The query box spans all geometry in pasteObj as it is now, before any transform, with a
		// 1.0e-6 tolerance.
		ITest<AABox> test = (ITest) new AABoxTest(getBounds(pasteObj), 1.0e-6);
		//Determine if any ISchematicComps are currently colliding with the paste element
		final List<ISchematicComp> hitComps = new ArrayList<>();
		IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
			@Override public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
				if(obj instanceof ISchematicComp)
					hitComps.add((ISchematicComp)obj);
			}
		};
		// Invisible and disabled geometry are searched too, so a hidden schematic component still
		// triggers the prompt.
		md.geomLocation.getLocator().find(test, result, GeomLocator.INCLUDE_INVISIBLE | GeomLocator.INCLUDE_DISABLED);
		// Only ISchematicComp hits count. Other overlapping geometry leaves the prompt off.
		hints.geomTransformShouldPrompt = !hitComps.isEmpty();
		return hints;
	}

	/**
	 * Get the bounds of the object or geometric collection of objects
	 * represented by obj.
	 * @param obj
	 * @return the combined bounds.
	 */
	private static AABox getBounds(IDomainObject<EvdatorData> obj) {
		// When no IMerlinGeomSrc is found, the box is returned as constructed.
		Collection<IMerlinGeomSrc> elems = flattenToType(obj, IMerlinGeomSrc.class);
		AABox bounds = new AABox();
		for(IMerlinGeomSrc elem : elems) bounds.add(elem.getBounds());
		return bounds;
	}


	/**
	 * Flatten an object hierarchy to a collection of elements of a
	 * certain type.
	 * <p>
	 * If obj is not a {@link Composite} instance, assumes that it is a
	 * single element. Elements will be returned as trivial collections
	 * (ie, as a singular element list) if they are instances of the
	 * given type.
	 * @param <T> the target class type for the operation.
	 * @param obj
	 * @param type class of type to return.
	 * @return all elements of the given type in obj or
	 * a trivial list of obj if it is of the given type or
	 * an empty list if it is not any of the above.
	 * @throws AssertionError if obj is not a {@link Composite} and an
	 * element of the wrong type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> flattenToType(IDomainObject<EvdatorData> obj, Class<T> type) {
		// Composite is tested first, so a composite that is itself a T is flattened rather than
		// returned whole. Null or a wrong type fails the assertion when assertions are on, and
		// otherwise yields an empty list.
		if(obj instanceof Composite)
			return ((Composite<?>)obj).flatten(type);
		else if (obj != null && type.isAssignableFrom(obj.getClass()))
			return Arrays.asList((T)obj);
		assert(false): "Unknown geom element: " + (obj != null? obj.getClass() : "");
		return Collections.emptyList();
	}


	/**
	 * Pastes the object into the insert root and transforms its geometry
	 * as given by the hints, as an undoable operation.
	 *
	 * @param md
	 * @param app for the transform.
	 * @param pasteObj object being pasted into md.
	 * @param hints information given to help determine desired transform result.
	 * @param pastedObjs record of which objects have been pasted for reference in context-linked operations.
	 * @param insertRoot composite to paste into.
	 * @param shouldRename true if newly inserted objects should be
	 * renamed if there are conflicts in the insert root composite.
	 */
	public static void pasteIntoAndTransform(EvdatorData md, EvdatorApp app, IDomainObject pasteObj,
			PasteHints hints, Consumer<? super IDomainObject> pastedObjs, Composite<ICompElement> insertRoot, boolean shouldRename) {

		// Flattened before renaming and inserting. Only the non-Composite elements are later
		// transformed.
		Collection<IMerlinObj> merlinObjs = flattenToType(pasteObj, IMerlinObj.class);

		//record a paste action into MD with the given selection
		try(EvdatorData.WriteLock lock = md.lockWrite()) {
			// Everything up to Undo.end, under the write lock, forms one undo step: selection
			// entry, add, transform and room cleanup.
			Undo.begin(Intl.intl("Set Offset"));

			Undo.insertUndoEntry_restoreSelection(md);
			//Insert objects; rename if needed
			if(shouldRename) {
				Collection<INamed> nameSibs = insertRoot.getMembers(INamed.class);
				renamePasteObj(nameSibs, pasteObj);
			}
			// Renaming runs before insertion, so pasteObj is not among the siblings its name is
			// checked against.
			pasteInto(md, insertRoot, pasteObj);

			List<SchematicRoom> toClean = new ArrayList<>();
			// The transform runs after insertion. Affected rooms are collected and cleaned once
			// afterwards.
			TransformAction.transform(app, md, toClean::add,
					merlinObjs.stream().filter(o -> !(o instanceof Composite))
						.collect(Collectors.toList()),
						0,
						hints.geomTransform);
			SchematicRoom.cleanup(md, toClean);

			//conclude undo operation
			Undo.end(md);
		}

		//update selection with new object once per pasted element
		pastedObjs.accept(pasteObj);
	}


	/**
	 * Reports a warning if a valid insert root cannot be determined, This
	 * should not typically be a problem if the call follows the standard
	 * pattern set up by paste interface methods.
	 * @param caller that generated insert failure.
	 * @param pasteObj that could not be located.
	 * @param insertRoot for detecting if it's valid.
	 * @param warnings for the warning.
	 * @return True if insertRoot contains a valid insertion point.
	 */
	public static boolean validInsertRoot(Class caller, IDomainObject pasteObj, Composite<ICompElement> insertRoot, Consumer<? super Warning> warnings) {
		// Warns only on null. The return value mirrors the same test.
		if(insertRoot == null)
			warnings.accept(getInsertRootWarning(caller, pasteObj));
		return insertRoot != null;
	}


	/**
	 * Get a warning for a paste object without a valid insert location.
	 * @param caller
	 * @param obj
	 * @return the warning.
	 */
	public static Warning getInsertRootWarning(Class caller, IDomainObject obj) {
		// The label reads name:SimpleClassName, e.g. "Lobby:SchematicRoom".
		final String name = String.format("%s:%s", ((INamed)obj).getName(), obj.getClass().getSimpleName());
		System.err.printf("[WARN] [%s] unable to determine valid insert location: %s%n", caller.getName(), obj);
		return new Warning(Intl.intl("Unable to determine valid insert location."), Intl.intl(String.format("%s object was not pasted.", name)));
	}


	/**
	 * Get a warning for unsupported paste object.
	 * @param obj
	 * @param onCopy
	 * @return the warning.
	 */
	public static Warning getPasteSupportWarning(IDomainObject obj, boolean onCopy) {
		final String name = String.format("%s:%s", ((INamed)obj).getName(), obj.getClass().getSimpleName());
		System.err.printf("[WARN] [%s] unsupported object skipped: %s%n", Paste.class.getName(), obj);
		// The second message ends in "copied." or "pasted." depending on onCopy.
		return new Warning(Intl.intl(String.format("%s is not currently supported for copy/paste.", obj.getClass().getSimpleName())),
				Intl.intl(String.format("%s was not "+ (onCopy? "copied." : "pasted."), name)));
	}


	/**
	 * Get a warning for unsupported paste dependency.
	 * @param dependent the object having issues with a dependency.
	 * @param dependency that is causing issues.
	 * @return the warning.
	 */
	public static Warning getPasteDependencySupportWarning(IDirectDependent dependent, IDomainObject dependency) {
		final String name = String.format("%s:%s", ((INamed)dependency).getName(), dependency.getClass().getSimpleName());
		System.err.printf("[WARN] [%s] unresolved paste dependency %s%n", Paste.class.getName(), dependency);
		return new Warning(Intl.intl(String.format("%s is not currently supported for copy/paste.", dependency.getClass().getSimpleName())),
				Intl.intl(String.format("%s paste dependency: %s was removed.", dependent.getClass().getSimpleName(), name)));
	}

}
