/*
 * A named composite that holds only Elevator entries, selected by a type filter, and has no
 * sub-group type.
 */
package evdator.data.schematics.elevators;

import java.util.function.Predicate;

import melvotra.util.TypeFilter;

import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;

public class ElevatorGroup extends GeomComposite<Elevator>
{
    private static final long serialVersionUID = 112111235934383234L;
    //========================================================================

    public ElevatorGroup(String name)
    {
        super(name);
    }
    //========================================================================

    private static final Predicate<ICompElement> s_filter = new TypeFilter(Elevator.class);
    @Override
    public Predicate<ICompElement> getFilter()
    {
        return s_filter;
    }
    //------------------------------------------------------------------------

    @Override
    public Composite<?> newGroup(String name)
    {
        // Returns null for any name, so no group is created inside an elevator group.
        return null;
    }
}
