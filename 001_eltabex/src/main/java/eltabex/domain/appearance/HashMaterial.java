package eltabex.domain.appearance;

import java.util.Objects;

/** An appearance as a hash key: equal to another that {@link Material#pseudoEquals pseudo-equals} it. */
class HashMaterial
{
	private final Material d_mat;

	HashMaterial(Material mat)
	{
		d_mat = mat;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof HashMaterial h && d_mat.pseudoEquals(h.d_mat);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_mat.getName(), d_mat.contentKey());
	}
}
