package eltabex.domain.particle;

import java.io.Serializable;
import java.util.List;

/**
 * What FDS writes of a particle type's particles for Smokeview: every how many particles one is written
 * (SAMPLING_FACTOR) and the quantities written with them (QUANTITIES, by FDS name). Immutable.
 */
public final class Output implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** FDS's default: every particle, no quantities. */
	public static final Output DEFAULT = new Output(1, List.of());

	public final int samplingFactor;
	private final List<String> d_quantities;

	public Output(int samplingFactor, List<String> quantities)
	{
		this.samplingFactor = samplingFactor;
		d_quantities = List.copyOf(quantities);
	}

	public List<String> getQuantities()
	{
		return d_quantities;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Output o && o.samplingFactor == samplingFactor && o.d_quantities.equals(d_quantities);
	}

	@Override
	public int hashCode()
	{
		return samplingFactor * 31 + d_quantities.hashCode();
	}
}
