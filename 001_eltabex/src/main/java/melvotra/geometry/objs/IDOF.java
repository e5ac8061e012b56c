package melvotra.geometry.objs;

import java.util.Set;

import javax.vecmath.Matrix4d;

/** The degrees of freedom of geometry: which transforms it may take. From most to least restricted. */
public enum IDOF
{
	/** no transform but the identity */
	NONE,
	/** invertible transforms keeping the axes on axes (moves, axis scalings, quarter turns, axis mirrors) */
	ALIGNED,
	/** any transform */
	FREE;

	/** whether a transform with matrix m is allowed */
	public boolean accepts(Matrix4d m)
	{
		switch (this)
		{
			case FREE:
				return true;
			case NONE:
			{
				Matrix4d id = new Matrix4d();
				id.setIdentity();
				return m.epsilonEquals(id, 1e-12);
			}
			default:
			{
				if (Math.abs(m.determinant()) <= 1e-300)
					return false;
				for (int c = 0; c < 3; ++c)
				{
					int nonZero = 0;
					double max = Math.max(Math.abs(m.getElement(0, c)), Math.max(Math.abs(m.getElement(1, c)),
						Math.abs(m.getElement(2, c))));
					for (int r = 0; r < 3; ++r)
						if (Math.abs(m.getElement(r, c)) > 1e-12 * max)
							++nonZero;
					if (nonZero != 1)
						return false;
				}
				return true;
			}
		}
	}

	/** @return the most restricted of the freedoms (FREE for none) */
	public static IDOF group(Set<IDOF> dofs)
	{
		IDOF result = FREE;
		for (IDOF d : dofs)
			if (d.ordinal() < result.ordinal())
				result = d;
		return result;
	}
}
