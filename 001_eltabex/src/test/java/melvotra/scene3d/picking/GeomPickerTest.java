/*
 * Checks GeomPicker on two horizontal squares stacked on the z axis and seen from above by a
 * perspective camera. root builds a minimal pick root. Its config reports every object as
 * intersecting, and its session treats everything as visible, solid, occluding and occludable
 * while passing ray and box picks straight to the objects. The test picks at the screen centre
 * twice. With occlusion filtering off it expects both squares, the nearer first; with filtering on
 * it expects only the upper square.
 */
package melvotra.scene3d.picking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.SurfaceProps;
import melvotra.scene3d.nativebuffered.View;

class GeomPickerTest
{
	/** A horizontal square, 4 wide, at height z. */
	private record Square(double z) implements IPickable
	{
		@Override
		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
				ITest<AABox> tester, IDisplayProps props)
		{
			// Builds the quad anew on each call and hands it, with the ray and filters, to
			// IPickable.pickPoints.
			IPickable.pickPoints(this, () -> new DisplayGeom(GeomNodeUtil.newNode(new Quad(new Point3d(-2, -2, z), new Point3d(2, -2, z),
					new Point3d(2, 2, z), new Point3d(-2, 2, z))), IPrimProps.DEF), isects, filter, rayBegin, rayDirN, maxDist, tester);
		}

		@Override
		public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps props)
		{
		}
	}

	/** Picks among the objects, all visible and hiding what is behind them. */
	private static IPickRoot root(List<IPickable> objs)
	{
		// Shared by the session's config array and its find, so both report the same objects.
		IPickConfig config = new IPickConfig()
		{
			@Override
			public ConvexHull getClippingRegion()
			{
				return new ConvexHull(new Plane3d[0]);
			}

			@Override
			public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick)
			{
				// Marks every object as intersecting whatever the test, so the exact ray work is
				// left to the picker and the objects.
				objs.forEach(o -> result.mark(o, Containment.INTERSECTS));
			}
		};
		// Each call of the root returns a new session with its own counter.
		return () -> new IPickSession()
		{
			// Depth of nested begin and end calls; the session counts as active while it is
			// positive.
			private int d_active;

			@Override
			public void begin()
			{
				d_active++;
			}

			@Override
			public void end()
			{
				d_active--;
			}

			@Override
			public boolean isActive()
			{
				return d_active > 0;
			}

			@Override
			public IPickConfig[] getPickConfigs()
			{
				return new IPickConfig[] {config};
			}

			@Override
			public boolean isVisible(IPickConfig c, Object obj)
			{
				return true;
			}

			@Override
			public boolean isWireframe(IPickConfig c, Object obj)
			{
				return false;
			}

			@Override
			public boolean isOcclusionTarget(Object obj, boolean occludeGuides)
			{
				return true;
			}

			@Override
			public boolean isOcclusionSource(Object obj)
			{
				return true;
			}

			@Override
			public int compare(Object o1, Object o2)
			{
				// Returns 0 for every pair, so the session ranks no object above another.
				return 0;
			}

			@Override
			public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick, boolean filterByFloor)
			{
				config.find(test, result, quick);
			}

			@Override
			public void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
					double maxDist, ITest<AABox> tester)
			{
				// props is passed as null; Square does not use it and always draws with
				// IPrimProps.DEF.
				obj.pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester, null);
			}

			@Override
			public void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region)
			{
				obj.pickBox(result, filter, region, null);
			}
		};
	}

	@Test
	void aRayPickFindsTheNearestFaceFirstAndFacesInFrontHideTheOthers()
	{
		ModelScene scene = new ModelScene();
		// The camera looks straight down from height 10 above (0.3, 0.2), so the ray through the
		// centre pixel is the vertical line through that point.
		scene.setCamera(new PerspectiveCamera(new Point3d(0.3, 0.2, 10), new Point3d(0.3, 0.2, 0), new Vector3d(0, 1, 0), 0.1, 100, 60));
		RenderComponent surface = new RenderComponent(new SurfaceProps(0));
		surface.setSize(400, 300);
		View view = new View(surface, scene);
		// high, at z 2, is nearer the camera at z 10 than low at z 0, so high comes first.
		Square low = new Square(0), high = new Square(2);
		GeomPicker picker = new GeomPicker(root(List.of(low, high)), view);
		Point2d center = new Point2d(200, 150);

		picker.setOcclusionFilteringEnabled(false);
		List<IsectInfo> all = List.copyOf(picker.pick(() -> {}, GeomPicker.Mode.PICK, center, 3, GeomPicker.ACCEPT_ALL, false, false));
		assertEquals(2, all.size());
		assertSame(high, all.get(0).obj);
		assertEquals(GeomType.FACE, all.get(0).type);
		// The vertical centre ray meets the upper square at (0.3, 0.2, 2).
		assertTrue(all.get(0).isectPoint.epsilonEquals(new Point3d(0.3, 0.2, 2), 1e-9));

		picker.setOcclusionFilteringEnabled(true);
		// With occlusion filtering on, high hides low, which lies behind it along the ray.
		List<IsectInfo> seen = List.copyOf(picker.pick(() -> {}, GeomPicker.Mode.SNAP, center, 3, GeomPicker.ACCEPT_ALL, false, false));
		assertEquals(1, seen.size());
		assertSame(high, seen.get(0).obj);
	}
}
