package melvotra.geometry.objs.elem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.IPropertySet;
import melvotra.util.TriConsumer;
import melvotra.util.TriFunction;

/**
 * The standard elements of geometry primitives and helpers for element sets (property sets whose values are
 * element sources, see {@link ElemProp}).
 */
public final class Elements
{
	private Elements()
	{
	}

	/** element properties by id, for reading saved element sets */
	private static final Map<Integer, IPropertySet.Prop<?>> s_byId = new ConcurrentHashMap<>();

	/**
	 * An element property: its value in an element set is the source of the element's values. Its id must be
	 * unique and stable: saved element sets refer to it by id.
	 */
	public static class ElemProp<T> extends IPropertySet.Prop<IElemSource<T>>
	{
		public final int id;
		public final Class<T> type;

		public ElemProp(int id, String name, Class<T> type, IElemSource<T> defVal)
		{
			super(name, defVal);
			this.id = id;
			this.type = type;
			// A later property with the same id replaces the earlier one in the lookup.
			s_byId.put(id, this);
		}
	}

	/** The facing of a face: counter-clockwise (the vertex order gives the front) or clockwise. */
	public enum Orient
	{
		CCW,
		CW;

		public boolean isCCW()
		{
			return this == CCW;
		}

		public Orient flip()
		{
			return this == CCW ? CW : CCW;
		}
	}

	public static final IElemSource<Boolean> ALL_CREASE = new ElementUniform<>(true);
	public static final IElemSource<Boolean> NO_CREASE = new ElementUniform<>(false);
	public static final IElemSource<Orient> CCW = new ElementUniform<>(Orient.CCW);
	public static final IElemSource<Orient> CW = new ElementUniform<>(Orient.CW);
	public static final IElemSource<Vector3d> NO_NORMAL = new ElementUniform<>(null);
	public static final IElemSource<Point2d> NO_UV = new ElementUniform<>(null);

	/** whether each side of a polygon is a crease (a visible edge) rather than a seam of a smooth surface */
	public static final ElemProp<Boolean> CREASE = new ElemProp<>(1, "CREASE", Boolean.class, ALL_CREASE);
	public static final ElemProp<Orient> ORIENT = new ElemProp<>(2, "ORIENT", Orient.class, CCW);
	/** normals per vertex */
	public static final ElemProp<Vector3d> NORMAL = new ElemProp<>(3, "NORMAL", Vector3d.class, NO_NORMAL);
	/** texture coordinates per vertex, by UV set name (null names the default set) */
	public static final IPropertySet.Prop<Map<String, IElemSource<Point2d>>> UV = new IPropertySet.Prop<>("UV",
		Collections.emptyMap());

	/**
	 * UV is a plain Prop, not an ElemProp, so it gets id 0; ElemProp ids must not use 0.
	 */
	private static final int UV_ID = 0;

	static
	{
		s_byId.put(UV_ID, UV);
	}

	/** @return the id a saved element set refers to the property by */
	static int idOf(IPropertySet.Prop<?> prop)
	{
		// Any property that is not an ElemProp is written as UV.
		return prop instanceof ElemProp<?> ep ? ep.id : UV_ID;
	}

	/** @return the element property with the id, or null if no class declaring it has been loaded */
	static IPropertySet.Prop<?> byId(int id)
	{
		return s_byId.get(id);
	}

	/** the empty element set */
	public static final IPropertySet NONE = new ElementSet();

	public static IPropertySet newElements()
	{
		return new ElementSet();
	}

	/** @return a set with the texture coordinates of one UV set */
	public static IPropertySet newElements(String uvSet, IElemSource<Point2d> uv)
	{
		IPropertySet elems = newElements();
		Map<String, IElemSource<Point2d>> map = new LinkedHashMap<>();
		map.put(uvSet, uv);
		elems.set(UV, map);
		return elems;
	}

	public static IPropertySet copyOf(IPropertySet elems)
	{
		ElementSet copy = new ElementSet();
		// Shallow: the sources and the UV map are shared with elems.
		copy.values.putAll(ElementSet.entries(elems));
		return copy;
	}

	/** @return the set to give a geometry node: a copy, or {@link #NONE} if empty */
	public static IPropertySet finalizeElements(IPropertySet elems)
	{
		return ElementSet.entries(elems).isEmpty() ? NONE : copyOf(elems);
	}

	/** @return the elements of count primitives from offset on */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static IPropertySet subset(IPropertySet elems, int offset, int count)
	{
		ElementSet sub = new ElementSet();
		for (Map.Entry<IPropertySet.Prop<?>, Object> e : ElementSet.entries(elems).entrySet())
		{
			if (e.getValue() instanceof IElemSource src)
				sub.values.put(e.getKey(), src.subset(offset, count));
			else if (e.getValue() instanceof Map uvs)
			{
				Map<String, IElemSource<Point2d>> map = new LinkedHashMap<>();
				((Map<String, IElemSource<Point2d>>) uvs).forEach((k, v) -> map.put(k, v.subset(offset, count)));
				sub.values.put(e.getKey(), map);
			}
		}
		return sub;
	}

	/**
	 * @return the source of an element in a set; it also gives all the elements of each primitive (see
	 * {@link IElemSource#getPrimElements})
	 */
	public static <T> IElemSource<T> getSource(IPropertySet elems, ElemProp<T> prop)
	{
		// A foreign set is copied, so its later changes are not seen through the view.
		ElementSet set = elems instanceof ElementSet es ? es : (ElementSet) copyOf(elems);
		return new ElemView<>(set.get(prop), set, 0);
	}

	/**
	 * @return a copy of elems with the texture coordinates of each primitive (0 to numPrims-1) of each named UV
	 * set replaced by f(UV set, primitive, its old coordinates ({@link #NO_UV} if none))
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static IPropertySet applyUV(IPropertySet elems, int numPrims, Collection<String> uvSets,
		TriFunction<String, Integer, IElemSource, IElemSource> f)
	{
		IPropertySet result = copyOf(elems);
		// A new map, so the UV map shared with elems is left unchanged.
		Map<String, IElemSource<Point2d>> uvs = new LinkedHashMap<>(result.get(UV));
		for (String uvSet : uvSets)
		{
			IElemSource<Point2d> old = uvs.getOrDefault(uvSet, NO_UV);
			List<ElementList.Part<Point2d>> parts = new ArrayList<>(numPrims);
			for (int m = 0; m < numPrims; ++m)
				parts.add(new ElementList.Part<>(m, 1, f.apply(uvSet, m, old.getPrimSource(m))));
			uvs.put(uvSet, new ElementList<>(parts));
		}
		result.set(UV, uvs);
		return result;
	}

	/** @return the elements of primitive primIx of a set */
	public static IPrimElements getPrimElements(IPropertySet elems, int primIx)
	{
		return (elems instanceof ElementSet es ? es : (ElementSet) copyOf(elems)).getPrimElements(primIx);
	}

	/** Changes the elements in place to follow their geometry moved by ti (normals turn, mirroring flips faces). */
	public static void transformEq(IPropertySet elems, TransformInfo ti)
	{
		if (ti.isIdentity())
			return;
		Matrix3d normalXform = new Matrix3d();
		ti.getMatrix().getRotationScale(normalXform);
		// The determinant is taken before inverting; a negative one means a mirror. A singular
		// matrix makes invert throw.
		boolean mirrored = normalXform.determinant() < 0;
		normalXform.invert();
		// Normals transform by the inverse transpose of the linear part, so they stay
		// perpendicular under non-uniform scale.
		normalXform.transpose();
		IElemSource<Vector3d> normals = elems.get(NORMAL);
		// NO_NORMAL is compared by identity; any other source is mapped, even one giving nulls.
		if (elems.isDefined(NORMAL) && normals != NO_NORMAL)
		{
			elems.set(NORMAL, new MappedSource<>(normals, n -> {
				if (n == null)
					return null;
				Vector3d r = new Vector3d(n);
				normalXform.transform(r);
				// A zero vector is left as is, since normalizing it would give NaN.
				if (r.lengthSquared() > 0)
					r.normalize();
				return r;
			}));
		}
		if (mirrored)
			elems.set(ORIENT, new MappedSource<>(elems.get(ORIENT), o -> o == null ? null : o.flip()));
	}

	/**
	 * Hands the runs of consecutive faces among prims to f: (faces, index of the first in prims, whether all are
	 * polygons). Faces that are polygons and faces that are not come in separate runs; other primitives are
	 * skipped.
	 */
	public static void processPolys(List<? extends IPrimitive> prims, TriConsumer<List<IFace>, Integer, Boolean> f)
	{
		List<IFace> run = new ArrayList<>();
		int start = 0;
		boolean runPolys = false;
		// m runs one past the end so that the null sentinel flushes the last run.
		for (int m = 0; m <= prims.size(); ++m)
		{
			IPrimitive prim = m < prims.size() ? prims.get(m) : null;
			boolean isFace = prim instanceof IFace;
			boolean isPoly = prim instanceof IPolygon;
			// A run ends at a non-face or when polygon-ness changes. For poly, poly, curve, face,
			// poly the runs are (0, polys), (3, not), (4, polys).
			if (!run.isEmpty() && (!isFace || isPoly != runPolys))
			{
				f.accept(run, start, runPolys);
				run = new ArrayList<>();
			}
			if (isFace)
			{
				if (run.isEmpty())
				{
					start = m;
					runPolys = isPoly;
				}
				run.add((IFace) prim);
			}
		}
	}

	/**
	 * @return the item of the UV set that the material's textures use, else of the default (null) set, else
	 * null
	 */
	public static <T> T chooseUVItem(Map<String, T> byUVSet, IMaterial material)
	{
		String uvSet = material != null ? material.getAttributes().getUVSet() : null;
		if (uvSet != null && byUVSet.containsKey(uvSet))
			return byUVSet.get(uvSet);
		// A named set that is missing falls back to the default (null) set.
		return byUVSet.get(null);
	}

	/** A source whose values are those of another, changed by a function. */
	private static class MappedSource<T> implements IElemSource<T>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Serializable so that lambdas given as Op are saved with the source.
		 */
		interface Op<T> extends UnaryOperator<T>, Serializable
		{
		}

		private final IElemSource<T> d_base;
		private final Op<T> d_op;

		MappedSource(IElemSource<T> base, Op<T> op)
		{
			d_base = base;
			d_op = op;
		}

		@Override
		public T getPrimElement(int primIx)
		{
			return d_op.apply(d_base.getPrimElement(primIx));
		}

		@Override
		public IElemSource<T> subset(int offset, int count)
		{
			return new MappedSource<>(d_base.subset(offset, count), d_op);
		}

		@Override
		public List<T> generate(Class<T> type, List<? extends IFace> faces, IElemSource<Orient> orients, IPropsSrc props)
		{
			List<T> vals = new ArrayList<>(d_base.generate(type, faces, orients, props));
			vals.replaceAll(d_op);
			return vals;
		}

		@Override
		public ElementMesh<T> generate(Class<T> type, IFace face, Orient orient, Mesh mesh, IPrimProps props)
		{
			List<T> vals = new ArrayList<>();
			d_base.generate(type, face, orient, mesh, props).forEach(v -> vals.add(d_op.apply(v)));
			@SuppressWarnings("unchecked")
			T[] arr = vals.toArray((T[]) java.lang.reflect.Array.newInstance(type, vals.size()));
			return new ElementMesh<>(ElementMesh.Mapping.PER_INDEX, arr, 1);
		}
	}
}
