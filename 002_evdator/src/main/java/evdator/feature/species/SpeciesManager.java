/*
 * Adapts a SpeciesRoot tree for the manager dialog: it counts and lists only the Species leaves
 * found by flattening the tree, and labels each one by its name.
 */
package evdator.feature.species;

import java.util.ArrayList;
import java.util.Collection;

import evdator.data.EvdatorData;
import evdator.gui.ManagerDlg;

public class SpeciesManager implements ManagerDlg.IManager<Species>
{
    private final SpeciesRoot d_objs;

    public SpeciesManager(EvdatorData md, SpeciesRoot objs)
    {
        d_objs = objs;
    }

    @Override
    public int size()
    {
        return d_objs.flatten(Species.class).size();
    }

    @Override
    public String describe(Species obj)
    {
        return obj.getName();
    }

    @Override
    public Collection<Species> getSorted()
    {
        // A new ArrayList is returned, so callers may change the list without touching the tree.
        return new ArrayList<>(d_objs.flatten(Species.class));
    }

    SpeciesRoot getRoot()
    {
        return d_objs;
    }
}
