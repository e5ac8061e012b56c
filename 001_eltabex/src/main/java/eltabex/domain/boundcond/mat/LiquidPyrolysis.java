package eltabex.domain.boundcond.mat;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import melvotra.units.UnitDouble;

/**
 * A liquid fuel's evaporation: it boils at the boiling temperature (BOILING_TEMPERATURE), its vapour being the
 * product of its one reaction, whose heat is the heat of vaporization.
 */
public class LiquidPyrolysis implements IPyrolysis
{
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_boilingTemp;
	private final Reaction d_reaction;

	public LiquidPyrolysis(UnitDouble boilingTemp, Reaction reaction)
	{
		d_boilingTemp = boilingTemp;
		d_reaction = reaction;
	}

	public UnitDouble getBoilingTemp()
	{
		return d_boilingTemp;
	}

	public Reaction getReaction()
	{
		return d_reaction;
	}

	@Override
	public Collection<Reaction> getReactions()
	{
		return d_reaction == null ? List.of() : List.of(d_reaction);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof LiquidPyrolysis p && Objects.equals(p.d_boilingTemp, d_boilingTemp)
				&& Objects.equals(p.d_reaction, d_reaction);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_boilingTemp, d_reaction);
	}
}
