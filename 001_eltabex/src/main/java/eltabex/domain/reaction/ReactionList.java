package eltabex.domain.reaction;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The model's gas-phase reactions (FDS REAC records). */
public class ReactionList extends Composite<Reaction>
{
	private static final long serialVersionUID = 1L;

	public ReactionList()
	{
		super(Intl.intl("Reactions"), Reaction.class);
	}
}
