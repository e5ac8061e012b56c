/*
 * Lets a listener receive a picked 3D point. Snapping settings come from the listener. On a left
 * release after the tool has a first press point, it reports the snap if the cursor snapped to
 * something. If nothing snapped, and the listener allows it, it intersects the pick ray with a
 * horizontal plane at the active floor's working z. Any other button, or cancel(), tells the
 * listener to stop picking. With no listener set, releases and cancel do nothing.
 */
package evdator.mv.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapInfo;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Pair;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.geom.Geometry;
import evdator.util.MerlinUtil;

/**
  <p>Allows a user to pick a position in 3D space.</p>
 */
public class PointPicker extends AToolFunction<CursorTool> {
	private final EvdatorData d_data;
	private IPointPickListener d_listener;


	/**
	 * The render component is accepted but not stored.
	 */
	public PointPicker(EvdatorData data, Component renderComp) {
		d_data = data;
	}


	public void setListener(IPointPickListener listener) {
		d_listener = listener;
	}


	public Cursor getCursor(CursorTool tool) { return null; }


	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
		// Without a listener there is no snapping and no intersection filter.
		return d_listener != null ?
			d_listener.getSnapInfo(tool) :
			new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
	}


	public boolean showDragGuides(CursorTool tool) { return false; }
	public void mouseMoved(CursorTool tool, MouseEvent e) { }
	public void mouseDragged(CursorTool tool, MouseEvent e) { }
	public void mousePressed(CursorTool tool, MouseEvent e) { }


	public void mouseReleased(CursorTool tool, MouseEvent e) {
		// Acts only when the tool has a first press point and a listener is set.
		if (tool.getP0() != null && d_listener != null) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				// Abandon pick.
				d_listener.stopPicking();
				return;
			}

			Collection<IsectInfo> isects = tool.getP1().snaps;
			if (isects.isEmpty()) {
				// If we are allowing for a fall-back pick from the current active floor's z, do so now.
				if (d_listener.allowPickFromFloorZ()) {
					Floor activeFloor = d_data.floors.getActive();
					// With no active floor the release is ignored, and the listener is not told to
					// stop picking.
					if (activeFloor == null) return;

					// Construct a plane at the floor's working z and ask if the ray hits it.
					double z = activeFloor.getWorkingZ().get(Geometry.LENGTH_UNIT);
					CursorTool.Ray pickRay = tool.getPickRay();
					// For example, a working z of 3.0 gives the plane Plane3d(0, 0, 1, -3). If no
					// intersection comes back, nothing is reported.
					Point3d isect = Inter3D.rayPlaneIntersection(pickRay.begin, pickRay.dir, new Plane3d(0, 0, 1, -z), 1E-9);

					// The snap argument is null because this point comes from the floor plane, not
					// from a snap.
					if (isect != null) d_listener.pointPicked(null, MerlinUtil.getUPoint3D(isect));
				}
			} else {
				d_listener.pointSnapped(tool.getP1());
			}
		}
	}


	public void cancel() {
		if (d_listener != null) d_listener.stopPicking();
	}


	@Override
	public String getStatusMessage(CursorTool tool) {
		SnapInfo snap = tool.getP1();
		// Prefers the constrained current snap (P1) and falls back to the first press snap (P0).
		if (snap == null || snap.constrained.isEmpty()) snap = tool.getP0();

		return snap == null || snap.constrained.isEmpty() ?
			super.getStatusMessage(tool) :
			String.format(Intl.intl("Pick Location: %s"), tool.toString(snap.getFinalSnapLocation()));
	}
}
