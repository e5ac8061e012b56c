/*
 * Models one room of a floor plan as a mesh of faces and edges whose integer groups mark boundary
 * edges, non-boundary edges and temporary tags. Editing methods either rebuild that mesh on clones
 * (merging, subtracting, subdividing) or change it in place (adding boundary curves). Connected
 * doors, corridors and other objects are kept in a transient set, and the doors and corridors
 * decide which edges count as in use. Floor geometry comes from the mesh, and wall quads are
 * extruded to the level height from boundary edges. Geometry, connection, type, level, color and
 * material changes clear the matching caches through markCachesDirty, which then fires a change
 * event. The room also carries a temperature schedule and room-type properties.
 */
package evdator.data.schematics.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepList;
import melvotra.dependencies.IDirectDependent;
import melvotra.dependencies.SkipDep;
import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.geometry.objs.elem.ElementUniform;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.node.AGeomNode;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.ITest;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.ProxyIsectCollector;
import melvotra.units.UnitDouble;
import melvotra.util.CachedValue;
import melvotra.util.Filters;
import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.Sets;
import melvotra.util.SoftCachedValue;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.data.value.Schedule;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.geom.IMerlinDispProps;
import evdator.io.inferno.InfernoGeom;
import evdator.io.inferno.InfernoType;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitSystem;
import evdator.util.Dependencies;

/**
 * The SchematicRoom class represents a room with geometry
 */
public class SchematicRoom extends ASchematicComp implements Serializable, ISchematicRoom, IDirectDependent<EvdatorData>
{

    static final long serialVersionUID = 1;

    public static final Logger LOGGER = Logger.getLogger(SchematicRoom.class.getSimpleName());
	
    /**
     * Default room color, set in the main constructor.
     */
    private static final Color COLOR = new Color(0.86f, 0.83f, 1);
	/** Whether or not an element of a room should be pickable -- for room walls and dropped furniture/equipment.
	 * Returns true if not specified. */
	public static final Elements.ElemProp<Boolean> PICKABLE_ELEM = new Elements.ElemProp<>(-349025687, SchematicRoom.class.getSimpleName() + ".PICKABLE_ELEM", Boolean.class, new ElementUniform<>(true));
    /** The default set of CleanupOptions for {@link RoomUtil#cleanup(Model, int, Predicate)}. */
    public static final int DEFAULT_CLEANUP_OPTIONS = 23;

    public static final Object AREA_ADDED       = "CopPolyNavGeom.AREA_ADDED";
    public static final Object AREA_SUBTRACTED  = "CopPolyNavGeom.AREA_SUBTRACTED";
    public static final Object CLEARED          = "CopPolyNavGeom.CLEARED";
    /**
     * getProperty and setProperty have no branch for this key, so it is passed on to the
     * superclass even though PROP_TYPES lists it.
     */
    @Deprecated
    public static final Object TEMPERATURE      = "SchematicRoom.TEMPERATURE";
    public static final Object TEMPERATURE_SCHEDULE      = "SchematicRoom.TEMPERATURE_SCHEDULE";
	/** Indicates whether or not the room temperature is defined locally for this room. */
    public static final Object TEMP_DEFINEDLOCALLY = "SchematicRoom.TEMP_OVERWRITE";
    /**
     * The superclass property keys plus this class's keys. getPropTypes returns this set for every
     * options value.
     */
    public static final Set<Object> PROP_TYPES =
        Sets.appendLHS(
            ASchematicComp.PROP_TYPES,
            AREA, VOLUME, HEIGHT,
            TEMPERATURE, TEMPERATURE_SCHEDULE, TEMP_DEFINEDLOCALLY,
            TYPE);

    private static final Matrix4d s_identity = new Matrix4d();

    static {
        s_identity.setIdentity();
    }

    /**
     * The room mesh. add, subtract, setModel, setGeom and subdivide replace it with a new model,
     * while addBoundary edits it in place. getModel hands out this same instance.
     */
    @SkipDep
    private Model d_geometry;

    /** Whether this room overlaps itself. Calculated lazily. */
    private CachedValue<Boolean> d_overlapsSelf;

    /** Cached copy of the physically connected geometry of this room. It is connected
     *   by intersecting faces and edges at doors and corridors
     */
    @SkipDep private SoftCachedValue<Model> d_displayModel;

    /** The cached wall geometry. This is cleared as the floor height of the containing level changes.
     */
    @SkipDep
    private SoftCachedValue<IGeomNode> d_wallGeom;

    /** The cached wall draw properties.
     */
    @SkipDep
    private SoftCachedValue<IPropsSrc> d_wallDrawProps;
    
	private Set<String> d_tags;
	
	/**
	 * Read only by readObject, which turns an old stream's single temperature into a constant
	 * schedule and then clears this field.
	 */
	@Deprecated
	private UnitDouble d_temperature=null;
	/**
	 * Starts as a constant 20 °C schedule in the constructor.
	 */
	private Schedule d_temperatureSchedule;
	/**
	 * setProperty sets this to true whenever the schedule is set through TEMPERATURE_SCHEDULE. A
	 * direct setTemperatureSchedule call leaves it unchanged.
	 */
	private boolean d_tempDefinedLocally;
	
	/**
	 * The type's hasWalls flag decides whether getWallGeom builds any walls and whether
	 * floorHeightChanged clears anything.
	 */
	private ISchematicRoom.Type d_type = ISchematicRoom.Type.ZONE;
	
	/** The material of this room's faces, if any. Null by default. */
	private IMaterial d_material;

    /** The connections of this room, such as doors and corridors. */
    @SkipDep
    private transient Set<ISchematicObj> d_topology;

    /**
     * Creates a room with an empty model and cleanup options 0.
     */
    public SchematicRoom(String name) {
      this(name, new Model(), 0);
    }

    /**
     * Cleans the given model with DEFAULT_CLEANUP_OPTIONS.
     */
    public SchematicRoom(String name, Model geometry) {
      this(name, geometry, DEFAULT_CLEANUP_OPTIONS);
    }
    /**
     * Cleans the given model and keeps the cleaned result, which may be a different instance from
     * the argument. RoomUtil.cleanup gets an always-true edge predicate here, where cleanup(Model)
     * passes the door and corridor filter instead, because a new room has no connections yet.
     */
    public SchematicRoom(String name, Model geometry, int cleanupOptions) {
        super(name);
        // Calls the superclass directly. The overriding setColor would call markCachesDirty, which
        // clears caches that are only created on the following lines.
        super.setColor(COLOR);

        d_overlapsSelf  = new CachedValue<>();
        d_displayModel = new SoftCachedValue<>();
        d_wallGeom = new SoftCachedValue<>();
        d_wallDrawProps = new SoftCachedValue<>();

        d_geometry = geometry;
        d_geometry = RoomUtil.cleanup(d_geometry, cleanupOptions, melvotra.util.Predicates.alwaysTrue());
                
        d_topology = new LinkedIdentityHashSet<>();

        d_tags = Collections.emptySet();
        
        d_temperatureSchedule = Schedule.newConstant(new UnitDouble(20.0, SI.CELSIUS));  
        d_tempDefinedLocally = false;
        
        // A color-scheme change only clears the wall draw properties, because wall face colors are
        // derived from colors when those props are built. Without a running app or color manager,
        // no listener is registered.
        final Runnable markWallPropsDirty = () -> markCachesDirty(false, false, true, false);
        EvdatorApp app = EvdatorApp.getApp();
        ColorMgr colorMgr = app == null ? null : app.getColorManager();
        if(colorMgr != null) {
            colorMgr.addColorChangedListener((ColorChangedEvent c) -> markWallPropsDirty.run());
        }
    }

    /**
     * Sets the type to ZONE before defaultReadObject, so a stream that carries a type overwrites
     * it. The connection set is transient and starts empty here. readTopology may replace it
     * later.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      d_type = ISchematicRoom.Type.ZONE;  //for backwards-compatibility.
      in.defaultReadObject();
      d_topology = new LinkedIdentityHashSet<>();
      
      //Backward compatibility with d_temperature.
      if(d_temperatureSchedule==null){
          // Old streams only carry d_temperature. It is wrapped as a constant schedule and the old
          // field is dropped.
          d_temperatureSchedule = Schedule.newConstant(d_temperature); 
          d_temperature = null;
      }
    }

    public Schedule getTemperatureSchedule() {
        return d_temperatureSchedule;
    }
    
    /** Sets the temperature schedule of this room, and fires a changed event with
     * {@link #TEMPERATURE_SCHEDULE}.
     *  */
    public void setTemperatureSchedule(Schedule temp) {
        d_temperatureSchedule = temp;
        changedEvt(TEMPERATURE_SCHEDULE);
    }
    
    public boolean getTempDefinedLocally(){
        return d_tempDefinedLocally;
    }
	/**
	 * The flag is unboxed into a primitive, so a null argument throws NullPointerException before
	 * any event fires.
	 */
	public void setTempDefinedLocally(Boolean flag)
	{
		d_tempDefinedLocally = flag;
        changedEvt(TEMP_DEFINEDLOCALLY);
	}

	
	
	/**
	 * Connections are transient and are written separately through this method, which must pair
	 * with readTopology.
	 */
	@Override
    public void writeTopology(ObjectOutputStream oos) throws IOException {
        oos.writeObject(d_topology);
    }

    /**
     * Replaces the whole connection set with whatever set was written. The cast is unchecked.
     */
    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        d_topology = (Set<ISchematicObj>) ois.readObject();
    }

    /**
     * Each flag clears one cache, and each cache is rebuilt lazily on its next get. changedEvt is
     * always called with the given keys, even when no keys are given and no flag is set.
     */
    private void markCachesDirty(boolean displayModel, boolean wallGeom, boolean wallDrawProps, boolean overlap, Object... changes) {
        if(displayModel) {
            d_displayModel.clear();
        }
        if(wallGeom) {
            d_wallGeom.clear();
        }
        if(wallDrawProps) {
            d_wallDrawProps.clear();
        }
        if(overlap) {
            d_overlapsSelf.clear();
        }
        changedEvt(changes);
    }

    /** Marks any caches dependent on this room's geometry dirty.
     */
    private void markGeomCachesDirty(Object... changes) {
        // Clears all four caches, including the self-overlap result, and fires a change event
        // without keys.
        markCachesDirty(true, true, true, true);
    }

    @Override
    public void floorHeightChanged() {
        if(getType().hasWalls) 
            markCachesDirty(false, true, true, false);
    }

    @Override
    public Object getRestoreObj()
    {
        return clone(true, true, null);
    }

    @Override
    public void restoreFrom(Object obj)
    {
      pauseUpdates();
      super.restoreFrom(obj);
      markTopoDirty();
      SchematicRoom rm = (SchematicRoom) obj;
      d_geometry = rm.d_geometry.clone();
      d_overlapsSelf = rm.d_overlapsSelf;
      d_material = rm.d_material;
      d_type = rm.d_type;
      d_temperatureSchedule = rm.d_temperatureSchedule;  
      d_tempDefinedLocally = rm.d_tempDefinedLocally ;      
      markCachesDirty(true, true, true, false);
      resumeUpdates();
    }


    @Override
    public boolean surrogateEquals(Object obj)
    {
      return surrogateEqualsHelper(obj);
    }

    /**
     * Combines the same three things that surrogateEqualsHelper compares: the superclass hash, the
     * area and the model bounding box.
     */
    private int surrogateHashCode()
    {
      int hash = super.hashCode();
      hash = 31 * hash + theUtil.hashCode(getArea());
      hash = 31 * hash + theUtil.hashCode(d_geometry.getBoundingBox());
      return hash;
    }

    @Override
    protected boolean surrogateEqualsHelper(Object obj)
    {
      if (obj == this)
      {
        return true;
      }
      if (!(obj instanceof SchematicRoom))
      {
        return false;
      }

      SchematicRoom room = (SchematicRoom) obj;
      return super.surrogateEqualsHelper(room)
        && getArea().equals(room.getArea())
        && d_geometry.getBoundingBox().equals(room.d_geometry.getBoundingBox());
    }

    /**
     * The clone starts with no connections and its own cache objects, which are then cleared
     * except for the overlap cache. With cloneGeom false, the clone shares this room's model
     * instance. separate relies on that and then assigns each clone its own piece.
     */
    public SchematicRoom clone(boolean deep, boolean cloneGeom, Map<IMerlinObj, IMerlinObj> cloneMap)
    {
      SchematicRoom clone = (SchematicRoom) super.clone();
      if(cloneGeom) {
        clone.d_geometry = d_geometry.clone();
      }
      clone.d_topology = new LinkedIdentityHashSet<>();
      clone.d_overlapsSelf = d_overlapsSelf.clone();
      clone.d_wallDrawProps = d_wallDrawProps.clone();
      clone.d_wallGeom = d_wallGeom.clone();
      clone.d_displayModel = d_displayModel.clone();
      clone.markCachesDirty(true, true, true, false);

      return clone;
    }

    @Override
    public SchematicRoom clone()
    {
        return clone(false, true, null);
    }

    /** Always returns true. */
    @Override
    public boolean updateTopo()
    {
      return true;
    }

    @Override
    public boolean hasOpenSpots(Class<? extends ISchematicObj> type)
    {
      return true;
    }
    
	private void markTopoDirty() {
		changedEvt(EvdatorData.TOPOLOGY);
	}

	/**
	 * Looks only at direct connections in the topology set.
	 */
	public boolean isConnected(ISchematicObj obj)
    {
      return d_topology.contains(obj);
    }
    
    @Override
    public Collection<? extends ISchematicObj> getConnections()
    {
      return d_topology;
    }

    /**
     * A door or corridor adds shared edges to the display model and in-use edges to the floor, so
     * every geometry cache is cleared. Any other connection can only change wall colors through
     * ISchematicRoomColorSrc, so only the wall props are cleared, and a CONNECTION event fires.
     */
    @Override
    public void connectTo(ISchematicObj conn)
    {
      d_topology.add(conn);
      if(conn instanceof ISchematicConnector || conn instanceof SchematicCorridor) {
          markGeomCachesDirty();
      } else {
          markCachesDirty(false, false, true, false, EvdatorData.CONNECTION);
      }
    }

    /**
     * Mirrors connectTo so that the same caches are cleared when a connection goes away.
     */
    @Override
    public void disconnectFrom(ISchematicObj conn)
    {
      d_topology.remove(conn);
      if(conn instanceof ISchematicConnector || conn instanceof SchematicCorridor) {
          markGeomCachesDirty();
      } else {
          markCachesDirty(false, false, true, false, EvdatorData.CONNECTION);
      }
    }

    /** No-op. */
    @Override
    public void getConnectors(Collection<? super ISchematicConnector> connectors) {
    }
    
    @Override
    public Model getModel() {
		return d_geometry;
	}

	@Override
	public boolean isModelCached() {
		return true;
	}
    
    /**
     * Stores the model as given, without cleanup, then fires TOPOLOGY and clears every geometry
     * cache.
     */
    public void setModel(Model geometry) {
		d_geometry = geometry;
		markTopoDirty();
        markGeomCachesDirty();
	}
    
    /**
     * Always true, so getFloorGeom always sets option bit 2.
     */
    public boolean getModificationsAllowed()
    {
      return true;
    }

    /**
     * Merges another room's mesh into this one, but only when the two meshes share at least one
     * edge.
     */
    public boolean add(SchematicRoom comp2)
    {
      Model merged = d_geometry.clone();
      Model otherModel = comp2.d_geometry.clone();

      // Two temporary face groups at the top of the int range tell this room's faces (t1) apart
      // from the other room's faces (t2) after the merge.
      int t1 = Integer.MAX_VALUE;
      int t2 = Integer.MAX_VALUE - 1;

      for(Face face : otherModel.getFaces()) {
          face.addGroup(t2);
      }
      for(Face face : merged.getFaces()) {
          face.addGroup(t1);
      }

      merged.merge(otherModel);
      List<Edge> sharedEdges = new ArrayList<>();

      // A shared edge is one whose faces after the merge include both a t1 face and a t2 face,
      // i.e. the seam between the rooms. Two side-by-side squares give exactly their common side.
      for(Edge edge : merged.getEdges()) {
          if(edge.faces.size() > 1) {
              boolean m1Found = false, m2Found = false;
              for(Face face : edge.faces) {
                  if(face.partOfGroup(t1))
                      m1Found = true;
                  if(face.partOfGroup(t2))
                      m2Found = true;
              }
              if(m1Found && m2Found) {
                  sharedEdges.add(edge);
              }
          }
      }
        
      // Rooms with no common edge are not merged. The method returns false and this room is left
      // unchanged.
      if(sharedEdges.isEmpty())
        return false;
        
      // Shared edges in group 1 or t2 get one group array {0}, which is shared by all of them.
      // This takes the seam out of group 1, the group walls are built from.
      int[] nonBoundGroup = {0};
      for(Edge edge : sharedEdges) {
          if(edge.partOfGroup(1) || edge.partOfGroup(t2))
              edge.groups = nonBoundGroup;
      }

      // Removes the temporary face groups so that only the real groups stay in the stored model.
      int[] remGroups = new int[] {t1, t2};
      for(Face face : merged.getFaces()) {
          face.removeGroups(remGroups);
      }
      
      d_geometry = merged;
        pauseUpdates();
        markTopoDirty();
        markGeomCachesDirty();
        resumeUpdates();
      return true;
    }


    /**
     * Area subtraction. Only faces that came from the other room's model are removed.
     */
    public boolean sub(SchematicRoom other) {
        return subtract(other.getModel(), false);
    }

    /**
     * Volume subtraction. This room's faces whose interior point lies inside the given volume are
     * removed too.
     */
    public boolean subVolume(Model volume) {
        return subtract(volume, true);
    }

    /**
     * Decides whether a face of the merged model is deleted. Faces tagged with Integer.MAX_VALUE
     * came from the subtracted model and always go. In area mode nothing else goes. In volume mode
     * a face also goes when its interior test point lies inside subModel, or when no such point
     * can be found.
     */
    private static boolean delFace(Model model1, Model subModel, Face f1, boolean volume) {
        if(f1.partOfGroup(Integer.MAX_VALUE))
            return true;
        if(!volume)
            return false;

        //inside/outside test for volume
        Point3d testP = model1.findPointInFace(f1);
        if(testP == null)
            return true;
        if(subModel.contains(testP))
            return true;
        return false;
    }

    /** Check for common faces with this with the given sub-model. */
    public List<Face> haveCommonFaces(Model subModel, boolean volume) {
        // Works only on clones, so this room is not changed. The subtracted faces are retagged
        // with Integer.MAX_VALUE so delFace can recognise them after the merge.
        Model model2 = subModel.clone();
        int[] tempGroup = {Integer.MAX_VALUE};
        for(Face f2 : model2.getFaces()) {
            f2.groups = tempGroup;
        }

        Model model1 = d_geometry.clone();
        model1.merge(model2);

        return haveCommonFaces(model1, model2, volume, new ArrayList<>());
    }

    /**
     * Adds every face to be deleted to delFaces. It returns only those faces that also carry group
     * 0. subtract treats an empty result as no overlap.
     */
    private List<Face> haveCommonFaces(Model mergeModel, Model subModel, boolean volume, List<Face> delFaces) {
        List<Face> commonFaces = new ArrayList<>();
        for(Face f1 : mergeModel.getFaces()) {
            if(delFace(mergeModel, subModel, f1, volume)) {
                delFaces.add(f1);
                if(f1.partOfGroup(0))
                    commonFaces.add(f1);
            }
        }
        return commonFaces;
    }
    
    /** Subtracts the given model from this; returns true if any common faces
     * were found and the subtraction was done (implies overlap), false otherwise. */
    public boolean subtract(Model subModel, boolean volume) {
        // The subtracted model is cloned and its faces are retagged with the temporary group, then
        // merged into a clone of this room's mesh. The real mesh is only replaced once faces have
        // been deleted.
        Model model2 = subModel.clone();
        int[] tempGroup = {Integer.MAX_VALUE};
        for(Face f2 : model2.getFaces()) {
            f2.groups = tempGroup;
        }

        Model model1 = d_geometry.clone();
        model1.merge(model2);

        List<Face> delFaces = new ArrayList<>();
        //check for intersection
        if(haveCommonFaces(model1, subModel, volume, delFaces).isEmpty()) {
            return false;
        }

        for(Face delFace : delFaces) {
            model1.deleteFace(delFace, true, true);
        }

        // After deletion, any edge with a single face that is not an internal edge of that face
        // becomes boundary group {1}. The cut line then turns into a wall edge.
        int[] boundGroup = {1};
        for(Edge edge : model1.getEdges()) {
            if(edge.faces.size() == 1) {
                Face face = edge.faces.get(0);
                if(!face.isInternalEdge(edge)) {
                    edge.groups = boundGroup;
                }
            }
        }

        pauseUpdates();
        d_geometry = model1;
        markTopoDirty();
        markGeomCachesDirty();
        resumeUpdates();
        return true;
    }
    
    private static LineSeg3D toLineSeg3D(LineSeg ls) {
        return new LineSeg3D(ls.p1, ls.p2);
    }

    /** Gets a predicate that returns true for a room model edge if it represents an edge connected to one or more doors/corridors. */
    public Predicate<Edge> getInUseEdgeFilter() {
        /** The edges of doors and corridors that can potentially connect to specific edges of this room.
         * Rounded to 9 decimal places. */
        final Set<LineSeg3D> inUseEdges = new LinkedHashSet<>();
        // Endpoints are rounded to 9 decimal places before being stored or looked up, so
        // coordinates that differ by less than that, e.g. 2.0000000001 and 2.0, give the same key.
        BiFunction<Point3d, Point3d, LineSeg3D> round = (ep1, ep2) -> new LineSeg3D(Util3D.round(ep1, 9), Util3D.round(ep2, 9));
        Consumer<LineSeg3D> addEdge   = (e) -> inUseEdges.add(round.apply(e.p1, e.p2));
        
        // Only SchematicDoor connectors add edges. Both sides are checked because a door can have
        // this room as room 1, room 2 or both.
        for(SchematicDoor door : theUtil.filter(getDoors(), SchematicDoor.class)) {
            if(door.getRoom1() == this) {
                addEdge.accept(door.getEdge1());
            }
            if(door.getRoom2() == this) {
                addEdge.accept(door.getEdge2());
            }
        }
        
        for(SchematicCorridor corr : getCorridors()) {
            SchematicCorridor.DoorInfo d1 = corr.getDoor1();
            SchematicCorridor.DoorInfo d2 = corr.getDoor2();
            if(d1.getRoom() == this) {
                addEdge.accept(toLineSeg3D(d1.getEdge()));
            }
            if(d2.getRoom() == this) {
                addEdge.accept(toLineSeg3D(d2.getEdge()));
            }
        }
        
        // With no in-use edges, a constant false predicate stands in for a lookup on every edge.
        if(inUseEdges.isEmpty()) {
            return Predicates.alwaysFalse();
        }
        
        return new Predicate<Edge>() {
            @Override
            public boolean test(Edge o) {
                // Only straight edges can match. A match is tried on the edge's vertex locations
                // and then on the curve's points at parameters 0 and 1.
                if(!o.curve.isLinear())
                    return false;
                return inUseEdges.contains(round.apply(o.v1.loc, o.v2.loc)) || inUseEdges.contains(round.apply(o.curve.get(0), o.curve.get(1)));
            }
        };
    }
    
    /** Returns a cleaned up version of the given model, keeping the edges in use by doors and corridors. */
    public Model cleanup(Model model) {
        // Runs the full cleanup while keeping every edge that the door and corridor filter
        // accepts.
        return RoomUtil.cleanup(model, RoomUtil.CLEANUP_ALL,
                getInUseEdgeFilter());
    }

    private void cleanupModel() {
        // setModel, with its events and cache clearing, runs only when cleanup returned a
        // different instance.
        Model original = getModel(), cleaned = cleanup(original);
        if(original != cleaned) {
            setModel(cleaned);
        }
    }

    /** Updates the topology and cleans up the models of the given rooms. */
    public static void cleanup(EvdatorData md, Collection<? extends SchematicRoom> rooms) {
        // Topology is updated first so that each room's in-use edge filter sees the current doors
        // and corridors. An empty collection does nothing, not even the topology update.
        if(!rooms.isEmpty()) {
            md.updateTopology();
            rooms.forEach(SchematicRoom::cleanupModel);
        }
    }

    public List<SchematicRoom> addBoundary(final Collection<? extends ICurve> boundary, double edgeError) {
        // The boundary curves are cut into segments and added to the live model under the
        // temporary group Integer.MAX_VALUE.
        d_geometry.addEdges(Integer.MAX_VALUE, toParms(boundary, edgeError));
        List<Edge> toDelete = new ArrayList<>();

        int[] boundaryid = {1};
        for(Edge edge : d_geometry.getEdges()) {
            boolean newEdge = edge.partOfGroup(Integer.MAX_VALUE);
            // New edges that touch no face lie outside the room and are deleted after the loop, so
            // the edge set is not changed while it is being iterated. The other new edges become
            // boundary group 1.
            if(newEdge && edge.faces.isEmpty()) {
                toDelete.add(edge);
                continue;
            }
            if(newEdge) {
                edge.groups = boundaryid;
            }
        }
        
        for(Edge delEdge : toDelete) {
            d_geometry.deleteEdge(delEdge, true);
        }        

        markTopoDirty();
        markGeomCachesDirty();
        // If the boundary splits the room into pieces, the result holds new rooms with the biggest
        // first, and this room keeps the whole edited mesh. Otherwise the result is just this
        // room.
        List<SchematicRoom> separated = separate();
        return separated;
    }

    /**
     * Returns the floor and wall geometry of this room.
     */
    @Override
    public IGeomNode getGeom() {
        // The floor uses the pick variant, which marks door and corridor edges as in use. RoomGeom
        // always holds the floor first and the walls second.
        IGeomNode base = getFloorGeom();
        IGeomNode walls = getWallGeom();
        return new RoomGeom(base, walls);
    }

    /** Skips elements that are not pickable. */
    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dispProps) {
        // Elements without a PICKABLE_ELEM value count as pickable through orElse(true).
        // getWallGeom sets it false on wall border edges, so box picks skip them.
        IBoxCollector skipNonPickable = new IBoxCollector() {
            @Override
            public void addNonFace(Object obj, int primIx, IPrimElements primElements) throws CancelObjectPicking {
                if(!primElements.getElement(PICKABLE_ELEM).orElse(true)) {
                    return;
                }
                result.addNonFace(obj, primIx, primElements);
            }

            @Override
            public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimElements faceElements, IPrimProps faceProps) throws CancelObjectPicking {
                if(!faceElements.getElement(PICKABLE_ELEM).orElse(true)) {
                    return;
                }
                result.addFace(obj, primIx, getPointAndNormal, faceElements, faceProps);
            }
        };
        super.pickBox(skipNonPickable, filter, region, dispProps);
    }
    
    /** Skips elements that are not pickable. */
    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester, IDisplayProps dprops) {
        // Same filter as pickBox for ray picks. base is the collector wrapped by the proxy, and
        // accepted hits go to it.
        IIsectCollector skipNonPickable = new ProxyIsectCollector(isects) {
            @Override
            public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) {
                if(!primElements.getElement(PICKABLE_ELEM).orElse(true)) {
                    return;
                }
                base.addNonFace(obj, p, type, primIx, primElements);
            }
            @Override
            public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements faceElements, IPrimProps faceProps) {
                if(!faceElements.getElement(PICKABLE_ELEM).orElse(true)) {
                    return;
                }
                base.addFace(obj, p, primIx, getPrim, getNormal, faceElements, faceProps);
            }
        };
        super.pickPoints(skipNonPickable, filter, rayBegin, rayDirN, maxDist, tester, dprops);
    }

    /**
     * Pick variant of the live model.
     */
    public IGeomNode getFloorGeom() {
        return getFloorGeom(d_geometry, false);
    }

    /** Returns the geometry for the floor of this room.
     * @param roomModel the model to turn into geometry
     * @param display is this display geometry (as opposed to pick geometry)? */
    private IGeomNode getFloorGeom(Model roomModel, boolean display) {
        // Option bits for SchematicModelGeom: 1 always, 4 for display, and 2 when modifications
        // are allowed. Since that is always true, pick geometry gets 3 and display geometry gets
        // 7.
        int options = 1;
        if(display) {
            options |= 4;
        }
        if(getModificationsAllowed()) {
            options |= 2;
        }
        
        // Display geometry rejects every edge as in use, while pick geometry marks door and
        // corridor edges. The boundary filter is the same in both.
        SchematicModelGeom geom = new SchematicModelGeom(roomModel, display ? Filters.rejectAll(Edge.class) : getInUseEdgeFilter(), Predicates.alwaysTrue(), getBoundaryEdgeFilter(), options);
        IPropertySet elements = Elements.newElements();
        // Every floor element is tagged with the floor component. getWallDisplayProps uses
        // components to tell walls from other prims.
        elements.setIfNotDefault(COMPONENT_ELEMENT, new ElementUniform<>(SchematicRoom.DEFAULT_FLOOR_COMPONENT));
        elements.setIfNotDefault(Elements.CREASE, Elements.NO_CREASE);
        elements = Elements.finalizeElements(elements);
        return GeomNodeUtil.newNode(geom, elements);
    }

    @Override
    public void setGeom(IGeomNode node) {
        assert node instanceof RoomGeom;
        if(!(node instanceof RoomGeom)) {
            return;
        }
        RoomGeom rg = (RoomGeom) node;
        setGeom(rg.room.transform(rg.getLocalTransform().getInfo()).flatten().getLocalGeom());
    }
    
    /**
     * Stores the SchematicModelGeom's model field as it is, without cleanup, then fires TOPOLOGY
     * and clears every geometry cache.
     */
    public void setGeom(IGeom geom) {
        assert geom instanceof SchematicModelGeom;
        if(!(geom instanceof SchematicModelGeom)) {
            return;
        }
        SchematicModelGeom mg = (SchematicModelGeom) geom;
        d_geometry = mg.model;
        markTopoDirty();
        markGeomCachesDirty();
    } 

    /**
     * Face props for the room, built from its material, color and opacity.
     */
    private IPrimProps getFaceProps(IMerlinDispProps props) {
        return props.getFaceProps(this, IMerlinDispProps.SchematicType.ROOM, d_material, getColor(), getOpacity());
    }

    /**
     * Edge props for boundary edges, with no material.
     */
    private IPrimProps getBoundaryProps(IMerlinDispProps props) {
        return props.getEdgeProps(this, IMerlinDispProps.SchematicType.BOUNDARY, null, getOpacity());
    }
    
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps dprops)   {
        if(!(dprops instanceof IMerlinDispProps)) {
            return DisplayGeom.EMPTY;
        }
        IMerlinDispProps props = (IMerlinDispProps) dprops;

        // Built lazily and kept in a soft cache. The edges that enabled doors and corridors share
        // with this room are added to a copy of the mesh and set to group 0, so the floor shows
        // the connections. With no shared edges, the live model itself is used.
        Model displayModel = d_displayModel.get(() -> {
            List<IParametric3D> sharedEdges = new ArrayList<>();
            for(ISchematicConnector conn : getDoors(true)) {
                sharedEdges.addAll(conn.getSharedEdges(this));
            }
            for(SchematicCorridor corr : getCorridors(true)) {
                sharedEdges.addAll(corr.getSharedEdges(this));
            }
            if(sharedEdges.isEmpty()) {
                return d_geometry;
            }
            Model dispModel = d_geometry.clone();
            dispModel.addEdges(Integer.MAX_VALUE, sharedEdges);
            
            int[] group = {0};
            for(Edge edge : dispModel.getEdges()) {
                if(edge.partOfGroup(Integer.MAX_VALUE))
                    edge.groups = group;
            }
            
            return dispModel;
        });
        IGeomNode floorGeom = getFloorGeom(displayModel, true);
        // Props are stacked in prim order, face props for every face prim and then boundary props
        // for every boundary edge prim, so this order must match the floor geometry.
        int numFaces = floorGeom.getNumPrims(1),
            numBEdges = floorGeom.getNumPrims(2);
        IPrimProps fprops = getFaceProps(props);
        IPrimProps bprops = getBoundaryProps(props);
        PropsBuilder floorProps = new PropsBuilder();
        floorProps.add(fprops, numFaces);
        floorProps.add(bprops, numBEdges);

        return getDisplayAndPickableGeom(props, floorGeom, floorProps.finalizeProps(), false, () -> {});
    }
    
    @Override
    public void setDomain(EvdatorData data, IMerlinObj newLevel)
    {
      if(data != getDomain())
      {
        super.setDomain(data, newLevel);
        markCachesDirty(false, true, true, false);
      }
    }

    /**
     * Identifies one wall by its face, its edge and the edge's orientation. Two EdgeUse objects
     * for the same edge and orientation compare equal, so a Wall works as a map key in
     * getWallDisplayProps.
     */
    public static class Wall implements ISchematicRoom.IWallComponent {

        private static final long serialVersionUID = 1;
        public final Face face;
        public final EdgeUse edge;

        public Wall(Face face, EdgeUse edge) {
            this.face = face;
            this.edge = edge;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!Wall.class.isInstance(obj)) {
                return false;
            }
            final Wall wall = (Wall) obj;
            return wall.edge.orient == this.edge.orient && wall.face == this.face && wall.edge.edge == this.edge.edge;
        }

        @Override
        public int hashCode() {
            return 0xAF983 ^ Objects.hash(face, edge.orient, edge.edge);
        }

        /**
         * Returns null when the room has no level, because the wall height comes from the level.
         */
        @Override
        public Pair<Model, Face> toNmt(ISchematicRoom room, boolean modifiable) {
            Floor level = room.getLevel();
            if(level == null) {
                return null;
            }
            return RoomUtil.getWallNmtGeom(edge, level.getHeight());
        }

        @Override
        public IPolygon toPoly(ISchematicRoom room) {
            Floor level = room.getLevel();
            if(level == null) {
                return null;
            }
            return RoomUtil.getWallPoly(edge, level.getHeight());
        }

        /**
         * Crosses the edge's horizontal direction with +Z. An edge from (0,0,0) to (1,0,0) gives
         * (1,0,0)×(0,0,1) = (0,-1,0). When safeNormalize reports zero length, that zero vector is
         * returned as is.
         */
        @Override
        public Vector3d getNormal() {
            final Vector3d edir = Util3D.vector(edge.v1().loc, edge.v2().loc);
            if(Util3D.safeNormalize(edir, 0) == 0) {
                return edir;
            }
            Vector3d normal = Util3D.cross(edir, Util3D.VEC3D_ZPOS);
            Util3D.safeNormalize(normal, 1e-12);
            return normal;
        }
    };

    /**
     * Built lazily and kept in a soft cache. The result is an empty node when the type has no
     * walls, when the room has no level, or when no quad is produced.
     */
    private IGeomNode getWallGeom() {
    	return d_wallGeom.get(() -> {
            if(!getType().hasWalls) {
                return GeomNodeUtil.EMPTY_NODE;
            }

            Floor level = getLevel();
            if(level == null) {
                return GeomNodeUtil.EMPTY_NODE;
            }
            // Walls rise along Z by the level height, converted to the geometry length unit.
            Vector3d offset = new Vector3d(0, 0, level.getHeight().get(Geometry.LENGTH_UNIT));
            
            Map<Point3d, Integer> points = new LinkedHashMap<>();
            // computeIfAbsent calls this before inserting, so the current map size is the new
            // point's index. Points repeated by neighbouring walls get one shared index.
            Function<Point3d, Integer> nextIx = (p) -> points.size();
            List<Integer> faceIxes = new ArrayList<>();
            List<Integer> borderEdgeIxes = new ArrayList<>();
            List<ISchematicRoom.IComponent> components = new ArrayList<>();
            List<Vector3d> normals = new ArrayList<>();
            
            for (Face face : d_geometry.getFaces()) {
                for (FaceLoop loop : face.edgeLoops) {
                    for (EdgeUse eu : loop.edges) {
                        // Only group 1 edges become walls. Every use of such an edge in every face
                        // loop is visited.
                        if(!eu.edge.partOfGroup(1)) {
                            continue;
                        }
                        // For an edge (0,0,0)→(4,0,0) at height 3, the quad is (0,0,0), (4,0,0),
                        // (4,0,3), (0,0,3), and if those points are new they get indices 0 to 3.
                        Point3d p1 = eu.v1().loc, p2 = eu.v2().loc;
                        Point3d p2Top = Util3D.add(p2, offset);
                        Point3d p1Top = Util3D.add(p1, offset);
                        List<Point3d> facePoints = Arrays.asList(p1, p2, p2Top, p1Top);
                        Plane3d plane = Util3D.simplePolygonPlane(facePoints, true, 1e-12);
                        // A null plane means the quad is degenerate, for example a zero-length
                        // edge or zero height, and no wall is added for it.
                        if(plane == null) {
                            continue;
                        }
                        for(Point3d p : facePoints) {
                            faceIxes.add(points.computeIfAbsent(p, nextIx));
                        }
                        components.add(new Wall(face, eu));
                        normals.add(plane.getNormal());
                        // Two border segments per wall: the vertical edge at p2 and the top edge
                        // from p2Top to p1Top. In the example above these are (4,0,0)-(4,0,3) and
                        // (4,0,3)-(0,0,3).
                        borderEdgeIxes.add(points.get(p2));
                        borderEdgeIxes.add(points.get(p2Top));
                        borderEdgeIxes.add(points.get(p2Top));
                        borderEdgeIxes.add(points.get(p1Top));

                    }
                }
            }
            if(faceIxes.isEmpty()) {
                return GeomNodeUtil.EMPTY_NODE;
            }
            List<IGeomNode> nodes = new ArrayList<>(2);

            final Point3d[] pointsArr = theUtil.toArray(points.keySet());
            Mesh mesh = new Mesh(pointsArr, theUtil.toIntArray(faceIxes), (byte) 3);
            
            IPropertySet elements = Elements.newElements();
            // One component and one normal per face prim, in the same order as the quads in
            // faceIxes.
            elements.setIfNotDefault(COMPONENT_ELEMENT, new ElementMesh<>(ElementMesh.Mapping.PER_PRIM, theUtil.toArray(components), 1));
            elements.setIfNotDefault(Elements.NORMAL, new ElementMesh<>(ElementMesh.Mapping.PER_PRIM, theUtil.toArray(normals), 1));
            elements.setIfNotDefault(Elements.ORIENT, Elements.CCW);
            elements.setIfNotDefault(Elements.CREASE, Elements.ALL_CREASE);
            
            IGeomNode faceNode = GeomNodeUtil.newNode(mesh, Elements.finalizeElements(elements));
            nodes.add(faceNode);
            
            Mesh mesh1 = new Mesh(pointsArr, theUtil.toIntArray(borderEdgeIxes), (byte) 1);
            IPropertySet elements1 = Elements.newElements();
            // Border edges are marked not pickable, so pickBox and pickPoints skip them.
            elements1.setIfNotDefault(PICKABLE_ELEM, new ElementUniform<>(false));
            elements1 = Elements.finalizeElements(elements1);
            IGeomNode edgesNode = GeomNodeUtil.newNode(mesh1, elements1);
            nodes.add(edgesNode);
            
            IGeomNode result = GeomNodeUtil.newNode(nodes);
            return result;
		});
    }
    
	private IPropsSrc getWallDisplayProps(IMerlinDispProps mprops, IGeomNode wallGeom) {
		// Wall face props share the room's material and opacity, and the color is given per call.
		Function<Color, IPrimProps> getFaceProps = c -> mprops.getFaceProps(this, IMerlinDispProps.SchematicType.ROOM, d_material, c, getOpacity());
        
		// Soft cached, and cleared by color, material, opacity, connection, level and geometry
		// changes.
		return d_wallDrawProps.get(() -> {
	        Map<ISchematicRoom.IComponent, IPrimProps> componentColors = new HashMap<>();
	        
	        // Each connected color source may give walls their own colors. computeIfAbsent keeps
	        // the first color given for each wall.
	        for(ISchematicRoomColorSrc colorSrc : getConnections(ISchematicRoomColorSrc.class)) {
	            colorSrc.getRoomColors(this, (w, c) -> componentColors.computeIfAbsent(w, (wall) -> getFaceProps.apply(c)));
	        }
	        
	        final IPrimProps edgeProps = getBoundaryProps(mprops);
	        // Walls with no given color use a random offset of the room color. The offset is drawn
	        // each time this cache is rebuilt, so it stays stable only until the cache is cleared.
	        final IPrimProps defaultWallFaceProps = getFaceProps.apply(getColor() == null ? null : theUtil.generateRandomOffsetColor(getColor(), 0.3f, 0));
	        
	        PropsBuilder props = new PropsBuilder();
	        // Props are added one per prim in flat node order, which matches the order in which
	        // the wall geometry is drawn. Prims whose component is not a Wall get boundary edge
	        // props.
	        Iterator<IGeomNode> nodeIt = wallGeom.flatIterator();
	        while(nodeIt.hasNext()) {
	            IGeomNode node = nodeIt.next();
	            int numPrims = node.getLocalGeom().getNumPrims(7);
	            if(numPrims == 0) {
	                continue;
	            }
	            IPropertySet elements = node.getLocalElements();
	            @SuppressWarnings("unchecked")
	            IElemSource<ISchematicRoom.IComponent> components = elements.get(ISchematicRoom.COMPONENT_ELEMENT);
	            Iterator<ISchematicRoom.IComponent> componentIt = components.getPerPrimIterator();
	            for(int m = 0; m < numPrims; ++m) {
	                ISchematicRoom.IComponent comp = componentIt.next();
	                if(!(comp instanceof Wall)) {
	                    props.add(edgeProps);
	                    continue;
	                }
	                Wall wall = (Wall) comp;
	                IPrimProps fprops = componentColors.getOrDefault(wall, defaultWallFaceProps);
	                props.add(fprops);
	            }
	        }
	        return props.finalizeProps();
		});
	}

    private DisplayGeom getDisplayAndPickableGeom(IMerlinDispProps mprops, IGeomNode floorGeom, IPropsSrc floorProps, boolean pickable, Runnable validateProgress) {
        // Wall props are built from the wall geometry before any pick conversion. The floor props
        // come first and the wall props second, matching the RoomGeom child order.
        IGeomNode wallGeom = getWallGeom();
        IPropsSrc wallProps = getWallDisplayProps(mprops, wallGeom);
        if(pickable) {
            boolean wireframe = mprops.isWireframe(this);
            wallGeom = wallGeom.getPickable(validateProgress, wireframe);
        }
        
        IGeomNode geom = new RoomGeom(floorGeom, wallGeom);
        PropsBuilder propsBuilder = new PropsBuilder();
        propsBuilder.add(floorProps, floorGeom.getNumPrims(7));
        propsBuilder.add(wallProps, wallGeom.getNumPrims(7));
        IPropsSrc finalProps = propsBuilder.finalizeProps();
        
        if(!pickable) {
            // Texture coordinates are only finalized for display, not for pick geometry.
            geom = GeomUtil.finalizeTexCoords(geom, finalProps);
        }
        
        return new DisplayGeom(geom, finalProps);
    }
    
    @Override
    public DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress) {
        IGeomNode baseGeom = getFloorGeom();
        if(dispProps instanceof IMerlinDispProps) {
           return getDisplayAndPickableGeom((IMerlinDispProps) dispProps, baseGeom, DEF_PROPS, true, validateProgress);
        }
        return new DisplayGeom(getGeom().getPickable(validateProgress, dispProps.isWireframe(this)), IPickable.DEF_PROPS);
    }    

    @Override
    public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops) {
        ArrayList<SchematicRoom> areas = new ArrayList<>(1);
        SchematicRoom shape1 = clone();

        for(ISchematicConnector conn : getDoors()) {
            SchematicRoom extraGeom = conn.getExtraGeom(this);
            if(extraGeom != null) {
                areas.add(extraGeom);
            }
        }

        for(SchematicRoom shape2 : areas) {
            shape1.sub(shape2);
            shape2.sub(this);
            shape1.add(shape2);
        }

        Model cleanedModel = RoomUtil.cleanup(shape1.getModel(), DEFAULT_CLEANUP_OPTIONS, Predicates.alwaysTrue(), true);
        shape1.setModel(cleanedModel);

        IGeom roomGeom = shape1.getFloorGeom().getLocalGeom();
        // Both entries share the same floor geometry, one with face props as OPEN and one with
        // boundary props as BOUNDARY.
        geoms.add(new InfernoGeom(this, InfernoType.OPEN, roomGeom, getFaceProps(dprops)));
        geoms.add(new InfernoGeom(this, InfernoType.BOUNDARY, roomGeom, getBoundaryProps(dprops)));
    }

    /** Separates disconnected components of this room. The first returned
     * room is the biggest one. */
    public List<SchematicRoom> separate() {
        // With at most one piece this room itself is returned. Otherwise each piece gets a clone
        // that has no connections and takes the piece's model. Visibility, color and opacity are
        // copied explicitly.
        List<Model> separatedModels = RoomUtil.separate(d_geometry);
        if(separatedModels.size() <= 1) {
            return Arrays.asList(this);
        }
        List<SchematicRoom> separatedRooms = new ArrayList<>(separatedModels.size());

        for(Model model : separatedModels) {
            SchematicRoom newRoom = this.clone(false, false, null);
            newRoom.d_geometry = model;
            newRoom.d_overlapsSelf.clear();
            newRoom.setVisible(this.isVisible());
            newRoom.setColor(this.getColor());
            newRoom.setOpacity(this.getOpacity());
            separatedRooms.add(newRoom);
        }
        int biggestRoomIx = getBiggestRoom(separatedRooms);
        final SchematicRoom biggestRoom = separatedRooms.get(biggestRoomIx);
        separatedRooms.remove(biggestRoomIx);
        // The biggest piece is moved to index 0, and the others keep their order.
        separatedRooms.add(0, biggestRoom);
        return separatedRooms;
    }

    /**
     * Starts from area -1 so a zero-area room can still win. The strict comparison keeps the first
     * of equal areas, so areas [5, 8, 8] give index 1.
     */
    private static int getBiggestRoom(List<SchematicRoom> rooms) {
        UnitDouble biggestRoomArea = new UnitDouble(-1, SIUS.unit(UnitSystem.AREA));
        int biggestRoom = 0;
        for(int m = 0; m < rooms.size(); ++m) {
            UnitDouble area = rooms.get(m).getArea();
            if(area.compareTo(biggestRoomArea) > 0) {
                biggestRoomArea = area;
                biggestRoom = m;
            }
        }
        return biggestRoom;
    }

    public boolean overlapsSelf() {
        // Computed only when the cache is empty, and the timing is printed to standard output each
        // time. Geometry changes clear it, while restoreFrom takes the snapshot's value.
        return d_overlapsSelf.get(() -> {
            theTimer timer = new theTimer();
            boolean overlapsSelf = RoomUtil.overlapsSelf(d_geometry);
            double time = timer.curr();
            System.out.printf("Recalculated overlap for %s: %g sec%n", getName(), time);
            return overlapsSelf;
        });
    }

    /**
     * Connectors that are not ASchematicComp have no enabled flag and are always kept.
     */
    public Set<ISchematicConnector> getDoors(boolean excludeDisabled) {
        if(excludeDisabled) {
            return theUtil.filter(getDoors(), d -> {
               return !(d instanceof ASchematicComp) || ((ASchematicComp) d).isEnabled(); 
            });
        } else {
            return getDoors();
        }
    }
    public Set<ISchematicConnector> getDoors() {
        return getTop(ISchematicConnector.class);
    }

    public Set<SchematicCorridor> getCorridors(boolean excludeDisabled) {
        if(excludeDisabled) {
            return theUtil.filter(getCorridors(), (d) -> d.isEnabled());
        } else {
            return getCorridors();
        }
    }

    public Set<SchematicCorridor> getCorridors() {
        return getTop(SchematicCorridor.class);
    }

    /**
     * Copies the matches into a new set and wraps it as unmodifiable, so later connection changes
     * do not show in the returned set.
     */
    private <T extends ISchematicObj> Set<T> getTop(final Class<T> type) {
       return Collections.unmodifiableSet(new LinkedIdentityHashSet<>(this.<T>getConnections(type)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Collection<? extends T> getConnections(final Class<T> type) {
        return theUtil.filter(d_topology, entry -> type.isAssignableFrom(entry.getClass()));
    }

    @Override
    public UnitDouble getArea() {
        double area = 0;
        for(Face face : d_geometry.getFaces()) {
            area += face.getArea();
        }
        UnitDouble areaUnit = new UnitDouble(area, Geometry.AREA_UNIT);
        return areaUnit;
    }

    /** Returns the area of this room. */
    public double getRoomArea() {
        // The area's raw value without its unit.
        return getArea().getRawValue();
    }

    /** Adds the faces of this room that are enclosed by the given boundary and accepted
     * by the given {@link IFaceClassifier} to the group {@code newId}. Faces are grouped
     * together if they are adjacent to each other within the boundary.
     * @param classifier
     * @param boundary the boundary that should divide these faces
     * @param edgeError the maximum allowed difference between the path between two
     *  points of a curve and the curve itself.
     * @param newId the group added to the enclosed faces
     * @throws Exception if the boundary does not completely enclose a region.
     * @return {@code newId} or {@code -1} if no faces were found
     */
    public int subdivide(IFaceClassifier classifier, Collection<? extends ICurve> boundary, double edgeError, int newId)
      throws Exception
    {
      // Cuts the curves into segments with the given tolerance, then subdivides along them.
      return subdivide(classifier, toParms(boundary, edgeError), newId);
    }

    /** Converts the given curves to line segments.
     * {@code edgeError} specifies the
     * maximum allowed difference between the path between two
     * points of a curve and the curve itself. */
    protected static List<IParametric3D> toParms(Collection<? extends ICurve> curves, double edgeError) {
      // The segment mesh's indices are read in pairs. Indices [0,1,1,2] give two segments, v0-v1
      // and v1-v2.
      List<IParametric3D> parms = new ArrayList<>(curves.size());
      for(ICurve curve : curves) {
        Mesh segments = curve.getSegments(edgeError);
        for(int m = 0; m < segments.indices.length; m += 2)
        {
          parms.add(new LineSeg3D(
            segments.vertices[segments.indices[m]],
            segments.vertices[segments.indices[m + 1]]));
        }
      }
      return parms;
    }
    public int subdivide(IFaceClassifier classifier, Collection<? extends IParametric3D> boundary, int newId)
      throws Exception
    {
      // Boundary edges carry this temporary group on the clone, which stops the region flood fill
      // from crossing them.
      int tempEdgeId = Integer.MAX_VALUE;
      Predicate<Edge> boundaryEdgeTest = (e) -> e.partOfGroup(tempEdgeId);

      Model newGeom = d_geometry.clone();
      newGeom.addEdges(tempEdgeId, boundary);

      List<Edge> newEdges = new ArrayList<>(newGeom.getGroup(tempEdgeId, false, true, false).edges);
      Set<Face> closedFaces = new LinkedIdentityHashSet<>();

      // Each face next to a new boundary edge seeds a flood fill unless an earlier fill has
      // already reached it, so each region is tested once.
      for(Edge edge : newEdges) {
          for(Face f : edge.faces) {
              if(closedFaces.contains(f))
                  continue;
              Set<Face> touching = findTouchingFaces(f, boundaryEdgeTest, Predicates.alwaysFalse());
              closedFaces.addAll(touching);
              if(!classifier.test(newGeom, touching)) {
                continue;
              }

              int adjCount = 0;
              for(Face f2 : edge.faces) {
                  if(touching.contains(f2))
                      adjCount++;
              }
              // If more than one face on this boundary edge belongs to the same region, the
              // boundary did not separate its two sides. A line across a rectangle gives 1, while
              // a line ending inside the room gives 2 and throws.
              if(adjCount > 1) {
                  throw new Exception(String.format(Intl.intl("Boundary does not completely enclose a region in room %s."), getName()));
              }

              for(Face touchingFace : touching) {
                  touchingFace.addGroup(newId);
              }
          }
      }
        
      // If no region was accepted, -1 is returned and the stored model is left as it was.
      if(newGeom.getGroup(newId, true, false, false).faces.isEmpty())
          return -1;

      int[] remIds = {tempEdgeId};
      for(Edge edge : newEdges) {
          edge.removeGroups(remIds);
      }

      // Removes the temporary edge group first, then stores the clone through setGeom, which fires
      // TOPOLOGY and clears every geometry cache.
      setGeom(new SchematicModelGeom(newGeom));

      return newId;
    }

    /**
     * Depth-first flood fill, using the deque as a stack through pollLast. It spreads across every
     * edge the edge test does not stop and returns the seed plus every face reached. closed.add
     * returning false keeps each face from being queued twice.
     */
    private static Set<Face> findTouchingFaces(Face seed, Predicate<Edge> boundaryEdgeTest, Predicate<Face> boundaryTriTest) {
        Set<Face> closed = new LinkedIdentityHashSet<>();
        Deque<Face> open = new ArrayDeque<>();
        open.addLast(seed);
        closed.add(seed);

        while(!open.isEmpty()) {
            Face face = open.pollLast();

            for(FaceLoop loop : face.edgeLoops) {
                for(EdgeUse eu : loop.edges) {
                    if(boundaryEdgeTest.test(eu.edge)) {
                        continue;
                    }

                    for(Face adjFace : eu.edge.faces) {
                        if(!boundaryTriTest.test(adjFace) && closed.add(adjFace)) {
                            open.addLast(adjFace);
                        }
                    }
                }
            }
        }
        return closed;
    }

    /** Gets the material that is displayed on faces of this room. */
    public IMaterial getMaterial()
    {
      return d_material;
    }
    /**
     * Setting an equal material does nothing. Otherwise only the wall props are cleared, because
     * floor props are rebuilt on each getDisplayGeom call.
     */
    public void setMaterial(IMaterial material)
    {
      if(Objects.equals(d_material, material))
      {
        return;
      }

      d_material = material;
      markCachesDirty(false, false, true, false);
    }

    @Override
    public void setColor(final Color color)
    {
      if(!Objects.equals(getColor(), color))
      {
        pauseUpdates();
        markCachesDirty(false, false, true, false);
        super.setColor(color);
        resumeUpdates();
      }
    }

    @Override
    public void setOpacity(float opacity)
    {
      if(getOpacity() != opacity)
      {
        pauseUpdates();
        markCachesDirty(false, false, true, false);
        super.setOpacity(opacity);
        resumeUpdates();
      }
    }
    
    @Override
    public ISchematicRoom.Type getType() {
        return d_type;
    }
    /**
     * The type decides whether walls exist, so the display model, wall geometry and wall props are
     * cleared, and a TOPOLOGY event fires.
     */
    public void setType(ISchematicRoom.Type type) {
        if(d_type == type) {
            return;
        }
        d_type = type;
        markCachesDirty(true, true, true, false, EvdatorData.TOPOLOGY);
    }
    
    
	@Override
	public Set<Object> getPropTypes(int options)
	{
	  return PROP_TYPES;
	}


	@Override
	public Object getProperty(Object property)
	{
	  if(property == AREA)
	  {
	    return getArea();
	  }
	  else if(property == VOLUME)
	  {
	    return getVolume();
	  }
	  else if(property == HEIGHT)
	  {
	    return getHeight();
	  }
	  else if(property == TEMPERATURE_SCHEDULE)  
	  {
	    return getTemperatureSchedule();
	  }
	  else if(property == TEMP_DEFINEDLOCALLY)  
	  {
	    return getTempDefinedLocally();
	  }          
	  else if(property == TYPE)
	  {
	    return getType();
	  }
	  return super.getProperty(property);
	}


    @Override
    public void setProperty(Object property, Object value)
    {
      if(property == TEMPERATURE_SCHEDULE)
      {
        setTemperatureSchedule((Schedule)value);
        setTempDefinedLocally(true);
      }
      else if(property == TEMP_DEFINEDLOCALLY)
      {
        setTempDefinedLocally((Boolean)value);
      }      
      else if(property == TYPE)
      {
        setType((ISchematicRoom.Type) value);
      }
      else
      {
        super.setProperty(property, value);
      }
    }

    /**
     * Returns the objects connected to this room, including those connected through its corridors and doors.
     */
    @Override
    public Collection<AMerlinObj>  getConnObjectsForEnable(EvdatorData md) {
        // Direct connections are collected first. Corridors and doors are then asked for their own
        // connected objects, which are added as well.
        Collection<AMerlinObj> connObjects = new ArrayList<>();
        
        //topology connections
        for(ISchematicObj obj : getConnections()) {
            if(obj instanceof ISchematicComp) {
                connObjects.add((ASchematicComp) obj);
            }
            if(!(obj instanceof SchematicCorridor || obj instanceof SchematicDoor)) {
                continue;
            }
            connObjects.addAll(((ASchematicComp) obj).getConnObjectsForEnable(md));
        }
        
        //dependencies
        Collection<AMerlinObj> allReferences = new ArrayList<>();
        Dependencies.getObjReferences(md, o -> o == this, (source, target) -> {
            allReferences.add((AMerlinObj) source);
        });
        
        return connObjects;
    }
    
    @Override
    public void takeDepSnapshot(DepList deps) {
        super.takeDepSnapshot(deps);
        deps.add(DLink.WEAK, d_material);
    }
    
    @Override
    public void replaceDependency(EvdatorData md, Object old, Object replacement) {
        super.replaceDependency(md, old, replacement);
        if(old == d_material) {
            setMaterial((IMaterial) replacement);
        }
    }

    /**
     * subdivide calls this once per flood-filled region of faces. Only accepted regions get the
     * new group.
     */
    public static interface IFaceClassifier {
        /** Returns whether the given room faces are located with the area of interest. */
        boolean test(final Model model, final Collection<Face> faces);
    }

    /**
     * A node with no geometry of its own and exactly two children, the floor first and the walls
     * second. getDisplayAndPickableGeom and setGeom both rely on that order.
     */
    public static class RoomGeom extends AGeomNode {

        private static final long serialVersionUID = 1L;
        public final IGeomNode room, walls;

        /**
         * Builds a node whose floor and walls are both empty.
         */
        public RoomGeom() {
            this(GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE);
        }

        public RoomGeom(IGeomNode roomGeom, IGeomNode wallGeom) {
            this(TransformUtil.IDENTITY, roomGeom, wallGeom);
        }

        public RoomGeom(ITransform xform, IGeomNode roomGeom, IGeomNode wallGeom) {
            super(xform, EmptyGeom.INSTANCE, Elements.newElements());
            this.room = roomGeom;
            this.walls = wallGeom;
        }

        /**
         * Rebuilds the node from a generic child list, which must hold the floor and then the
         * walls. The count is only checked by assertions.
         */
        public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children) {
            assert geom.getNumPrims(7) == 0;
            assert children.size() == 2;
            Iterator<? extends IGeomNode> childIt = children.iterator();
            return new RoomGeom(xform, childIt.next(), childIt.next());
        }

        @Override
        public Collection<? extends IGeomNode> getChildren() {
            return Arrays.asList(room, walls);
        }

        /**
         * Only the floor offers handles. The walls are derived from the floor, so they get none.
         */
        public void generateManipHandles(Consumer<? super IHandle> handles) {
            IGeomNode.generateLocalHandles(room, (IHandle handle) -> {
                if(handle instanceof IGeomNode.Handle) {
                    handles.accept(new SearchGeomHandle((IGeomNode.Handle) handle));
                }
            });
        }

        /**
         * Wraps a floor handle so each edit gives a whole RoomGeom. The result keeps this node's
         * transform and its current walls, which setGeom ignores anyway.
         */
        public class SearchGeomHandle implements IHandle {

            public final IGeomNode.Handle base;

            public SearchGeomHandle(IGeomNode.Handle base) {
                this.base = base;
            }

            @Override
            public boolean equals(Object obj) {
                if(obj == this) {
                    return true;
                }
                // Equal only to a handle of exactly the same class whose wrapped handle is equal.
                if(obj == null || !obj.getClass().equals(getClass())) {
                    return false;
                }
                return ((SearchGeomHandle) obj).base.equals(base);
            }

            public IGeomNode getGeom() {
                return base.getGeom();
            }

            public Pair<SnapMode, IIsectFilter> getPickFilter() {
                return base.getPickFilter();
            }

            public ISnapConstraint getConstraint(Point3d handleLoc) {
                return base.getConstraint(handleLoc);
            }
            
            public void begin(Point3d handleLoc, ISnapConstraint constraint) {
                base.begin(handleLoc, constraint);
            }

            @Override
            public Object modify(Point3d newLoc) throws ManipException {
                return modifySearch(base.modify(newLoc));
            }

            @Override
            public Object end() {
                return modifySearch(base.end());
            }

            /**
             * Puts the edited floor into a new RoomGeom next to the unchanged walls.
             */
            private RoomGeom modifySearch(IGeomNode newRoom) {
                return new RoomGeom(RoomGeom.this.getLocalTransform(), newRoom, RoomGeom.this.walls);
            }
        }
    }

}
