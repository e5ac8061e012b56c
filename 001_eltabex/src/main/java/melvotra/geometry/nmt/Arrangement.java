package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The regions a set of edges (meeting only at their ends) cuts a plane into: every edge gives two half edges,
 * the half edges around each vertex are sorted by angle, and following each half edge by the next one
 * clockwise around its end vertex traces the cycles bounding the regions on their left. Counterclockwise
 * cycles are the outer boundaries of the bounded regions; each other cycle (the outside of a connected
 * piece) is a hole of the smallest outer boundary of another piece around it, or borders the unbounded region.
 */
final class Arrangement
{
	/** A bounded region: its cycles (the outer first) as edge uses, and their 2D segments. */
	static final class Region
	{
		final List<List<EdgeUse>> cycles = new ArrayList<>();
		final List<double[]> segs = new ArrayList<>();
	}

	private final List<Region> d_regions = new ArrayList<>();

	Arrangement(Frame fr, List<Edge> edges)
	{
		int nh = 2 * edges.size();
		Map<Vertex, Integer> index = new IdentityHashMap<>();
		List<Vertex> verts = new ArrayList<>();
		int[] org = new int[nh];
		for (int h = 0; h < nh; ++h)
		{
			Edge e = edges.get(h / 2);
			Vertex v = h % 2 == 0 ? e.v1 : e.v2;
			org[h] = index.computeIfAbsent(v, k -> {
				verts.add(k);
				return verts.size() - 1;
			});
		}
		int nv = verts.size();
		double[] x = new double[nv], y = new double[nv];
		for (int m = 0; m < nv; ++m)
		{
			x[m] = fr.x(verts.get(m).loc);
			y[m] = fr.y(verts.get(m).loc);
		}
		// half edges leaving each vertex, by angle
		List<List<Integer>> out = new ArrayList<>();
		for (int m = 0; m < nv; ++m)
			out.add(new ArrayList<>());
		double[] angle = new double[nh];
		for (int h = 0; h < nh; ++h)
		{
			int d = org[h ^ 1];
			angle[h] = Math.atan2(y[d] - y[org[h]], x[d] - x[org[h]]);
			out.get(org[h]).add(h);
		}
		int[] pos = new int[nh];
		for (List<Integer> l : out)
		{
			l.sort((a, b) -> Double.compare(angle[a], angle[b]));
			for (int k = 0; k < l.size(); ++k)
				pos[l.get(k)] = k;
		}
		int[] next = new int[nh];
		for (int h = 0; h < nh; ++h)
		{
			List<Integer> l = out.get(org[h ^ 1]);
			next[h] = l.get((pos[h ^ 1] + l.size() - 1) % l.size());
		}
		// connected pieces
		int[] piece = new int[nv];
		for (int m = 0; m < nv; ++m)
			piece[m] = m;
		for (int h = 0; h < nh; h += 2)
			piece[find(piece, org[h])] = find(piece, org[h + 1]);
		// cycles
		boolean[] seen = new boolean[nh];
		List<int[]> cycles = new ArrayList<>();
		List<Double> areas = new ArrayList<>();
		for (int h = 0; h < nh; ++h)
		{
			if (seen[h])
				continue;
			List<Integer> c = new ArrayList<>();
			double area = 0;
			for (int g = h; !seen[g]; g = next[g])
			{
				seen[g] = true;
				c.add(g);
				int a = org[g], b = org[g ^ 1];
				area += x[a] * y[b] - x[b] * y[a];
			}
			cycles.add(c.stream().mapToInt(Integer::intValue).toArray());
			areas.add(area / 2);
		}
		List<Integer> outer = new ArrayList<>();
		Map<Integer, Region> regionOf = new java.util.HashMap<>();
		for (int c = 0; c < cycles.size(); ++c)
		{
			if (areas.get(c) > Model.EPS * Model.EPS)
			{
				outer.add(c);
				Region r = new Region();
				add(r, cycles.get(c), edges, org, x, y);
				regionOf.put(c, r);
				d_regions.add(r);
			}
		}
		for (int c = 0; c < cycles.size(); ++c)
		{
			if (regionOf.containsKey(c))
				continue;
			int v0 = org[cycles.get(c)[0]];
			int best = -1;
			for (int o : outer)
			{
				if (find(piece, org[cycles.get(o)[0]]) == find(piece, v0)
					|| (best >= 0 && areas.get(o) >= areas.get(best)))
					continue;
				if (Frame.inside(x[v0], y[v0], regionOf.get(o).segs.subList(0, cycles.get(o).length)))
					best = o;
			}
			if (best >= 0)
				add(regionOf.get(best), cycles.get(c), edges, org, x, y);
		}
	}

	List<Region> regions()
	{
		return d_regions;
	}

	private static void add(Region r, int[] cycle, List<Edge> edges, int[] org, double[] x, double[] y)
	{
		List<EdgeUse> uses = new ArrayList<>(cycle.length);
		for (int h : cycle)
		{
			uses.add(new EdgeUse(edges.get(h / 2), h % 2 == 0));
			int a = org[h], b = org[h ^ 1];
			r.segs.add(new double[] {x[a], y[a], x[b], y[b]});
		}
		r.cycles.add(uses);
	}

	private static int find(int[] parent, int m)
	{
		while (parent[m] != m)
			m = parent[m] = parent[parent[m]];
		return m;
	}
}
