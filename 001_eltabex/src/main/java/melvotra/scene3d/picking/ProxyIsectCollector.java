/*
 * Forwards every intersection report and every validate call unchanged to the wrapped base
 * collector. A subclass overrides only the calls whose results it wants to change or drop, and the
 * other calls still reach the base.
 */
package melvotra.scene3d.picking;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.geom.IPrimProps;

/** Hands everything to a base collector; subclasses change what passes. */
public abstract class ProxyIsectCollector implements IIsectCollector
{
	/**
	 * The collector that all calls end at, set once in the constructor and open to subclasses.
	 */
	protected final IIsectCollector base;

	public ProxyIsectCollector(IIsectCollector base)
	{
		this.base = base;
	}

	@Override
	public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
			IPrimElements elements, IPrimProps props)
	{
		base.addFace(obj, p, primIx, getPrim, getNormal, elements, props);
	}

	@Override
	public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements elements)
	{
		base.addNonFace(obj, p, type, primIx, elements);
	}

	@Override
	public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
	{
		base.addInfinite(obj, p, type, prim);
	}

	@Override
	public void validate() throws CancellationException
	{
		// A CancellationException thrown by the base reaches the caller unchanged.
		base.validate();
	}
}
