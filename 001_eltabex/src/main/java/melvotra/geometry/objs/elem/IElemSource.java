package melvotra.geometry.objs.elem;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;

/**
 * Values of one kind of element (crease, orientation, normal, texture coordinate, user data...) for the
 * primitives of a geometry, indexed by primitive. A source gives one value per primitive, or values per
 * vertex which it generates for given faces.
 */
public interface IElemSource<T> extends Serializable
{
	/** @return the value of primitive primIx (null if the values are per vertex or absent) */
	T getPrimElement(int primIx);

	/**
	 * @return the values of count primitives from offset on, re-indexed from 0 (a source whose values do not
	 * depend on the primitive index returns itself)
	 */
	IElemSource<T> subset(int offset, int count);

	/** @return the values of primitive primIx alone, as primitive 0 */
	default IElemSource<T> getPrimSource(int primIx)
	{
		// One primitive from primIx on, re-indexed so that it becomes primitive 0.
		return subset(primIx, 1);
	}

	/** @return the per primitive values from primitive 0 on */
	default Iterator<T> getPerPrimIterator()
	{
		return new Iterator<T>()
		{
			private int d_ix;

			@Override
			public boolean hasNext()
			{
				// The iterator never ends; the caller must stop after the number of primitives.
				return true;
			}

			@Override
			public T next()
			{
				return getPrimElement(d_ix++);
			}
		};
	}

	/**
	 * @return the values for the vertices of the polygon faces (primitives 0..), loop by loop, in vertex
	 * order; by default each vertex takes its face's value
	 */
	default List<T> generate(Class<T> type, List<? extends IFace> faces, IElemSource<Elements.Orient> orients,
		IPropsSrc props)
	{
		List<T> result = new ArrayList<>();
		for (int m = 0; m < faces.size(); ++m)
		{
			// Face m takes the value of primitive m, so faces must be in primitive order from 0.
			T val = getPrimElement(m);
			// Faces that are not polygons add no values.
			int n = faces.get(m) instanceof IPolygon poly ? PolyUtil.getNumVerts(poly) : 0;
			for (int v = 0; v < n; ++v)
				result.add(val);
		}
		return result;
	}

	/**
	 * @return the values for the indices of the mesh that triangulates face (primitive 0); by default each
	 * takes the face's value
	 */
	default ElementMesh<T> generate(Class<T> type, IFace face, Elements.Orient orient, Mesh mesh, IPrimProps props)
	{
		// The array is made with the runtime type so that it really is a T[].
		@SuppressWarnings("unchecked")
		T[] vals = (T[]) Array.newInstance(type, mesh.indices.length);
		Arrays.fill(vals, getPrimElement(0));
		// Every index of the mesh gets the value of primitive 0.
		return new ElementMesh<>(ElementMesh.Mapping.PER_INDEX, vals, 1);
	}

	/**
	 * @return all the elements of primitive primIx in the element set this source was taken from (see
	 * {@link melvotra.geometry.objs.node.IGeomNode#getElements}), or {@link IPrimElements#NONE}
	 */
	default IPrimElements getPrimElements(int primIx)
	{
		// Sources not taken from an element set have no elements to give.
		return IPrimElements.NONE;
	}
}
