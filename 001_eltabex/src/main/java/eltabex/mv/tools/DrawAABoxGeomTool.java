package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Draws an axis aligned box: two clicks give opposite corners on the drawing plane, the box reaches from the
 * location over the height of the settings.
 */
public class DrawAABoxGeomTool extends ADrawTool
{
	public DrawAABoxGeomTool(IToolController mv, DrawProps toolProps)
	{
		super(mv, toolProps, DrawProps.GeomSpace.S3D);
	}

	@Override
	public Class<? extends IGeom> getGeomType()
	{
		return AABoxGeom.class;
	}

	/** The box of the corners p1 and p2, null if they span none. */
	protected AABox getBox(Point3d p1, Point3d p2)
	{
		return getExtrudedBox(p1, p2, getHeight());
	}

	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p)
	{
		List<Point3d> pts = getPoints();
		AABox box = pts.size() >= 2 ? getBox(pts.get(0), pts.get(pts.size() - 1)) : null;
		if (box != null)
		{
			fireUpdate(0, GeomNodeUtil.newNode(new AABoxGeom(box)), null);
		}
		else
		{
			fireRemove(0);
		}
		if (getNumCommitted() >= 2)
		{
			if (box != null)
			{
				fireFinish(true);
				finish();
			}
			else
			{
				history.undo(); // the corners coincide: keep waiting for the second corner
			}
		}
		repaintSurface();
	}

	@Override
	protected String getStatusMessage()
	{
		List<Point3d> pts = getPoints();
		if (pts.isEmpty() || getNumCommitted() == 0)
		{
			return pts.isEmpty() ? Intl.intl("Click the first corner")
					: String.format(Intl.intl("Click the first corner: %s"), toString(pts.get(pts.size() - 1)));
		}
		return String.format(Intl.intl("Click the opposite corner: %s"), toString(pts.get(pts.size() - 1)));
	}
}
