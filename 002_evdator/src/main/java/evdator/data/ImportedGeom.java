/*
 * Holds one piece of imported CAD geometry with its display properties, a BIM type and a typed
 * property bag. It exposes them through typed get/set and through the generic
 * getProperty/setProperty keyed by the PROP_* constants. The BIM type lives in its own field, and
 * PROP_BIM_TYPE is routed to it rather than to the bag. getImportedTypeFromBIMType derives a
 * suggested ImportType from the BIM type and the covering or transport properties, while
 * getImportedType only reads what was stored. Snapshots come from clone, which copies the property
 * bag, and restoreFrom copies a snapshot's fields back.
 */
package evdator.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import javax.vecmath.Vector3d;

import melvotra.cad.bim.BIMCoveringType;
import melvotra.cad.bim.BIMTransportType;
import melvotra.cad.bim.BIMType;
import melvotra.dependencies.DepList;
import melvotra.dependencies.IDirectDependent;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Sets;

import evdator.geom.GeomUtil;
import evdator.geom.IMerlinGeomSrc;

public class ImportedGeom extends NamedMerlinObj implements IMerlinGeomSrc, ICompElement, IRestorable, IDirectDependent<EvdatorData> {
    static final long serialVersionUID = 1L;

    @Deprecated
    private static final int OPT_EXCLUDE_FROM_ROOM_EXTRACTION = 1 << 0;

    /**
     * Generic key for the whole d_options bit field, read and written as an Integer.
     */
    public static final Object PROP_OPTIONS = "OPTIONS";

    public static final Object PROP_MATERIAL = EvdatorData.MATERIAL;
    public static final Object PROP_DISPLAY_PROPS = "DISPLAY_PROPS";
    public static final Object PROP_GEOM = "GEOM";

    /**
     * The second argument is the key's default value. get and set intercept this key, so it is
     * never stored in d_props.
     */
    public static final IPropertySet.Prop<BIMType> PROP_BIM_TYPE = new IPropertySet.Prop<>("BIM_TYPE", BIMType.UNKNOWN);
    public static final IPropertySet.Prop<String> PROP_OBJECT_TYPE = new IPropertySet.Prop<>("OBJECT_TYPE", "");
    /**
     * Its default is OBSTRUCTION, not the value from getImportedTypeFromBIMType. getImportedType
     * reads only this property, so a derived type must be stored explicitly through
     * setImportedType.
     */
    public static final IPropertySet.Prop<ImportType> PROP_IMPORTED_TYPE = new IPropertySet.Prop<>("IMPORTED_TYPE", ImportType.OBSTRUCTION);
    public static final IPropertySet.Prop<UnitDouble> PROP_DOOR_WIDTH = new IPropertySet.Prop<>("DOOR_WIDTH", null);
    public static final IPropertySet.Prop<UnitDouble> PROP_DOOR_HEIGHT = new IPropertySet.Prop<>("DOOR_HEIGHT", null);
    public static final IPropertySet.Prop<IGeomNode> PROP_DOOR_VOID = new IPropertySet.Prop<>("DOOR_VOID", null);
    public static final IPropertySet.Prop<Vector3d> PROP_DOOR_DIR = new IPropertySet.Prop<>("DOOR_DIR", null);
    public static final IPropertySet.Prop<Boolean> PROP_DOOR_IS_ACCESSIBLE = new IPropertySet.Prop<>("DOOR_IS_ACCESSIBLE", null);
    public static final IPropertySet.Prop<UnitDouble> PROP_DOOR_FLOWRATE = new IPropertySet.Prop<>("DOOR_FLOWRATE", null);
    public static final IPropertySet.Prop<BIMCoveringType> PROP_COVERING_TYPE = new IPropertySet.Prop<>("PROP_COVERING_TYPE", BIMCoveringType.UNKNOWN);
    public static final IPropertySet.Prop<BIMTransportType> PROP_TRANSPORT_TYPE = new IPropertySet.Prop<>("PROP_TRANSPORT_TYPE", BIMTransportType.UNKNOWN);
    public static final IPropertySet.Prop<Integer> PROP_SPACE_OCCUPANCY_NUMBER = new IPropertySet.Prop<>("SPACE_OCCUPANCY_NUMBER", null);
    public static final IPropertySet.Prop<UnitDouble> PROP_SPACE_AREA_PER_OCCUPANT = new IPropertySet.Prop<>("SPACE_AREA_PER_OCCUPANT", null);
    public static final IPropertySet.Prop<Integer> PROP_SPACE_OCCUPANCY_NUMBER_PEAK = new IPropertySet.Prop<>("SPACE_OCCUPANCY_NUMBER_PEAK", null);
    public static final IPropertySet.Prop<String> PROP_BUILDING_PRE_EVACUATION_TIME = new IPropertySet.Prop<>("BUILDING_PRE_EVACUATION_TIME", null);
    public static final IPropertySet.Prop<String> PROP_BUILDING_OCC_PROFILES_LIST = new IPropertySet.Prop<>("BUILDING_OCC_PROFILES_LIST", null);

    /**
     * One shared static set is returned by getPropTypes for every options value, so all instances
     * see the same object.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
            EvdatorData.VISIBILITY, NamedMerlinObj.NAME,
            PROP_OPTIONS, PROP_MATERIAL,

            PROP_GEOM, PROP_BIM_TYPE, PROP_OBJECT_TYPE, PROP_IMPORTED_TYPE,
            PROP_DOOR_WIDTH, PROP_DOOR_HEIGHT, PROP_DOOR_VOID, PROP_DOOR_IS_ACCESSIBLE, PROP_DOOR_FLOWRATE, PROP_COVERING_TYPE, PROP_TRANSPORT_TYPE,
            PROP_SPACE_OCCUPANCY_NUMBER, PROP_SPACE_AREA_PER_OCCUPANT, PROP_SPACE_OCCUPANCY_NUMBER_PEAK,
            PROP_BUILDING_PRE_EVACUATION_TIME, PROP_BUILDING_OCC_PROFILES_LIST,

            EvdatorData.COLOR, EvdatorData.OPACITY
    );

    /**
     * Typed as Object, but getGeom and getDisplayGeom cast it to IGeomNode, so it may only hold an
     * IGeomNode or null.
     */
    private Object d_geom;
    private IPropsSrc d_propsSrc;
    @Deprecated
    private Object d_uv;
    private int d_options;
    private boolean d_visible;
    /**
     * Kept outside d_props. readObject resets it to UNKNOWN when the stream leaves it null.
     */
    private BIMType d_bimType;
    private PropertySet d_props;

    public ImportedGeom(final String name) {
        // Starts from the node and props of DisplayGeom.EMPTY.
        this(name,DisplayGeom.EMPTY);
    }

    public ImportedGeom(final String name, final DisplayGeom dg) {
        this(name,dg.node,dg.props);
    }

    /**
     * The imported type is not set here, so getImportedType yields the key's declared default
     * until setImportedType is called.
     */
    public ImportedGeom(final String name, final IGeomNode geom, final IPropsSrc propsSrc) {
        super(name);
        d_geom=geom;
        d_propsSrc=propsSrc;
        d_visible=true;
        d_options=0;
        d_bimType=BIMType.UNKNOWN;
        d_props=new PropertySet();
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // This must run first: it fills the serialized fields, and fields absent from the stream
        // stay null for the checks below.
        in.defaultReadObject();
        // older serialized data may lack these fields
        if (d_bimType==null) d_bimType=BIMType.UNKNOWN;
        if (d_props==null) d_props=new PropertySet();
    }

    /**
     * For example, a Covering whose PROP_COVERING_TYPE is FLOORING maps to FLOOR and any other
     * covering to OBSTRUCTION. A TransportElement maps to ESCALATOR or MOVING_WALKWAY by its
     * transport type, otherwise to OBSTRUCTION.
     */
    public ImportType getImportedTypeFromBIMType() {
        switch (d_bimType) {
            case Ramp:
            case RampFlight:
                return ImportType.RAMP;
            case Slab:
                return ImportType.FLOOR;
            case Covering:
                return get(PROP_COVERING_TYPE)==BIMCoveringType.FLOORING ? ImportType.FLOOR : ImportType.OBSTRUCTION;
            case Stair:
            case StairFlight:
                return ImportType.STAIR;
            case Door:
                return ImportType.DOOR;
            case TransportElement:
                switch (get(PROP_TRANSPORT_TYPE)) {
                    case ESCALATOR: return ImportType.ESCALATOR;
                    case MOVINGWALKWAY: return ImportType.MOVING_WALKWAY;
                    default: return ImportType.OBSTRUCTION;
                }
            case Space:
                // This compares node identity with EMPTY's node, so a Space that still has the
                // empty geometry is ignored rather than turned into a room.
                return getDisplayGeom().node==DisplayGeom.EMPTY.node ? ImportType.IGNORED : ImportType.ROOM;
            case Building:
                return ImportType.BUILDING;
            default:
                // Any other type becomes an obstruction when Element or UNKNOWN is an ancestor of
                // it according to isAncestorOf; everything else is ignored.
                return (isA(BIMType.Element) || isA(BIMType.UNKNOWN)) ? ImportType.OBSTRUCTION : ImportType.IGNORED;
        }
    }

    public void setBIMType(final BIMType type) {
        // The identity check skips changedEvt when the type repeats; the event carries no property
        // key.
        if (d_bimType==type) return;
        d_bimType=type;
        changedEvt();
    }

    public BIMType getBIMType() {
        return d_bimType;
    }

    public ImportType getImportedType() {
        return get(PROP_IMPORTED_TYPE);
    }

    public void setImportedType(final ImportType type) {
        set(PROP_IMPORTED_TYPE, type);
    }

    public <T> void set(final IPropertySet.Prop<T> prop, final T val) {
        // Only PROP_BIM_TYPE is diverted, to d_bimType. Every other key is written to d_props and
        // fires changedEvt with that key, even when the value is unchanged.
        if (prop==PROP_BIM_TYPE) {
            setBIMType((BIMType)val);
            return;
        }
        d_props.set(prop, val);
        changedEvt(prop);
    }

    public <T> T get(final IPropertySet.Prop<T> prop) {
        // This is an unchecked cast matching set, since the BIM type never reaches d_props.
        if (prop==PROP_BIM_TYPE) return (T)getBIMType();
        return d_props.get(prop);
    }

    /** @return <b>true</b> if this entity is of a given type or possibly if it is a subset of that type */
    public boolean isA(final BIMType type) {
        // Direction matters here: the argument is tested as the ancestor and the stored type as
        // its descendant.
        return type.isAncestorOf(getBIMType());
    }

    /** @return <b>true</b> if this entity was imported as the given import type */
    public boolean isA(final ImportType type) {
        return getImportedType()==type;
    }

    /**
     * @return true iff this object was imported as {@link ImportType#IGNORED}
     */
    public boolean isIgnoredInModelGeneration() {
        return getImportedType()==ImportType.IGNORED;
    }

    public void setOptions(final boolean state, final int options) {
        // Example: with d_options 0b01, setOptions(true,0b10) gives 0b11, and
        // setOptions(false,0b01) gives 0b00.
        final int newOpts=state ? d_options|options : d_options&~options;
        if (newOpts==d_options) return;
        d_options=newOpts;
        changedEvt();
    }
    public boolean getOptions(final int options) {
        // This is true only if every requested bit is set. With d_options 0b01, getOptions(0b11)
        // is false, and getOptions(0) is always true.
        return (d_options&options)==options;
    }


    @Override public ImportedGeom clone() {
        final ImportedGeom clone=(ImportedGeom)super.clone();
        // super.clone copies fields shallowly, so the property bag is copied to keep clone and
        // original from sharing it; the geometry and propsSrc references remain shared.
        clone.d_props=d_props.clone();
        return clone;
    }

    @Override
    public void restoreFrom(final Object obj) {
        // Any argument that is not an ImportedGeom, including null, leaves this object unchanged.
        if (!(obj instanceof ImportedGeom ig)) return;
        // The rename goes through setName while the other fields are assigned directly, bypassing
        // the change calls in their setters; the pause and resume calls bracket the whole copy.
        pauseUpdates();
            setName(ig.getName());
            d_geom=ig.d_geom;
            d_propsSrc=ig.d_propsSrc;
            d_visible=ig.d_visible;
            d_bimType=ig.d_bimType;
            // The bag is copied again so the same snapshot can be restored more than once without
            // later edits leaking into it.
            d_props=ig.d_props.clone();
        resumeUpdates();
    }

    @Override
    public Object getRestoreObj() { return clone(); }

    @Override public DisplayGeom getDisplayGeom(final IDisplayProps props) {
        // The props argument is unused. A new DisplayGeom wraps the current node and propsSrc on
        // each call.
        return new DisplayGeom((IGeomNode)d_geom,d_propsSrc);
    }

    public DisplayGeom getDisplayGeom() {
        // Passing null is fine because the overload ignores its argument.
        return getDisplayGeom(null);
    }

    public void setDisplayGeom(final DisplayGeom dg) {
        // The pause and resume calls bracket the two setters so the node and props change as one
        // update.
        pauseUpdates();
            setGeom(dg.node);
            setDisplayProps(dg.props);
        resumeUpdates();
    }

    @Override public DisplayGeom getPickGeom(final IDisplayProps dispProps, final Runnable validateProgress) {
        // dispProps must be non-null because isWireframe is called on it; the wireframe flag
        // selects which pickable form getPickable builds.
        final IGeomNode pickable=getGeom().getPickable(validateProgress,dispProps.isWireframe(this));
        return new DisplayGeom(pickable,d_propsSrc);
    }

    @Override public IGeomNode getGeom() {
        return (IGeomNode)d_geom;
    }

    @Override public void setGeom(final IGeomNode geom) {
        // An identity check, so an equal but distinct node still counts as a change.
        if (d_geom==geom) return;
        d_geom=geom;
    changedEvt();
    }

    public void setDisplayProps(final IPropsSrc props) {
        if (d_propsSrc==props) return;
        d_propsSrc=props;
        changedEvt();
    }

    public IPropsSrc getDisplayProps() {
        return d_propsSrc;
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public void setVisible(final boolean visible) {
        // Unlike setGeom, this always fires, and it fires with the VISIBILITY key even when the
        // flag is unchanged.
        d_visible=visible;
        changedEvt(EvdatorData.VISIBILITY);
    }

    @Override public Set<Object> getPropTypes(final int options) {
        return PROP_TYPES;
    }

    @Override public Object getProperty(final Object property) {
        // The checks run in order: explicit keys first, then GeomUtil's CAD keys, then typed Prop
        // keys through get. A Prop that is also in CAD_GEOM_PROPS is therefore answered by
        // GeomUtil, and unknown keys return NOT_SUPPORTED.
        if (property==EvdatorData.VISIBILITY) return isVisible();
        else if (property==NamedMerlinObj.NAME) return getName();
        else if (property==PROP_OPTIONS) return d_options;
        else if (property==PROP_DISPLAY_PROPS) return getDisplayProps();
        else if (property==PROP_GEOM) return getGeom();
        else if (GeomUtil.CAD_GEOM_PROPS.contains(property)) return GeomUtil.getCadGeomProp(getGeom(),d_propsSrc,property);
        else if (property instanceof IPropertySet.Prop<?> prop) return get(prop);
    return NOT_SUPPORTED;
    }

    @Override public <T> void setProperty(final Object property, final T value) {
        // A wrong value type fails with ClassCastException, and unknown keys are ignored without
        // notice.
        if (property==EvdatorData.VISIBILITY) setVisible((Boolean)value);
        else if (property==NamedMerlinObj.NAME) setName((String)value);
        else if (property==PROP_OPTIONS) {
            // This replaces the whole bit field, unlike setOptions, which sets or clears only
            // selected bits.
            final int options=(Integer)value;
            if (options==d_options) return;
            d_options=options;
            changedEvt();
        }
        else if (property==PROP_DISPLAY_PROPS) setDisplayProps((IPropsSrc)value);
        else if (property==PROP_GEOM) setGeom((IGeomNode)value);
        else if (GeomUtil.CAD_GEOM_PROPS.contains(property)) {
            // GeomUtil returns a new node and props pair, which is applied in one bracketed
            // update.
            final DisplayGeom dg=GeomUtil.setCadGeomProp(getGeom(),d_propsSrc,property,value);
            assert dg!=null;
            setDisplayGeom(dg);
        } else if (property instanceof IPropertySet.Prop<?>) set((IPropertySet.Prop<T>)property, value);
    }

    public void takeDepSnapshot(final DepList deps) {
        // Records dependencies of the current geometry and display props.
        GeomUtil.takeDepSnapshotCadGeom(deps,getGeom(),d_propsSrc);
    }

    @Override public void replaceDependency(final EvdatorData md, final Object old, final Object replacement) {
        final DisplayGeom dg=GeomUtil.replaceDependency(md,old,replacement,getGeom(),d_propsSrc);
        // A null result means nothing referenced old, so the geometry is left as it is.
        if (dg!=null) setDisplayGeom(dg);
    }
}
