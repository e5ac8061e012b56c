package eltabex.mv.tools;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;

/**
 * A snapping filter of a drawing tool made of changeable parts: which objects, which kinds of geometry on an
 * object and which intersections are accepted (all, unless set).
 */
public class DefaultIsectFilter implements IIsectFilter
{
	/** A kind of geometry as the geometry filter sees it. */
	public static final class GeomKind
	{
		public final GeomType type;
		/** The geometry belongs to a face: the inside, a side or a corner of it. */
		public final boolean fromFace;
		/** The geometry is a snapping guide rather than part of an object. */
		public final boolean isCalculated;

		private GeomKind(GeomType type)
		{
			this.type = type;
			this.fromFace = type == GeomType.FACE || type == GeomType.FACE_EDGE || type == GeomType.FACE_VERTEX;
			this.isCalculated = type.isCalculated;
		}

		private static final GeomKind[] s_kinds = new GeomKind[GeomType.values().length];

		static
		{
			for (GeomType t : GeomType.values())
			{
				s_kinds[t.ordinal()] = new GeomKind(t);
			}
		}

		public static GeomKind of(GeomType type)
		{
			return s_kinds[type.ordinal()];
		}
	}

	/** Which objects are accepted. */
	public Predicate<Object> pickObject = o -> true;
	/** Which kinds of geometry on an object are accepted. */
	public BiPredicate<Object, GeomKind> geomType = (o, t) -> true;
	/** Which intersections are accepted. */
	public Predicate<IsectInfo> intersection = i -> true;

	public DefaultIsectFilter()
	{
	}

	public DefaultIsectFilter(Predicate<Object> pickObject)
	{
		this.pickObject = pickObject;
	}

	@Override
	public boolean acceptPickObject(Object obj)
	{
		return obj != null && pickObject.test(obj);
	}

	@Override
	public boolean acceptGeomType(Object obj, GeomType type)
	{
		return geomType.test(obj, GeomKind.of(type));
	}

	@Override
	public boolean acceptIntersection(IsectInfo isect)
	{
		return intersection.test(isect);
	}
}
