/*
 * Models a named point entity that sits on a zone room, is typed as supply or return, and
 * references a SimpleAHS. All state lives in two property sets read and written through the
 * PROP_TYPES registry: d_properties is serialized, while d_transientProps holds the ROOM link,
 * which is streamed separately by the topology methods. updateTopo looks for the zone room just
 * above and below LOCATION and snaps the location and normal to what it hits. Geometry edits move
 * LOCATION and raise a TOPOLOGY event. Multi-value changes are wrapped in
 * pauseUpdates/resumeUpdates so that observers receive their events together.
 */
package evdator.feature.ahs;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepList;
import melvotra.dependencies.IDirectDependent;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.ICyclicSurrogate;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.IPropertySet;
import melvotra.util.Nullable;
import melvotra.util.Pair;
import melvotra.util.PropertySet;
import melvotra.util.TypedProp;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.props.TypedPropSet;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.geom.GeomUtil;
import evdator.geom.PointEntityGeom;
import evdator.mv.tools.RoomSnapConstraint;

/**
 * Acts as a schematic object connected to at most one room, a geometry and display source, and a
 * dependency provider for its tags, its properties and its SimpleAHS.
 */
public class AHSPoint extends NamedMerlinObj implements Serializable, ISchematicObj, ICyclicSurrogate, IDirectDependent<EvdatorData>, IObserver {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each constant carries a localized short name and description; getDisplayGeom colours SUPPLY
	 * faces red and RETURN faces green.
	 */
	public static enum Types {
		SUPPLY(Intl.intl("Supply"), Intl.intl("Supply Zone Point")),
		RETURN(Intl.intl("Return"), Intl.intl("Return Zone Point"));
		
		public final String name;
		public final String desc;
		Types(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}
	
	
	/**
	 * Registry of every typed property; cyclicEquals, restore, dependency snapshots and the
	 * untyped get/set all iterate or look up through it. Entries given getter/setter references
	 * route through those accessors rather than plain storage.
	 */
	public static final TypedPropSet<AHSPoint> PROP_TYPES = new TypedPropSet<>();
	public static final TypedProp<String> NAME = PROP_TYPES.add(NamedMerlinObj.NAME, NamedMerlinObj::getName, NamedMerlinObj::setName);
	public static final TypedProp<Boolean> VISIBILITY = PROP_TYPES.add(EvdatorData.VISIBILITY, AHSPoint::isVisible, AHSPoint::setVisible);
	public static final TypedProp<Boolean> ENABLED = PROP_TYPES.add(EvdatorData.ENABLED, AHSPoint::isEnabled, AHSPoint::setEnabled);
	public static final TypedProp<Set<Tag>> TAGS = PROP_TYPES.add(EvdatorData.TAGS, AHSPoint::getTags, AHSPoint::setTags);
	
	public static final TypedProp<UnitDouble> SIZE = PROP_TYPES.add("AHS.SIZE", new UnitDouble(1.0, SI.METER));
	/**
	 * Flagged TRANSIENT, so it is kept in d_transientProps rather than the serialized set;
	 * writeTopology/readTopology carry it instead.
	 */
	public static final TypedProp<ISchematicRoom> ROOM = PROP_TYPES.add(new TypedProp<>("AHS.ROOM", ISchematicRoom.class), TypedPropSet.Options.NO_RESTORE, TypedPropSet.Options.TRANSIENT, TypedPropSet.Options.WEAK_DEPENDENT);
	public static final TypedProp<Point3d> LOCATION = PROP_TYPES.add("AHS.LOCATION", new Point3d(0,0,0));
	public static final TypedProp<Vector3d> ROOM_NORMAL = PROP_TYPES.add("AHS.ROOM_NORMAL", new Vector3d(0,0,1));
	
	public static final TypedProp<UnitDouble> DESIGN_FLOW_RATE = PROP_TYPES.add("AHS.DESIGN_FLOW_RATE", new UnitDouble(0.0, SI.KILOGRAM.divide(SI.SECOND)));
	public static final TypedProp<Types> TYPES = PROP_TYPES.add("AHS.TYPES", Types.SUPPLY);
	/**
	 * Registered as a strong dependent, and takeDepSnapshot also adds it explicitly as a STRONG
	 * link.
	 */
	public static final TypedProp<SimpleAHS> AHS = PROP_TYPES.add(new TypedProp<>("AHSPoint.AHS", SimpleAHS.class), AHSPoint::getAHS, AHSPoint::setAHS, TypedPropSet.Options.STRONG_DEPENDENT);
	
	
	private PropertySet d_properties = new PropertySet();
	/**
	 * Not serialized, so after deserialization it is null until readObject recreates it.
	 */
	private transient PropertySet d_transientProps = new PropertySet();
	
	public AHSPoint(String name) {
		super(name);
	}
	
	/**
	 * Field initializers are not rerun on deserialization, so the transient set must be rebuilt
	 * here before any property access. If the stream carries ROOM inside d_properties, it is moved
	 * to the transient set; setIfNotDefault stores it only when it differs from the default.
	 */
	private void readObject(java.io.ObjectInputStream is) throws ClassNotFoundException, IOException {
		//Hide the room prop from the core properties for the entity
		is.defaultReadObject();
		d_transientProps = new PropertySet();
		if (d_properties.isDefined(ROOM)) {
			d_transientProps.setIfNotDefault(ROOM, (ISchematicRoom)d_properties.get(ROOM));
			d_properties.remove(ROOM);
		}
	}
	
	@Override
	public void update(IObservable source, Object event) {
		// Only notifications from the currently referenced SimpleAHS are re-broadcast as an AHS
		// change; every other source is ignored.
		if (!source.equals(get(AHS))) return;
		changedEvt(AHS);
	}
	
	//==========================================================================
	//     Object overrides
	//==========================================================================
	
	@Override
	public AHSPoint clone() {
		AHSPoint ahs = (AHSPoint)super.clone();
		// Both property-set containers are cloned, so later set calls on the copy do not write
		// into the original's sets.
		ahs.d_properties = d_properties.clone();
		ahs.d_transientProps = d_transientProps.clone();
		return ahs;
	}
	
	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable == this) return true;
		if (comparable == null || !getClass().equals(comparable.getClass())) return false;
		
		AHSPoint ahs = (AHSPoint)comparable;
		// Compares the name first, then every registered property in turn, passing comparedSet
		// along so nested comparisons can track object pairs already visited.
		if (!getName().equals(ahs.getName())) return false;
		for (TypedProp<?> prop : PROP_TYPES.props()) {
			if (!theUtil.equal(get(prop), ahs.get(prop), comparedSet)) return false;
		}
		
		return true;
	}
	
	//==========================================================================
	//     Topology methods
	//==========================================================================
	
	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		//We write this out manually because ROOM is a transient property
		oos.writeObject(get(ROOM));
	}
	
	/**
	 * Must read exactly the single object writeTopology writes, in the same order, and goes
	 * through set so ROOM lands in the transient set.
	 */
	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		set(ROOM, (ISchematicRoom)ois.readObject());
	}
	
	//==========================================================================
	//     Restore methods
	//==========================================================================
	
	@Override
	public Object getRestoreObj() {
		// The restore snapshot is a clone, so restoreFrom can later copy both property sets back
		// from it.
		return clone();
	}
	
	@Override
	public void restoreFrom(Object obj) {
		// Objects of any other type are silently ignored.
		if (!(obj instanceof AHSPoint ahs)) return;
		
		// MUST hold change events until after updating entire entity to be valid
		pauseUpdates();
		
		setName(ahs.getName());
		
		// Copies both persistent and transient values from the snapshot; the two events below are
		// held by the pause and sent on resume.
		PROP_TYPES.restoreFrom(this, d_properties, ahs.d_properties, d_transientProps, ahs.d_transientProps);
		changedEvt(EvdatorData.TOPOLOGY);//Topology here means we have potentially changed what objects we point to
		changedEvt();
		
		//Retransmit held events including the above two
		resumeUpdates();
	}
	
	//==========================================================================
	//     Property methods
	//==========================================================================
	
	@Override
	public Set<Object> getPropTypes(int options) { return PROP_TYPES.keys(); }
	
	@Override
	public <T> Optional<Nullable<T>> getNullableProp(IPropertySet.Prop<T> prop) {
		// Keys that are not TypedProps yield an empty Optional (unsupported), which stays distinct
		// from a present Nullable holding null.
		if (prop instanceof TypedProp) return (Optional<Nullable<T>>)PROP_TYPES.getValue(this, d_properties, d_transientProps, (TypedProp)prop);
		return Optional.empty();
	}
	
	public <T> T get(TypedProp<T> prop) {
		Optional<Nullable<T>> val = PROP_TYPES.getValue(this, d_properties, d_transientProps, prop);
		// Returns null both for an unknown property and for a stored null, so callers cannot tell
		// the two apart.
		return val.isPresent() ? val.get().val : null;
	}
	
	public <T> void set(TypedProp<T> prop, T value) {
		PROP_TYPES.setValue(this, d_properties, d_transientProps, prop, value);
	}
	
	/**
	 * Returns whether the stored value actually changed, letting callers such as setEnabled fire
	 * events only on a real change.
	 */
	protected <T> boolean setToPropertySet(TypedProp<T> prop, T value) {
		return PROP_TYPES.compareAndSetDirect(this, d_properties, d_transientProps, prop, value);
	}
	
	public boolean isEnabled() { return (Boolean)d_properties.get(ENABLED); }

	public void setEnabled(boolean enabled) {
		pauseUpdates();
		// isVisible depends on ENABLED, so a change fires VISIBILITY, general and TOPOLOGY events,
		// batched by the surrounding pause.
		if (setToPropertySet(ENABLED, enabled)) changedEvt(EvdatorData.VISIBILITY, EventChannel.EVT_GENERAL, EvdatorData.TOPOLOGY);
		resumeUpdates();
	}
	
	public SimpleAHS getAHS() { return (SimpleAHS)d_properties.get(AHS); }
	public void setAHS(SimpleAHS ahs) {
		// Fires an AHS change even when the same system is set again.
		d_properties.set(AHS, ahs);
		changedEvt(AHS);
	}
	
	public Set<Tag> getTags() { return (Set<Tag>)d_properties.get(EvdatorData.TAGS); }
	public void setTags(Set<Tag> tags) {
		setToPropertySet(EvdatorData.TAGS, tags);
	}
	
	/** Indicates if the schematic object is not associated with a room. */
	public boolean getInvalid() { return get(ROOM) == null; }
	
	//==========================================================================
	//     Untyped property methods
	//==========================================================================
	
	@Override
	public <T> void setProperty(Object key, T value) {
		//Intercept calls that set tags through this interface
		if (key.equals(EvdatorData.TAGS)) { setTags((Set<Tag>)value); return; }
		
		//Strict to respect the supplied type
		TypedProp<T> prop = PROP_TYPES.getStrict(key, value);
		// getStrict yields null when the key is unknown or the value's type does not match, and
		// such a set is dropped without notice.
		if (prop == null) return;
		set(prop, value);
	}
	
	@Override
	public Object getProperty(Object key) {
		TypedProp<?> prop = PROP_TYPES.get(key);
		// Returns the NOT_SUPPORTED sentinel rather than null, so unknown keys differ from
		// properties whose value is null.
		if (prop == null) return NOT_SUPPORTED;
		return get(prop);
	}
	
	//==========================================================================
	//     ISchematicObj
	//==========================================================================
	
	@Override
	public boolean isVisible() { return (Boolean)d_properties.get(VISIBILITY) && get(ENABLED); }
	
	@Override
	public void setVisible(boolean visible) { setToPropertySet(VISIBILITY, visible); }
	
	@Override
	public Collection<? extends ISchematicObj> getConnections() {
		// Yields at most one connection: the room, when one is set.
		return get(ROOM) != null ? Collections.singleton(get(ROOM)) : Collections.emptyList();
	}
	
	/**
	 * The requested type is ignored; a spot is open exactly when no room is attached.
	 */
	@Override
	public boolean hasOpenSpots(Class<? extends ISchematicObj> type) { return get(ROOM) == null; }
	
	@Override
	public void disconnectFrom(ISchematicObj conn) {
		// Identity comparison: only the currently attached room disconnects, and the normal then
		// goes back to +Z.
		if (conn == get(ROOM)) {
			set(ROOM, null);
			pauseUpdates();
			set(ROOM_NORMAL, GeomConstants.VEC3D_ZPOS);
			changedEvt();
			resumeUpdates();
		}
	}
	
	/**
	 * Does nothing; the room link is only established by setting ROOM, as updateTopo and the
	 * builder do.
	 */
	@Override
	public void connectTo(ISchematicObj conn) {}
	
	@Override
	public boolean updateTopo() {
		Point3d location = get(LOCATION);
		// Probes a tiny vertical segment through the point; for location (2,3,0) it runs from
		// (2,3,1e-6) to (2,3,-1e-6), restricted by getRoomFilter.
		GeomUtil.FindResult room = GeomUtil.findRoom((EvdatorData)getDomain(),
				new Point3d(location.x, location.y, location.z + 1.0e-6),
				new Point3d(location.x, location.y, location.z - 1.0e-6),
				1,
				getRoomFilter());
		
		// When no room is found, the existing ROOM, normal and location are left untouched; the
		// method returns true in both cases.
		if (room != null) {
			//Pause on this as we're setting multiple values
			pauseUpdates();
			set(ROOM, room.room);
			set(ROOM_NORMAL, room.faceNormal);
			set(LOCATION, room.p);
			resumeUpdates();
		}
		
		return true;
	}
	
	public static BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> getRoomFilter() {
		// Accepts only components of ZONE rooms that are not wall components. The same filter
		// drives the drag handle's snap constraint, so dragging and updateTopo agree on valid
		// surfaces.
		return (room,comp) -> room.getType() == ISchematicRoom.Type.ZONE && !(comp instanceof ISchematicRoom.IWallComponent);
	}
	
	public static boolean requiresLocation(IPropertySet props) {
		// Both declared types need a location, so only values outside SUPPLY and RETURN return
		// false.
		switch ((Types)props.get(AHSPoint.TYPES)) {
		case SUPPLY:
		case RETURN:
			return true;
		default:
			return false;
		}
	}
	
	//==========================================================================
	//     IGeom Methods
	//==========================================================================
	
	@Override
	public IGeomNode getGeom() { return GeomNodeUtil.newNode(getPointGeom()); }
	
	/**
	 * Builds a fresh geometry from the current LOCATION on each call; nothing is cached.
	 */
	private AHSPointGeom getPointGeom() { return new AHSPointGeom((EvdatorData)getDomain(), get(LOCATION)); }
	
	/**
	 * Keeps the domain so that newPoint copies and drag handles can build a RoomSnapConstraint
	 * against it.
	 */
	private static class AHSPointGeom extends PointEntityGeom {
		private static final long serialVersionUID = 1L;
		
		private final EvdatorData vd;
		
		public AHSPointGeom(EvdatorData vd, Point3d loc) {
			// The 0.6 is passed to PointEntityGeom together with the location.
			super(loc, 0.6);
			this.vd = vd;
		}
		
		@Override
		public AHSPointGeom newPoint(Point3d loc) { return new AHSPointGeom(vd, loc); }
		
		@Override
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			//A single handle that moves the point
			handles.accept(new Handle());
		}
		
		public class Handle extends PointEntityGeom.Handle {
			/**
			 * Binds the handle to the enclosing geometry instance.
			 */
			public Handle() { super(AHSPointGeom.this); }
			
			@Override
			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				// Picks in two filtered passes with the default intersection filter.
				return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
			}
			
			@Override
			public ISnapConstraint getConstraint(Point3d handleLoc) {
				// Constrains dragging to the same zone-room, non-wall components that updateTopo
				// accepts.
				return new RoomSnapConstraint(vd, null, AHSPoint.getRoomFilter());
			}
		}
	}
	
	/**
	 * Flattens the node and hands its local geometry to the IGeom overload.
	 */
	@Override
	public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
	
	public void setGeom(IGeom geom) {
		// Only point geometries move the point, but a TOPOLOGY event is raised either way.
		if (geom instanceof PointEntityGeom p) set(LOCATION, p.location);
		
		markTopoDirty();
	}
	
	private void markTopoDirty() { changedEvt(EvdatorData.TOPOLOGY); }
	
	//==========================================================================
	//     IDisplayable Methods
	//==========================================================================
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// The props argument is not consulted; styling depends only on the point's type.
		IGeomNode geom = getGeom();//Fetch the new geom
		
		//Create the new props
		PropsBuilder gprops = new PropsBuilder();
		switch (get(AHSPoint.TYPES)) {
		case SUPPLY:
			gprops.add(new IPrimProps.Face(Color.RED, null, 0), 12);
			break;
		case RETURN:
			gprops.add(new IPrimProps.Face(Color.GREEN, null, 0), 12);
			break;
		}
		// The black 2.0-wide stippled edge is added for every type.
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0), 18);
		
		return new DisplayGeom(geom, gprops);
	}
	
	//==========================================================================
	//     Dependency Providing Methods
	//==========================================================================
	
	public void takeDepSnapshot(DepList deps) {
		// Tags are weak links and the SimpleAHS is a strong link; the per-property snapshot in
		// between covers the registered properties.
		deps.add(DLink.WEAK, getTags());
		PROP_TYPES.takeDepSnapshot(this, d_properties, d_transientProps, deps);
		deps.add(DLink.STRONG, getProperty(AHS));
	}
	
	@Override
	public void replaceDependency(EvdatorData md, Object old, Object replacement) {
		// Tag references are swapped first, then any matching registered property values.
		TagsUtil.replaceDependency(this, old, replacement);
		PROP_TYPES.replaceDependency(this, d_properties, d_transientProps, old, replacement);
	}
}
