/*
 * Moves objects by the vector from the first tool point to the second. Each points change
 * refreshes the guide and the stored vector, and the second click commits. generateTransforms
 * turns one vector into evenly spaced copies.
 */
package melvotra.scene3d.tools.transform;

import java.util.List;
import java.util.function.IntFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.IToolController;

/** Moves objects: click a base point, then the point it goes to. */
public class TranslateTool extends ATransformTool
{
	/**
	 * The last vector set, read by the status message; it is overwritten in place.
	 */
	private final Vector3d d_vector = new Vector3d();

	public TranslateTool(IToolController controller, ITransformMgr mgr, ModelScene toolScene, INativeDisplayProps dispProps,
			IAppHook hook)
	{
		super(controller, mgr, toolScene, dispProps, hook);
	}

	/** @return copy i moved by (i + 1) times the vector */
	public static IntFunction<ITransform> generateTransforms(Vector3d vector)
	{
		// Copied so the returned function ignores later changes to the caller's vector.
		Vector3d v = new Vector3d(vector);
		// For a vector (2,0,0), copy 0 moves by (2,0,0) and copy 2 by (6,0,0).
		return i -> TransformUtil.translate(v.x * (i + 1), v.y * (i + 1), v.z * (i + 1));
	}

	@Override
	protected void pointsChanged(boolean committed)
	{
		List<Point3d> pts = points();
		showGuide(pts);
		if (pts.size() < 2)
			return;
		Vector3d v = new Vector3d();
		// Second point minus first; while the second point is the cursor, the vector follows the
		// mouse.
		v.sub(pts.get(1), pts.get(0));
		setTransform(v);
		if (clicks() >= 2)
			commit();
	}

	/** The objects are to move by the vector. */
	protected void setTransform(Vector3d vector)
	{
		d_vector.set(vector);
	}

	@Override
	protected String getStatusMessage()
	{
		// The vector is shown only after the first click, since before it d_vector can still hold
		// an earlier move.
		return clicks() == 0 ? melvotra.Intl.intl("Click the base point")
				: String.format(melvotra.Intl.intl("Click the destination point; move by %s"), toString(new Point3d(d_vector)));
	}
}
