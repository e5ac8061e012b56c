package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import melvotra.util.CompositeTask;

/**
 * Puts each replacement in the place of its original in the tree, and makes what referred to the
 * original refer to the replacement.
 */
public class ReplacePreserveTask extends CompositeTask<PyroMod>
{
	public ReplacePreserveTask(List<? extends IPyroObject> originals, List<? extends IPyroObject> replacements)
	{
		super(null);
		addTask(Tasks.replace(new ArrayList<>(originals), new ArrayList<>(replacements), true));
	}
}
