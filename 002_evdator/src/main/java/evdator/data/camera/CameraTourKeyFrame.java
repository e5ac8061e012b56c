/*
 * Stores a key frame's timing values and camera state in a private property store, reached through
 * typed get, set and remove or through the generic property calls keyed by NAME or a Prop. Its
 * name is not stored: getName climbs the domain's hierarchy to the enclosing CameraTour and
 * numbers the frame by its index there, while setName ignores input. The frame is never visible
 * and has empty geometry. clone, getRestoreObj and restoreFrom all copy the property store rather
 * than share it.
 */
package evdator.data.camera;

import java.util.Objects;
import java.util.Set;

import org.jscience.physics.units.SI;

import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Sets;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.data.ICompElement;
import evdator.data.IRestorable;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.geom.IMerlinGeomSrc;

/**
 * A key frame in a scripted tour.
 * <P/>
 * Properties
<PRE>
TREACH   A unit object (with time units) declaring the time to reach the frame
TWAIT    A unit object (with time units) declaring the dwell time
</PRE>
 * <p>
 * Marked deprecated. CameraTourKeyFrames are not TaggedObjects and are
 * not visible or selectable within the model.
 * </p>
 */
@Deprecated
public class CameraTourKeyFrame
    extends AMerlinObj
    implements ICameraObj, IMerlinGeomSrc, IRestorable, IViewObj
{
    static final long serialVersionUID = 1L;
    
    /** @return Unit (amount of time) declaring the time to reach the frame */
    public static final IPropertySet.Prop<UnitDouble> TREACH = new IPropertySet.Prop<>(0, new UnitDouble(10., SI.SECOND));
    /** @return Unit (amount of time) declaring the dwell time */
    public static final IPropertySet.Prop<UnitDouble> TWAIT = new IPropertySet.Prop<>(1, new UnitDouble(0., SI.SECOND));
    /** @return Camera data */
    public static final IPropertySet.Prop<CameraRecord> CAMDATA = new IPropertySet.Prop<>(2,null);
    
    /**
     * CAMDATA is not listed, so getPropTypes does not report it, although setProperty and
     * getProperty still accept it because they take any Prop.
     */
    public static final Set<IPropertySet.Prop<?>> PROPS = Sets.fromArrayLHS(new IPropertySet.Prop[]{
        TREACH, TWAIT
    });
    public static final Set<Object> ALL_PROPS = Sets.appendLHS(
        PROPS, new Object[]{NamedMerlinObj.NAME}
    );
    
    /**
     * Not final because clone and restoreFrom replace it with a cloned store.
     */
    private PropertySet d_props = new PropertySet();
    
    // ==========================================================================
    //  ICompElement
    // ==========================================================================

    @Override
    public void setCameraState(CameraRecord cs) {
        set(CAMDATA, cs);
    }

    @Override
    public CameraRecord getCameraState() {
        // Returns what the store holds for CAMDATA, whose declared default is null.
        return get(CAMDATA);
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        return ALL_PROPS;
    }

    @Override
    public <T> void setProperty(Object property, T value) {
        // NAME is matched by identity before the Prop check; writing it reaches setName, which
        // discards the value.
        if (property == NamedMerlinObj.NAME) {
            setName((String)value);
        } else if (property instanceof IPropertySet.Prop) {
            set((IPropertySet.Prop)property, value);
        }
    }

    @Override
    public Object getProperty(Object property) {
        if (property == NamedMerlinObj.NAME) {
            return getName();
        } else if (property instanceof IPropertySet.Prop) {
            return get((IPropertySet.Prop)property);
        }
        // Keys that are neither NAME nor a Prop fall through to here.
        return ICompElement.NOT_SUPPORTED;
    }

    public <T> T get(IPropertySet.Prop<T> prop) {
        return (T) d_props.get(prop);
    }

    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        // Objects.equals also treats two nulls as equal, so a set that changes nothing raises no
        // event.
        if (!Objects.equals(val, get(prop))) {
            d_props.set(prop, val);
            changedEvt(prop);
        }
    }

    public <T> void remove(IPropertySet.Prop<T> prop) {
        // Removing a property that is not defined raises no event.
        if (d_props.isDefined(prop)) {
            d_props.remove(prop);
            changedEvt(prop);
        }
    }

    @Override
    public Object clone() {
        final CameraTourKeyFrame clone = (CameraTourKeyFrame)super.clone();
        // Without this the clone would keep the same store as the original, and a set on one would
        // show in the other.
        clone.d_props = d_props.clone();
        return clone;
    }

    @Override
    public Object getRestoreObj() {
        return clone();
    }

    @Override
    public void restoreFrom(Object obj) {
        // Null and other types are ignored. Only the properties are copied, because the name is
        // derived, and no pause is needed since a single changedEvt follows.
        if (!(obj instanceof CameraTourKeyFrame)) return;
        CameraTourKeyFrame kf = (CameraTourKeyFrame)obj;
        d_props = kf.d_props.clone();
        changedEvt();
    }

    @Override
    public String getName() { // built from tour + ix in tour
        // With no domain there is no hierarchy to search, so the name is empty.
        EvdatorData md = (EvdatorData)getDomain();
        if (md == null) return "";
        Object parent = md.hierarchy.getParent(this);
        // Skips any parents that are not tours until a CameraTour or the top of the hierarchy is
        // reached; reaching the top gives an empty name.
        while (parent != null && !(parent instanceof CameraTour)) {
            parent = md.hierarchy.getParent(parent);
        }
        if (parent == null) return "";
        CameraTour script = (CameraTour)parent;
        // Numbering is 1-based: a frame at index 2 gets the "Tour View %d" pattern filled with 3.
        // If the tour does not list this frame, the index is negative and the unnumbered label is
        // returned.
        int ix = script.indexOf(this);
        if (ix >= 0) {
            return String.format(Intl.intl("Tour View %d"), ix + 1);
        }
        return Intl.intl("Tour View");
    }

    @Override
    public void setName(String name) {
        // not supported, auto generated
    }
    
    // ==========================================================================
    //  IMerlinGeomSrc, IDisplayGeomSrc, IViewObj
    // ==========================================================================

    @Override
    public boolean isVisible() {
        // Always hidden, and setVisible below is empty, so nothing can make a key frame visible.
        return false;
    }

    @Override
    public void setVisible(boolean visible) {
        
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        return DisplayGeom.EMPTY;
    }

    @Override
    public void setGeom(IGeomNode geom) {
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.EMPTY_NODE;
    }
}
