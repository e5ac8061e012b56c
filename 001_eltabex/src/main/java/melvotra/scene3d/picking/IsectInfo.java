package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.geom.IPrimProps;

/** A point found on an object by picking or snapping. */
public class IsectInfo
{
	/** How the point was found. */
	public enum SearchType
	{
		/** where the pick ray hits a face */
		FACE_HIT(true),
		/** a point or line near the pick ray */
		NEAR_RAY(false),
		/** given by a tool or a constraint */
		GIVEN(false);

		public final boolean fromFace;

		SearchType(boolean fromFace)
		{
			this.fromFace = fromFace;
		}
	}

	public final GeomType type;
	public final Object obj;
	public final Point3d isectPoint;
	/** the primitive the point lies on, null if unknown */
	public final Supplier<? extends IPrimitive> getPrim;
	/** the normal of the face the point lies on, null if not on a face */
	public final Supplier<Vector3d> getFaceNormal;
	public final IPrimElements elements;
	public final IPrimProps props;
	/** proximity to the pick ray, null if not found by a ray */
	public final RayPointProx prox;
	public final SearchType searchType;

	/** A point a tool gives on an object. */
	public IsectInfo(GeomType type, Object obj, Point3d isectPoint)
	{
		this(type, obj, isectPoint, null, null, IPrimElements.NONE, null, null);
	}

	public IsectInfo(GeomType type, Object obj, Point3d isectPoint, Supplier<? extends IPrimitive> getPrim,
			Supplier<Vector3d> getFaceNormal, IPrimElements elements, IPrimProps props, RayPointProx prox)
	{
		this(type, obj, isectPoint, getPrim, getFaceNormal, elements, props, prox,
				type == GeomType.FACE && getFaceNormal != null ? SearchType.FACE_HIT : prox != null ? SearchType.NEAR_RAY : SearchType.GIVEN);
	}

	public IsectInfo(GeomType type, Object obj, Point3d isectPoint, Supplier<? extends IPrimitive> getPrim,
			Supplier<Vector3d> getFaceNormal, IPrimElements elements, IPrimProps props, RayPointProx prox, SearchType searchType)
	{
		this.type = type;
		this.obj = obj;
		this.isectPoint = isectPoint;
		this.getPrim = getPrim;
		this.getFaceNormal = getFaceNormal;
		this.elements = elements;
		this.props = props;
		this.prox = prox;
		this.searchType = searchType;
	}

	@Override
	public String toString()
	{
		return type + " " + isectPoint + " on " + obj;
	}
}
