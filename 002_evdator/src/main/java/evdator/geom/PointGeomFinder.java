package evdator.geom;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IPickable;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Pair;
import melvotra.util.Predicates;

/**
 * Finds the objects of a type whose geometry passes within a tolerance of a point. Give {@link #test} and
 * {@link #result} to a locator search ({@link GeomLocator#find}); then {@link #getResults()} holds each object
 * found with the point where it was met.
 */
public class PointGeomFinder<T>
{
	/** the box around the point */
	public final ITest<AABox> test;
	/** takes the objects of the locator search */
	public final IResult<IDisplayableGeomSrc> result;

	private final Map<T, IsectInfo> d_results = new LinkedHashMap<>();

	public PointGeomFinder(Point3d loc, double tol, Class<T> type)
	{
		this(loc, tol, type, Predicates.alwaysTrue());
	}

	public PointGeomFinder(Point3d loc, double tol, Class<T> type, Predicate<? super T> filter)
	{
		test = new AABoxTest(new AABox(loc), tol);
		ConvexHull region = new ConvexHull(new Plane3d(1, 0, 0, -loc.x - tol), new Plane3d(-1, 0, 0, loc.x - tol),
			new Plane3d(0, 1, 0, -loc.y - tol), new Plane3d(0, -1, 0, loc.y - tol), new Plane3d(0, 0, 1, -loc.z - tol),
			new Plane3d(0, 0, -1, loc.z - tol));
		result = (src, ctmt) -> {
			if (!ctmt.positive || !type.isInstance(src) || !filter.test(type.cast(src)) || d_results.containsKey(src))
				return;
			IsectInfo hit = src instanceof IPickable pickable ? pick(pickable, region, loc) : new IsectInfo(GeomType.FACE, src, loc);
			if (hit != null)
				d_results.put(type.cast(src), hit);
		};
	}

	/** @return where the object's pick geometry meets the region, or null if it does not */
	private static IsectInfo pick(IPickable obj, ConvexHull region, Point3d loc)
	{
		IsectInfo[] hit = new IsectInfo[1];
		obj.pickBox(new IBoxCollector()
		{
			@Override
			public void addFace(Object o, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
				IPrimElements elements, IPrimProps props)
			{
				Pair<Point3d, Vector3d> pn = getPointAndNormal.get();
				if (hit[0] == null || hit[0].type != GeomType.FACE)
					hit[0] = new IsectInfo(GeomType.FACE, o, pn.v1, null, () -> pn.v2, elements, props, null);
			}

			@Override
			public void addNonFace(Object o, int primIx, IPrimElements elements)
			{
				if (hit[0] == null)
					hit[0] = new IsectInfo(GeomType.EDGE, o, loc, null, null, elements, null, null);
			}
		}, new DefaultFilter(), region, IMerlinGeomSrc.NO_DISP_PROPS);
		return hit[0];
	}

	/** @return the objects found, each with where it was met, in the order found */
	public Map<T, IsectInfo> getResults()
	{
		return Collections.unmodifiableMap(d_results);
	}
}
