/*
 * Set editor for exit doors: hands SetChooser the data's floors and a predicate that admits only
 * SchematicDoor objects whose isExit is true. getExits and setExits delegate to the generic object
 * accessors.
 */
package evdator.gui;

import java.util.Set;
import java.util.function.Predicate;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicDoor;

/**
 * Control for editing sets of exits.
 */
public class ExitChooser extends SetChooser<SchematicDoor>
{
    private static final long serialVersionUID = 1L;

    public ExitChooser(EvdatorData md)
    {
        super(md, Intl.intl("Exits"), Intl.intl("any"), 5,
            md.floors, SchematicDoor.class, new Predicate<SchematicDoor>() {
            @Override
            public boolean test(SchematicDoor o)
            {
                return o.isExit();
            }
        });
    }

    public Set<SchematicDoor> getExits()
    {
        return getObjs();
    }

    public void setExits(Set<SchematicDoor> exits)
    {
        setObjs(exits);
    }
}
