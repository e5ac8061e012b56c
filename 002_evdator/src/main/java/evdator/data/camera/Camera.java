package evdator.data.camera;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepList;
import melvotra.dependencies.IDirectDependent;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Sets;
import melvotra.util.theUtil;

import evdator.data.ICompElement;
import evdator.data.IRestorable;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;

/**
 * <p>
 * A camera view.
 * </p>
 * <p>
 * Legacy properties (converted to PROP_CAMDATA on load):
<pre>
PROP_TYPE    Type      Perspective or Orthographic
PROP_LOC     Point3d   Location of the "eye" in model space
PROP_REF     Point3d   Location of the "focal point" in model space
PROP_UP      Vector3d  Up direction
PROP_CLIP    double[2] {near,far} clipping distance. Infinity is valid.
PROP_ZOOM    Double    Zoom
PROP_ZOOM_LOC Point2d  Screen location that zoom is centered on
PROP_FOV     Double    Perspective projection only: field of view in radians
</pre>
 * </p>
 * @see CameraRecord
 * @see CameraTour
 */
public class Camera
    extends NamedMerlinObj
    implements IPropertySet, ICameraObj, IRestorable, IMerlinGeomSrc, IViewObj, IDirectDependent<EvdatorData>
{
    static final long serialVersionUID = 1L;

    /** Valid types in PROP_TYPE */
    public enum Type {
        ORTHO,
        PERSPECTIVE
    }
    
    /** @deprecated Use PROP_CAMDATA because it includes all data. */
    @Deprecated
    public static final IPropertySet.Prop<Type> PROP_TYPE = new Prop<>(1, Type.PERSPECTIVE);
    /** @deprecated Use PROP_CAMDATA because it includes all data. */
    @Deprecated
    public static final IPropertySet.Prop<Point3d> PROP_LOC = new Prop<>(2, new Point3d(0.,0.,1.));
    /** @deprecated Use PROP_CAMDATA because it includes all data. */
    @Deprecated
    public static final IPropertySet.Prop<Point3d> PROP_REF = new Prop<>(3, new Point3d(0.,0.,0.));
    /** @deprecated Use PROP_CAMDATA because it includes all data. */
    @Deprecated
    public static final IPropertySet.Prop<Vector3d> PROP_UP = new Prop<>(4, new Vector3d(0.,1.,0.));
    /**
     * @deprecated Use PROP_CAMDATA because it includes all data.
     * (near,far) clipping distance. Infinity acceptable.
     */
    @Deprecated
    public static final IPropertySet.Prop<double[]> PROP_CLIP = new Prop<>(5, new double[]{0.1, Double.POSITIVE_INFINITY});
    /** @deprecated Use PROP_CAMDATA because it includes all data. */
    @Deprecated
    public static final IPropertySet.Prop<Double> PROP_ZOOM = new Prop<>(6, 1.);
    /** @deprecated Use PROP_CAMDATA because it includes all data. */
    @Deprecated
    public static final IPropertySet.Prop<Point2d> PROP_ZOOM_LOC = new Prop<>(7, new Point2d(0.,0.));
    /** @deprecated Use PROP_CAMDATA because it includes all data. Field of View for perspective projection */
    @Deprecated
    public static final IPropertySet.Prop<Double> PROP_FOV = new Prop<>(8, UnitDouble.convert(65., NonSI.DEGREE_ANGLE, Geometry.ANGLE_UNIT));
        
    /** Set to emphasize security information */
    public static final IPropertySet.Prop<Boolean> PROP_SECURITY = new Prop<>(9, false);
    
    /** Set for pan info (per PTZ) */
    public static final IPropertySet.Prop<PTZSpec> PROP_PAN_INFO = new Prop<>(10, new PTZSpec(
        Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.PI*0.25));
    /** Set for tilt info (per PTZ) */
    public static final IPropertySet.Prop<PTZSpec> PROP_TILT_INFO = new Prop<>(11, new PTZSpec(
        -Math.PI*0.5, 0., Math.PI*0.25));
    /** Set for zoom info (per PTZ) */
    public static final IPropertySet.Prop<PTZSpec> PROP_ZOOM_INFO = new Prop<>(12, new PTZSpec(1., Double.POSITIVE_INFINITY, 2.));
    /** The set orientation of the camera in PTZ mode (usually 0,90,180,270) */
    public static final IPropertySet.Prop<Vector3d> PROP_PTZ_ORIENT = new Prop<>(13, GeomConstants.VEC3D_ZPOS);
    
    /** Camera data. */
    public static final IPropertySet.Prop<CameraRecord> PROP_CAMDATA = new Prop<>(14, new CameraRecord(
        new Point3d(0.,0.,1.), new Point3d(0.,0.,0.), new Vector3d(0.,1.,0.),
        1., new Point2d(0.,0.), 0.1, Double.POSITIVE_INFINITY, new PerspectiveCamera.FrustumRecord(Math.toRadians(65.))
    ));
    
    /** Camera props stored in the local property set, including tags. */
    public static final Set<IPropertySet.Prop<?>> LOCAL_PROPS = Sets.fromArrayLHS(new IPropertySet.Prop[]{
        PROP_CAMDATA, PROP_SECURITY, PROP_PAN_INFO, PROP_TILT_INFO, PROP_ZOOM_INFO, PROP_PTZ_ORIENT, EvdatorData.TAGS
    });
    
    /** All camera props, for getPropTypes, *including* tags, name, and visibility */
    public static final Set<Object> ALL_PROPS = Sets.appendLHS(
        LOCAL_PROPS, new Object[]{NAME, EvdatorData.VISIBILITY}
    );
    
    private PropertySet d_props = new PropertySet();
    private boolean d_visible = true;

    public Camera(String name) {
        super(name);
        initDefaults();
    }
    
    /**
     * Fills each LOCAL_PROPS entry that is not yet defined with its default. It writes to d_props
     * directly, so no change events fire. Entries that are already defined are never overwritten.
     */
    private void initDefaults() {
        for (IPropertySet.Prop prop : LOCAL_PROPS) {
            if (!d_props.isDefined(prop)) {
                d_props.set(prop, prop.defVal);
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        // Legacy PTZ props were stored as double[] ranges; convert to PTZSpec
        Map<Object,Object> map = d_props.getMap();
        // A raw array is used because Java cannot create a generic array.
        IPropertySet.Prop<PTZSpec>[] legProps = new IPropertySet.Prop[]{PROP_PAN_INFO, PROP_TILT_INFO, PROP_ZOOM_INFO};
        for (IPropertySet.Prop<PTZSpec> prop : legProps) {
            // The raw map is edited here, so no change event fires during deserialization. Older
            // streams stored only a {min,max} array, so maxSpeed comes from the default. For
            // example, pan {-π, π} becomes PTZSpec(-π, π, π/4).
            Object val = map.get(prop.key);
            if (val instanceof double[] dval) {
                PTZSpec spec = new PTZSpec(dval[0], dval[1], prop.defVal.maxSpeed);
                map.put(prop.key, spec);
            }
        }
        
        // Convert legacy camera properties to new camdata property
        if (d_props.isDefined(PROP_LOC)) { // these props were only ever set together
            Object o;
            // Any type other than PERSPECTIVE gets an ortho frustum, which is still built from the
            // FOV value.
            if (get(PROP_TYPE) == Type.PERSPECTIVE) {
                o = new PerspectiveCamera.FrustumRecord(get(PROP_FOV));
            } else {
                o = new OrthoCamera.FrustumRecord(get(PROP_FOV));
            }
            
            // PROP_CLIP holds near at [0] and far at [1].
            CameraRecord cr =new CameraRecord(
                get(PROP_LOC), get(PROP_REF), get(PROP_UP), get(PROP_ZOOM), get(PROP_ZOOM_LOC),
                get(PROP_CLIP)[0], get(PROP_CLIP)[1], (CameraRecord.IFrustumRecord) o
            );
            set(PROP_CAMDATA, cr);
            
            // Remove legacy props from the prop set
            IPropertySet.Prop<?>[] legCamdataProps = new IPropertySet.Prop[]{
                PROP_LOC, PROP_REF, PROP_UP, 
                PROP_CLIP, PROP_ZOOM, PROP_ZOOM_LOC, 
                PROP_TYPE, PROP_FOV
            };
            // Removing PROP_LOC makes the isDefined check above false after the next save and
            // load, so the conversion runs only once.
            for (IPropertySet.Prop<?> legProp : legCamdataProps) {
                d_props.remove(legProp);
            }
        }
        
        // This runs last so converted values are kept and only properties still missing from the
        // stream get defaults.
        initDefaults();
    }
    
    @Override
    public Camera clone() {
        // super.clone is shallow, so the clone gets its own store. Without this, edits to one
        // camera would show in the other. d_visible is copied by value.
        Camera clone = (Camera)super.clone();
        clone.d_props = d_props.clone();
        return clone;
    }

    @Override
    public Object getRestoreObj() {
        return clone();
    }

    @Override
    public void restoreFrom(Object obj) {
        // Only the name and properties are restored; visibility keeps its current value. Pausing
        // batches the name and property events into one update.
        if (!(obj instanceof Camera)) return;
        pauseUpdates();
        Camera c = (Camera)obj;
        setName(c.getName());
        // The source is cloned so the same snapshot can be restored again later.
        d_props = c.d_props.clone();
        changedEvt();
        resumeUpdates();
    }

    @Override
    public <T> T get(Prop<T> prop) {
        return (T) d_props.get(prop);
    }

    @Override
    public <T> void set(Prop<T> prop, T val) {
        // An event fires only when Objects.equals reports a difference. PTZSpec compares by value,
        // but double[] (PROP_CLIP) compares by identity, so a new array with the same values still
        // counts as a change.
        if (!Objects.equals(val, get(prop))) {
            d_props.set(prop, val);
            changedEvt(prop);
        }
    }

    @Override
    public <T> void remove(Prop<T> prop) {
        // Removing an undefined property is a no-op and fires no event.
        if (d_props.isDefined(prop)) {
            d_props.remove(prop);
            changedEvt(prop);
        }
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return d_props.isDefined(prop);
    }
    
    // ==========================================================================
    //  ICompElement
    // ==========================================================================

    @Override
    public void setCameraState(CameraRecord cs) {
        set(PROP_CAMDATA, cs);
    }

    @Override
    public CameraRecord getCameraState() {
        return get(PROP_CAMDATA);
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        return ALL_PROPS;
    }

    @Override
    public <T> void setProperty(Object property, T value) {
        // Every property in LOCAL_PROPS goes to the store, and that set includes EvdatorData.TAGS.
        if (LOCAL_PROPS.contains(property)) {
            set((Prop)property, value);
        } else if (property == NAME) {
            setName((String)value);
        } else if (property == EvdatorData.VISIBILITY) {
            setVisible((Boolean)value);
        } else if (property == EvdatorData.TAGS) {
            setTags((Set<Tag>)value);
        }
    }

    @Override
    public Object getProperty(Object property) {
        if (LOCAL_PROPS.contains(property)) {
            return get((Prop)property);
        } else if (property == NAME) {
            return getName();
        } else if (property == EvdatorData.VISIBILITY) {
            return isVisible();
        } else if (property == EvdatorData.TAGS) {
            return getTags();
        }
        // Unknown properties return NOT_SUPPORTED rather than null.
        return ICompElement.NOT_SUPPORTED;
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) 
    {
        IGeomNode p = getGeom();
        IPrimProps pprops = new IPrimProps.Vertex(Color.PINK, 10.);
        return new DisplayGeom(p, pprops);
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public void setVisible(boolean visible) {
        // This returns early so that setting the same visibility fires no event.
        if (d_visible == visible) return;
        d_visible = visible;
        changedEvt(EvdatorData.VISIBILITY);
    }

    public Set<Tag> getTags() {
        // Tags are read from the property store through getProperty.
        return (Set<Tag>)getProperty(EvdatorData.TAGS);
    }

    public void setTags(Set<Tag> tags) {
        setProperty(EvdatorData.TAGS, tags);
        // A general change event fires even when the tags were equal and set() fired nothing.
        changedEvt();
    }

    // ==========================================================================
    //  IDirectDependent<EvdatorData>
    // ==========================================================================

    public void takeDepSnapshot(DepList deps) {
        // Tags are recorded as a weak dependency.
        deps.add(DLink.WEAK, getTags());
    }

    @Override
    public void replaceDependency(EvdatorData md, Object old, Object replacement) {
        TagsUtil.replaceDependency(this, old, replacement);
    }
    
    /** Data about a P,T,or Z axis */
    public static class PTZSpec implements Serializable {
        static final long serialVersionUID = 1L;
        /** Range of the PTZ axis. X-Y implies X <= val <= Y. Units are per-axis (p,t,z=radians,radians,ratio) */
        public final double rangeMin, rangeMax;
        /** Maximum rate of change of the axis. Units are per-axis (p,t,z=rad/sec,rad/sec,ratio/sec) */
        public final double maxSpeed;
        
        /** Constructor */
        public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
            this.rangeMin = rangeMin;
            this.rangeMax = rangeMax;
            this.maxSpeed = maxSpeed;
        }
        
        @Override
        public boolean equals(Object obj) {
            // Fields are compared with ==, so 0.0 equals -0.0, and NaN is never equal except for
            // the same instance.
            return obj == this ||
                   (obj instanceof PTZSpec) && ((PTZSpec)obj).rangeMin == rangeMin &&
                                               ((PTZSpec)obj).rangeMax == rangeMax &&
                                               ((PTZSpec)obj).maxSpeed == maxSpeed;
        }
        
        @Override
        public int hashCode() {
            // ^ binds looser than +, so the constant is XORed with the sum. The sum does not
            // change if field values are swapped between fields; equals still tells such specs
            // apart.
            return 0xf_e23_23a9 ^
                    theUtil.hashCode(rangeMin) + theUtil.hashCode(rangeMax) + theUtil.hashCode(maxSpeed);
        }
    }
}
