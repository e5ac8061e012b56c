package evdator.builders;

import java.util.Arrays;
import java.util.Collection;

import evdator.actions.FloorSortActions;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicComp;

/**
 * Utility functions for adding new objects.
 */
public class NewCompUtil
{
	/**
	 * Add the new component to the model, sorting it to the correct composite
	 * node. Assumes a write-lock and an undo are already in effect.
	 */
	public static void addSchematicComp(EvdatorData md, ISchematicComp... comps)
	{
		addSchematicComp(md, false, comps);
	}

	public static void addSchematicComp(EvdatorData md, boolean doSelect, ISchematicComp... comps)
	{
		addSchematicComps(md, doSelect, Arrays.asList(comps));
	}

	/**
	 * Each component is placed under the composite chosen for it.
	 */
	public static void addSchematicComps(EvdatorData md, boolean doSelect, Collection<? extends ISchematicComp> comps)
	{
		for (final ISchematicComp comp : comps)
		{
			final Composite<?> node = FloorSortActions.chooseGroup(md, comp);
			assert node != null;
			// The undo entry is recorded before the add, so undoing deletes the component from
			// that node.
			Undo.insertUndoEntry_delete(md, node, comp);
			node.add(comp);
		}
		if (doSelect)
		{
			// The previous selection is recorded before being replaced by exactly the added
			// components.
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(comps);
		}
	}
}
