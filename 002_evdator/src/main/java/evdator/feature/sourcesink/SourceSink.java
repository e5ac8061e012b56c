/*
 * Holds a source/sink point that sits on a zone room, with its state kept in two property sets
 * behind the static PROP_TYPES table: d_properties is serialized and d_transientProps is not. The
 * room link travels separately through writeTopology/readTopology and lives only in the transient
 * set; readObject moves any ROOM value it finds in the persisted set over to the transient one.
 * The object observes its current SourceSinkElement and re-fires that element's changes as ELEMENT
 * events. That observer link is set up again after deserialization, cloning and restoreFrom.
 * updateTopo snaps LOCATION, ROOM and ROOM_NORMAL to the room found under the point, and the
 * display geometry is a point whose single drag handle snaps within rooms.
 */
package evdator.feature.sourcesink;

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

import org.jscience.physics.units.Unit;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepList;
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
import melvotra.util.Nullable;
import melvotra.util.Pair;
import melvotra.util.PropertySet;
import melvotra.util.TypedProp;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.ahs.AHSPoint;
import evdator.feature.comps.IDirectDependent;
import evdator.feature.props.TypedPropSet;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.geom.GeomUtil;
import evdator.geom.PointEntityGeom;
import evdator.mv.tools.RoomSnapConstraint;

public class SourceSink extends NamedMerlinObj implements Serializable, ISchematicObj, IDirectDependent, ICyclicSurrogate, IObserver {
    private static final long serialVersionUID = 1L;

    /**
     * Registry of every typed property; get/set, restore, cyclic equality, dependency snapshots
     * and replacement all go through it, so a property only takes part in these if it is added
     * here.
     */
    public static final TypedPropSet<SourceSink> PROP_TYPES = new TypedPropSet<>();

    public static final TypedProp<String> NAME = PROP_TYPES.add(NamedMerlinObj.NAME, NamedMerlinObj::getName, NamedMerlinObj::setName);
    public static final TypedProp<Boolean> VISIBILITY = PROP_TYPES.add(EvdatorData.VISIBILITY, SourceSink::isVisible, SourceSink::setVisible);
    public static final TypedProp<Boolean> ENABLED = PROP_TYPES.add(EvdatorData.ENABLED, SourceSink::isEnabled, SourceSink::setEnabled);
    public static final TypedProp<Set<Tag>> TAGS = PROP_TYPES.add(EvdatorData.TAGS, SourceSink::getTags, SourceSink::setTags, TypedPropSet.Options.WEAK_DEPENDENT);

    /**
     * ROOM has no accessors and is marked transient, no-restore and weak dependent; it is carried
     * through writeTopology/readTopology, not through the persisted set.
     */
    public static final TypedProp<ISchematicRoom> ROOM = PROP_TYPES.add(
            new TypedProp<>("SourceSink.ROOM", ISchematicRoom.class),
            TypedPropSet.Options.NO_RESTORE, TypedPropSet.Options.TRANSIENT, TypedPropSet.Options.WEAK_DEPENDENT);

    /**
     * Defaults: the origin for LOCATION and +Z for ROOM_NORMAL; reset in SourceSinkBuilder and
     * disconnectFrom return to these.
     */
    public static final TypedProp<Point3d> LOCATION = PROP_TYPES.add("SourceSink.LOCATION", new Point3d(0,0,0));
    public static final TypedProp<Vector3d> ROOM_NORMAL = PROP_TYPES.add("SourceSink.ROOM_NORMAL", new Vector3d(0,0,1));

    /**
     * Default multiplier is a constant dimensionless schedule of 1.
     */
    public static final TypedProp<Schedule> MULTIPLIER = PROP_TYPES.add(
            new TypedProp<>("SourceSink.MULTIPLIER", Schedule.newConstant(new UnitDouble(1, Unit.ONE))));

    /**
     * ELEMENT is registered with getElement/setElement as accessors and as a strong dependent.
     */
    public static final TypedProp<SourceSinkElement> ELEMENT = PROP_TYPES.add(
            new TypedProp<>("SourceSink.ELEMENT", SourceSinkElement.class),
            SourceSink::getElement, SourceSink::setElement, TypedPropSet.Options.STRONG_DEPENDENT);

    /**
     * Serialized property values; ROOM is kept out of it.
     */
    private PropertySet d_properties;
    /**
     * Not serialized, so readObject must rebuild it before the object is used.
     */
    private transient PropertySet d_transientProps;



    public SourceSink(String name) {
        super(name);
        d_properties = new PropertySet();
        d_transientProps = new PropertySet();
    }

    /**
     * The transient set is null right after default deserialization, which is why it is recreated
     * first. The element observer is then registered again so element changes are forwarded after
     * loading.
     */
    private void readObject(java.io.ObjectInputStream is) throws ClassNotFoundException, IOException
    {
        is.defaultReadObject();

        //init transient props
        d_transientProps = new PropertySet();
        if (d_properties.isDefined(ROOM)) {
            d_transientProps.setIfNotDefault(ROOM, d_properties.get(ROOM));
            d_properties.remove(ROOM);
        }

        //restore observers
        observe(getElement());
    }

    //////////////////////////////////////////// Topology ////////////////////////////////////////////////

    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException {
        // Writes exactly one object, the room or null; readTopology reads back that single object
        // in the same order.
        oos.writeObject(get(ROOM));
    }

    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        set(ROOM, (ISchematicRoom) ois.readObject());
    }

    //////////////////////////////////////////// Restore /////////////////////////////////////////////////

    public SourceSink clone() {
        // Both property sets are replaced with their own clones so the copy does not share set
        // objects with this one; the copy also registers as an observer of the same element.
        SourceSink r = (SourceSink) super.clone();
        r.d_properties = d_properties.clone();
        r.d_transientProps = d_transientProps.clone();
        r.observe(getElement());
        return r;
    }

    @Override
    public Object getRestoreObj() {
        // The undo snapshot is a full clone, later handed back to restoreFrom.
        return this.clone();
    }

    @Override
    public void restoreFrom(Object obj) {
        // Arguments that are not SourceSink are ignored. Updates stay paused while name and
        // properties are copied, then TOPOLOGY and a general change are fired before resuming. The
        // observe call runs after the copy because the element may have changed.
        if (obj instanceof SourceSink other) {
            pauseUpdates();

            //basic props
            setName(other.getName());

            //nice maps
            PROP_TYPES.restoreFrom(this, d_properties, other.d_properties, d_transientProps, other.d_transientProps);

            //fixups
            observe(getElement());

            changedEvt(EvdatorData.TOPOLOGY);
            changedEvt();
            resumeUpdates();
        }
    }

    @Override
    public String toString() { return getName(); }

    //////////////////////////////////////////// CyclicEquals /////////////////////////////////////////////

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (comparable == this) {
            return true;
        }
        if (!(comparable != null && getClass().equals(comparable.getClass()))) {
            return false;
        }

        SourceSink other = (SourceSink) comparable;
        if (!getName().equals(other.getName())) {
            return false;
        }
        for (TypedProp<?> prop : PROP_TYPES.props()) {
            if (!theUtil.equal(get(prop), other.get(prop), comparedSet)) {
                return false;
            }
        }
        return true;
    }

    //////////////////////////////////////////// Tags ////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    public Set<Tag> getTags() {
        // Reads tags straight from the persisted set, cast from the untyped value.
        return (Set<Tag>) d_properties.get(EvdatorData.TAGS);
    }

    public void setTags(Set<Tag> tags) {
        // Uses the direct write that, per setToPropertySet's doc, triggers no callbacks.
        PROP_TYPES.compareAndSetDirect(this, d_properties, d_transientProps, EvdatorData.TAGS, tags);
    }

    //////////////////////////////////////////// IPropDriver ////////////////////////////////////////////////

    public Set<Object> getPropTypes(int context) {
        // The context argument is ignored; every registered key is reported.
        return PROP_TYPES.keys();
    }

    /** non-locking propDriver get */
    public <T> T get(TypedProp<T> prop)
    {
        // An empty Optional and a Nullable holding null both come back as null, so callers cannot
        // tell an absent value from a stored null.
        Optional<Nullable<T>> val = PROP_TYPES.getValue(this, d_properties, d_transientProps, prop);
        return val.map(tNullable -> tNullable.val).orElse(null);
    }

    /** non-locking propDriver set */
    public <T> void set(TypedProp<T> prop, T value)
    {
        PROP_TYPES.setValue(this, d_properties, d_transientProps, prop, value);
    }

    /**
     * Set a value to the generic property set w/o triggering any callbacks
     * @param prop property to set
     * @param value value to set it to
     * @return true if the backing data was changed
     */
    protected <T> boolean setToPropertySet(TypedProp<T> prop, T value) {
        return PROP_TYPES.compareAndSetDirect(this, d_properties, d_transientProps, prop, value);
    }

    //this is the CompData propdriver set
    @Override
    public <T> void setProperty(Object key, T value) {
        // Tags are handled first and go to setTags; any other key is resolved with getStrict, and
        // a null result means the key or value is not accepted, so the call does nothing.
        if (key.equals(EvdatorData.TAGS)) {
            @SuppressWarnings("unchecked")
            Set<Tag> tags = (Set<Tag>) value;
            setTags(tags);
            return;
        }

        TypedProp<T> prop = PROP_TYPES.getStrict(key, value);
        //if not a supported property, ignore
        if (prop == null) {
            return;
        }
        set(prop, value);
    }

    //this is the CompData propdriver get
    @Override
    public Object getProperty(Object key) {
        // Unknown keys return NOT_SUPPORTED, which keeps them apart from a supported property
        // whose value is null.
        TypedProp<?> prop = PROP_TYPES.get(key);
        if (prop == null) {
            return NOT_SUPPORTED;
        }
        return get(prop);
    }

    //////////////////////////////////////////// SourceSink Methods ////////////////////////////////////////////////

    public SourceSinkElement getElement() {
        // Reads the persisted set directly rather than going through PROP_TYPES.
        return d_properties.get(ELEMENT);
    }

    /**
     * Same-instance assignments return early. Otherwise the observer registration moves from the
     * old element to the new one before the value is stored, with updates paused around the write.
     */
    protected void setElement(SourceSinkElement newElement) {
        SourceSinkElement oldElement = get(ELEMENT);
        if (oldElement == newElement) return;

        ignore(oldElement);
        observe(newElement);
        pauseUpdates();
        setToPropertySet(SourceSink.ELEMENT, newElement);
        resumeUpdates();
    }

    /**
     * Null elements are skipped, so a sink without an element observes nothing.
     */
    private void observe(SourceSinkElement e) {
        if (e != null) {
            e.addObserver(this, false);
        }
    }

    private void ignore(SourceSinkElement e) {
        if (e != null) {
            e.deleteObserver(this);
        }
    }

    public boolean isEnabled() {
        return d_properties.get(ENABLED);
    }

    public void setEnabled(boolean enabled) {
        pauseUpdates();
        // Events fire only when the stored value actually changes; VISIBILITY is among them
        // because isVisible also depends on this flag.
        if (setToPropertySet(SourceSink.ENABLED, enabled)) {
            changedEvt(EvdatorData.VISIBILITY, EventChannel.EVT_GENERAL, EvdatorData.TOPOLOGY);
        }
        resumeUpdates();
    }

    /** returns internal and external visibility props */
    public boolean isVisible() {
        // Effective visibility needs both flags, e.g. VISIBILITY true but ENABLED false gives
        // false.
        return d_properties.get(VISIBILITY) && get(SourceSink.ENABLED);
    }

    public void setVisible(boolean visible) {
        // Writes the flag directly and fires no event of its own.
        setToPropertySet(SourceSink.VISIBILITY, visible);
    }

    //////////////////////////////////////////// ISchematicObj Methods ////////////////////////////////////////////////

    @Override
    public Collection<? extends ISchematicObj> getConnections() {
        // Reports at most one connection: the room, or an empty collection when there is none.
        return (get(ROOM) != null) ? Collections.singleton(get(ROOM)) : Collections.emptyList();
    }

    /**
     * Return if this object has open connections
     * of the given type
     */
    @Override
    public boolean hasOpenSpots(Class<? extends ISchematicObj> type)
    {
        // The type argument is ignored; a spot is open only while no room is set.
        return get(ROOM)==null;
    }

    @Override
    public void disconnectFrom(ISchematicObj conn) {
        // Only the current room, matched by identity, is dropped; ROOM is cleared first, then the
        // normal goes back to +Z before a single change event fires.
        if (conn == get(ROOM)) {
            set(ROOM, null);
            this.pauseUpdates(); //disable updateSet's changedEvt
            set(ROOM_NORMAL, GeomConstants.VEC3D_ZPOS);
            changedEvt();
            this.resumeUpdates();
        }
    }

    @Override
    public void connectTo(ISchematicObj conn) {
        //nothing
    }

    @Override
    public boolean updateTopo() {
        Point3d loc = get(LOCATION);
        // Probes a vertical segment from 1e-6 above to 1e-6 below LOCATION, limited by
        // getRoomFilter. On a hit the room, face normal and hit point are stored with updates
        // paused; on a miss nothing changes, and true is returned in both cases.
        GeomUtil.FindResult r = GeomUtil.findRoom((EvdatorData) getDomain(), new Point3d(loc.x, loc.y, loc.z+1e-6), new Point3d(loc.x, loc.y, loc.z-1e-6), 1, getRoomFilter());
        if (r != null) {
            pauseUpdates();
            set(ROOM, r.room);
            set(ROOM_NORMAL, r.faceNormal);
            set(LOCATION, r.p);
            resumeUpdates();
        }
        return true;
    }

    @Override
    public void update(IObservable source, Object event) {
        // Events from any object other than the current element are ignored; element events are
        // re-fired as an ELEMENT change.
        if (!source.equals(get(ELEMENT))) {
            return;
        }
        changedEvt(SourceSink.ELEMENT);
    }

    public static BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> getRoomFilter() {
        // Accepts only ZONE rooms, and within them any component that is not a wall component.
        return (room, comp) -> room.getType()== ISchematicRoom.Type.ZONE && !(comp instanceof ISchematicRoom.IWallComponent);
    }

    ///////////////////////////////////////// IMerlinGeomSrc Methods ////////////////////////////////////////////////////

    @Override
    public IGeomNode getGeom() {
        // A new node is built on each call from the current LOCATION.
        return GeomNodeUtil.newNode(getPointGeom());
    }

    @Override
    public void setGeom(IGeomNode geom)
    {
        // The node is flattened and its local geometry is passed to the IGeom overload.
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom)
    {
        // Only a PointEntityGeom moves the location, but TOPOLOGY fires for any geometry.
        if (geom instanceof PointEntityGeom pointGeom) {
            set(LOCATION, pointGeom.location);
        }
        this.changedEvt(EvdatorData.TOPOLOGY);
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        IGeomNode geom = getGeom();

        PropsBuilder pb = new PropsBuilder();
        // The face takes the element's COLOR and falls back to red when no element is set; edges
        // are always black and 2 wide.
        if (get(SourceSink.ELEMENT) instanceof SourceSinkElement) {
            SourceSinkElement elem = (SourceSinkElement) get(SourceSink.ELEMENT);
            pb.add(new IPrimProps.Face(elem.get(SourceSinkElement.COLOR), null, 0), 12);
        } else {
            pb.add(new IPrimProps.Face(Color.RED, null, 0), 12);
        }
        pb.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0), 18);
        return new DisplayGeom(geom, pb);
    }

    private SourceSinkGeom getPointGeom() {
        return new SourceSinkGeom((EvdatorData) getDomain(), get(SourceSink.LOCATION));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static class SourceSinkGeom extends PointEntityGeom {
        private static final long serialVersionUID = 1L;
        private final EvdatorData vd;

        public SourceSinkGeom(EvdatorData vd, Point3d loc) {
            super(loc, 0.6);
            this.vd = vd;
        }

        @Override
        public PointEntityGeom newPoint(Point3d loc) {
            // Copies keep this subclass and the same model data.
            return new SourceSinkGeom(vd, loc);
        }

        @Override
        public void generateManipHandles(Consumer<? super IHandle> handles) {
            // Exactly one drag handle is offered.
            handles.accept(new Handle());
        }

        public class Handle extends PointEntityGeom.Handle {

            public Handle() {
                super(SourceSinkGeom.this);
            }

            @Override
            public Pair<SnapMode, IIsectFilter> getPickFilter() {
                return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
            }

            @Override
            public ISnapConstraint getConstraint(Point3d handleLoc) {
                // handleLoc is unused; dragging is constrained to rooms of vd accepted by
                // AHSPoint.getRoomFilter.
                return new RoomSnapConstraint(vd, null, AHSPoint.getRoomFilter());
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void takeDepSnapshot(DepList deps) {
        // Tags are recorded as a weak link, then each registered property adds its own links
        // according to its options.
        deps.add(DLink.WEAK, getTags());
        PROP_TYPES.takeDepSnapshot(this, d_properties, d_transientProps, deps);
    }

    @Override
    public void replaceDependency(EvdatorData md, Object old, Object replacement) {
        // Tags are updated through TagsUtil first, then any registered property holding the old
        // object.
        TagsUtil.replaceDependency(this, old, replacement);
        PROP_TYPES.replaceDependency(this, d_properties, d_transientProps, old, replacement);
    }
}
