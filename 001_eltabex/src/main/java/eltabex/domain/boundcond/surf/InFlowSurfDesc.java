package eltabex.domain.boundcond.surf;

import java.util.Objects;

/** An exhaust: air flows into the surface, out of the domain. Immutable. */
public final class InFlowSurfDesc implements ISurfDesc
{
	private static final long serialVersionUID = 1L;

	public final AirFlow d_airFlow;

	public InFlowSurfDesc(AirFlow airFlow)
	{
		d_airFlow = airFlow;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof InFlowSurfDesc desc && Objects.equals(desc.d_airFlow, d_airFlow);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(d_airFlow) + 1;
	}
}
