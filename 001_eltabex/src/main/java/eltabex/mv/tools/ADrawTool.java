package eltabex.mv.tools;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.ValueEditor;
import melvotra.gui.guiFormattedFld;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.IAdvancedTool;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.scene3d.tools.constraint.IConstraintGen;
import melvotra.scene3d.tools.constraint.NoConstraintGen;

/**
 * Base of the tools that draw new model objects from clicked points. The tool builds the geometry of the objects
 * from its points and its drawing settings and reports it to its listeners: a preview while the points change
 * ({@link #fireUpdate}, {@link #fireRemove}) and the end of the drawing ({@link #fireFinish}), on which the
 * listener ({@link DrawToolBridge}) creates the objects from the last geometry reported. The tool then starts
 * over, ready for the next object. Points are kept on the drawing plane: the plane across the axis the view looks
 * along (Z in 3D) at the location of the settings.
 */
public abstract class ADrawTool extends AdvancedTool
{
	/** Hears what a drawing tool draws. */
	public interface IDrawListener
	{
		/** The geometry of object ix changed (props null for the default look). */
		void geomUpdated(ADrawTool tool, int ix, IGeomNode geom, IPropsSrc props);

		/** Object ix is no longer drawn. */
		void geomRemoved(ADrawTool tool, int ix);

		/** The drawing ended; success tells whether the objects drawn are to be created. */
		void drawFinished(ADrawTool tool, boolean success);
	}

	/** Keeps points on the drawing plane of the tool. */
	public static final IConstraintGen DRAW_PLANE = tool -> {
		if (tool instanceof ADrawTool dt)
		{
			return new PlanarConstraint(dt.getDrawPlane());
		}
		return null;
	};

	private final DrawProps d_props;
	private final DrawProps.GeomSpace d_space;
	private final List<IDrawListener> d_listeners = new CopyOnWriteArrayList<>();
	/** The geometry last reported for each object index. */
	private final Map<Integer, IGeomNode> d_geoms = new TreeMap<>();
	private ValueEditor d_editor;
	private boolean d_updatingEditor;

	protected ADrawTool(IToolController mv, DrawProps toolProps, DrawProps.GeomSpace space)
	{
		super(mv, PyroToolHooks.INSTANCE);
		d_props = toolProps;
		d_space = space;
		setProp(PyroToolHooks.DRAW_PROPS, toolProps);
		setConstraintGen(getSnapToWorkingPlane() ? DRAW_PLANE : NoConstraintGen.INSTANCE);
	}

	/** The type of the geometry the tool draws. */
	public abstract Class<? extends IGeom> getGeomType();

	/**
	 * The points changed: p is the newest point (null if there is none left), committed if it was clicked.
	 * Subclasses build the geometry, report it and finish when it is complete.
	 */
	public abstract void pointAdded(MouseHistory history, MouseHistory.Point p);

	public DrawProps getDrawProps()
	{
		return d_props;
	}

	public DrawProps.GeomSpace getGeomSpace()
	{
		return d_space;
	}

	/** Whether points are kept on the drawing plane unless another constraint is chosen. */
	protected boolean getSnapToWorkingPlane()
	{
		return true;
	}

	public void addDrawListener(IDrawListener listener)
	{
		if (!d_listeners.contains(listener))
		{
			d_listeners.add(listener);
		}
	}

	public void removeDrawListener(IDrawListener listener)
	{
		d_listeners.remove(listener);
	}

	/** Reports the geometry of object ix; props null for the default look of the objects. */
	protected void fireUpdate(int ix, IGeomNode geom, IPropsSrc props)
	{
		d_geoms.put(ix, geom);
		for (IDrawListener l : d_listeners)
		{
			l.geomUpdated(this, ix, geom, props);
		}
	}

	/** Object ix is no longer drawn. */
	protected void fireRemove(int ix)
	{
		d_geoms.remove(ix);
		for (IDrawListener l : d_listeners)
		{
			l.geomRemoved(this, ix);
		}
	}

	/** The drawing ended; on success the objects of the geometry last reported are created. */
	protected void fireFinish(boolean success)
	{
		for (IDrawListener l : d_listeners)
		{
			l.drawFinished(this, success);
		}
	}

	/** The geometry last reported for each object drawn, by index. */
	public List<IGeomNode> getDrawnGeoms()
	{
		return new ArrayList<>(d_geoms.values());
	}

	@Override
	protected final void pointsChanged(boolean committed)
	{
		MouseHistory history = getClickHistory();
		pointAdded(history, history.getHistory().isEmpty() ? null : history.getHistory().getLast());
		updateEditorStateSafe(true);
		updateStatusMessage();
	}

	@Override
	public void activate()
	{
		d_props.set(DrawProps.GEOM_SPACE, d_space);
		super.activate();
		updateEditorStateSafe(false);
	}

	/** The objects are done: starts over for the next ones (the tool stays current). */
	@Override
	public void finish()
	{
		reset();
	}

	/** Drops the points and what is drawn. */
	@Override
	public void reset()
	{
		for (Integer ix : new ArrayList<>(d_geoms.keySet()))
		{
			fireRemove(ix);
		}
		super.reset();
	}

	@Override
	public boolean cancel()
	{
		for (Integer ix : new ArrayList<>(d_geoms.keySet()))
		{
			fireRemove(ix);
		}
		return super.cancel();
	}

	// --- typed input

	/** The editor of typed values (the points of the tool), made on first use. */
	public ValueEditor getValueEditor()
	{
		if (d_editor == null)
		{
			d_editor = new ValueEditor();
			initValueEditor(d_editor);
			listenToFields(d_editor);
		}
		return d_editor;
	}

	private void listenToFields(Container c)
	{
		for (Component comp : c.getComponents())
		{
			if (comp instanceof guiFormattedFld<?> fld)
			{
				fld.addPropertyChangeListener("value", e -> {
					if (!d_updatingEditor)
					{
						valueEditorChanged(d_editor, true);
					}
				});
			}
			else if (comp instanceof Container sub)
			{
				listenToFields(sub);
			}
		}
	}

	/** Adds the kinds of value the tool takes typed in; none by default. */
	protected void initValueEditor(ValueEditor editor)
	{
	}

	/** A value was typed in (commit: it was entered). */
	public void valueEditorChanged(ValueEditor editor, boolean commit)
	{
	}

	/** Shows in the editor what the tool expects next. */
	protected void updateEditorState(boolean fromMouseEvent)
	{
	}

	private void updateEditorStateSafe(boolean fromMouseEvent)
	{
		if (d_editor == null)
		{
			return;
		}
		d_updatingEditor = true;
		try
		{
			updateEditorState(fromMouseEvent);
		}
		finally
		{
			d_updatingEditor = false;
		}
	}

	// --- geometry helpers

	/** The axis (0 X, 1 Y, 2 Z) the view looks along: Z unless the camera is orthographic. */
	public int getWorkingAxis()
	{
		Camera cam = getView() == null ? null : getView().getCamera();
		if (!(cam instanceof OrthoCamera))
		{
			return 2;
		}
		Vector3d v = cam.getViewVector();
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		return ax > ay && ax > az ? 0 : ay > az ? 1 : 2;
	}

	/** The location of the settings (native length units). */
	public double getLocation()
	{
		return d_props.get(DrawProps.LOCATION).getValue(Geometry.LU);
	}

	/** The height of the settings (native length units). */
	public double getHeight()
	{
		return d_props.get(DrawProps.HEIGHT).getValue(Geometry.LU);
	}

	/** The plane points are drawn on. */
	public Plane3d getDrawPlane()
	{
		int axis = getWorkingAxis();
		double[] n = new double[3];
		n[axis] = 1;
		Point3d p = new Point3d();
		setCoord(p, axis, getLocation());
		return new Plane3d(new Vector3d(n), p);
	}

	/** The clicked points, oldest first. */
	protected List<Point3d> getCommittedPoints()
	{
		List<Point3d> pts = new ArrayList<>();
		for (MouseHistory.Point p : getClickHistory().getCommitted())
		{
			pts.add(new Point3d(p.p));
		}
		return pts;
	}

	/** The clicked points followed by the cursor point if it is not clicked. */
	protected List<Point3d> getPoints()
	{
		List<Point3d> pts = new ArrayList<>();
		for (MouseHistory.Point p : getClickHistory().getHistory())
		{
			pts.add(new Point3d(p.p));
		}
		return pts;
	}

	/** The number of clicked points. */
	protected int getNumCommitted()
	{
		return getClickHistory().getCommitted().size();
	}

	protected static double getCoord(Point3d p, int axis)
	{
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}

	protected static void setCoord(Point3d p, int axis, double v)
	{
		if (axis == 0)
		{
			p.x = v;
		}
		else if (axis == 1)
		{
			p.y = v;
		}
		else
		{
			p.z = v;
		}
	}

	/**
	 * The box spanned by two points of the drawing plane, reaching from the location over the given extent along
	 * the working axis; null if the points do not span an area.
	 */
	protected AABox getExtrudedBox(Point3d p1, Point3d p2, double extent)
	{
		int axis = getWorkingAxis();
		Point3d a = new Point3d(p1), b = new Point3d(p2);
		setCoord(a, axis, getLocation());
		setCoord(b, axis, getLocation() + extent);
		AABox box = new AABox(a, b);
		for (int m = 0; m < 3; m++)
		{
			if (m != axis && Math.abs(getCoord(p1, m) - getCoord(p2, m)) < 1e-9)
			{
				return null;
			}
		}
		return box;
	}

	/** The status message: what the tool draws and the cursor location. */
	@Override
	protected String getStatusMessage()
	{
		List<Point3d> pts = getPoints();
		if (pts.isEmpty())
		{
			return Intl.intl("Click to begin drawing");
		}
		return String.format(Intl.intl("Point %d: %s"), getNumCommitted() + 1, toString(pts.get(pts.size() - 1)));
	}

	/** The settings of any tool that has some. */
	public static DrawProps getProps(IAdvancedTool tool)
	{
		return tool.getProp(PyroToolHooks.DRAW_PROPS);
	}
}
