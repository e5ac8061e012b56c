package melvotra.scene3d.tools.constraint;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.IAdvancedTool;

/**
 * Keeps points on the working plane: the horizontal plane at the working height, or in an orthographic view the
 * axis plane facing the camera through the working height.
 */
public final class WorkingPlaneConstraintGen implements IConstraintGen
{
	public static final WorkingPlaneConstraintGen INSTANCE = new WorkingPlaneConstraintGen();

	private WorkingPlaneConstraintGen()
	{
	}

	@Override
	public ISnapConstraint getConstraint(IAdvancedTool tool)
	{
		double z = tool instanceof AdvancedTool at ? at.getHook().getWorkingZLocation(at) : 0;
		Vector3d normal = new Vector3d(0, 0, 1);
		Camera cam = tool.getView().getCamera();
		if (cam instanceof OrthoCamera)
		{
			Vector3d v = cam.getViewVector();
			double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
			if (ax > ay && ax > az)
				normal = new Vector3d(1, 0, 0);
			else if (ay > az)
				normal = new Vector3d(0, 1, 0);
		}
		return new PlanarConstraint(new Plane3d(normal, new Point3d(0, 0, z)));
	}
}
