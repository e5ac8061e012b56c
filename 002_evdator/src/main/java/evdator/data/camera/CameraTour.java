package evdator.data.camera;

import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import melvotra.geometry.objs.CatmullRomSpline;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Sets;
import melvotra.util.TypeFilter;

import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.IRestorable;
import evdator.geom.IMerlinGeomSrc;

/**
 * A scripted tour.
 * <P/>
 * Properties
<PRE>
TSTART  A unit specifying at what time the tour should start
LOOP    If this is a looping tour i.e. the last frame connects to the first frame
REPEAT  If this is a repeating tour i.e. the first frame connects again to the 
        first frame after the last.
CRSTYPE The type of catmull-rom spline used to compute the path
</PRE>
 * <p>
 * Key-frames in the tour are stored as CameraTourKeyFrame objects in this composite.
 * </p>
 * <p>
 * Marked deprecated. CameraTourKeyFrames are not TaggedObjects and are
 * not visible or selectable within the model.
 * </p>
 */
@Deprecated
public class CameraTour
    extends GeomComposite<CameraTourKeyFrame>
    implements ICameraObj, IMerlinGeomSrc, IPropertySet, IRestorable
{
    static final long serialVersionUID = 1L;
    
    /** @return Unit (amount of time) specifying the starting time of the tour */
    public static final IPropertySet.Prop<UnitDouble> TSTART = new Prop<>(0, new UnitDouble(0.0, SI.SECOND));
    /** @return Boolean specifying if this is a looping tour */
    public static final IPropertySet.Prop<Boolean> LOOP = new Prop<>(1, false); // whether tour is looping
    /** @return Boolean specifying if this is a repeating tour */
    public static final IPropertySet.Prop<Boolean> REPEAT = new Prop<>(2, false); // whether tour is repeating
    /** @return The type of catmull-rom spline used to compute the path */
    public static final IPropertySet.Prop<CatmullRomSpline.Type> CRSTYPE = new Prop<>(3, CatmullRomSpline.Type.CHORDAL);
    
    /**
     * Extends the inherited PROP_TYPES with the tour properties. getPropTypes returns this set
     * whatever options are passed.
     */
    public static final Set<Object> LOCAL_PROPS = Sets.appendLHS(PROP_TYPES, new Object[]{TSTART, LOOP, REPEAT, CRSTYPE});

    private PropertySet d_props = new PropertySet();
    
    /**
     * The constructor is private, so no other class can create a tour.
     */
    private CameraTour(String name) {
        super(name);
    }
    
    // ==========================================================================
    //  Composite
    // ==========================================================================

    private static final Predicate<ICompElement> s_filter = new TypeFilter(new Class[]{CameraTourKeyFrame.class});
    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name) {
        // Tours hold only key frames and never create subgroups.
        return null; // groups don't have meaning in object lists
    }

    @Override
    public void add(ICompElement obj) {
        // Anything other than a CameraTourKeyFrame is dropped without an error.
        if (!getFilter().test(obj)) return;
        super.add(obj);
    }

    // ==========================================================================
    //  IMerlinGeomSrc, IDisplayGeomSrc
    // ==========================================================================

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // A tour draws nothing. setGeom ignores its argument and getGeom is always the empty node.
        return DisplayGeom.EMPTY;
    }

    @Override
    public void setGeom(IGeomNode geom) {}
    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.EMPTY_NODE;
    }
    
    // ==========================================================================
    //  ICompElement
    // ==========================================================================

    @Override
    public Object clone() {
        // The clone gets its own store, so property edits are not shared with the original.
        CameraTour clone = (CameraTour)super.clone();
        clone.d_props = d_props.clone();
        return clone;
    }

    @Override
    public void restoreFrom(Object obj) {
        if (!(obj instanceof CameraTour)) return;
        pauseUpdates();
        final CameraTour c = (CameraTour)obj;
        // Composite content is restored first, then the name and properties. Pausing batches all
        // of these events into one update.
        super.restoreFrom(obj);
        setName(c.getName());
        d_props = c.d_props.clone();
        changedEvt();
        resumeUpdates();
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        return LOCAL_PROPS;
    }

    @Override
    public <T> void setProperty(Object property, T value) {
        // Every Prop key goes to the local store, not only the tour properties. Other keys are
        // handled by the superclass.
        if (property instanceof Prop) {
            set((Prop)property, value);
        } else {
            super.setProperty(property, value);
        }
    }

    @Override
    public Object getProperty(Object property) {
        if (property instanceof Prop) {
            return get((Prop)property);
        }
        return super.getProperty(property);
    }

    @Override
    public <T> T get(Prop<T> prop) {
        return (T) d_props.get(prop);
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return d_props.isDefined(prop);
    }

    @Override
    public <T> void set(Prop<T> prop, T val) {
        // An event fires only when the value differs by Objects.equals.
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
}
