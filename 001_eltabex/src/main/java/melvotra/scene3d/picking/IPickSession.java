package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.OrthoCamera;

/** One picking pass over the pickable objects: the application decides what is visible, hides what, ranks what. */
public interface IPickSession
{
	/** Begins (nested) use of the session. */
	void begin();

	/** Ends one {@link #begin()}. */
	void end();

	boolean isActive();

	IPickConfig[] getPickConfigs();

	boolean isVisible(IPickConfig config, Object obj);

	/** @return true if the object shows as outlines only: its faces neither pick nor hide */
	boolean isWireframe(IPickConfig config, Object obj);

	/** @return true if faces in front hide points of the object (occludeGuides: snapping guides too) */
	boolean isOcclusionTarget(Object obj, boolean occludeGuides);

	/** @return true if the object's faces hide what is behind them */
	boolean isOcclusionSource(Object obj);

	/** @return negative if o1 is preferred to o2 */
	int compare(Object o1, Object o2);

	void find(ITest<AABox> test, IResult<IPickable> result, boolean quick, boolean filterByFloor);

	void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester);

	void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region);

	/**
	 * Adds the angled snapping guides of a drawing tool: lines through the tool's basis point every 45 degrees, in
	 * the horizontal plane, or in an orthographic view the plane facing the camera.
	 */
	static void findAdditionalSnaps(ITest<AABox> test, IResult<IPickable> result, Camera camera, boolean manipulating,
			Supplier<Point3d> basis)
	{
		Point3d b = manipulating ? null : basis.get();
		if (b == null)
			return;
		Vector3d normal = new Vector3d(0, 0, 1);
		if (camera instanceof OrthoCamera)
		{
			Vector3d v = camera.getViewVector();
			double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
			normal = ax >= ay && ax >= az ? new Vector3d(1, 0, 0) : ay >= az ? new Vector3d(0, 1, 0) : normal;
		}
		Vector3d u = Math.abs(normal.x) > 0.5 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0);
		Vector3d w = new Vector3d();
		w.cross(normal, u);
		for (int k = 0; k < 4; k++)
		{
			double a = k * Math.PI / 4;
			Vector3d dir = new Vector3d();
			dir.scaleAdd(Math.cos(a), u, dir);
			dir.scaleAdd(Math.sin(a), w, dir);
			result.mark(new LineConstraint(b, dir), Containment.INTERSECTS);
		}
	}
}
