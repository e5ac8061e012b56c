package evdator.mv.tools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.picking.IsectInfo;

import evdator.Intl;
import evdator.builders.FloorExtractor3D;
import evdator.data.ImportedGeom;
import evdator.geom.Geometry;
import evdator.mv.ModelView;
import evdator.util.MerlinUtil;

/**
 * Tool of the floor extraction: a click picks the floor point (on imported geometry, or on the working
 * plane for a floor bounded by 2D drawing lines); Enter, or the panel's Extract button, extracts the floor.
 */
public class FloorExtractionTool extends MerlinTool<FloorExtractor3D>
{
	public FloorExtractionTool(ModelView mv)
	{
		super(mv, new Func());
	}

	/** Picks the snapped point, on the first imported geometry taking part in model generation if any. */
	private void pick()
	{
		ImportedGeom geom = null;
		Point3d p = getP1().referenceSnap;
		for (IsectInfo ii : getP1().snaps)
		{
			if (ii.obj instanceof ImportedGeom && !((ImportedGeom)ii.obj).isIgnoredInModelGeneration())
			{
				geom = (ImportedGeom)ii.obj;
				p = ii.isectPoint;
				break;
			}
		}
		props().setPickPoint(MerlinUtil.getUPoint3D(p), geom);
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		super.keyPressed(e);
		if (e.getKeyCode() == FINISH_KEY && props().canExtractFloor())
			props().extractFloor(e.getComponent());
	}

	private static class Func extends AToolFunction<FloorExtractionTool>
	{
		@Override
		public void mouseReleased(FloorExtractionTool tool, MouseEvent e)
		{
			if (e.getButton() == MouseEvent.BUTTON1 && !tool.dragAboveTolerance(0))
				tool.pick();
		}

		@Override
		public String getStatusMessage(FloorExtractionTool tool)
		{
			if (tool.props() == null || tool.props().getPickPoint() == null)
				return Intl.intl("Extract Floor: click a point of the floor");
			ImportedGeom geom = tool.props().getPickGeom();
			return String.format(Intl.intl("Extract Floor: %1$s on %2$s - press Enter to extract"),
				tool.toString(tool.props().getPickPoint().getPoint3dValue(Geometry.LENGTH_UNIT)), geom != null ? geom.getName() : Intl.intl("the working plane"));
		}
	}
}
