/*
 * Builds a mirror plane from the first two tool points. The line between them, crossed with the
 * view axis, gives the plane normal, and the plane passes through the first point. Each points
 * change redraws the guide and sets the plane, and the second click commits.
 */
package melvotra.scene3d.tools.transform;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.IToolController;

/** Mirrors objects across the plane through two clicked points along the view axis. */
public class MirrorTool extends ATransformTool
{
	public MirrorTool(IToolController controller, ITransformMgr mgr, ModelScene toolScene, INativeDisplayProps dispProps,
			IAppHook hook)
	{
		super(controller, mgr, toolScene, dispProps, hook);
	}

	@Override
	protected void pointsChanged(boolean committed)
	{
		List<Point3d> pts = points();
		showGuide(pts);
		// With fewer than two points there is no line yet; the guide above is still refreshed.
		if (pts.size() < 2)
			return;
		Vector3d dir = new Vector3d(), normal = new Vector3d();
		dir.sub(pts.get(1), pts.get(0));
		normal.cross(dir, viewAxis());
		// A line along the view axis, such as (0,0,0) to (0,0,3) with axis Z, gives a zero normal,
		// so no plane is set.
		if (normal.lengthSquared() < 1e-24)
			return;
		setTransform(new Plane3d(normal, pts.get(0)));
		// Counts clicks, not points, so a cursor point as the second point only previews.
		if (clicks() >= 2)
			commit();
	}

	/** The objects are to be mirrored across the plane. */
	protected void setTransform(Plane3d plane)
	{
		repaintSurface();
	}

	@Override
	protected String getStatusMessage()
	{
		return clicks() == 0 ? melvotra.Intl.intl("Click a first point of the mirror line")
				: melvotra.Intl.intl("Click a second point of the mirror line");
	}
}
