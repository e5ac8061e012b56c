/*
 * Models an airflow connection between two schematic rooms. Each end has a location, a normal, a
 * room and an optional wall, and a zone is derived from these. A static TypedPropSet registry
 * stores every value in two per-instance property sets. The serialized set holds most values, and
 * the transient set holds the room references. getZones turns rooms and walls into a zone pair,
 * which drives the exterior check, conflict detection, the multiplier calculation and the display.
 * updateTopo re-snaps both ends to rooms found near the stored locations. The path observes its
 * flow element and re-fires change events when that element changes.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepList;
import melvotra.dependencies.IDirectDependent;
import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPrimProps.Edge;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.units.UnitDouble;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.IPropertySet;
import melvotra.util.ISurrogate;
import melvotra.util.Nullable;
import melvotra.util.Pair;
import melvotra.util.PropertySet;
import melvotra.util.QuadFunction;
import melvotra.util.TriFunction;
import melvotra.util.TypedProp;

import evdator.Intl;
import evdator.data.IRestorable;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.ISchematicRoom.IComponent;
import evdator.data.schematics.geom.ISchematicRoom.IWallComponent;
import evdator.data.schematics.geom.ISchematicRoomColorSrc;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowElement.LeakageAreaType;
import evdator.feature.flowpaths.FlowElement.LeakageAreaTypeInfo;
import evdator.feature.flowpaths.FlowElement.PowerlawModel;
import evdator.feature.props.TypedPropSet;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.feature.windprofiles.WindProfile;
import evdator.geom.GeomLocator;
import evdator.geom.GeomUtil;
import evdator.geom.GeomUtil.FindResult;
import evdator.geom.Geometry;
import evdator.geom.IMerlinDispProps;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

/**
 * Identity for surrogate comparison is the name alone. Multi-property writes are bracketed with
 * pauseUpdates/resumeUpdates throughout the class.
 */
public class FlowPath extends NamedMerlinObj implements Serializable, ISchematicObj, IRestorable, ISurrogate, IObserver, ISchematicRoomColorSrc, IDirectDependent<EvdatorData> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each add call registers a key and returns it typed. Where a getter or setter method
	 * reference is passed, the registry goes through that method instead of raw storage.
	 */
	public static final TypedPropSet<FlowPath> PROP_TYPES = new TypedPropSet<>();
	
	/**
	 * Registered with the NamedMerlinObj accessors, so the name lives in the superclass rather
	 * than in either property set.
	 */
	public static final TypedProp<String> NAME = PROP_TYPES.add(NamedMerlinObj.NAME, NamedMerlinObj::getName, NamedMerlinObj::setName);
	
	public static final TypedProp<Boolean> VISIBILITY 		   = PROP_TYPES.add(EvdatorData.VISIBILITY);
	public static final TypedProp<String> DESC                 = PROP_TYPES.add("FlowPath.DESC", "");
	/**
	 * Read in meters by getCustomGeom as the drawn size of the path geometry.
	 */
	public static final TypedProp<UnitDouble> SIZE             = PROP_TYPES.add("FlowPath.SIZE", new UnitDouble(1.0, SI.METER));
	
	public static final TypedProp<Point3d> START_LOCATION      = PROP_TYPES.add("FlowPath.START_LOCATION", new Point3d(0, 0, 0));
	public static final TypedProp<Vector3d> START_NORMAL       = PROP_TYPES.add("FlowPath.START_NORMAL", new Vector3d(0, 0, 0));
	/** "real" schematic room, never the ambient zone. */
	public static final TypedProp<ISchematicRoom> START_COMP   = PROP_TYPES.add(new TypedProp<>("FlowPath.START_COMP", ISchematicRoom.class), TypedPropSet.Options.NO_RESTORE, TypedPropSet.Options.TRANSIENT, TypedPropSet.Options.WEAK_DEPENDENT);
	public static final TypedProp<IWallComponent> START_WALL   = PROP_TYPES.add("FlowPath.START_WALL", IWallComponent.class);
	/** "assumed" zone: may or may not be exterior. */
	public static final TypedProp<ISchematicRoom> START_ZONE   = PROP_TYPES.add(new TypedProp<>("FlowPath.START_ZONE", ISchematicRoom.class), FlowPath::getStartZone);
	
	public static final TypedProp<Point3d> END_LOCATION		   = PROP_TYPES.add("FlowPath.END_LOCATION", new Point3d(0, 0, 0));
	public static final TypedProp<Vector3d> END_NORMAL         = PROP_TYPES.add("FlowPath.END_NORMAL", new Vector3d(0, 0, 0));
	/** "real" schematic room, never the ambient zone. */
	public static final TypedProp<ISchematicRoom> END_COMP     = PROP_TYPES.add(new TypedProp<>("FlowPath.END_COMP", ISchematicRoom.class), TypedPropSet.Options.NO_RESTORE, TypedPropSet.Options.TRANSIENT, TypedPropSet.Options.WEAK_DEPENDENT);
	public static final TypedProp<IWallComponent> END_WALL     = PROP_TYPES.add("FlowPath.END_WALL", IWallComponent.class);
	/** "assumed" zone: may or may not be exterior. */
	public static final TypedProp<ISchematicRoom> END_ZONE     = PROP_TYPES.add(new TypedProp<>("FlowPath.END_ZONE", ISchematicRoom.class), FlowPath::getEndZone);
	
	/**
	 * Reads go through getColor, which returns either the stored color or the flow element's color
	 * depending on OVERWRITE_COLOR.
	 */
	public static final TypedProp<Color> COLOR                 = PROP_TYPES.add(new TypedProp<>("FlowPath.COLOR", Color.RED), FlowPath::getColor, FlowPath::setColor);
	/**
	 * The registered setter is setFlowElement, so writing this property also moves the observer
	 * registration to the new element.
	 */
	public static final TypedProp<FlowElement> FLOW_ELEMENT    = PROP_TYPES.add(new TypedProp<>("FlowPath.FLOW_ELEMENT", FlowElement.class), FlowPath::getFlowElement, FlowPath::setFlowElement, TypedPropSet.Options.STRONG_DEPENDENT);
	/**
	 * Reads go through getMultiplier, which computes the value unless a valid override is stored;
	 * the raw stored value is only reached via d_properties.
	 */
	public static final TypedProp<UnitDouble> MULTIPLIER       = PROP_TYPES.add(new TypedProp<>("FlowPath.MULTIPLIER", new UnitDouble(1.0, Unit.ONE)), FlowPath::getMultiplier);
	/**
	 * Default true, but both the constructor and setFlowElement overwrite it based on the flow
	 * element.
	 */
	public static final TypedProp<Boolean> OVERWRITE_MULTIPLIER= PROP_TYPES.add("FlowPath.OVERWRITE_MULTIPLIER", true);
	public static final TypedProp<Boolean> OVERWRITE_COLOR     = PROP_TYPES.add("FlowPath.OVERWRITE_COLOR", false);
	
	/**
	 * When false, getZonesByDirection reverses the zone pair and getMultiplierInfo measures from
	 * the END connection instead of START.
	 */
	public static final TypedProp<Boolean> DIRECTION           = PROP_TYPES.add("FlowPath.DIRECTION", false);
	
	public static final TypedProp<Boolean> CONSTANT_WIND_PRESSURE = PROP_TYPES.add("FlowPath.CONSTANT_WIND_PRESSURE", true);
	public static final TypedProp<WindProfile> WIND_PROFILE    = PROP_TYPES.add("FlowPath.WIND_PROFILE", WindProfile.class, TypedPropSet.Options.WEAK_DEPENDENT);
	public static final TypedProp<UnitDouble> WIND_PRESSURE	   = PROP_TYPES.add("FlowPath.WIND_PRESSURE", new UnitDouble(0.0, SI.PASCAL));
	
	/**
	 * Derived from the start wall by getWallAzimuth; no setter is registered.
	 */
	public static final TypedProp<UnitDouble> AZIMUTH			= PROP_TYPES.add(new TypedProp<>("FlowPath.AZIMUTH", new UnitDouble(0.0, NonSI.DEGREE_ANGLE)), FlowPath::getWallAzimuth);
	/**
	 * Derived from the start location. Setting it moves both ends vertically through
	 * setRelativeElevation.
	 */
	public static final TypedProp<UnitDouble> RELATIVE_ELEVATION= PROP_TYPES.add(new TypedProp<>("FlowPath.RELATIVE_ELEVATION", new UnitDouble(0.0, SI.METER)), FlowPath::getRelativeElevation, FlowPath::setRelativeElevation);
	
	/**
	 * Both tag keys map to the same getTags/setTags pair, which read and write the
	 * EvdatorData.TAGS entry in d_properties.
	 */
	public static final TypedProp<Set<Tag>> TAGS = PROP_TYPES.add(EvdatorData.TAGS, FlowPath::getTags, FlowPath::setTags, TypedPropSet.Options.WEAK_DEPENDENT);
	/**
	 * Older key kept so values saved under "FlowPath.TAGS" still resolve to the current tag set.
	 */
	public static final TypedProp<Set<Tag>> LEGACY_TAGS = PROP_TYPES.add(new TypedProp<>("FlowPath.TAGS", new LinkedHashSet<Tag>()), FlowPath::getTags, FlowPath::setTags, TypedPropSet.Options.WEAK_DEPENDENT);
	
	
	/**
	 * Shared sentinel room standing for the outside. getZones, isInvalid and getConflicts compare
	 * against it by identity.
	 */
	public static final SchematicRoom AMBIENT_ZONE = new SchematicRoom(Intl.intl("AMBIENT"));
	
	/**
	 * Serialized with the object and holds every property except the room references.
	 */
	private PropertySet d_properties = new PropertySet();
	/**
	 * Not serialized. readObject rebuilds it, and clone copies it.
	 */
	private transient PropertySet d_transientProps = new PropertySet();
	
	/**
	 * Returned by getZones whenever the ends cannot be resolved. isInvalid reports true for this
	 * pair and for any pair whose two zones are both AMBIENT_ZONE.
	 */
	public static final Pair<ISchematicRoom, ISchematicRoom> INVALID_ZONES = new Pair<>(AMBIENT_ZONE, AMBIENT_ZONE);
	/**
	 * Edge stipple used for the boundary outline in getDisplayGeom.
	 */
	public static final int DOTTED_STIPPLE = Edge.makeStipple(4, (short) 0xf0f0);
	
	/**
	 * The element must be non-null, since it is queried on the next line. This write runs after
	 * FLOW_ELEMENT, whose setter also sets OVERWRITE_MULTIPLIER, so the default-type test here
	 * decides the final value.
	 */
	public FlowPath(String name, FlowElement element) {
		super(name);
		set(FLOW_ELEMENT, element);
		set(OVERWRITE_MULTIPLIER, element.get(FlowElement.DEFAULT_TYPE) != FlowElementRoot.Default.AREA_AREA);
	}
	/**
	 * Recreates the transient set before anything uses it, then moves any serialized room
	 * references into it. Files at or below VER_0201 stored the multiplier as a bare Double, so
	 * those get a unit attached. Finally the path registers again as an observer of its flow
	 * element so element changes keep reaching update.
	 */
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		is.defaultReadObject();
		d_transientProps = new PropertySet();
		moveSerializedToTransient(START_COMP);
		moveSerializedToTransient(END_COMP);
		
		int version = EvdatorOIS.getVersion(is);
		if (version <= EvdatorIO.Version.VER_0201.num) {
			fixUnitlessMultiplier();
		}		observe(getFlowElement());
	}
	/**
	 * Only a non-default value is copied, and the entry is removed from d_properties so the room
	 * reference lives in exactly one set.
	 */
	private <T> void moveSerializedToTransient(TypedProp<T> prop) {
		if (d_properties.isDefined(prop)) {
			d_transientProps.setIfNotDefault(prop, d_properties.get(prop));
			d_properties.remove(prop);
		}
	}
	public static <T> boolean has(TypedProp<T> prop) { return PROP_TYPES.has(prop); }
	/**
	 * Returns an empty Optional for keys that are not TypedProps. The inner Nullable lets callers
	 * tell a stored null apart from an unknown property.
	 */
	public <T> Optional<Nullable<T>> getNullableProp(IPropertySet.Prop<T> prop) {
		if (prop instanceof TypedProp) return PROP_TYPES.getValue(this, d_properties, d_transientProps, (TypedProp<T>) prop);
		return Optional.empty();
	}
	/**
	 * Returns null both when the registry has no value and when the stored value is null.
	 */
	public <T> T get(TypedProp<T> prop) {
		Optional<Nullable<T>> result = PROP_TYPES.getValue(this, d_properties, d_transientProps, prop);
		if (result.isEmpty()) return null;
		return result.get().val;
	}
	/**
	 * set passes through any registered setter. setToPropertySet writes the set directly, which is
	 * why setters such as setColor use it: calling set(COLOR) from setColor would re-enter
	 * setColor.
	 */
	public <T> void set(TypedProp<T> prop, T value) { PROP_TYPES.setValue(this, d_properties, d_transientProps, prop, value); }
	protected <T> void setToPropertySet(TypedProp<T> prop, T value) { PROP_TYPES.compareAndSetDirect(this, d_properties, d_transientProps, prop, value); }
	
	public void setColor(Color color) {
		setToPropertySet(COLOR, color);
	}
	/**
	 * While OVERWRITE_COLOR is false, a color written through setColor stays stored but is not
	 * returned until the flag is turned on.
	 */
	public Color getColor() {
		if (get(OVERWRITE_COLOR)) return d_properties.get(COLOR);
		else return get(FLOW_ELEMENT).get(FlowElement.COLOR);
	}
	/**
	 * Tries three sources for the floor height in order: the room's projection of the point, then
	 * the level's working height in length units, then the point's own z.
	 */
	private double getZProjectedLoc(ISchematicRoom room, Point3d loc) {
		Point3d proj = room.getZProjectedLoc(loc);
		if (proj != null) return proj.z;
		Floor level = room.getLevel();
		return (level != null) ? level.getWorkingZ().get(Geometry.LENGTH_UNIT) : loc.z;
	}
	/**
	 * Does nothing unless both locations and both rooms are set. Each end's z becomes its floor
	 * height plus the clamped elevation, and an end without a wall gets elevation 0. For example,
	 * 1.5 m on a wall end whose floor projects to z = 3, left unchanged by the clamp, moves that
	 * end to z = 4.5.
	 */
	public void setRelativeElevation(UnitDouble elevation) {
		Point3d startLocation = get(START_LOCATION);
		Point3d endLocation = get(END_LOCATION);
		ISchematicRoom startComp = get(START_COMP);
		ISchematicRoom endComp = get(END_COMP);
		if (startLocation == null || endLocation == null) return;
		if (startComp == null || endComp == null) return;
		
		double elev = elevation.get(Geometry.LENGTH_UNIT);
		// An end with no wall is not on a vertical face, so it gets 0 and sits on the projected
		// floor.
		var clampElev = new BiFunction<ISchematicRoom, TypedProp<IWallComponent>, Double>() {
			@Override public Double apply(ISchematicRoom room, TypedProp<IWallComponent> edgeProp) {
				IWallComponent wall = get(edgeProp);
				if (wall == null) return 0.0;
				Floor level = FlowPathUtil.getLevel(room);
				return FlowPathUtil.clampRelativeElevation(elev, level);
			}
		};
		var adjustElev = new TriFunction<ISchematicRoom, TypedProp<IWallComponent>, Point3d, Point3d>() {
			@Override public Point3d apply(ISchematicRoom room, TypedProp<IWallComponent> edgeProp, Point3d loc) {
				double clampedElev = clampElev.apply(room, edgeProp);
				double minZ = getZProjectedLoc(room, loc);
				Point3d result = new Point3d(loc);
				result.z = minZ + clampedElev;
				return result;
			}
		};
		// Both new points are computed from the old ones before either is written, so the start
		// adjustment cannot affect the end's inputs.
		startLocation = adjustElev.apply(startComp, START_WALL, startLocation);
		endLocation = adjustElev.apply(endComp, END_WALL, endLocation);
		
		// Written directly with setToPropertySet because the registered setter for
		// RELATIVE_ELEVATION is this method itself.
		pauseUpdates();
		setToPropertySet(START_LOCATION, startLocation);
		setToPropertySet(END_LOCATION, endLocation);
		resumeUpdates();
	}
	/**
	 * Measures only the start end, as start z minus its floor height. For example, a start point
	 * at z = 4.5 over a floor at 3 gives 1.5. Returns 0 when the start location, room or wall is
	 * missing.
	 */
	public UnitDouble getRelativeElevation() {
		Point3d startLocation = get(START_LOCATION);
		ISchematicRoom startComp = get(START_COMP);
		IWallComponent startWall = get(START_WALL);
		if (startLocation == null || startComp == null) return new UnitDouble(0, Geometry.LENGTH_UNIT);
		if (startWall == null) return new UnitDouble(0, Geometry.LENGTH_UNIT);
		double projZ = getZProjectedLoc(startComp, startLocation);
		double startElevation = startLocation.getZ() - projZ;
		
		return new UnitDouble(startElevation, Geometry.LENGTH_UNIT);
	}
	/**
	 * Returns 0 degrees unless the start end sits on a wall. DIRECTION is passed on so the azimuth
	 * can follow the flow direction.
	 */
	public UnitDouble getWallAzimuth() {
		ISchematicRoom startComp = get(START_COMP);
		IWallComponent startEdge = get(START_WALL);
		if (startComp == null || startEdge == null) return new UnitDouble(0, NonSI.DEGREE_ANGLE);
		return new UnitDouble(FlowPathUtil.getWallAzimuth(startComp, startEdge, get(DIRECTION)), NonSI.DEGREE_ANGLE);
	}
	
	/**
	 * True when both zones are AMBIENT_ZONE. This happens with INVALID_ZONES, and also with a
	 * ceiling path that has no room below it.
	 */
	public boolean isInvalid() {
		Pair<ISchematicRoom, ISchematicRoom> zones = getZones();
		return zones.v1 == AMBIENT_ZONE && zones.v2 == AMBIENT_ZONE;
	}
	/**
	 * isFloorPath requires no start wall and the same room at both ends. Two null rooms also
	 * satisfy it, so callers check for null rooms separately.
	 */
	public boolean isWallPath() { return get(START_WALL) != null || get(END_WALL) != null; }
	public boolean isFloorPath() { return get(START_WALL) == null && get(START_COMP) == get(END_COMP); }
	
	/**
	 * Conflicts are only checked for leakage-area elements of the AREA type; every other
	 * configuration returns an empty list. A conflict is another path on the start room with the
	 * same flow element that resolves to the same connection.
	 */
	public Collection<FlowPath> getConflicts() {
		FlowElement element = getFlowElement();
		if (!element.get(FlowElement.POWERLAW_MODEL).equals(PowerlawModel.LEAKAGE_AREA) ||
				!element.get(FlowElement.LEAKAGE_AREA_TYPE).equals(FlowElement.LeakageAreaType.AREA)) {
			return Collections.emptyList();
		}
		Collection<FlowPath> conflicts = new ArrayList<>();
		// Floor paths lie on a single floor, so equal zone pairs are enough to identify duplicates
		// here.
		if (isFloorPath()) {
			ISchematicRoom startZone = get(START_COMP);
			// A floor path with no start room (both ends null) has nothing to compare against.
			if (startZone == null) return Collections.emptyList();
			Collection<? extends FlowPath> flowPaths = startZone.getConnections(FlowPath.class);
			// Short-circuits when the only connection on the room is this path.
			if (flowPaths.isEmpty() || flowPaths.size() == 1 && flowPaths.iterator().next() == this) return Collections.emptyList();
			Pair<ISchematicRoom, ISchematicRoom> zones = getZones();
			for (FlowPath fp : flowPaths) {
				if (fp.equals(this)) continue;
				if (!fp.isFloorPath()) continue;
				if (!fp.getFlowElement().equals(element)) continue;
				//they have to be on the same floor, so if they have the same zones,
				//they're the same exact connection, and are conflicting
				if (zones.equals(fp.getZones())) conflicts.add(fp);
			}
		} else if (isWallPath()) {
			// Wall paths are compared end by end: room, wall and zone must match on both sides.
			Pair<ISchematicRoom, ISchematicRoom> zones = getZones();
			ISchematicRoom startZone = zones.v1;
			for (FlowPath fp : startZone.getConnections(FlowPath.class)) {
				if (fp.equals(this)) continue;
				if (!fp.isWallPath()) continue;
				if (!fp.getFlowElement().equals(element)) continue;
				
				// Finds which end of the other path touches this path's start zone, so a path
				// drawn the opposite way still lines up. For example, with this path A→B and the
				// other path B→A, getConnection(A) returns END, and its opposite START is then
				// compared against this path's end.
				Connection start = fp.getConnection(startZone);
				
				assert start != null;
				if (start == null) continue;
				
				Connection end = start.opposite();
				if (get(START_COMP) != fp.get(start.comp)) continue;
				if (get(END_COMP) != fp.get(end.comp)) continue;
				if (!Objects.equals(get(START_WALL), fp.get(start.wall))) continue;
				if (!Objects.equals(get(END_WALL), fp.get(end.wall))) continue;
				
				if (zones.v1 != fp.get(start.zone)) continue;
				if (zones.v2 != fp.get(end.zone)) continue;
				
				conflicts.add(fp);
			}
		}
		return conflicts;
	}
	/**
	 * Resolves the two zones a path joins, replacing a missing neighbour with AMBIENT_ZONE. Rooms
	 * missing at either end give INVALID_ZONES.
	 */
	public Pair<ISchematicRoom, ISchematicRoom> getZones() {
		ISchematicRoom startComp = get(START_COMP);
		ISchematicRoom endComp = get(END_COMP);
		if (startComp == null || endComp == null) return INVALID_ZONES;
		// For a floor path the stored end room is ignored. The end becomes the room below the
		// start location, or ambient if there is none. For a ceiling the pair shifts to (room
		// below, ambient).
		if (isFloorPath()) {
			endComp = FlowPathUtil.getRoomBelow(startComp, get(START_LOCATION));
			if (endComp == null) endComp = AMBIENT_ZONE;
			if (startComp.getType() == ISchematicRoom.Type.CEILING) {
				// a ceiling connects the room below it to the ambient zone
				startComp = endComp; endComp = AMBIENT_ZONE;
			}
			return new Pair<>(startComp, endComp);
		} else {
			IWallComponent startWall = get(START_WALL);
			if (startWall != null && startComp == endComp) {
				// both ends in the same room: treated as a connection to the ambient zone
				return new Pair<>(startComp, AMBIENT_ZONE);
			}
			IWallComponent endWall = get(END_WALL);
			if (startWall == null || endWall == null) return INVALID_ZONES;
			return new Pair<>(startComp, endComp);
		}
	}
	/**
	 * Returns the zones oriented by DIRECTION: unchanged when true, reversed when false.
	 */
	public Pair<ISchematicRoom, ISchematicRoom> getZonesByDirection() {
		Pair<ISchematicRoom, ISchematicRoom> zones = getZones();
		return get(DIRECTION) ? zones : FlowPathUtil.reverse(zones);
	}
	public ISchematicRoom getStartZone() { return getZones().v1; }
	public ISchematicRoom getEndZone() { return getZones().v2; }
	
	public boolean isExterior() {
		Pair<ISchematicRoom, ISchematicRoom> zones = getZones();
		return isExterior(zones);
	}
	/**
	 * Exterior means exactly one zone is ambient (XOR). INVALID_ZONES, with both ends ambient, is
	 * therefore not exterior, and null zones also return false.
	 */
	public static boolean isExterior(Pair<ISchematicRoom, ISchematicRoom> zones) {
		return zones.v1 != null && zones.v2 != null && (zones.v1.equals(AMBIENT_ZONE) ^ zones.v2.equals(AMBIENT_ZONE));
	}
	
	public void setFlowElement(FlowElement newElement) { setFlowElement(newElement, true); }
	/**
	 * Passing the same instance again does nothing. The observer is moved before the write, so
	 * update only hears events from the new element. When the hint is on, OVERWRITE_MULTIPLIER
	 * follows whether the element is leakage-area-per-item.
	 */
	protected void setFlowElement(FlowElement newElement, boolean useOverwriteMultHint) {
		FlowElement oldElement = get(FLOW_ELEMENT);
		if (oldElement == newElement) return;
		ignore(oldElement);
		observe(newElement);
		
		pauseUpdates();
		setToPropertySet(FLOW_ELEMENT, newElement);
		if (useOverwriteMultHint && newElement != null) set(OVERWRITE_MULTIPLIER, newElement.isLeakageAreaPerItem());
		resumeUpdates();
	}
	/**
	 * A null element is skipped so clearing the element does not fail.
	 */
	private void observe(FlowElement element) {
		if (element == null) return;
		element.addObserver(this, false);
	}
	private void ignore(FlowElement element) {
		if (element == null) return;
		element.deleteObserver(this);
	}
	/**
	 * Reads d_properties directly because this method is the registered getter for FLOW_ELEMENT;
	 * going through get would come back here.
	 */
	public FlowElement getFlowElement() { return d_properties.get(FLOW_ELEMENT); }
	/**
	 * Older files held the multiplier as a bare Double. That value keeps its number and gains a
	 * unit matching the element's leakage-area type: dimensionless, length, or length squared, in
	 * the order LeakageAreaTypeInfo takes the three lambdas. getRelativeElevation always reports
	 * Geometry.LENGTH_UNIT, so that is the length unit used.
	 */
	private void fixUnitlessMultiplier() {
		Object mult = d_properties.getMap().get(MULTIPLIER.key);
		if (!(mult instanceof Double)) return;
		FlowElement fe = getFlowElement();
		
		LeakageAreaType laType = fe.get(FlowElement.LEAKAGE_AREA_TYPE);
		LeakageAreaTypeInfo laTypeInfo = new LeakageAreaTypeInfo(laType);
		Unit lenUnit = getRelativeElevation().getUnit();
		
		laTypeInfo.exec(
			() -> d_properties.set(MULTIPLIER, new UnitDouble((Double) mult, Unit.ONE)),
			() -> d_properties.set(MULTIPLIER, new UnitDouble((Double) mult, lenUnit)),
			() -> d_properties.set(MULTIPLIER, new UnitDouble((Double) mult, lenUnit.pow(2)))
		);
	}
	/**
	 * A stored override only counts when its unit matches what the element expects. For example, a
	 * value in m² under a type whose slot expects meters is rejected, and the computed multiplier
	 * is used instead. Non-leakage-area models accept only dimensionless values.
	 */
	private boolean isValidOverwriteMultiplier() {
		if (!d_properties.isDefined(MULTIPLIER)) return false; // no overwrite data
		FlowElement fe = getFlowElement();
		
		UnitDouble value = d_properties.get(MULTIPLIER);
		if (fe.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA) {
			LeakageAreaType laType = fe.get(FlowElement.LEAKAGE_AREA_TYPE);
			LeakageAreaTypeInfo laTypeInfo = new LeakageAreaTypeInfo(laType);
			return laTypeInfo.<Boolean>get(
					() -> Unit.ONE.isCompatible(value.getUnit()),
					() -> SI.METER.isCompatible(value.getUnit()),
					() -> SI.METER.pow(2).isCompatible(value.getUnit())
			);
		} else {
			return Unit.ONE.isCompatible(value.getUnit());
		}
	}
	public UnitDouble getMultiplier() {
		return getMultiplierInfo().v1;
	}
	/**
	 * Returns the multiplier together with the geometry it was measured on, which getDisplayGeom
	 * can draw. Fixed values (a valid override, a non-leakage model, or a missing room) come with
	 * EmptyGeom.
	 */
	private Pair<UnitDouble, IGeom> getMultiplierInfo() {
		if (d_properties.get(OVERWRITE_MULTIPLIER) && isValidOverwriteMultiplier())
			return new Pair<>(d_properties.get(MULTIPLIER), EmptyGeom.INSTANCE);
		FlowElement fe = getFlowElement();
		if (fe.get(FlowElement.POWERLAW_MODEL) != PowerlawModel.LEAKAGE_AREA)
			return new Pair<>(new UnitDouble(1, Unit.ONE), EmptyGeom.INSTANCE);
		// DIRECTION picks which end is measured from. When false, c1 is END, so the calculation
		// starts in the end room.
		boolean start = get(DIRECTION);
		Connection c1 = start ? Connection.START : Connection.END;
		Connection c2 = start ? Connection.END : Connection.START;
		ISchematicRoom startComp = get(c1.comp);
		ISchematicRoom endComp = get(c2.comp);
		if (startComp == null || endComp == null) return new Pair<>(new UnitDouble(1, Unit.ONE), EmptyGeom.INSTANCE);
		
		// Gathers the inputs each FlowPathUtil measurement needs: the start-side model, candidate
		// target models, a search point and an optional projection direction. The chosen
		// measurement function then runs on them.
		Function<QuadFunction<Model, List<Model>, Point3d, Vector3d, Pair<Double, IGeom>>, Pair<Double, IGeom>> calcMult;
		calcMult = new Function<>() {
			@Override public Pair<Double, IGeom> apply(QuadFunction<Model, List<Model>, Point3d, Vector3d, Pair<Double, IGeom>> compute) {
				// Without a wall the whole room model is used. With a wall, the patch of the wall
				// shared with neighbouring rooms is preferred and the whole wall is the fallback.
				// A multi-face model is reduced to the single face returned with it.
				var getModel = new TriFunction<ISchematicRoom, IWallComponent, Point3d, Model>() {
					@Override public Model apply(ISchematicRoom room, IWallComponent wall, Point3d pt) {
						if (wall == null) return room.getModel();
						ISchematicRoom.IPatch patch = subdivide((EvdatorData) getDomain(), room, wall, pt);
						Pair<Model, Face> nmt = (patch != null) ? patch.toNmt(room, false) : wall.toNmt(room, false);
						if (nmt == null) return null;
						if (nmt.v1.getFaces().size() == 1) return nmt.v1;
						Model tmodel = new Model(); tmodel.addFace(nmt.v2);
						return tmodel;
					}
				};
				Point3d startLocation = null;
				Model startModel;
				Point3d searchLocation;
				Vector3d projectionDir;
				
				startLocation = get(c1.location);
				List<Model> models = new ArrayList<>();
				IWallComponent startWall = get(c1.wall);
				IWallComponent endWall = get(c2.wall);
				startModel = getModel.apply(startComp, startWall, startLocation);
				// No start geometry gives a 0 multiplier rather than the default of 1.
				if (startModel == null) return new Pair<>(0.0, EmptyGeom.INSTANCE);
				// In the two-wall case the targets are the far-side walls of every path on the
				// same start wall whose start-side point lies on the start face. This path's own
				// far wall is included whenever its model can be built.
				if (startWall != null && endWall != null) {
					Face startFace = startModel.getFaces().iterator().next();
					boolean[] thisAdded = new boolean[] { false };
					// for usual flowpath geometry (connected to two walls), get the complex geometric shape
					// connectivity etc:
					List<FlowPath> sibs = FlowPathUtil.getFlowPaths(startComp, startWall);
					BiConsumer<FlowPath, Connection> addOtherWall = (fp1, otherSide) -> {
						Point3d ptOnStartRoom = fp1.get(otherSide.opposite().location);
						// Other paths whose point lies outside this path's start face are skipped,
						// so only openings on the same face are measured together.
						if (!(fp1 == FlowPath.this) && startModel.testPointOnFace(startFace, ptOnStartRoom).outside) return;
						Model model = getModel.apply(fp1.get(otherSide.comp), fp1.get(otherSide.wall), fp1.get(otherSide.location));
						if (model != null) {
							if (fp1 == FlowPath.this) thisAdded[0] = true;
							models.add(model);
						}
					};
					// For each sibling, every end on a wall other than the start wall contributes
					// that end's geometry.
					for (FlowPath fp : sibs) {
						IWallComponent wall1 = fp.get(START_WALL);
						IWallComponent wall2 = fp.get(END_WALL);
						if (wall1 != null && !wall1.equals(startWall)) addOtherWall.accept(fp, Connection.START);
						if (wall2 != null && !wall2.equals(startWall)) addOtherWall.accept(fp, Connection.END);
					}
					projectionDir = null;
					//remove the search location if this is the only match, so we only project to this geom.
					searchLocation = (thisAdded[0] && models.size() == 1) ? null : startLocation;
				} else if (startWall == null && endWall == null) {
					// this is the between-floor connection. use the whole floor plane with everything under
					List<ISchematicRoom> rooms = FlowPathUtil.getRoomsBelow(startComp);
					models.addAll(rooms.stream().map(ISchematicRoom::getModel).toList());
					searchLocation = startLocation;
					projectionDir = Util3D.VEC3D_ZPOS;
				} else {
					// only one end is on a wall
					searchLocation = startLocation;
					projectionDir = null;
				}
				return compute.apply(startModel, models, searchLocation, projectionDir);
			}
		};		
		LeakageAreaType laType = fe.get(FlowElement.LEAKAGE_AREA_TYPE);
		LeakageAreaTypeInfo laTypeInfo = new LeakageAreaTypeInfo(laType);
		// The three cases, in LeakageAreaTypeInfo order, give 1 dimensionless, a length in meters,
		// or an area in square meters. FlowPathUtil results are labelled as meters, not
		// Geometry.LENGTH_UNIT.
		return laTypeInfo.<Pair<UnitDouble, IGeom>>get(
			() -> new Pair<>(new UnitDouble(1, Unit.ONE), EmptyGeom.INSTANCE),
			() -> {
				Pair<Double, IGeom> lengthM = calcMult.apply(FlowPathUtil::getLengthInfo);
				return new Pair<>(new UnitDouble(lengthM.v1, SI.METER), lengthM.v2);
			},
			() -> {
				Pair<Double, IGeom> areaM2 = calcMult.apply(FlowPathUtil::getAreaInfo);
				return new Pair<>(new UnitDouble(areaM2.v1, SI.METER.pow(2)), areaM2.v2);
			}
		);
	}
	
	/**
	 * Without a domain the whole wall serves as the patch. Otherwise rooms other than the source
	 * whose bounds meet the wall are found, invisible ones included, and the wall is split around
	 * them. Returns null when no patch results, and the caller then falls back to the full wall.
	 */
	private static ISchematicRoom.IPatch subdivide(EvdatorData vd, ISchematicRoom srcRoom, IWallComponent wall, Point3d fpPoint) {
		if (vd == null) return wall;
		AABox wallSearch = wall.getBounds(srcRoom);
		Collection<ISchematicRoom> nearRooms = vd.geomLocation.getLocator().find((ITest) wallSearch, ISchematicRoom.class, r -> r != srcRoom, GeomLocator.INCLUDE_INVISIBLE);
		Collection<? extends ISchematicRoom.IPatch> patch = wall.subdivide(srcRoom, fpPoint, nearRooms);
		return patch.isEmpty() ? null : patch.iterator().next();
	}
	
	public void setStartLocation(ISchematicRoom comp, Vector3d normal, Point3d location, IWallComponent wall) {
		setLocation(FlowPath.Connection.START, comp, normal, location, wall);
	}
	public void setEndLocation(ISchematicRoom comp, Vector3d normal, Point3d location, IWallComponent wall) {
		setLocation(FlowPath.Connection.END, comp, normal, location, wall);
	}
	/**
	 * Writes all four end properties directly, bypassing registered setters. The zone is not
	 * written because it is always derived.
	 */
	public void setLocation(Connection connection, ISchematicRoom comp, Vector3d normal, Point3d location, IWallComponent wall) {
		pauseUpdates();
		setToPropertySet(connection.comp, comp);
		setToPropertySet(connection.normal, normal);
		setToPropertySet(connection.location, location);
		setToPropertySet(connection.wall, wall);
		resumeUpdates();
	}
	/**
	 * Bundles the property keys of one end so code can treat either end generically, switching
	 * sides with opposite.
	 */
	public enum Connection {
		START(FlowPath.START_LOCATION, FlowPath.START_NORMAL, FlowPath.START_COMP, FlowPath.START_ZONE, FlowPath.START_WALL),
		END(FlowPath.END_LOCATION,   FlowPath.END_NORMAL, FlowPath.END_COMP, FlowPath.END_ZONE, FlowPath.END_WALL);
		
		public final TypedProp<Point3d> location;
		public final TypedProp<Vector3d> normal;
		public final TypedProp<ISchematicRoom> comp;
		public final TypedProp<ISchematicRoom> zone;
		public final TypedProp<IWallComponent> wall;
		
		Connection(TypedProp<Point3d> location,
				TypedProp<Vector3d> normal, TypedProp<ISchematicRoom> comp,
				TypedProp<ISchematicRoom> zone,
				TypedProp<IWallComponent> wall) {
			this.location = location;
			this.normal = normal;
			this.comp = comp;
			this.zone = zone;
			this.wall = wall;
		}
		public Connection opposite() {
			if (this == START) return END;
			if (this == END) return START;
			assert false; return this;
		}
		
	}

	@Override
	public boolean surrogateEquals(Object comparable) {
		if (!(comparable instanceof FlowPath)) return false;
		if (this == comparable) return true;
		FlowPath other = (FlowPath) comparable;
		return other.getProperty(NAME).equals(getProperty(NAME));
	}
	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.keys();
	}
	@Override
	public <T> void setProperty(Object key, T value) {
		if (key.equals(EvdatorData.TAGS)) { setTags((Set<Tag>) value); return; }
		TypedProp<T> property = PROP_TYPES.getStrict(key, value);
		if (property == null) return;
		set(property, value);
	}
	@Override
	public Object getProperty(Object key) {
		TypedProp<?> prop = PROP_TYPES.get(key);
		if (prop == null) return NOT_SUPPORTED;
		return get(prop);
	}
	@Override
	public void setGeom(IGeomNode geom) {
		setGeom(geom.flatten().getLocalGeom());
	}
	/**
	 * Only FlowPathGeometry is accepted, and only its locations are taken; normals and size stay
	 * as stored. A topology event is then fired so connections can be re-evaluated.
	 */
	public void setGeom(IGeom geom) {
		if (!(geom instanceof FlowPathGeometry)) return;
		FlowPathGeometry fpg = (FlowPathGeometry) geom;
		set(FlowPath.START_LOCATION, fpg.locations.v1);
		set(FlowPath.END_LOCATION, fpg.locations.v2);
		markTopoDirty();
	}
	private void markTopoDirty() { changedEvt(EvdatorData.TOPOLOGY); }
	
	/**
	 * Built fresh on each call from the current normals, locations and size.
	 */
	public FlowPathGeometry getCustomGeom() {
		return new FlowPathGeometry(
			new Pair<>(get(FlowPath.START_NORMAL), get(FlowPath.END_NORMAL)),
			new Pair<>(get(FlowPath.START_LOCATION), get(FlowPath.END_LOCATION)),
			get(FlowPath.SIZE).getValue(SI.METER)
		);
	}
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getCustomGeom());
	}
	
	@Override
	public FlowPath clone() {
		FlowPath path = (FlowPath) super.clone();
		path.d_properties = d_properties.clone();
		path.d_transientProps = d_transientProps.clone();
		
		path.observe(path.getFlowElement());
		return path;
	}
	@Override
	public Object getRestoreObj() { return clone(); }
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof FlowPath)) return;
		FlowPath path = (FlowPath) obj;
		pauseUpdates();
		ignore(getFlowElement());
		PROP_TYPES.restoreFrom(this, d_properties, path.d_properties, d_transientProps, path.d_transientProps);
		observe(getFlowElement());
		markTopoDirty();
		changedEvt();
		resumeUpdates();
	}	
	@Override
	public String toString() {
		return getName();
	}
	/**
	 * Tags are recorded as weak links, and the registry adds links for properties flagged as
	 * dependents.
	 */
	public void takeDepSnapshot(DepList deps) {
		deps.add(DLink.WEAK, getTags());
		PROP_TYPES.takeDepSnapshot(this, d_properties, d_transientProps, deps);
	}
	@Override
	public void replaceDependency(EvdatorData md, Object old, Object replacement) {
		TagsUtil.replaceDependency(this, old, replacement);
		PROP_TYPES.replaceDependency(this, d_properties, d_transientProps, old, replacement);
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props0) {
		if (!(props0 instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
		IMerlinDispProps props = (IMerlinDispProps) props0;
		IGeomNode geom = getGeom();
		PropsBuilder pb = new PropsBuilder();
		pb.add(new IPrimProps.Face(getColor(), null, 0), 8);
		pb.add(new Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0), 12);
		pb.add(new IPrimProps.Face(getColor(), null, 0), 8);
		pb.add(new Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0), 12);
		IPrimProps edgeProps = props.getEdgeProps(this, IMerlinDispProps.SchematicType.BOUNDARY, null, 1);
		pb.add(new Edge(edgeProps.getColor(), edgeProps.getEdgeWidth(), DOTTED_STIPPLE, 0));
		if (props.get(FlowPathDispProps.OPTIONS).contains(FlowPathDispProps.Options.SHOW_AREA_CALCULATION)) {
			Pair<UnitDouble, IGeom> mi = getMultiplierInfo();
			if (!mi.v2.isEmpty(true) && !getName().equals("")) {
				List<IGeomNode> nodes = new ArrayList<>(2);
				nodes.add(geom);
				nodes.add(GeomNodeUtil.newNode(mi.v2));
				geom = GeomNodeUtil.newNode(nodes);
				int numEdges = mi.v2.getNumPrims(2);
				int numFaces = mi.v2.getNumPrims(1);
				assert (numEdges != 0) ^ (numFaces != 0); // either are edges XOR they're faces
				if (numEdges != 0) pb.add(new Edge(FlowPathDispProps.FLOW_AREA_COLOR, 5, IPrimProps.DEF_STIPPLE, 0), numEdges);
				if (numFaces != 0) pb.add(new IPrimProps.Face(FlowPathDispProps.FLOW_AREA_COLOR, null, 0), numFaces);
			}
		}
		return new DisplayGeom(geom, pb.finalizeProps());
	}
	
	@Override public boolean isVisible() { return get(VISIBILITY); }
	@Override public void setVisible(boolean visible) { set(VISIBILITY, visible); }
	
	/**
	 * Holds up to two rooms. A path with both ends in one room lists that room twice.
	 */
	@Override public Collection<? extends ISchematicObj> getConnections() {
		Collection<ISchematicObj> conns = new ArrayList<>(2);
		if (get(START_COMP) != null) conns.add(get(START_COMP));
		if (get(END_COMP) != null) conns.add(get(END_COMP));
		return conns;
	}
	/**
	 * Ignores the requested type. An end is open when its room is missing or when both ends share
	 * a room.
	 */
	@Override public boolean hasOpenSpots(Class<? extends ISchematicObj> type) {
		return (get(START_COMP) == null) || (get(END_COMP) == null) || get(START_COMP) == get(END_COMP);
	}
	/**
	 * If both ends are in the given room, both are cleared.
	 */
	@Override public void disconnectFrom(ISchematicObj conn) {
		if (conn == get(START_COMP)) clearConnection(Connection.START);
		if (conn == get(END_COMP)) clearConnection(Connection.END);
	}
	/**
	 * Only the room and wall are reset; location and normal stay, so updateTopo can find rooms
	 * from the old point.
	 */
	private void clearConnection(FlowPath.Connection conn) {
		pauseUpdates();
		set(conn.comp, null);
		set(conn.wall, (IWallComponent) conn.wall.defVal);
		resumeUpdates();
	}
	@Override public void connectTo(ISchematicObj conn) { }
	/** Uses plain object serialization, not EvdatorOIS. */
	@Override public void writeTopology(ObjectOutputStream oos) throws IOException {
		oos.writeObject(get(START_COMP));
		oos.writeObject(get(END_COMP));
	}
	/** Uses plain object serialization, not EvdatorOIS. */
	@Override public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		set(START_COMP, (ISchematicRoom) ois.readObject());
		set(END_COMP, (ISchematicRoom) ois.readObject());
	}
	/**
	 * Results are sorted nearest hit point first, which the single-ended branch of updateTopo
	 * relies on.
	 */
	private Collection<FindResult> findRooms(Connection cprops) {
		Point3d location = get(cprops.location);
		List<FindResult> isects = new ArrayList<>();
		GeomUtil.findRooms((EvdatorData) getDomain(), location, 1, () -> {}, isects::add);
		Collections.sort(isects, (i1, i2) -> Double.compare(i1.p.distanceSquared(location), i2.p.distanceSquared(location)));
		return isects;
	}
	/**
	 * Every start candidate is paired with every end candidate, and the minimum under the
	 * comparator is kept. Valid pairs rank first, then pairs in different rooms, then the higher
	 * normal score, which weights agreement with the old start normal twice. For example, dot
	 * products of 1 at the start and 0 at the end score 2, beating 0 and 1, which scores 1.
	 */
	@Override public boolean updateTopo() {
		pauseUpdates();
		BiConsumer<Connection, FindResult> updateTopo = (conn, found) -> {
			setLocation(conn, found.room, found.faceNormal, found.p, found.getWall().orElse(null));
		};
		Collection<FindResult> found1 = findRooms(Connection.START);
		Collection<FindResult> found2 = findRooms(Connection.END);
		// An end with no room nearby loses its room and wall but keeps its point.
		if (found1.isEmpty()) clearConnection(Connection.START);
		if (found2.isEmpty()) clearConnection(Connection.END);
		if (!found1.isEmpty() && !found2.isEmpty()) {
			// Different rooms always qualify. Within one room, both ends must be on walls or both
			// off walls, and must coincide within 1e-9 (on the same wall when on walls).
			BiPredicate<FindResult, FindResult> isValidConnection = (c1, c2) -> {
				if (c1.room != c2.room) return true;
				if (c1.getWall().isPresent() != c2.getWall().isPresent()) return false;
				if (c1.getWall().isEmpty())  return (c1.room == c2.room) && c1.p.epsilonEquals(c2.p, 1e-9);
				else                         return (c1.room != c2.room) || (c1.getWall().get().equals(c2.getWall().get()) && c1.p.epsilonEquals(c2.p, 1e-9));
			};
			// The old normals are read before any end is rewritten, so both scores compare against
			// the same reference.
			Vector3d prevNorm1 = get(START_NORMAL);
			Vector3d prevNorm2 = get(END_NORMAL);
			List<Pair<FindResult, FindResult>> pairs = new ArrayList<>();
			for (FindResult r1 : found1) for (FindResult r2 : found2) pairs.add(new Pair<>(r1, r2));
			Pair<FindResult, FindResult> best = pairs.stream().min((p1, p2) -> {
				boolean valid1 = isValidConnection.test(p1.v1, p1.v2);
				boolean valid2 = isValidConnection.test(p2.v1, p2.v2);
				if (valid1 != valid2) return valid1 ? -1 : 1;
				boolean diffRooms1 = p1.v1.room != p1.v2.room;
				boolean diffRooms2 = p2.v1.room != p2.v2.room;
				if (diffRooms1 != diffRooms2) return diffRooms1 ? -1 : 1;
				double normalScore1 = 2 * prevNorm1.dot(p1.v1.faceNormal) + prevNorm2.dot(p1.v2.faceNormal);
				double normalScore2 = 2 * prevNorm1.dot(p2.v1.faceNormal) + prevNorm2.dot(p2.v2.faceNormal);
				return -Double.compare(normalScore1, normalScore2);
			}).get();
			updateTopo.accept(Connection.START, best.v1);
			updateTopo.accept(Connection.END, best.v2);
		} else if (!found1.isEmpty())  { updateTopo.accept(Connection.START, found1.iterator().next());
		} else if (!found2.isEmpty())  { updateTopo.accept(Connection.END, found2.iterator().next());
		}
		changedEvt();
		resumeUpdates();
		return true;
	}
	@Override
	public void update(IObservable source, Object event) {
		// Events from anything other than the current element are ignored. Element events are
		// re-fired as FLOW_ELEMENT and COLOR changes, since the displayed color may come from the
		// element.
		if (!source.equals(get(FLOW_ELEMENT))) return;
		changedEvt(FLOW_ELEMENT, COLOR);
	}
	/**
	 * Matches by identity against the derived zones, checking START first. When both zones are the
	 * same room, as with INVALID_ZONES, START is returned.
	 */
	public Connection getConnection(ISchematicRoom zone) {
		Pair<ISchematicRoom, ISchematicRoom> zones = getZones();
		if (zones.v1 == zone) return Connection.START;
		else if (zones.v2 == zone) return Connection.END;
		else return null;
	}
	public Set<Tag> getTags() { return (Set<Tag>) d_properties.get(EvdatorData.TAGS); }
	public void setTags(Set<Tag> tags) { setToPropertySet(EvdatorData.TAGS, tags); }
	@Deprecated
	public Set<Tag> getLegacyTags() { return (Set<Tag>) d_properties.get(FlowPath.LEGACY_TAGS); }
	
	private static final Color CONNECTED_WALL_COLOR = new Color(116, 166, 158);
	/**
	 * Reports the wall each end is attached to in the given room with CONNECTED_WALL_COLOR. Ends
	 * without a wall, or in another room, report nothing.
	 */
	public void getRoomColors(ISchematicRoom room, BiConsumer<IComponent, Color> compColor) {
		Consumer<Connection> testConnection = conn -> {
			if (room == get(conn.comp)) {
				IWallComponent wall = get(conn.wall);
				if (wall != null) {
					compColor.accept(wall, CONNECTED_WALL_COLOR);
				}
			}
		};
		testConnection.accept(Connection.START);
		testConnection.accept(Connection.END);
	}
}
