package evdator.gui;

import javax.swing.JComponent;

import org.jscience.physics.units.Unit;

import melvotra.gui.guiUnitDoubleField;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.WeakHashSet;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.unitsystem.UnitSystem;
import evdator.unitsystem.UnitUpdatableComponent;

/**
 * @brief A class which manages unit updating of guiUnitDoubleField when the unit system changes.
 */
public class UnitUpdator implements IEventObserver
{
    // the components to update
    private static final WeakHashSet<JComponent> s_comps = new WeakHashSet<>();

    // the singleton instance
    private static final UnitUpdator s_instance = new UnitUpdator();

    // ----------

    /** Add a component to be unit-updated */
    public static void addComp(JComponent comp)
    {
        s_comps.add(comp);
        // A newly added component is switched to the current unit system at once, not only on the
        // next change.
        update(comp);
    }

    /** Remove a component from being unit-updated */
    public static void removeComp(JComponent comp)
    {
        s_comps.remove(comp);
    }

    /** singleton ctor, registers as an observer of the application data */
    public UnitUpdator()
    {
        // Registering here means the app and its data must already exist when this class first
        // loads, because s_instance is created during static initialization.
        EvdatorApp.getApp().getData().getEvents().addObserver(this);
    }

    /**
     * Only channels carrying UNITSYSTEM_CHANGED trigger work. The loop stops after the first such
     * channel, so each component is updated at most once per batch of events.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void update(Events events)
    {
        // if the unit system changed...
        for (EventChannel<? extends EvdatorData> channel : events.getAffectedChannels(EvdatorData.class))
        {
            // find out what changed
            if (!channel.hasChangedObjs(EvdatorData.UNITSYSTEM_CHANGED))
                continue;

            // if so, update all components
            for (JComponent comp : s_comps)
            {
                update(comp);
            }
            
            // one update of all components is enough
            break;
        }
    }

    /** Possibly update the given component */
    private static void update(JComponent comp)
    {
        // if a unit field, update it...
        if (comp instanceof guiUnitDoubleField)
            update((guiUnitDoubleField) comp);
        else if (comp instanceof UnitUpdatableComponent)
        	update((UnitUpdatableComponent) comp);
        
        // otherwise, it's not a unit-related component
    }

    /**
     * Update the given editor to the current unit system's unit of its type.
     * 
     * @param editor - unit updatable editor with a unit
     */
    private static void update(UnitUpdatableComponent editor)
    {
        UnitSystem currus = EvdatorApp.getApp().getUnitSystem();
        Unit<?> newu = currus.getUnit(UnitSystem.getType(editor.getDisplayUnit()));
        
        editor.update(newu);
    }

    /** 
     * Update the given guiUnitDoubleField to the current unit system's unit of its type.
     */
    public static void update(guiUnitDoubleField field)
    {
        // get the current unit type
        Unit<?> u = field.getDisplayUnit();
        int type = UnitSystem.getType(u);
        // A type of -1 means no type is known for the unit. The field keeps its current unit, and
        // only a message is printed to stderr.
        if (type==-1)
        {
            System.err.println("Couldn't find unit type for "+u);
            return;
        }
        
        // get the new system's unit of this type
        UnitSystem currus = EvdatorApp.getApp().getUnitSystem();
        Unit<?> newu = currus.getUnit(type);
        
        // set it
        field.setDisplayUnit(newu);
    }
}
