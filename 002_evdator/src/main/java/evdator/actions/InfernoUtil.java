/*
 * Collects the enabled schematic components, asks each one for its Inferno geometry under
 * stripped-down display properties, and passes the combined geometry list to InfernoGeomBuilder to
 * build the meshes. Components are gathered into an identity set in insertion order: elevator
 * rooms and used elevator doors go in first, then the enabled floor members. InfernoGeomInfo
 * records the combined geometry list and which component produced which pieces. Helpers here also
 * build hierarchy path names and strip path-file extensions.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.Util3D;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

import evdator.data.INamed;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;
import evdator.data.schematics.elevators.Elevator;
import evdator.data.schematics.elevators.ElevatorDoor;
import evdator.data.schematics.elevators.ElevatorRoom;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.geom.IMerlinDispProps;
import evdator.io.inferno.InfernoGeom;
import evdator.mv.MerlinColors;
import evdator.mv.displays.MerlinDispProps;
import evdator.util.MerlinUtil;

/**
 * Utility methods for dealing with Inferno
 */
public class InfernoUtil{
	public static final Unit LENGTH_UNIT 	= SI.METER;
	public static final Unit TIME_UNIT 		= SI.SECOND;
	public static final Unit VEL_UNIT 		= SI.METER.divide(SI.SECOND);//m/s
	public static final Unit OCC_DENSITY_UNIT=Unit.ONE.divide(SI.METER.pow(2));//1/m^2

	private final static Logger LOGGER=Logger.getLogger(InfernoUtil.class.getName());

	public static String rootFn(String pthFn){
		int ixSlash=pthFn.lastIndexOf('\\');
		if(ixSlash>-1){
			pthFn=pthFn.substring(ixSlash);
		}
		// The loop strips stacked extensions one at a time, ignoring case, so "case.PTH.txt"
		// becomes "case".
		while(pthFn.toLowerCase().endsWith(".pth") || pthFn.toLowerCase().endsWith(".txt")){
			pthFn=pthFn.substring(0,pthFn.length()-4);
		}
		return pthFn;
	}
	
	//wraps the Inferno knowledge base, along with info from Merlin
	public static class KBInfo{
		public final Object kb;//TODO untyped
		public final Map<ISchematicComp,Object> nodeMap;
		public final InfernoGeomInfo igeoms;
		public KBInfo(Object kb,Map<ISchematicComp,Object> nodeMap, InfernoGeomInfo igeoms){
			this.kb=kb;
			this.nodeMap=nodeMap;
			this.igeoms=igeoms;
		}
	}

	/**
	 * Define the display properties of the geometry inferno creates. Note that we
	 * just want the geometry itself, so the display properties are pretty much nulled out.
	 */
	private static MerlinDispProps getDisplayProps(EvdatorData md){
		MerlinDispProps props=new MerlinDispProps(md,new MerlinColors(),Predicates.alwaysFalse());
		props.setColorRoomsBy(MerlinDispProps.ColorRoomsBy.SET_COLOR);//rooms don't get colored from mtl's
		props.setDoorDrawOptions(-1,false);
		props.setStairDrawOptions(-1,false);
		return props;
	}

	/**
	 * Builds the display properties, collects the enabled components' geometry, and meshes the
	 * combined list; problems are added to errors, and the geometry info is returned.
	 */
	private static InfernoGeomInfo buildMesh(EvdatorData md,Object kb,Object tags,List<SimError> errors,Map<ISchematicComp,Object> nodeMap,Map<Elevator,Object> elevatorMap){
		IMerlinDispProps dispProps=getDisplayProps(md);
		InfernoGeomInfo infernoGeom=collectInfernoGeom(dispProps,collectEnabledComps(md));
		List<InfernoGeom> igeoms=infernoGeom.igeoms;

		new HashMap<>();
		new HashMap<>();

		constructMeshes(md,igeoms,errors);
		return infernoGeom;
	}

	/** Selects enabled components to send to inferno
	 */
	public static Set<ISchematicComp> collectEnabledComps(EvdatorData md){
		// Because this set is keyed by identity and keeps insertion order, a component added twice
		// is kept once, and elevator geometry comes before floor geometry.
		Set<ISchematicComp> enabledComps=new LinkedIdentityHashSet();
		Collection<Elevator> elevators = md.elevators.getDeepMembers(Elevator.class);
		Collection<ISchematicComp> elevatorComps=new LinkedHashSet<>();
		for(Elevator el : elevators){
			Collection<ElevatorDoor> elDoors=el.getDeepMembers(ElevatorDoor.class);
			Collection<ElevatorDoor> enabledDoors=theUtil.filter(elDoors,c -> c.isEnabled());
			// An elevator is sent only if at least one of its doors is enabled. For example, with
			// three doors and one enabled, all its rooms and that single door are added.
			if(!enabledDoors.isEmpty()){//skip if elevator has no doors that are used
				elevatorComps.addAll(el.getDeepMembers(ElevatorRoom.class));
				elevatorComps.addAll(enabledDoors);//add elevator doors that are used
			}
		}
		enabledComps.addAll(elevatorComps);//add elevator geom

		// Floor members are filtered through MerlinUtil.getEnabledMembers instead of the door test
		// used for elevators.
		collectAllComponents(md,md.floors.getDeepMembers(ISchematicComp.class),enabledComps);
		return enabledComps;
	}

	/**
	 * The same InfernoGeom objects appear in both fields: igeoms is the flat list in component
	 * order, and finalComps holds each component's share of it.
	 */
	public static class InfernoGeomInfo{
		public final List<InfernoGeom> igeoms=new ArrayList<>();
		public final Map<ISchematicComp,List<InfernoGeom>> finalComps=new LinkedIdentityHashMap();
		public InfernoGeomInfo(){}
	}
	private static InfernoGeomInfo collectInfernoGeom(IMerlinDispProps dprops,Set<ISchematicComp> comps){
		InfernoGeomInfo result=new InfernoGeomInfo();
		for(ISchematicComp comp : comps){
			List<InfernoGeom> compGeoms=new ArrayList<>(3);
			// Each component appends its own pieces to compGeoms; a component that adds none is
			// left out of both igeoms and finalComps.
			comp.getInfernoGeom(compGeoms,dprops);
			if(!compGeoms.isEmpty()){
				result.igeoms.addAll(compGeoms);
				result.finalComps.put(comp, compGeoms);
			}
		}
		return result;
	}

	/**
	 * Returns the same geometry that buildMesh would produce, but does not build meshes.
	 */
	public static InfernoGeomInfo collectInfernoGeom(EvdatorData md){
		return collectInfernoGeom(getDisplayProps(md),collectEnabledComps(md));
	}

	/**
	 * Collect all of the enabled ISchematicComps
	 */
	private static void collectAllComponents(EvdatorData md,Collection<? extends ISchematicComp> objs,Set<ISchematicComp> result){
		objs=MerlinUtil.getEnabledMembers(md,objs,ISchematicComp.class);
		for(ISchematicComp obj : objs){
			result.add(obj);
		}
	}

	private static <K,V> V getNonNull(Map<K,V> map,K key){
		V result=map.get(key);
		// The check runs only with assertions enabled; otherwise a missing key returns null.
		assert(result!=null);
		return result;
	}

	/** Get the top-level stop parent
	 * @param md Evdator data
	 * @param obj object to search for in hierarchy
	 * @return top-level stop parent
	 */
	private static Object getStopParent(EvdatorData md,ISchematicComp obj){
		// Floors are tested before elevators, and md is the fallback when the object is under
		// neither.
		if(md.hierarchy.isDescendent(md.floors,obj)){
			return md.floors;
		}else if(md.hierarchy.isDescendent(md.elevators,obj)){
			return md.elevators;
		}else{
			return md;
		}
	}

	private static ISchematicComp findDoubleDeckTopDischargeRoom(Elevator elevator){
		List<ElevatorRoom> elevatorRooms=new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));
		// Picks the room that follows the discharge room in getDeepMembers order: with rooms [A,
		// B, C] and discharge B, the result is C. The assert requires that the discharge room is
		// not the last one.
		int dischargeIndex=elevatorRooms.indexOf(elevator.getDischargeRoom());
		assert(dischargeIndex<elevatorRooms.size()-1);
		return elevatorRooms.get(dischargeIndex+1);
	}

	private static Point3d[] translatePoints(Point3d[] points,Point3d offset){
		// Writes into a new array, so the input array's slots are not replaced.
		Point3d[] translated=new Point3d[points.length];
		for(int i=0;i<points.length;i++){
			translated[i]=Util3D.add(points[i],offset);
		}
		return translated;
	}

	public static String getPathName(EvdatorData md,Object stopParent,Object obj,boolean annotate){
		// A null stop parent means the path runs all the way up to md.
		if(stopParent==null){//stop at full path
			stopParent=md;
		}
		Object[] path=md.hierarchy.getPath(obj,stopParent,false);
		String pathName="";
		// In annotated mode every path element's name is joined with "->", e.g.
		// "Floors->Level1->Room2". Otherwise only the name of the last path element is returned.
		if(annotate){
			for(int m=0;m<path.length;m++){
				if(m!=0){
					pathName+="->";
				}
				assert(path[m] instanceof INamed);
				INamed node=(INamed)path[m];
				pathName+=node.getName();
			}
		}else{
			int size=path.length;
			assert(path[size-1] instanceof INamed);
			INamed node=(INamed)path[size-1];
			pathName+=node.getName();
		}
		return pathName;
	}

	private static String format(Point3d p){
		// Each coordinate goes through Global.format and is wrapped as "(x, y, z)".
		return String.format("(%s, %s, %s)",Global.format(p.x),Global.format(p.y),Global.format(p.z));
	}


	public static InfernoGeomBuilder[] constructMeshes(EvdatorData md,List<InfernoGeom> igeoms,List<SimError> errors){
		Random rand=new Random();
		UnitDouble maxWidth=new UnitDouble(0,SI.METER);//agent width to use for refinement
		InfernoGeomBuilder.Param refineParams=md.simParams.getMeshBuilderParams();
		// The third argument is half the agent width in metres, so a width of 0 m gives 0. Builder
		// problems are appended to errors.
		return InfernoGeomBuilder.constructMeshes(igeoms,errors,maxWidth.getValue(SI.METER)*0.5,refineParams);
	}
}
