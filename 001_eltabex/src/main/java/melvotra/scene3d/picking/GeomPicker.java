package melvotra.scene3d.picking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.Pair;

/**
 * Finds what lies under a point of a view, or in a rectangle of it, among the objects of a pick root. Points
 * and lines count when they pass within a pixel tolerance of the pick point, faces when the pick ray hits them;
 * with occlusion filtering on, what faces in front hide does not count.
 */
public class GeomPicker
{
	public static final IIsectFilter ACCEPT_ALL = new DefaultFilter();

	/** How found points are ranked. */
	public enum Mode
	{
		/** for snapping: points before lines before faces, then the nearest on the screen, then the front-most */
		SNAP,
		/** for selecting: the objects the session prefers, then the front-most */
		PICK
	}

	private final IPickRoot d_root;
	private final View d_view;
	private volatile boolean d_occlusion = true;

	public GeomPicker(IPickRoot root, View view)
	{
		d_root = root;
		d_view = view;
	}

	public void setOcclusionFilteringEnabled(boolean enabled)
	{
		d_occlusion = enabled;
	}

	/** Tells whether a box may hold points within a pixel tolerance of a screen point. */
	private static final class ScreenTest implements ITest<AABox>
	{
		private final View d_view;
		private final Point2d d_p;
		private final double d_tol;

		ScreenTest(View view, Point2d p, double tol)
		{
			d_view = view;
			d_p = p;
			d_tol = tol;
		}

		@Override
		public Containment test(AABox box)
		{
			if (!box.isValid())
				return Containment.OUTSIDE;
			if (box.isInfinite())
				return Containment.INTERSECTS;
			double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
			Point3d c = new Point3d();
			for (int m = 0; m < 8; m++)
			{
				box.getCorner(m, c);
				Point3d s = d_view.worldToScreen(c);
				if (s.z < 0)
					return Containment.INTERSECTS; // reaches behind the eye
				minx = Math.min(minx, s.x);
				miny = Math.min(miny, s.y);
				maxx = Math.max(maxx, s.x);
				maxy = Math.max(maxy, s.y);
			}
			return d_p.x >= minx - d_tol && d_p.x <= maxx + d_tol && d_p.y >= miny - d_tol && d_p.y <= maxy + d_tol
					? Containment.INTERSECTS : Containment.OUTSIDE;
		}
	}

	/** Collects the points found for one object of one pick config. */
	private final class Collector implements IIsectCollector
	{
		private final Runnable d_validate;
		private final IIsectFilter d_filter;
		private final ConvexHull d_clip;
		private final Point2d d_p;
		private final double d_tol;
		private final boolean d_wireframe;
		private final List<IsectInfo> d_found;
		/** nearest hiding face: its hit point and normal */
		Pair<Point3d, Vector3d> occluder;
		double occluderDepth = Double.MAX_VALUE;
		private final boolean d_occlusionSource;

		Collector(Runnable validate, IIsectFilter filter, ConvexHull clip, Point2d p, double tol, boolean wireframe,
				boolean occlusionSource, List<IsectInfo> found)
		{
			d_validate = validate;
			d_filter = filter;
			d_clip = clip;
			d_p = p;
			d_tol = tol;
			d_wireframe = wireframe;
			d_occlusionSource = occlusionSource;
			d_found = found;
		}

		private RayPointProx prox(Point3d p)
		{
			Point3d s = d_view.worldToScreen(p);
			return new RayPointProx(s.z, Math.hypot(s.x - d_p.x, s.y - d_p.y));
		}

		private void add(IsectInfo info)
		{
			if (d_filter.acceptIntersection(info))
				d_found.add(info);
		}

		@Override
		public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
				IPrimElements elements, IPrimProps props)
		{
			if (d_wireframe || !d_clip.contains(p, 1e-9))
				return;
			RayPointProx prox = prox(p);
			if (d_occlusionSource && prox.getZDist() < occluderDepth)
			{
				occluderDepth = prox.getZDist();
				occluder = new Pair<>(p, getNormal != null ? getNormal.get() : null);
			}
			if (d_filter.acceptGeomType(obj, GeomType.FACE))
				add(new IsectInfo(GeomType.FACE, obj, p, getPrim, getNormal, elements, props, prox, IsectInfo.SearchType.FACE_HIT));
		}

		@Override
		public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements elements)
		{
			RayPointProx prox = prox(p);
			if (prox.getRayDist() <= d_tol && d_clip.contains(p, 1e-9) && d_filter.acceptGeomType(obj, type))
				add(new IsectInfo(type, obj, p, null, null, elements, null, prox, IsectInfo.SearchType.NEAR_RAY));
		}

		@Override
		public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
		{
			RayPointProx prox = prox(p);
			if (prox.getRayDist() <= d_tol && d_filter.acceptGeomType(obj, type))
				add(new IsectInfo(type, obj, p, prim == null ? null : () -> prim, null, IPrimElements.NONE, null, prox,
						IsectInfo.SearchType.NEAR_RAY));
		}

		@Override
		public void validate()
		{
			d_validate.run();
		}
	}

	/** @return the candidates of each config, each once per config */
	private static Map<IPickConfig, Collection<IPickable>> find(IPickConfig[] configs, ITest<AABox> test, boolean quick)
	{
		Map<IPickConfig, Collection<IPickable>> found = new IdentityHashMap<>();
		for (IPickConfig config : configs)
		{
			Set<IPickable> objs = Collections.newSetFromMap(new IdentityHashMap<>());
			config.find(test, (obj, ctmt) -> {
				if (ctmt.positive)
					objs.add(obj);
			}, quick);
			found.put(config, objs);
		}
		return found;
	}

	/**
	 * @param validateProgress throws to cancel the pick
	 * @param viewPoint the view point picked at
	 * @param pixelTol how near (pixels) points and lines must pass to count
	 * @param occludeGuides whether faces in front hide snapping guides as well
	 * @param quick whether the pick root may skip rebuilding search structures
	 * @return the points found, best first
	 */
	public Collection<IsectInfo> pick(Runnable validateProgress, Mode mode, Point2d viewPoint, double pixelTol, IIsectFilter filter,
			boolean occludeGuides, boolean quick)
	{
		IPickSession session = d_root.beginPicking();
		session.begin();
		try
		{
			Point3d near = d_view.screenToWorld(new Point3d(viewPoint.x, viewPoint.y, 0));
			Point3d far = d_view.screenToWorld(new Point3d(viewPoint.x, viewPoint.y, 1));
			Vector3d dir = new Vector3d();
			dir.sub(far, near);
			double maxDist = dir.length();
			dir.normalize();
			ScreenTest test = new ScreenTest(d_view, viewPoint, pixelTol);
			List<IsectInfo> found = new ArrayList<>();
			Pair<Point3d, Vector3d> occluder = null;
			double occluderDepth = Double.MAX_VALUE;
			IPickConfig[] configs = session.getPickConfigs();
			for (Map.Entry<IPickConfig, Collection<IPickable>> e : find(configs, test, quick).entrySet())
				for (IPickable obj : e.getValue())
				{
					validateProgress.run();
					if (!session.isVisible(e.getKey(), obj) || !filter.acceptPickObject(obj))
						continue;
					Collector c = new Collector(validateProgress, filter, e.getKey().getClippingRegion(), viewPoint, pixelTol,
							session.isWireframe(e.getKey(), obj), session.isOcclusionSource(obj), found);
					session.pickPoints(obj, c, filter, near, dir, maxDist, test);
					if (c.occluderDepth < occluderDepth)
					{
						occluderDepth = c.occluderDepth;
						occluder = c.occluder;
					}
				}
			if (d_occlusion && occluder != null)
				removeHidden(session, found, occluder, occluderDepth, occludeGuides);
			found.sort(comparator(session, mode));
			return found;
		}
		finally
		{
			session.end();
		}
	}

	/** Removes the points behind the plane of the nearest face hit (behind its depth if its normal is unknown). */
	private void removeHidden(IPickSession session, List<IsectInfo> found, Pair<Point3d, Vector3d> occluder, double depth,
			boolean occludeGuides)
	{
		Point3d eye = d_view.getCamera().getLocation();
		found.removeIf(info -> {
			if (!session.isOcclusionTarget(info.obj, occludeGuides))
				return false;
			if (occluder.v2 == null || occluder.v2.lengthSquared() == 0)
				return info.prox.getZDist() > depth + 1e-7;
			// the point is hidden if the plane lies between it and the eye
			Vector3d toEye = new Vector3d(), toPoint = new Vector3d();
			toEye.sub(eye, occluder.v1);
			toPoint.sub(info.isectPoint, occluder.v1);
			double eyeSide = toEye.dot(occluder.v2), pointSide = toPoint.dot(occluder.v2);
			double tol = 1e-6 * Math.max(1, toPoint.length());
			return eyeSide * pointSide < 0 && Math.abs(pointSide) > tol;
		});
	}

	private static int rank(GeomType type)
	{
		return type == GeomType.FACE ? 2 : type.isPoint() ? 0 : 1;
	}

	private static Comparator<IsectInfo> comparator(IPickSession session, Mode mode)
	{
		Comparator<IsectInfo> depth = Comparator.comparingDouble(i -> i.prox.getZDist());
		Comparator<IsectInfo> prefer = (a, b) -> session.compare(a.obj, b.obj);
		if (mode == Mode.PICK)
			return prefer.thenComparing(depth);
		return Comparator.<IsectInfo>comparingInt(i -> rank(i.type))
				.thenComparing((IsectInfo i) -> i.type.isCalculated)
				.thenComparingDouble(i -> i.type == GeomType.FACE ? 0 : Math.round(i.prox.getRayDist()))
				.thenComparing(prefer).thenComparing(depth);
	}

	/** Collects the objects with primitives in the region; one primitive is enough. */
	private static final class BoxCollector implements IBoxCollector
	{
		private final IIsectFilter d_filter;
		private final ConvexHull d_clip;
		private final Set<Object> d_found;

		BoxCollector(IIsectFilter filter, ConvexHull clip, Set<Object> found)
		{
			d_filter = filter;
			d_clip = clip;
			d_found = found;
		}

		@Override
		public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimElements elements,
				IPrimProps props) throws CancelObjectPicking
		{
			if (d_filter.acceptGeomType(obj, GeomType.FACE) && d_clip.contains(getPointAndNormal.get().v1, 1e-9))
			{
				d_found.add(obj);
				throw new CancelObjectPicking();
			}
		}

		@Override
		public void addNonFace(Object obj, int primIx, IPrimElements elements) throws CancelObjectPicking
		{
			if (d_filter.acceptGeomType(obj, GeomType.EDGE) || d_filter.acceptGeomType(obj, GeomType.VERTEX))
			{
				d_found.add(obj);
				throw new CancelObjectPicking();
			}
		}
	}

	/** @return the objects with primitives in the view rectangle between the corners */
	public Collection<Object> pickBox(Runnable validateProgress, Point2d corner1, Point2d corner2, IIsectFilter filter)
	{
		IPickSession session = d_root.beginPicking();
		session.begin();
		try
		{
			Box3d region = d_view.toFrustum(corner1, corner2);
			Set<Object> found = new LinkedHashSet<>();
			for (Map.Entry<IPickConfig, Collection<IPickable>> e : find(session.getPickConfigs(), region, false).entrySet())
				for (IPickable obj : e.getValue())
				{
					validateProgress.run();
					if (session.isVisible(e.getKey(), obj) && filter.acceptPickObject(obj))
						session.pickBox(obj, new BoxCollector(filter, e.getKey().getClippingRegion(), found), filter, region);
				}
			return found;
		}
		finally
		{
			session.end();
		}
	}
}
