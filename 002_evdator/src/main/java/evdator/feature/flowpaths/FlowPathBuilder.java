package evdator.feature.flowpaths;

import java.awt.Color;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IPropertySet;
import melvotra.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.util.MerlinProps;

/**
 * Holds the flow path being drawn before it is added. FlowPath properties are stored on that path;
 * all other typed properties go to the superclass.
 */
public class FlowPathBuilder extends MerlinProps implements IEventObserver {
    public static enum Mode {
	ONE_POINT,
	TWO_POINT
    }

    public static final TypedProp<Boolean> OVERWRITE_ELEVATION = new TypedProp<>(
	    "FlowPathBuilder.OVERWRITE_ELEVATION", Boolean.valueOf(false));

    public static final TypedProp<Mode> MODE = new TypedProp<>("FlowPathBuilder.MODE", Mode.ONE_POINT);

    public static final TypedProp<UnitDouble> RELATIVE_ELEVATION = new TypedProp<>(
	    "FlowPathBuilder.RELATIVE_ELEVATION", new UnitDouble<>(0.0, SI.METER));

    /**
     * The field initializer runs before the constructor body, so the default element is looked up
     * before the observer is registered.
     */
    private final FlowPath d_comp = new FlowPath("", getDefaultElement());

    public FlowPathBuilder() {
	EvdatorApp.getAppData().getEvents().addObserver(this);
    }

    private FlowElement getDefaultElement() {
	EvdatorData vd = EvdatorApp.getAppData();

	FlowElementRoot flowElementRoot = (FlowElementRoot) vd.getComponentData(FlowElementData.GUID);

	// With no flow element root present, an unnamed new FlowElement is used.
	return (flowElementRoot != null) ? flowElementRoot.getDefault() : new FlowElement("");
    }

    @Override
    public void update(Events obj) {
	IEventRecord<FlowElement> rec = obj.getEvents(FlowElement.class);

	// If the element assigned to the path was removed, the current default replaces it, so the
	// builder never keeps a deleted element.
	if (rec.getRemovedObjs().contains(d_comp.get(FlowPath.FLOW_ELEMENT)))
	    d_comp.set(FlowPath.FLOW_ELEMENT, getDefaultElement());
    }

    public FlowPath comp() {
	return d_comp;
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val) {
	// Props that are not TypedProps are ignored here and read as null in get.
	if (!(prop instanceof TypedProp<?>))
	    return;

	if (!FlowPath.has((TypedProp<?>) prop)) {
	    super.set(prop, val);
	    return;
	}

	// When lock() returns false, the value is dropped and no change fires.
	if (!lock())
	    return;
	try {
	    d_comp.set((TypedProp<T>) prop, val);

	    firePropChanged(prop); // always fires, regardless of whether the value changed
	} finally {
	    release();
	}
    }

    @Override
    public <T> T get(IPropertySet.Prop<T> prop) {
	if (!(prop instanceof TypedProp<?>))
	    return null;

	if (FlowPath.has((TypedProp<?>) prop)) {
	    return d_comp.get((TypedProp<T>) prop);
	}
	return super.get(prop);
    }

    public static class Display extends APropsDisplay<FlowPathBuilder> {

	public Display(ModelView mv) {
	    super(mv);
	}

	@Override
	protected Object[] getInterestingChanges() {
	    return new Object[0];
	}

	@Override
	protected IMerlinGeomSrc constructGeom(FlowPathBuilder props) {
	    if (!props.isValid())
		return null;

	    // Two-point mode draws nothing through this display.
	    if (props.is2Pt())
		return null;

	    // A clone is drawn, so setting visibility and color leaves the builder's path untouched.
	    FlowPath node = props.comp().clone();

	    node.setVisible(true);

	    if (props.isValid()) {
		node.set(FlowPath.COLOR, Color.GREEN);
	    } else {
		node.set(FlowPath.COLOR, Color.RED);
	    }
	    return node;
	}
    }

    /**
     * What fraction of a meter hovering over wall should snap the elevation to the
     * wall value
     */
    public static float SNAP_THRESHOLD = 0.5f;

    public void setLocation(ISchematicRoom comp, Vector3d normal, Point3d location,
	    ISchematicRoom.IWallComponent wallComp) {
	// One-point mode puts both ends at the same room, normal and location.
	setStartLocation(comp, normal, location, wallComp);
	setEndLocation(comp, normal, location, wallComp);

	// When overwriting, the builder's elevation is pushed into the path. Since that bypasses set,
	// the change is fired explicitly. Otherwise the path's elevation is copied back into
	// RELATIVE_ELEVATION.
	if (get(OVERWRITE_ELEVATION)) {
	    comp().setRelativeElevation(get(RELATIVE_ELEVATION));

	    firePropChanged(RELATIVE_ELEVATION);
	} else {
	    set(RELATIVE_ELEVATION, comp().getRelativeElevation());
	}

    }

    public boolean is2Pt() {
	return get(MODE) == Mode.TWO_POINT;
    }

    public boolean isValid() {
	Point3d start = get(FlowPath.START_LOCATION);
	Point3d end = get(FlowPath.END_LOCATION);

	ISchematicRoom startComp = get(FlowPath.START_COMP);
	ISchematicRoom endComp = get(FlowPath.END_COMP);

	// Normals and walls are not needed for validity, only both rooms and both locations.
	return (startComp != null && endComp != null && start != null && end != null);
    }

    public void reset(boolean resetOverwrite) {
	// The whole batch of resets runs between pause and resume.
	pause();
	set(FlowPath.START_COMP, FlowPath.START_COMP.defVal);
	set(FlowPath.END_COMP, FlowPath.END_COMP.defVal);
	set(FlowPath.START_LOCATION, FlowPath.START_LOCATION.defVal);
	set(FlowPath.END_LOCATION, FlowPath.END_LOCATION.defVal);
	set(FlowPath.START_NORMAL, FlowPath.START_NORMAL.defVal);
	set(FlowPath.END_NORMAL, FlowPath.END_NORMAL.defVal);
	set(MODE, MODE.defVal);

	// Passing false keeps the elevation settings for the next path; cancel passes true.
	if (resetOverwrite) {
	    set(RELATIVE_ELEVATION, RELATIVE_ELEVATION.defVal);
	    set(OVERWRITE_ELEVATION, OVERWRITE_ELEVATION.defVal);
	}
	resume();
    }

    public void cancel() {
	reset(true);
    }

    public void setLocation(ISchematicRoom startComp, ISchematicRoom endComp, ISchematicRoom.IWallComponent startWall,
	    ISchematicRoom.IWallComponent endWall, Vector3d startNormal, Vector3d endNormal, Point3d startLocation,
	    Point3d endLocation) {

	setStartLocation(startComp, startNormal, startLocation, startWall);
	setEndLocation(endComp, endNormal, endLocation, endWall);

	// Rooms are compared by reference. DIRECTION is set only when the ends lie in different rooms;
	// otherwise it is left as it was.
	if (endComp != startComp)
	    set(FlowPath.DIRECTION, true);
    }

    public void setLocation(FlowPath.Connection conn, ISchematicRoom comp, Vector3d normal, Point3d location,
	    ISchematicRoom.IWallComponent wallComp) {
	pause();
	set(conn.comp, comp);
	set(conn.normal, normal);
	set(conn.location, location);
	set(conn.wall, wallComp);
	resume();
    }

    public void setStartLocation(ISchematicRoom comp, Vector3d normal, Point3d location,
	    ISchematicRoom.IWallComponent wallComp) {
	setLocation(FlowPath.Connection.START, comp, normal, location, wallComp);
    }

    public void setEndLocation(ISchematicRoom comp, Vector3d normal, Point3d location,
	    ISchematicRoom.IWallComponent wallComp) {
	setLocation(FlowPath.Connection.END, comp, normal, location, wallComp);
    }

    public void create() {
	if (!isValid())
	    return;

	// The clone is taken before the operation is queued, so later edits in the builder do not
	// change what gets added.
	FlowPath path = comp().clone();

	AMerlinOp op = new AMerlinOp() {

	    @Override
	    public void run(EvdatorApp app, EvdatorData md) {
		FlowPathRoot dataRoot = (FlowPathRoot) md.getComponentData("flowpaths.data");

		// Without a flow path root, nothing is added.
		if (dataRoot == null)
		    return;

		try (EvdatorData.WriteLock lock = md.lockWrite()) {

		    Undo.begin(Intl.intl("Create Flow Path"));

		    // An empty name is replaced by the root's next name, which nextName registers.
		    String nextName = path.getName().equals("") ? dataRoot.nextName() : path.getName();

		    path.setName(nextName);

		    // The path is appended after the root's existing children. Undo begin and end under
		    // the write lock make this a single undo step.
		    AddObject.add(md, dataRoot, dataRoot.getChildren().size(), path);

		    Undo.end(md);
		}

	    }

	};

	UIHook.run(null, "FlowPathBuilder.create", op, UIHook.NO_WAIT_CURSOR);

    }
}
