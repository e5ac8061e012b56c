package melvotra.geometry.objs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.IntUnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

/**
 * Immutable geometry: a sequence of primitives (faces, curves, points) indexed from 0. Transforming or
 * optimizing gives new geometry.
 */
public interface IGeom extends IPrimContainer, Serializable
{
	/** @return the type bit ({@link #FACES}, {@link #CURVES}, {@link #POINTS}) of each primitive from offset on */
	Iterator<Byte> iteratePrimTypes(int offset);

	/** Marks every primitive. */
	void getAll(IResult<? super IPrimitive> result);

	/** @return this geometry moved by ti (options: 0, reserved) */
	IGeom transform(TransformInfo ti, int options);

	/** @return this geometry sharing equal points through pool */
	IGeom optimize(IPointOptimizer pool);

	/** @return the transforms under which the geometry keeps its kind (else it must change to another) */
	IDOF getRetainingDOF();

	/** whether the geometry is not a closed solid */
	boolean isShell();

	/** whether {@link #explode} splits it into parts */
	boolean canExplode();

	/** Adds the parts of this geometry to result; @return result */
	Collection<IGeom> explode(Collection<IGeom> result);

	/** whether this, moved by parentXform, is a box along the axes */
	boolean isAxisAlignedBlock(TransformInfo parentXform);

	/**
	 * Reports to isects the primitives in the region: faces with a point in it, curves and points in it.
	 * @param visFaceEdges which sides of polygons are visible edges
	 */
	void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
		IBoxCollector isects) throws CancelObjectPicking;

	/**
	 * Reports to isects where the ray rayBegin + t*rayDirN, 0 &lt;= t &lt;= maxDist, crosses faces, and the
	 * points, curves, face corners and visible face sides whose bounds pass tester (the region near the ray),
	 * at their points nearest the ray.
	 */
	void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> visFaceEdges,
		Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester);

	/** whether {@link #makeManifold} may give a closed manifold without a general topology build */
	/** @return true if this has no primitives, or no faces when facesOnly */
	default boolean isEmpty(boolean facesOnly)
	{
		return getNumPrims(facesOnly ? FACES : ALL_PRIMS) == 0;
	}

	default boolean canBeMadeManifold()
	{
		return false;
	}

	/**
	 * @return a closed manifold version of this and the map from its face indices to this one's, or null if
	 * it cannot be made so quickly
	 */
	default Pair<IGeom, IntUnaryOperator> makeManifold()
	{
		return null;
	}
}
