package evdator.mv.tools;

import java.util.Observable;
import java.util.Observer;

import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.SnapMode;

import evdator.mv.ModelView;
import evdator.util.MerlinProps;

/**
 * Basic support for a Tool which makes use of MerlinProps.
 * 
 */
public class MerlinTool<PropType extends MerlinProps> extends AMerlinTool implements Observer {

    /**
     * The props are held through a WeakRef that is given this tool as its Observer.
     */
    private final MerlinProps.WeakRef<PropType> d_props;

    /** Override this if you need to change your gui in response to prop changes. You are guaranteed that props() will return a correct prop.*/
    protected void propsChanged(PropType props) {
    }

    protected void propsChanged(PropType props, Object changeArg) {
    }

    public MerlinTool(ModelView mv) {
        this(mv, null);
    }

    public MerlinTool(ModelView mv, IToolFunction<? extends CursorTool> func) {
        super(mv, func);
        d_props = new MerlinProps.WeakRef<PropType>(this);

        setSnapInfo(SnapMode.ANY, null); // snap to anything, no filter
    }

    public void setProps(PropType props) {
        // propsChanged runs only when set() reports a change.
        if (d_props.set(props))
            propsChanged(props);
    }

    @Override
    public void update(Observable o, Object arg) {
        // The unchecked cast is correct only if this observer is registered solely on PropType
        // instances.
        @SuppressWarnings("unchecked")
        final PropType prop = (PropType) o;
        propsChanged(prop, arg);
    }

    public PropType props() {
        // The null check covers calls made during the superclass constructor, before d_props is
        // assigned.
        return d_props != null ? d_props.val() : null;
    }

    protected boolean isOrthoView() {
        return getView().getCamera() instanceof OrthoCamera;
    }

}
