/*
 * The top-level elevator composite; it accepts only Elevator and ElevatorGroup entries and creates
 * an ElevatorGroup when a new group is requested. It owns a sequential name generator for new
 * elevator names, which is reset by clear(), shared on restore and recreated after deserialization
 * if the stream left it null.
 */
package evdator.data.schematics.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.function.Predicate;

import melvotra.util.TypeFilter;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.INameGenerator;
import evdator.data.SequentialNameGen;

public class ElevatorRoot extends GeomComposite<Elevator>
{
    private static final long serialVersionUID = 342354923948723948L;
    //========================================================================

    private INameGenerator d_nameGen = new SequentialNameGen(Intl.intl("Elevator"), 2);
    //========================================================================

    public ElevatorRoot()
    {
        super(Intl.intl("Elevators"));
    }
    //========================================================================

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        // If the stream left the field null, a fresh generator replaces it.
        if(d_nameGen == null)
            d_nameGen = new SequentialNameGen(Intl.intl("Elevator"), 2);
    }
    //========================================================================

    public INameGenerator getNameGen()
    {
        return d_nameGen;
    }
    //========================================================================

    @Override
    public void restoreFrom(Object obj)
    {
        if(!(obj instanceof ElevatorRoot))
            return;
        ElevatorRoot er = (ElevatorRoot)obj;

        pauseUpdates();
        super.restoreFrom(obj);
        // The generator object is shared with the restore source, not copied.
        d_nameGen = er.d_nameGen;
        resumeUpdates();
    }
    //------------------------------------------------------------------------

    @Override
    public void clear()
    {
        // The generator is reset before the base clear, so numbering starts again.
        d_nameGen.reset();
        super.clear();
    }
    //------------------------------------------------------------------------

    @Override
    public void add(ICompElement obj)
    {
        // Any other kind of element is silently ignored.
        if(!(obj instanceof Elevator) && !(obj instanceof ElevatorGroup))
            return;
        super.add(obj);
    }
    //========================================================================

    private static final Predicate<ICompElement> s_filter = new TypeFilter(Elevator.class, ElevatorGroup.class);
    @Override
    public Predicate<ICompElement> getFilter()
    {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name)
    {
        return new ElevatorGroup(name);
    }

    @Override
    public String getNewGroupName()
    {
        return Intl.intl("Elevator Group");
    }
}
