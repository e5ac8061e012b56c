package melvotra.scene3d.tools.transform;

import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.IToolController;

/**
 * Turns objects about the view axis: click the center, a point giving the start direction, then a point giving
 * the end direction.
 */
public class RotateTool extends ATransformTool
{
	/** A rotation: center, axis and angle (radians); the angle is NaN until known. */
	public static class RotInfo
	{
		public final Point3d base;
		public final Vector3d axis;
		public final double angle;

		public RotInfo(Point3d base, Vector3d axis, double angle)
		{
			this.base = base;
			this.axis = axis;
			this.angle = angle;
		}
	}

	private RotInfo d_info;

	public RotateTool(IToolController controller, ITransformMgr mgr, ModelScene toolScene, INativeDisplayProps dispProps,
			IAppHook hook)
	{
		super(controller, mgr, toolScene, dispProps, hook);
	}

	/**
	 * @return copy i turned (i + 1) times the angle about the axis through base; objects free to take only
	 * aligned transforms turn by the nearest quarter turn, objects with no freedom do not turn
	 */
	public static IntFunction<ITransform> generateTransforms(Supplier<IDOF> dof, Point3d base, Vector3d axis, double angle)
	{
		IDOF freedom = dof.get();
		double a = freedom == IDOF.ALIGNED ? Math.rint(angle / (Math.PI / 2)) * (Math.PI / 2) : angle;
		Point3d c = new Point3d(base);
		Vector3d ax = new Vector3d(axis);
		return i -> {
			if (freedom == IDOF.NONE || a == 0)
				return TransformUtil.IDENTITY;
			Matrix4d rot = new Matrix4d();
			rot.set(new AxisAngle4d(ax, a * (i + 1)));
			Point3d moved = new Point3d(c);
			rot.transform(moved);
			rot.setTranslation(new Vector3d(c.x - moved.x, c.y - moved.y, c.z - moved.z));
			return new MatrixXform(rot);
		};
	}

	@Override
	protected void pointsChanged(boolean committed)
	{
		List<Point3d> pts = points();
		showGuide(pts.size() >= 3 ? List.of(pts.get(1), pts.get(0), pts.get(2)) : pts);
		if (pts.isEmpty())
			return;
		Point3d base = pts.get(0);
		Vector3d axis = viewAxis();
		double angle = Double.NaN;
		if (pts.size() >= 3)
		{
			Vector3d from = new Vector3d(), to = new Vector3d(), cross = new Vector3d();
			from.sub(pts.get(1), base);
			to.sub(pts.get(2), base);
			cross.cross(from, to);
			angle = Math.atan2(cross.dot(axis), from.dot(to) - from.dot(axis) * to.dot(axis));
		}
		setTransform(new RotInfo(base, axis, angle));
		if (pts.size() >= 3 && clicks() >= 3)
			commit();
	}

	/** The objects are to turn as the rotation says. */
	protected void setTransform(RotInfo rot)
	{
		d_info = rot;
	}

	@Override
	protected String getStatusMessage()
	{
		switch (Math.min(clicks(), 2))
		{
		case 0:
			return melvotra.Intl.intl("Click the center of rotation");
		case 1:
			return melvotra.Intl.intl("Click a point giving the start direction");
		default:
			double deg = d_info == null || Double.isNaN(d_info.angle) ? 0 : Math.toDegrees(d_info.angle);
			return String.format(melvotra.Intl.intl("Click a point giving the end direction; turn by %s degrees"), format(deg));
		}
	}
}
