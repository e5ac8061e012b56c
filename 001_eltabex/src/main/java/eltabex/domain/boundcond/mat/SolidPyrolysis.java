package eltabex.domain.boundcond.mat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A solid material's decomposition: its reactions, none for a material that does not react. */
public class SolidPyrolysis implements IPyrolysis
{
	private static final long serialVersionUID = 1L;

	private final List<Reaction> d_reactions;

	/** No reactions. */
	public SolidPyrolysis()
	{
		this(List.of());
	}

	public SolidPyrolysis(List<Reaction> reactions)
	{
		d_reactions = new ArrayList<>(reactions);
	}

	@Override
	public Collection<Reaction> getReactions()
	{
		return d_reactions;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof SolidPyrolysis p && p.d_reactions.equals(d_reactions);
	}

	@Override
	public int hashCode()
	{
		return d_reactions.hashCode();
	}
}
