package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.transform.TransformInfo;

/** Geometry made of child geometries; its primitives are the children's in order. */
public class GeomGroup extends APartsGeom implements IManipulatable
{
	private static final long serialVersionUID = 1L;

	public final List<IGeom> children;

	public GeomGroup(List<? extends IGeom> children)
	{
		this.children = Collections.unmodifiableList(new ArrayList<>(children));
	}

	@Override
	List<? extends IGeom> parts()
	{
		return children;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		List<IGeom> result = new ArrayList<>(children.size());
		for (IGeom g : children)
			result.add(g.transform(ti, options));
		return new GeomGroup(result);
	}

	/** @return this if no child changes, else a group of the optimized children */
	@Override
	public GeomGroup optimize(IPointOptimizer pool)
	{
		List<IGeom> result = new ArrayList<>(children.size());
		boolean changed = false;
		for (IGeom g : children)
		{
			IGeom o = g.optimize(pool);
			changed |= o != g;
			result.add(o);
		}
		return changed ? new GeomGroup(result) : this;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform)
	{
		return children.size() == 1 && children.get(0).isAxisAlignedBlock(parentXform);
	}

	/** A plain group has no handles of its own; subclasses give theirs. */
	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
	}
}
