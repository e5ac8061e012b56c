package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.Collection;

/** How a material decomposes when heated: its reactions (none for a material that does not react). */
public interface IPyrolysis extends Serializable
{
	/** The reactions, in the order FDS numbers them. */
	Collection<Reaction> getReactions();
}
