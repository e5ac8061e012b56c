package evdator.actions.copypaste;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jscience.physics.units.SI;

import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.gui.IDomainObject;
import melvotra.units.UnitDouble;
import melvotra.util.Warning;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.FloorSortActions;
import evdator.actions.SubtractAction;
import evdator.actions.TransformAction;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.IMerlinGeomSrc;

/**
 * Paste handler for objects rooted in {@link FloorComposite}. Pasted
 * geometry is transformed and each element is added to the {@link Floor}
 * matching its minimum z coordinate.
 * <p>
 * A pasted {@link GeomComposite} is cloned for each {@link Floor} its
 * elements land on, so a group spanning {@link Floor}s yields a separate
 * group on each {@link Floor}.
 */
public class FloorPasteHandler implements PasteHandler {

	@Override
	public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
		return FloorComposite.class.getName().equals(mdRootClassName);
	}


	@Override
	public PasteHints getPasteHints(final EvdatorData md, final Map<IDomainObject, String> pasteObjMap, final IDomainObject pasteObj) {
		return CopyPasteUtil.getGeomPasteHints(md, pasteObjMap, pasteObj);
	}

	private boolean isFloor(IDomainObject<EvdatorData> pasteObj) {
		// Exact class equality, so a subclass of Floor is not treated as a floor.
		return pasteObj.getClass().equals(Floor.class);
	}

	private boolean isGeomComposite(IDomainObject<EvdatorData> pasteObj) {
		// Exact class equality, so a GeomComposite subclass is pasted element by element rather
		// than as a per-floor group clone.
		return pasteObj.getClass().equals(GeomComposite.class);
	}

	/**
	 * Separate objects pasted on different floors
	 * @param app
	 * @param md
	 * @param geomObjs
	 * @param xform
	 * @return transformed geometry grouped by the floor it belongs on.
	 */
	private HashMap<Floor, List<IMerlinGeomSrc>> transformPasteObjs(EvdatorApp app, EvdatorData md, Collection<IMerlinObj> geomObjs, TransformInfo xform) {
		//calculate paste hash map for moving objects on floors
		List<SchematicRoom> subtractors = new ArrayList<>();
		HashMap<Floor,  List<IMerlinGeomSrc>> floorMap = new HashMap<>();
		// Each element is transformed before its floor is chosen, so the floor follows the new
		// position.
		for(IMerlinGeomSrc obj : TransformAction.getGeom(md, geomObjs)) {
			obj.transform(xform);
			if(obj instanceof SchematicRoom)
				subtractors.add((SchematicRoom)obj);
			//desired bottom coord determined by min z of object
			final double minZ = obj.getBounds().getMinZ();
			// The floor is picked from the element's lowest z, read as metres. Elements landing on
			// the same floor share one list.
			final Floor floor = FloorSortActions.chooseFloor(md, new UnitDouble(minZ, SI.METER));
			if(floorMap.get(floor) == null) floorMap.put(floor, new ArrayList<>());
			floorMap.get(floor).add(obj);
		}

		//do subtraction
		//get context-dependent subtract options for providing to subtraction method
		int subtractOptions = TransformAction.getSubtractOptions(xform);
		List<SchematicRoom> toClean = new ArrayList<>();
		// Subtraction runs once after all transforms, with only pasted rooms as subtractors and
		// options derived from the same transform.
		SubtractAction.subtract(app, md, subtractOptions, (cx) -> {
			//custom subtraction tracking
			toClean.add(cx);
		}, subtractors);
		SchematicRoom.cleanup(md, toClean);

		return floorMap;
	}


	/**
	 * Adds each object mapped to floor into the geometry group, then adds
	 * the group to floor.
	 * @param md
	 * @param geomGroup {@link GeomComposite} clone to receive the objects.
	 * @param floorMap mapping of floors to pasted geometry.
	 * @param floor to be pasted.
	 * @param allPastedObjs
	 */
	private void geomGroupPaste(EvdatorData md, GeomComposite geomGroup, HashMap<Floor,  List<IMerlinGeomSrc>> floorMap, Floor floor, Consumer<? super IDomainObject> allPastedObjs) {
		//Do creation of each object
		for(IMerlinGeomSrc obj : floorMap.get(floor)) {
			// Each element gets its own undo entry within the caller's step. The group is filled
			// before it is added to the floor.
			Undo.UndoOp op = new Undo.AddOp(geomGroup, Arrays.asList(obj));
			Undo.insertEntry(md, op.perform());
			md.selection.select(obj);
		}
		//add the composite group to the floor
		Undo.UndoOp op = new Undo.AddOp(floor, Arrays.asList(geomGroup));
		Undo.insertEntry(md, op.perform());
		// The group is selected last, after its members.
		md.selection.select(geomGroup);
		//update selection to send to visual browser
		allPastedObjs.accept(geomGroup);
	}


	/**
	 * Adds each object mapped to floor directly into floor.
	 *
	 * @param md
	 * @param floorMap
	 * @param floor
	 * @param pasteObj
	 * @param pasteObjMap
	 * @param allPastedObjs
	 */
	private void floorPaste(EvdatorData md, HashMap<Floor,  List<IMerlinGeomSrc>> floorMap, Floor floor, IDomainObject<EvdatorData> pasteObj, Map<IDomainObject, String> pasteObjMap, Consumer<? super IDomainObject> allPastedObjs) {
		//simple case, all compatible so just do need to do creation of each object
		for(IMerlinGeomSrc obj : floorMap.get(floor)) {
			// Elements go straight into the floor without any group.
			Undo.UndoOp op = new Undo.AddOp(floor, Arrays.asList(obj));
			Undo.insertEntry(md, op.perform());
			md.selection.select(obj);
			//update selection to send to visual browser
			allPastedObjs.accept((IDomainObject) obj);
			}
		//if top level is a floor record the floor last
		//we want the floor in "focus" for easy moving of objects
		if(isFloor(pasteObj))
			allPastedObjs.accept(floor);

	}

	/**
	 * Apply paste to each floor in floorMap.
	 *
	 * @param md
	 * @param floorMap
	 * @param pasteObj
	 * @param pasteObjMap
	 * @param allPastedObjs
	 */
	private void floorMapPasteApply(EvdatorData md, HashMap<Floor,  List<IMerlinGeomSrc>> floorMap, IDomainObject<EvdatorData> pasteObj, Map<IDomainObject, String> pasteObjMap, Consumer<? super IDomainObject> allPastedObjs) {
		//iterate over each floor so that objects are pasted per floor
		for(Floor floor : floorMap.keySet()) {
			// Floors are visited in HashMap order, which is unspecified. Each floor gets its own
			// clone, so pasteObj itself is never inserted.
			if(isGeomComposite(pasteObj)) {
				//a separate group clone per floor
				GeomComposite geomGroup = (GeomComposite) ((GeomComposite)pasteObj).clone();
				geomGroupPaste(md, geomGroup, floorMap, floor, allPastedObjs);
			}
			else floorPaste(md, floorMap, floor, pasteObj, pasteObjMap, allPastedObjs);
		}

	}

	@Override
	public void pasteApply(EvdatorData md, EvdatorApp app, Map<IDomainObject, String> pasteObjMap, java.util.Map.Entry<IDomainObject, String> pasteEntry, PasteHints hints,
			Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves, Consumer<? super IDomainObject> allPastedObjs, Consumer<? super Warning> warnings) {
		final IDomainObject<EvdatorData> pasteObj = pasteEntry.getKey();
		// Composites are dropped before transforming, so only leaf elements are positioned and
		// distributed to floors.
		Collection<IMerlinObj> geomObjs = CopyPasteUtil.flattenToType(pasteObj, IMerlinObj.class);
		//collectively lock during a transform
		try(EvdatorData.WriteLock lock = md.lockWrite()) {
			// One undo step covers the transform, subtraction and every add on every floor.
			Undo.begin(Intl.intl("Set Offset"));
			Undo.insertUndoEntry_restoreSelection(md);
			//calculate paste hash map for moving objects on floors
			HashMap<Floor,  List<IMerlinGeomSrc>> floorMap = transformPasteObjs(app, md,
					geomObjs.stream()
						.filter(o -> !(o instanceof Composite))
						.collect(Collectors.toList()),
					hints.geomTransform);
			//apply paste from floorMap
			floorMapPasteApply(md, floorMap, pasteObj, pasteObjMap, allPastedObjs);
			Undo.end(md);
		}
	}
}
