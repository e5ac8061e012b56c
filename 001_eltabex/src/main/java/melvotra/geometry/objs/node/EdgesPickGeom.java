/*
 * Wraps a base geometry so that ray picking reports only its non-face hits. pickPoints gives the
 * base a collector that drops face hits and passes every other hit and each validation call on to
 * the caller's collector. Box picking, bounds, search, primitive counts and types, degrees of
 * freedom, exploding and the other queries go straight to the base. Collapsing and transforming
 * wrap the new base again, so the wireframe behaviour is kept.
 */
package melvotra.geometry.objs.node;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.IProxyGeom;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;

/** Geometry as seen in wireframe: picking finds its points and edges but not the insides of its faces. */
class EdgesPickGeom implements IProxyGeom
{
	private static final long serialVersionUID = 1L;

	private final IGeom d_base;

	EdgesPickGeom(IGeom base)
	{
		d_base = base;
	}

	@Override
	public IGeom getBase()
	{
		return d_base;
	}

	@Override
	public IProxyGeom collapse()
	{
		// Only a proxy base is collapsed, and the result is rewrapped; any other base returns this
		// wrapper.
		return d_base instanceof IProxyGeom p ? new EdgesPickGeom(p.collapse().getBase()) : this;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> visFaceEdges,
		Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		// The anonymous collector sits between the base and isects. The base still decides what is
		// hit, and this layer only chooses which hits reach the caller.
		d_base.pickPoints(new IIsectCollector()
		{
			@Override
			public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
				IPrimElements elements, IPrimProps props)
			{
				// faces are hollow in wireframe
			}

			@Override
			public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements elements)
			{
				// Point, edge and other non-face hits pass through with their primitive index and
				// elements unchanged.
				isects.addNonFace(obj, p, type, primIx, elements);
			}

			@Override
			public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
			{
				// Hits on infinite primitives also pass through unchanged.
				isects.addInfinite(obj, p, type, prim);
			}

			@Override
			public void validate() throws CancellationException
			{
				// Forwarding validate lets the caller's collector stop the pick partway through by
				// throwing CancellationException.
				isects.validate();
			}
		}, filter, source, visFaceEdges, rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
		IBoxCollector isects) throws CancelObjectPicking
	{
		// Box picking is not filtered; the base reports to isects directly, faces included.
		d_base.pickBox(source, visFaceEdges, filter, region, isects);
	}

	@Override
	public int getNumPrims(int types)
	{
		return d_base.getNumPrims(types);
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		return d_base.getBoundingBox(box);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		d_base.find(test, result);
	}

	@Override
	public IDOF getDOF()
	{
		return d_base.getDOF();
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset)
	{
		return d_base.iteratePrimTypes(offset);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		d_base.getAll(result);
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		// A new wrapper is built for every transform, including the identity.
		return new EdgesPickGeom(d_base.transform(ti, options));
	}

	@Override
	public IGeom optimize(IPointOptimizer pool)
	{
		// This wrapper is returned as it is, and the base is not handed to the pool.
		return this;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return d_base.getRetainingDOF();
	}

	@Override
	public boolean isShell()
	{
		return d_base.isShell();
	}

	@Override
	public boolean canExplode()
	{
		return d_base.canExplode();
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> result)
	{
		return d_base.explode(result);
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform)
	{
		return d_base.isAxisAlignedBlock(parentXform);
	}
}
