package eltabex.domain.boundcond.surf;

import java.util.Objects;

/** A burner: the surface releases heat (a fire of given size). Immutable. */
public final class BurnerSurfDesc implements ISurfDesc
{
	private static final long serialVersionUID = 1L;

	public final HeatRelease d_heatRelease;

	public BurnerSurfDesc(HeatRelease heatRelease)
	{
		d_heatRelease = heatRelease;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof BurnerSurfDesc desc && Objects.equals(desc.d_heatRelease, d_heatRelease);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(d_heatRelease);
	}
}
