package melvotra.geometry.objs.transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;

/** A chain of transforms; the last part is applied first. */
class CompositeXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	/** the parts, first applied last */
	final List<ITransform> parts;

	private CompositeXform(List<ITransform> parts)
	{
		this.parts = Collections.unmodifiableList(parts);
	}

	/** @return first ∘ second, without identity parts or nesting */
	static ITransform of(ITransform first, ITransform second)
	{
		List<ITransform> parts = new ArrayList<>();
		for (ITransform t : new ITransform[] {first, second})
		{
			if (t instanceof CompositeXform c)
				parts.addAll(c.parts);
			else if (!t.isIdentity())
				parts.add(t);
		}
		if (parts.isEmpty())
			return TransformUtil.IDENTITY;
		return parts.size() == 1 ? parts.get(0) : new CompositeXform(parts);
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		for (ITransform t : parts)
			m.mul(t.toMatrix(false));
		if (inverse)
			m.invert();
		return m;
	}
}
