package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Draws an axis plane (a planar slice, or the cut splitting meshes): a click gives a point of the plane; the axis
 * across it is the one of the settings, or chosen from the meshes at the point. The plane shows as the rectangle
 * it cuts from the meshes.
 */
public class DrawPlaneGeomTool extends ADrawTool
{
	private static final double DEF_HALF_SIZE = 5;

	private final boolean d_snapToDivisions;
	private final boolean d_clipToGrids;
	private final MeshAutoAxisChooser d_chooser;

	/**
	 * @param snapToDivisions the plane lies on the nearest mesh division.
	 * @param clipToGrids the plane shows within the meshes (else around the point).
	 * @param chooser chooses the axis when the settings do not.
	 */
	public DrawPlaneGeomTool(IToolController mv, DrawProps toolProps, boolean snapToDivisions, boolean clipToGrids,
			MeshAutoAxisChooser chooser)
	{
		super(mv, toolProps, DrawProps.GeomSpace.S2D);
		d_snapToDivisions = snapToDivisions;
		d_clipToGrids = clipToGrids;
		d_chooser = chooser;
	}

	@Override
	public Class<? extends IGeom> getGeomType()
	{
		return AARectangle.class;
	}

	/** The plane through p as the rectangle it cuts from the meshes; null if it cuts none where it must. */
	private AARectangle getPlane(Point3d p)
	{
		Geometry.Axis setAxis = getDrawProps().get(DrawProps.AXIS);
		int viewAxis = getView() != null && getView().getCamera() instanceof OrthoCamera ? getWorkingAxis() : -1;
		int axis = setAxis != null ? setAxis.ordinal() : d_chooser.chooseAxis(p, viewAxis);
		double val = getCoord(p, axis);
		if (d_snapToDivisions)
		{
			val = d_chooser.snapToDivision(p, axis);
			if (Double.isNaN(val))
			{
				return null;
			}
		}
		AABox bounds = d_clipToGrids ? d_chooser.getBounds() : null;
		if (bounds == null)
		{
			bounds = new AABox(p.x - DEF_HALF_SIZE, p.y - DEF_HALF_SIZE, p.z - DEF_HALF_SIZE, p.x + DEF_HALF_SIZE,
					p.y + DEF_HALF_SIZE, p.z + DEF_HALF_SIZE);
		}
		int u = axis == 0 ? 1 : 0, v = axis == 2 ? 1 : 2;
		return new AARectangle((byte) axis, val, getCoord(bounds.getMin(), u), getCoord(bounds.getMin(), v),
				getCoord(bounds.getMax(), u), getCoord(bounds.getMax(), v), false);
	}

	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p)
	{
		AARectangle plane = p == null ? null : getPlane(p.p);
		if (plane != null)
		{
			fireUpdate(0, GeomNodeUtil.newNode(plane), null);
		}
		else
		{
			fireRemove(0);
		}
		if (p != null && p.committed)
		{
			if (plane != null)
			{
				fireFinish(true);
				finish();
			}
			else
			{
				history.undo();
			}
		}
		repaintSurface();
	}

	@Override
	protected String getStatusMessage()
	{
		List<Point3d> pts = getPoints();
		String what = d_snapToDivisions ? Intl.intl("Click a mesh division to split the selected meshes along")
				: Intl.intl("Click a point of the plane");
		return pts.isEmpty() ? what : what + ": " + toString(pts.get(pts.size() - 1));
	}
}
