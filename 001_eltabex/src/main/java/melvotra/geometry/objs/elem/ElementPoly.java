/*
 * Holds one value per vertex of a single polygon, loop by loop, and hands them out as vertex
 * values: the face-list form returns the array as is, and the mesh form matches each mesh corner
 * to the nearest polygon vertex by position. Lookups per primitive give null, because no value
 * belongs to the face as a whole.
 */
package melvotra.geometry.objs.elem;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;

/** Values per vertex of one polygon (primitive 0), loop by loop. */
public class ElementPoly<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	private final T[] d_values;

	public ElementPoly(T[] values)
	{
		d_values = values;
	}

	@Override
	public T getPrimElement(int primIx)
	{
		return null;
	}

	@Override
	public IElemSource<T> subset(int offset, int count)
	{
		// Only primitive 0 has values, so a subset starting anywhere else gets a uniform null
		// source.
		return offset == 0 ? this : new ElementUniform<>(null);
	}

	@Override
	public List<T> generate(Class<T> type, List<? extends IFace> faces, IElemSource<Elements.Orient> orients,
		IPropsSrc props)
	{
		return Arrays.asList(d_values);
	}

	/** Gives each mesh index the value of the polygon vertex at the same place. */
	@Override
	public ElementMesh<T> generate(Class<T> type, IFace face, Elements.Orient orient, Mesh mesh, IPrimProps props)
	{
		@SuppressWarnings("unchecked")
		T[] vals = (T[]) Array.newInstance(type, mesh.indices.length);
		if (!(face instanceof IPolygon poly))
		{
			Arrays.fill(vals, d_values.length > 0 ? d_values[0] : null);
			return new ElementMesh<>(ElementMesh.Mapping.PER_INDEX, vals, 1);
		}
		Point3d[] verts = PolyUtil.getAllVerts(poly, false);
		for (int m = 0; m < vals.length; ++m)
		{
			Point3d p = mesh.vertices[mesh.indices[m]];
			int best = 0;
			// Strict less-than keeps the lowest-indexed vertex on ties, so a corner equally near
			// vertices 2 and 5 takes the value of vertex 2.
			for (int v = 1; v < verts.length; ++v)
				if (verts[v].distanceSquared(p) < verts[best].distanceSquared(p))
					best = v;
			vals[m] = best < d_values.length ? d_values[best] : null;
		}
		return new ElementMesh<>(ElementMesh.Mapping.PER_INDEX, vals, 1);
	}
}
