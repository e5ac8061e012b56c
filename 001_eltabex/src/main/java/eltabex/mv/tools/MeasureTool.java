package eltabex.mv.tools;

import java.awt.Color;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Measures distances: the clicks give a path and the status shows the length of its last leg and its total length;
 * nothing is created. Esc starts over.
 */
public class MeasureTool extends ADrawTool
{
	private static final IPrimProps PATH_PROPS = new IPrimProps.Edge(Color.YELLOW, 2, IPrimProps.DEF_STIPPLE, 0);

	public MeasureTool(IToolController mv, DrawProps toolProps)
	{
		super(mv, toolProps, DrawProps.GeomSpace.S1D);
	}

	@Override
	public Class<? extends IGeom> getGeomType()
	{
		return PolyLine.class;
	}

	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p)
	{
		List<Point3d> pts = getPoints();
		if (pts.size() >= 2)
		{
			fireUpdate(0, GeomNodeUtil.newNode(new PolyLine(pts.toArray(new Point3d[0]))), PATH_PROPS);
		}
		else
		{
			fireRemove(0);
		}
		repaintSurface();
	}

	/** The length of the path through the points. */
	static double getLength(List<Point3d> pts)
	{
		double len = 0;
		for (int m = 1; m < pts.size(); m++)
		{
			len += pts.get(m - 1).distance(pts.get(m));
		}
		return len;
	}

	@Override
	protected String getStatusMessage()
	{
		List<Point3d> pts = getPoints();
		if (pts.size() < 2)
		{
			return Intl.intl("Click the points to measure between");
		}
		double leg = pts.get(pts.size() - 2).distance(pts.get(pts.size() - 1));
		return String.format(Intl.intl("Distance: %s, total: %s"), toString(leg), toString(getLength(pts)));
	}
}
