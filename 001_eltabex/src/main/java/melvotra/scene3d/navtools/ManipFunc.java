/*
 * Moves handles of the selected objects through a ManipMgr, which holds the manipulation state. A
 * press on a handle begins it, each drag step past the tool's tolerance sends the snapped point to
 * modify, and a release commits only if such a step happened. After a plain click the manipulation
 * stays open until FINISH_KEY commits it or cancel or deactivate ends it without committing.
 * Meanwhile the current handle decides how points snap, and the status shows the distance moved.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.ManipException;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Pair;

/**
 * Drags the handles of the selected objects: pressing on a handle begins the manipulation, dragging moves the
 * handle to the snapped point, releasing after a drag commits. A click on a handle leaves the manipulation open
 * for typed coordinates until Enter commits or Escape cancels.
 */
public class ManipFunc extends AToolFunction<CursorTool>
{
	private static final Logger LOGGER = Logger.getLogger(ManipFunc.class.getName());
	/**
	 * Limits picks to IHandle objects, so findHandle ignores ordinary geometry.
	 */
	private static final IIsectFilter HANDLE_FILTER = new DefaultFilter(IHandle.class);

	private final IToolController d_controller;
	private final ManipMgr d_mgr;
	private final GeomPicker d_picker;
	private final double d_pixelTol;
	private final IUnitSrc d_units;
	private IsectInfo d_hover;
	/**
	 * Set once a drag step reaches modify; lets the release tell a drag from a click.
	 */
	private boolean d_dragged;

	public ManipFunc(IToolController controller, ManipMgr mgr, GeomPicker picker, int pixelTol, IUnitSrc units)
	{
		d_controller = controller;
		d_mgr = mgr;
		d_picker = picker;
		d_pixelTol = pixelTol;
		d_units = units;
	}

	/** @return true if a handle is under the cursor or one is being dragged */
	public boolean isOverHandle(CursorTool tool)
	{
		return d_mgr.isManipulating() || findHandle(tool.getP1().referenceSnapSc) != null;
	}

	private IsectInfo findHandle(Point2d p)
	{
		// Skips picking when the manager has no handles; otherwise takes the first SNAP-mode
		// result within d_pixelTol of the point.
		if (d_mgr.getHandles().isEmpty())
			return null;
		Collection<IsectInfo> found = d_picker.pick(() -> {}, GeomPicker.Mode.SNAP, p, d_pixelTol, HANDLE_FILTER, false, true);
		return found.isEmpty() ? null : found.iterator().next();
	}

	@Override
	public Cursor getCursor(CursorTool tool)
	{
		return d_hover != null || d_mgr.isManipulating() ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : null;
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
	{
		IHandle h = d_mgr.getCurrentHandle();
		if (h == null)
			return super.getSnapInfo(tool);
		Pair<SnapMode, IIsectFilter> info = h.getPickFilter();
		// A handle with no filter of its own snaps to anything.
		return info != null ? info : new Pair<>(SnapMode.ANY, null);
	}

	@Override
	public ISnapConstraint getSnapConstraint(CursorTool tool)
	{
		return d_mgr.getManipConstraint();
	}

	@Override
	public void mouseMoved(CursorTool tool, MouseEvent e)
	{
		IsectInfo hover = d_mgr.isManipulating() ? null : findHandle(tool.getP1().referenceSnapSc);
		// Cursor and mouse properties are refreshed only when hovering changes between no handle
		// and some handle, not when the cursor moves from one handle to another.
		if ((hover == null) != (d_hover == null))
		{
			d_hover = hover;
			tool.updateMouseProps();
			tool.showToolCursor();
		}
		d_hover = hover;
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e)
	{
		d_dragged = false;
		// A press while a click-started manipulation is open begins nothing new; the next drag
		// continues the open one.
		if (d_mgr.isManipulating())
			return;
		IsectInfo hit = findHandle(tool.getP1().referenceSnapSc);
		if (hit != null)
			d_mgr.begin((IHandle)hit.obj, hit.isectPoint);
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e)
	{
		// Movement below the tolerance neither moves the handle nor counts as a drag, so a
		// slightly shaky click still leaves the manipulation open.
		if (!d_mgr.isManipulating() || !tool.aboveTolerance(CursorTool.TOLMODE_X_OR_Y))
			return;
		d_dragged = true;
		modify(tool.getP1().getFinalSnapLocation());
		tool.repaintSurface();
	}

	private void modify(Point3d p)
	{
		try
		{
			d_mgr.modify(p);
		}
		catch (ManipException ex)
		{
			// A position the handle cannot take is only logged at FINE; the next drag step tries
			// again.
			LOGGER.log(Level.FINE, "handle cannot move there", ex);
		}
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
		// After a plain click d_dragged is false, so the manipulation stays open for Enter.
		if (d_dragged && d_mgr.isManipulating())
			d_mgr.end(true);
		d_dragged = false;
		tool.repaintSurface();
	}

	@Override
	public void keyPressed(CursorTool tool, KeyEvent e)
	{
		if (e.getKeyCode() == CursorTool.FINISH_KEY && d_mgr.isManipulating())
			d_mgr.end(true);
	}

	@Override
	public boolean cancel(CursorTool tool)
	{
		boolean was = d_mgr.isManipulating();
		d_mgr.end(false);
		d_dragged = false;
		return was;
	}

	@Override
	public void deactivate(CursorTool tool)
	{
		d_mgr.end(false);
		d_hover = null;
	}

	@Override
	public String getStatusMessage(CursorTool tool)
	{
		if (!d_mgr.isManipulating())
			return d_hover != null ? melvotra.Intl.intl("Drag the handle to edit the object") : "";
		Point3d begin = d_mgr.getManipBegin(), last = d_mgr.getManipLast();
		// Distance in native units from the start point to the last point, 0 before any move; e.g.
		// (0,0,0) to (3,4,0) gives 5, then formatted in d_units' unit.
		double dist = last == null ? 0 : begin.distance(last);
		@SuppressWarnings("rawtypes")
		Unit nativeUnit = d_controller.getLengthUnits()[0];
		String moved = Global.format(new UnitDouble(dist, nativeUnit), d_units.getUnit());
		return String.format(melvotra.Intl.intl("Moved %s; Enter to commit, Esc to cancel"), moved);
	}
}
