package melvotra.scene3d.tools.transform;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Base of the tools building a transform from clicked points: shows guide lines through the points in the tool
 * scene, hands the transform to the manager, which carries it out on the last click.
 */
public abstract class ATransformTool extends AdvancedTool
{
	private static final Color GUIDE_COLOR = new Color(255, 220, 0);

	/** A display source showing a display geometry set directly. */
	public static class GeomSrc implements IDisplayableGeomSrc
	{
		public DisplayGeom display = DisplayGeom.EMPTY;
		private boolean d_visible = true;

		@Override
		public DisplayGeom getDisplayGeom(IDisplayProps props)
		{
			return display;
		}

		@Override
		public boolean isVisible()
		{
			return d_visible;
		}

		@Override
		public void setVisible(boolean visible)
		{
			d_visible = visible;
		}

		@Override
		public AABox getBounds()
		{
			return display.node.getBoundingBox(new AABox());
		}
	}

	protected final ITransformMgr d_mgr;
	private final ModelScene d_scene;
	private final GeomSrc d_guideSrc = new GeomSrc();
	private final GeomDisplay d_guide;
	private boolean d_cancelling;

	protected ATransformTool(IToolController controller, ITransformMgr mgr, ModelScene toolScene, INativeDisplayProps dispProps,
			IAppHook hook)
	{
		super(controller, hook);
		d_mgr = mgr;
		d_scene = toolScene;
		d_guide = new GeomDisplay(dispProps, d_guideSrc);
	}

	@Override
	public void activate()
	{
		d_scene.addObjects(d_guide);
		super.activate();
	}

	@Override
	public void deactivate()
	{
		super.deactivate();
		d_scene.removeObjects(d_guide);
	}

	/** @return the clicked points, then the cursor point if the last point is not clicked */
	protected List<Point3d> points()
	{
		List<Point3d> pts = new ArrayList<>();
		for (MouseHistory.Point p : getClickHistory().getHistory())
			pts.add(p.p);
		return pts;
	}

	/** @return the number of clicked points */
	protected int clicks()
	{
		return getClickHistory().getCommitted().size();
	}

	/** Shows a guide line through the points. */
	protected void showGuide(List<Point3d> pts)
	{
		d_guideSrc.display = pts.size() < 2 ? DisplayGeom.EMPTY
				: new DisplayGeom(GeomNodeUtil.newNode(new PolyLine(pts.toArray(new Point3d[0]))),
						new IPrimProps.Edge(GUIDE_COLOR, 2, IPrimProps.Edge.makeStipple(2, (short)0xFF00), 0));
		d_guide.update();
		repaintSurface();
	}

	/** @return the unit axis transforms turn about and mirror planes contain: the view axis in 2D, else Z */
	protected Vector3d viewAxis()
	{
		if (!(getView().getCamera() instanceof OrthoCamera))
			return new Vector3d(0, 0, 1);
		Vector3d v = getView().getCamera().getViewVector();
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		return ax > ay && ax > az ? new Vector3d(1, 0, 0) : ay > az ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);
	}

	/** Carries out the transform and resets the points. */
	protected void commit()
	{
		d_mgr.commit(() -> getClickHistory().clear());
	}

	/** Drops the transform and the points. */
	@Override
	public boolean cancel()
	{
		if (d_cancelling)
			return false; // the manager's cancel notice coming back
		d_cancelling = true;
		try
		{
			showGuide(List.of());
			d_mgr.cancel();
			return super.cancel();
		}
		finally
		{
			d_cancelling = false;
		}
	}
}
