package evdator.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.units.UnitDouble;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.geom.Geometry;
import evdator.util.MerlinUtil;

public class FloorSortActions {

	/**
	 * Returns the ISchematicComp objects found by flattening objs, keeping only those that sit
	 * somewhere under md.floors.
	 */
	public static Collection<ISchematicComp> getSortableObjs(final EvdatorData md, Collection<? extends IMerlinObj> objs) {
		return MerlinUtil.flatten(objs, ISchematicComp.class, new Predicate<ISchematicComp>() {
			@Override
			public boolean test(ISchematicComp o) {
				return md.hierarchy.isDescendent(md.floors, o);
			}
		});
	}
	
	/**
	 * Sorts the comps into correct floors and/or create new floors as appropriate
	 * based on current settings. Also attaches non-floor components to appropriate
	 * existing floor
	 * @param comps
	 */
	public static void updateComponentFloors(final EvdatorData md, Collection<? extends ISchematicComp> comps) {
		// With automatic floor selection off, nothing is moved and no floor is created.
		if (!md.floorOptions.get(FloorOptions.AUTO_SELECT_FLOOR)) return;
		
		for (ISchematicComp comp : comps) {
			// Runs first because chooseFloor may create a floor or move the empty active floor, so
			// the findFloor calls in resortComponents see the final floors.
			chooseFloor(md, comp);
		}
		resortComponents(md, comps, md.floors.getMembers(Floor.class));
	}
	
	/**
	 * Re-parents components into the correct floors if they fall on floors listed in allowedFloors.
	 * They will not be reparented to floors <i>not</i> listed in the floors collection.
	 * @param components
	 * @param allowedFloors
	 */
	public static void resortComponents(EvdatorData md, Collection<? extends ISchematicComp> components, Collection<? extends Floor> allowedFloors) {
		if (components.isEmpty() || allowedFloors.isEmpty()) return;
		
		//it is quicker to check membership against a set than against a list of floors
		Set<? extends Floor> floors = allowedFloors instanceof Set? (Set<? extends Floor>) allowedFloors: new IdentityHashSet<Floor>(allowedFloors);
		
		// Loops over a copy, so the caller's collection is not walked while components are
		// reparented.
		components = new ArrayList<ISchematicComp>(components);
		// Keyed by destination floor and old group, so each old group is replicated at most once
		// per floor. The old groups in the keys are checked for emptiness after all moves.
		Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap = new LinkedIdentityHashMap<>();
		for (ISchematicComp comp : components) {
			Floor desiredFloor = findFloor(md, comp);
			
			//skip components that are ineligible to be moved or already on the correct floor
			if (!floors.contains(desiredFloor) || getParentFloor(md, comp) == desiredFloor) continue;
			
			Composite<ICompElement> moveToGroup = (Composite<ICompElement>) getMoveToGroup(md, desiredFloor, comp, groupMap);
			// The component is added after the existing children of the target group.
			ChangeGroupAction.move(md, Arrays.asList(comp), moveToGroup, moveToGroup.getChildren().size());
		}
		Set<Composite<?>> delGroups = new LinkedIdentityHashSet<>();
		// Only old groups that the moves passed through are checked, and only those left empty are
		// deleted.
		for (Pair<Floor, Composite<?>> oldGroup : groupMap.keySet()) {
			if (oldGroup.v2.isEmpty()) delGroups.add(oldGroup.v2);
		}
		Delete.deleteAll(md, delGroups);
	}
	
	/**
	 * Walks up the hierarchy to the nearest Floor ancestor. Returns null if there is none.
	 */
	private static Floor getParentFloor(EvdatorData md, Object comp) {
		Object parent = md.hierarchy.getParent(comp);
		while (parent != null && !(parent instanceof Floor)) {
			parent = md.hierarchy.getParent(parent);
		}
		return (Floor) parent;
	}
	


	//gets (or creates, if necessary) the group that the object should be moved to
	//on the destination floor.
	//if we move an object from floor 1 to floor 3 that is in floor 1::groupA::subgroupB::Subgroup.C
	//and Group.A does not exist on floor 3, then Group.A will be created on floor 3 and:
	//subgroupB will be created on Group.A, SubGroup.C will be created on subGroupB
	//and the object will be added as a child of that group.
	private static Composite<?> getMoveToGroup(EvdatorData md, Floor newFloor, IMerlinObj obj, Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap) {
		Object[] path = md.hierarchy.getPath(obj);
		Composite<?> currGroup = newFloor;
		boolean replicatingGroups = false; //whether or not we have found the first group
		// The last path entry is obj itself, so it is skipped. Entries up to and including the
		// first Floor are skipped too. Every group after that Floor is matched or created under
		// currGroup. With no Floor on the path, newFloor itself is returned.
		for (int m=0; m<path.length-1; m++) {
			Object oldParent = path[m];
			if (!replicatingGroups)
				replicatingGroups |= oldParent instanceof Floor;
			else {
				Composite<?> oldGroup = (Composite<?>) oldParent;
				Composite<?> newGroup = getNewGroup(md, newFloor, currGroup, oldGroup, groupMap);
				assert(newGroup != null);
				currGroup = newGroup;
			}
		}
		return currGroup;
	}
	
	private static Composite<?> getNewGroup(EvdatorData md, Floor newFloor, Composite<?> parent, Composite<?> oldGroup, Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap) {
		Composite<?> newGroup = groupMap.get(new Pair<>(newFloor, oldGroup));
		if (newGroup == null) {
			// A group with the same name under the new parent is reused before a new one is made.
			newGroup = findGroup(parent, oldGroup.getName());
			if (newGroup == null) {
				newGroup = new GeomComposite<>(oldGroup.getName());
				// The undo entry is recorded before the add, so undo removes the created group.
				Undo.insertUndoEntry_delete(md, parent, newGroup);
				parent.add(newGroup);
			}
			groupMap.put(new Pair<>(newFloor, oldGroup), newGroup);
		}
		return newGroup;
	}
	
	private static Composite<?> findGroup(Composite<?> parent, String name) {
		// Returns the first member whose name matches.
		Collection<Composite> members = parent.getMembers(Composite.class);
		for (Composite<?> member : members) {
			if (member.getName().equals(name)) return member;
		}
		return null;
	}
	
	public static Composite<?> chooseGroup(EvdatorData md, ISchematicComp comp) {
		Floor floor = chooseFloor(md, comp);
		// If the floor is unchanged, the component stays in its current group. Otherwise it goes
		// to the new floor's working geometry group.
		if (floor == getParentFloor(md, comp)) return (Composite<?>) md.hierarchy.getParent(comp);
		else return floor.getWorkingGeomGroup();
	}
	
	/**
	 * Selects the floor which best matches the bounding box of comp.
	 * If automatic floor selection is off or the bounds are invalid, keeps the existing
	 * floor of the component, or the active floor if it has none.
	 * @param md
	 * @param comp
	 * @return
	 */
	public static Floor chooseFloor(final EvdatorData md, ISchematicComp comp) {
		if (md.floorOptions.get(FloorOptions.AUTO_SELECT_FLOOR)) {
			AABox bounds = comp.getBounds();
			if (bounds.isValid()) {
				// The bottom of the bounds decides the floor.
				UnitDouble z = new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT);
				return chooseFloor(md, z);
			}
		}
		Floor existing = getParentFloor(md, comp);
		if (existing != null) return existing;
		return md.activeFloor();
	}
	
	public static Floor chooseFloor(EvdatorData md, UnitDouble z) {
		if (!md.floorOptions.get(FloorOptions.AUTO_SELECT_FLOOR)) return md.activeFloor();
		Floor[] surrFloors = md.floors.getSurroundingFloors(z);
		// z is snapped to the floor grid before it is used for the empty-model check or for
		// creating a floor.
		z = calcFloorLoc(md, surrFloors, z);
		
		//for empty models, just adjust z height of current floor to match desired level
		if (isEmptyModel(md)) {
			Undo.insertUndoEntry_propRestore(md, Arrays.asList(md.floors.getActive()), Floor.WORKING_Z);
			md.floors.getActive().setWorkingZ(z);
			return md.floors.getActive();
		}
		
		if (shouldCreateNewFloor(md, z, surrFloors)) {
			return NewFloor.createFloor(md, z, false, false);
		} else {
			return findFloor(surrFloors);
		}
	}

	private static boolean isEmptyModel(EvdatorData md) {
		//if there is only 1 object in the model and that object is the active floor zeroed out
		return md.floors.getDeepMembers(IMerlinObj.class).size() == 1 && md.floors.getActive().getWorkingZ().equals(new UnitDouble(0, SI.METER));
	}

	private static boolean shouldCreateNewFloor(EvdatorData md, UnitDouble z, Floor[] surrFloors) {
		if (md.floorOptions.get(FloorOptions.AUTO_CREATE_FLOOR)) {
			if (surrFloors[0] == null) return true; //there are no floors in the file
			double minDist = md.floorOptions.get(FloorOptions.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
			for (Floor floor : surrFloors) {
				if (floor != null) {
					double dist = floor.getWorkingZ().diff(z).getValue(Geometry.LENGTH_UNIT);
					// If any surrounding floor is closer than the minimum distance (with 1e-6
					// tolerance), it is reused.
					if (theUtil.lt(dist, minDist, 1e-6)) return false;
				}
			}
			return true; //no suitable floors - create it
		}
		return false;
	}

	private static UnitDouble calcFloorLoc(EvdatorData md, Floor[] surrFloors, UnitDouble zud) {
		//compute z by quantizing desired range based on upper/lower floor
		Floor baseFloor = findFloor(surrFloors);
		double z = zud.getValue(Geometry.LENGTH_UNIT);
		double baseZ = baseFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT); 
		double dist = z - baseZ;
		double minDist = md.floorOptions.get(FloorOptions.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
		// Example: baseZ 3, minDist 3, z 7.5 gives div 1.5, so the result is 6. If z is 8.9999999,
		// it rounds up to 9.
		double div = dist/minDist;
		double ceilZ = baseZ + minDist*Math.ceil(div);
		if (theUtil.eq(z, ceilZ, 1e-6)) //rounding errors
			return new UnitDouble(ceilZ, Geometry.LENGTH_UNIT);
		double floorZ = baseZ + minDist*Math.floor(div);
		return new UnitDouble(floorZ, Geometry.LENGTH_UNIT);
	}
	
	public static Floor findFloor(EvdatorData md, UnitDouble z) {
		return findFloor(md.floors.getSurroundingFloors(z));
	}
	
	private static Floor findFloor(Floor[] surrFloors) {
		// Uses the first surrounding floor, or the second one if the first is null.
		return surrFloors[0] != null? surrFloors[0]: surrFloors[1];
	}
	
	public static Floor findFloor(EvdatorData md, ISchematicComp comp) {
		AABox bounds = comp.getBounds();
		if (!bounds.isValid()) return md.activeFloor();
		return findFloor(md, new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT));
	}
}
