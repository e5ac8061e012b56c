package evdator.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;

/**
 * Finds the constrictions of a room model: places where its boundary comes within a distance of itself across
 * the inside of the room, so that an edge across them cuts the room apart (gaps in walls, narrow necks).
 */
public class ModelConstrictor
{
	/** How the edges of a model take part in the search. */
	public interface IEdgeClassifier
	{
		/** whether the edge bounds the region (walls) */
		boolean isBoundary(Edge edge);

		/** whether the edge lies inside the region (a constriction edge may cross it) */
		boolean isInternal(Edge edge);

		/** whether a constriction edge may end inside the edge (splitting it), rather than at its ends only */
		boolean canSplit(Edge edge);

		/** whether a constriction edge may end on the edge */
		boolean isSplitTarget(Edge edge);
	}

	/**
	 * The boundary path between the two ends of a constriction must be longer than this many times its
	 * width; closer ends are neighbours along the wall (a corner, a short step), not a gap.
	 */
	private static final double PATH_FACTOR = 2;

	private static final double TOL = 1e-9;

	/**
	 * For each boundary vertex, the nearest point of a split target edge closer than epsilon that lies across
	 * the inside of the model and is far from the vertex along the boundary.
	 * @return polylines (here two points each) of the edges that close the constrictions, each once
	 */
	public static List<List<Point3d>> findConstrictionEdges(Model model, IEdgeClassifier classifier, double epsilon)
	{
		List<Edge> boundary = model.getEdges(classifier::isBoundary);
		Set<Vertex> verts = new LinkedHashSet<>();
		for (Edge e : boundary)
		{
			verts.add(e.v1);
			verts.add(e.v2);
		}
		List<Edge> targets = model.getEdges(classifier::isSplitTarget);
		Set<Edge> walls = new LinkedHashSet<>(model.getEdges(e -> !classifier.isInternal(e)
			|| (e.faces.size() == 1 && !e.faces.get(0).isInternalEdge(e))));
		List<List<Point3d>> result = new ArrayList<>();
		Set<String> found = new LinkedHashSet<>();
		for (Vertex v : verts)
		{
			Point3d best = null;
			double bestDist = epsilon;
			for (Edge e : targets)
			{
				if (e.v1 == v || e.v2 == v)
					continue;
				Point3d p = nearest(v.loc, e);
				if (!classifier.canSplit(e) && !p.equals(e.v1.loc) && !p.equals(e.v2.loc))
					p = v.loc.distance(e.v1.loc) <= v.loc.distance(e.v2.loc) ? e.v1.loc : e.v2.loc;
				double d = v.loc.distance(p);
				if (d < TOL || d >= bestDist)
					continue;
				if (boundaryPath(v, e, p, PATH_FACTOR * d, classifier) <= PATH_FACTOR * d)
					continue;
				if (!isInside(model, v.loc, p, walls))
					continue;
				best = new Point3d(p);
				bestDist = d;
			}
			if (best != null && found.add(key(v.loc, best)))
				result.add(List.of(new Point3d(v.loc), best));
		}
		return result;
	}

	/** @return the point of the edge nearest p */
	private static Point3d nearest(Point3d p, Edge e)
	{
		Vector3d seg = Util3D.vector(e.v1.loc, e.v2.loc);
		double len2 = seg.lengthSquared();
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, Util3D.vector(e.v1.loc, p).dot(seg) / len2));
		return t == 0 ? e.v1.loc : t == 1 ? e.v2.loc : Util3D.linePoint(e.v1.loc, seg, t);
	}

	/**
	 * @return the length of the shortest path along the boundary edges from v to point p of edge e, or
	 * Double.MAX_VALUE if there is none shorter than limit
	 */
	private static double boundaryPath(Vertex v, Edge e, Point3d p, double limit, IEdgeClassifier classifier)
	{
		Map<Vertex, Double> dist = new IdentityHashMap<>();
		PriorityQueue<Object[]> open = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
		dist.put(v, 0.0);
		open.add(new Object[] {v, 0.0});
		while (!open.isEmpty())
		{
			Object[] next = open.poll();
			Vertex u = (Vertex) next[0];
			double d = (Double) next[1];
			if (d > dist.get(u) || d > limit)
				continue;
			for (Edge f : u.edges)
			{
				if (!classifier.isBoundary(f))
					continue;
				Vertex w = f.v1 == u ? f.v2 : f.v1;
				double dw = d + u.loc.distance(w.loc);
				if (dw < dist.getOrDefault(w, Double.MAX_VALUE))
				{
					dist.put(w, dw);
					open.add(new Object[] {w, dw});
				}
			}
		}
		double best = Double.MAX_VALUE;
		if (dist.containsKey(e.v1))
			best = dist.get(e.v1) + e.v1.loc.distance(p);
		if (dist.containsKey(e.v2))
			best = Math.min(best, dist.get(e.v2) + e.v2.loc.distance(p));
		return best;
	}

	/**
	 * whether the segment a-b runs through the faces of the model without crossing a wall: an edge that is not
	 * internal, or one on the rim of the faces
	 */
	private static boolean isInside(Model model, Point3d a, Point3d b, Collection<Edge> walls)
	{
		Point3d mid = Util3D.getMidPoint(a, b);
		boolean[] inside = {false};
		model.findFaces(mid, fc -> fc.inside, (f, fc) -> inside[0] = true);
		if (!inside[0])
			return false;
		double len = a.distance(b);
		for (Edge e : walls)
		{
			double[] ts = Inter3D.getLineSegLineSegIntersection(a, b, e.v1.loc, e.v2.loc, TOL * (1 + len), 0);
			if (ts != null && ts[0] * len > 1e-7 && (1 - ts[0]) * len > 1e-7)
				return false;
			// an edge running along the segment
			if (Inter3D.distSqToNearestPtOnLineSeg(e.v1.loc, e.v2.loc, mid) < 1e-14)
				return false;
		}
		return true;
	}

	private static String key(Point3d a, Point3d b)
	{
		String ka = Util3D.round(a, 9).toString(), kb = Util3D.round(b, 9).toString();
		return ka.compareTo(kb) < 0 ? ka + kb : kb + ka;
	}
}
