package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.util.Pair;

/** Static helpers for geometry: grouping, exploding into primitives, triangles, outlines. */
public class GeomUtil
{
	/** @return the geometries as one: nothing gives {@link EmptyGeom#INSTANCE}, one itself, more a group */
	public static IGeom group(List<? extends IGeom> geoms)
	{
		if (geoms.isEmpty())
			return EmptyGeom.INSTANCE;
		return geoms.size() == 1 ? geoms.get(0) : new GeomGroup(geoms);
	}

	public static IGeom group(IGeom... geoms)
	{
		return group(List.of(geoms));
	}

	/** @return the primitives of geom of the given class, in primitive order */
	public static <T> List<T> explode(IGeom geom, Class<T> type)
	{
		return explode(List.of(geom), type);
	}

	/** @return the primitives of the geometries of the given class, in order */
	public static <T> List<T> explode(Collection<? extends IGeom> geoms, Class<T> type)
	{
		List<IPrimitive> prims = new ArrayList<>();
		for (IGeom g : geoms)
			collectPrims(g, prims);
		List<T> result = new ArrayList<>();
		for (IPrimitive p : prims)
			if (type.isInstance(p))
				result.add(type.cast(p));
		return result;
	}

	/** @return the primitives of geom whose type bit is in types, in primitive order */
	public static List<IPrimitive> explodeToTypes(IGeom geom, int types)
	{
		List<IPrimitive> prims = new ArrayList<>();
		collectPrims(geom, prims);
		prims.removeIf(p -> p.getNumPrims(types) == 0);
		return prims;
	}

	private static void collectPrims(IGeom geom, List<IPrimitive> result)
	{
		if (geom instanceof IPrimitive p)
		{
			result.add(p);
			return;
		}
		for (IGeom part : geom.explode(new ArrayList<>()))
			if (part != geom)
				collectPrims(part, result);
	}

	/** @return the triangles covering the face within error */
	public static List<Triangle> getTriangles(double error, IFace face)
	{
		Mesh mesh = face.triangulate(error);
		List<Triangle> tris = new ArrayList<>(mesh.indices.length / 3);
		for (int m = 0; m + 2 < mesh.indices.length; m += 3)
			tris.add(new Triangle(mesh.vertices[mesh.indices[m]], mesh.vertices[mesh.indices[m + 1]],
				mesh.vertices[mesh.indices[m + 2]]));
		return tris;
	}

	/** @see #getTriangles(double, IFace) */
	public static List<? extends IPolygon> convertToTriangles(double error, IFace face)
	{
		return getTriangles(error, face);
	}

	/** @return the unit axis vector (signed) nearest in direction to v */
	public static Vector3d getClosestAxis(Vector3d v)
	{
		int axis = Util3D.getClosestAxis(v);
		double[] c = {v.x, v.y, v.z};
		Vector3d r = new Vector3d();
		switch (axis)
		{
			case 0:
				r.x = c[0] >= 0 ? 1 : -1;
				break;
			case 1:
				r.y = c[1] >= 0 ? 1 : -1;
				break;
			default:
				r.z = c[2] >= 0 ? 1 : -1;
				break;
		}
		return r;
	}

	/** @return the sides of each face of geom, with the face's index among its primitives */
	public static Iterable<Pair<ICurve, Integer>> getFaceOutlines(IGeom geom)
	{
		List<Pair<ICurve, Integer>> result = new ArrayList<>();
		List<IPrimitive> prims = new ArrayList<>();
		collectPrims(geom, prims);
		for (int m = 0; m < prims.size(); ++m)
		{
			if (!(prims.get(m) instanceof IPlanarFace face))
				continue;
			List<ICurve> sides = new ArrayList<>();
			face.getBoundary(sides);
			for (ICurve c : sides)
				result.add(new Pair<>(c, m));
		}
		return result;
	}

	/** @return the curves as straight segments, curved ones approximated within error */
	public static List<LineSeg> getLineSegs(double error, List<ICurve> curves)
	{
		List<LineSeg> result = new ArrayList<>();
		for (ICurve c : curves)
		{
			if (c instanceof LineSeg ls)
			{
				result.add(ls);
				continue;
			}
			Mesh segs = c.getSegments(error);
			for (int m = 0; m + 1 < segs.indices.length; m += 2)
			{
				Point3d a = segs.vertices[segs.indices[m]], b = segs.vertices[segs.indices[m + 1]];
				if (!a.equals(b))
					result.add(new LineSeg(a, b));
			}
		}
		return result;
	}

	/** @return geom marked as a closed solid */
	public static IGeom solidify(IGeom geom)
	{
		return geom.isShell() ? new SolidGeom(geom) : geom;
	}
}
