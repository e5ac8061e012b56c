/*
 * Wraps one base geometry and marks it as a solid rather than a shell. The base is its only part,
 * and exploding is passed to the base. Collapsing and transforming build a new wrapper around the
 * new base, so the solid marking survives both.
 */
package melvotra.geometry.objs;

import java.util.List;
import java.util.function.IntUnaryOperator;

import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.Pair;

/** Marks its base geometry (faces enclosing a volume) as a closed solid. */
public class SolidGeom extends APartsGeom implements IProxyGeom
{
	private static final long serialVersionUID = 1L;

	private final IGeom d_base;

	public SolidGeom(IGeom base)
	{
		d_base = base;
	}

	@Override
	List<? extends IGeom> parts()
	{
		return List.of(d_base);
	}

	@Override
	public IGeom getBase()
	{
		return d_base;
	}

	@Override
	public SolidGeom collapse()
	{
		// Only a proxy base is collapsed, and it is replaced by the base that its collapse
		// uncovers; any other base leaves this instance unchanged.
		return d_base instanceof IProxyGeom p ? new SolidGeom(p.collapse().getBase()) : this;
	}

	@Override
	public boolean isShell()
	{
		return false;
	}

	@Override
	public SolidGeom transform(TransformInfo ti, int options)
	{
		// An identity transform returns this wrapper itself instead of building a copy.
		return ti.isIdentity() ? this : new SolidGeom(d_base.transform(ti, options));
	}

	@Override
	public boolean canExplode()
	{
		return d_base.canExplode();
	}

	@Override
	public java.util.Collection<IGeom> explode(java.util.Collection<IGeom> result)
	{
		return d_base.explode(result);
	}

	@Override
	public boolean canBeMadeManifold()
	{
		return true;
	}

	/** @return this: it is solid already */
	@Override
	public Pair<IGeom, IntUnaryOperator> makeManifold()
	{
		// The identity index map means primitive i stays primitive i.
		return new Pair<>(this, i -> i);
	}
}
