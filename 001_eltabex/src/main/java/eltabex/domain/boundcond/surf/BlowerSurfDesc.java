/*
 * Wraps one air flow as a supply's surface description. Equality and the hash rest only on that
 * flow.
 */
package eltabex.domain.boundcond.surf;

import java.util.Objects;

/** A supply: the surface blows air into the domain. Immutable. */
public final class BlowerSurfDesc implements ISurfDesc
{
	private static final long serialVersionUID = 1L;

	public final AirFlow d_airFlow;

	public BlowerSurfDesc(AirFlow airFlow)
	{
		d_airFlow = airFlow;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof BlowerSurfDesc desc && Objects.equals(desc.d_airFlow, d_airFlow);
	}

	@Override
	public int hashCode()
	{
		// Objects.hashCode gives 0 when the flow is null.
		return Objects.hashCode(d_airFlow);
	}
}
