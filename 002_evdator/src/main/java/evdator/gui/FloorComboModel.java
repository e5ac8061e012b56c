/*
 * Combo model that puts three fixed items ahead of the floors: add-new, show-all and a separator.
 * Picking add-new or show-all runs that action's UI hook without changing the selection. Picking a
 * floor records it through a weak reference and, by default, makes it the active floor. update
 * resynchronizes the selection when an active-floor-changed event arrives, without activating the
 * floor again.
 */
package evdator.gui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Semaphore;

import javax.swing.ComboBoxModel;
import javax.swing.JSeparator;

import melvotra.util.EventChannel;
import melvotra.util.Events;

import evdator.Intl;
import evdator.actions.NewFloor;
import evdator.actions.SetActiveFloor;
import evdator.actions.ShowAllFloors;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;

public class FloorComboModel
    extends FloorListModel
    implements ComboBoxModel<Object>
{
    private static final long serialVersionUID = -3560225259569125957L;

    /**
     * Held weakly, so getSelectedItem returns null once the floor is no longer strongly reachable.
     */
    private WeakReference<Floor> d_selectedFloor;
    private final Semaphore d_lock = new Semaphore(1);

    public static final Object NEW_FLOOR_ITEM =
        Intl.intl("<Add New...>");
    public static final Object SHOW_ALL_ITEM =
        evdator.Intl.intl("<Show All>");

    /**
     * A single shared JSeparator instance, compared by identity here and returned directly by the
     * combo renderer.
     */
    public static final Object SEPARATOR = new JSeparator(JSeparator.HORIZONTAL);

    public FloorComboModel(EvdatorData data)
    {
        super(data);
        updateSelectedFloor();
    }

    @Override
    protected Collection<?> getFloors(EvdatorData md)
    {
        Collection<?> superFloors = super.getFloors(md);
        ArrayList<Object> floors =
            new ArrayList<>(superFloors.size()+2);
        // The fixed items take indexes 0 to 2, so floors start at index 3.
        floors.add(NEW_FLOOR_ITEM);
        floors.add(SHOW_ALL_ITEM);
        floors.add(SEPARATOR);
        floors.addAll(superFloors);
        return floors;
    }

    @Override
    public Object getSelectedItem()
    {
        return d_selectedFloor.get();
    }

    @Override
    public void setSelectedItem(Object anItem)
    {
        setSelectedItem(anItem, true);
    }
    
    public void setSelectedItem(Object anItem, boolean setActive)
    {
        if(anItem == NEW_FLOOR_ITEM)
        {
            NewFloor.UI_HOOK.run(null);
        }
        else if(anItem == SHOW_ALL_ITEM)
        {
            ShowAllFloors.UI_HOOK.run(null);
        }
        else if(anItem != SEPARATOR)
        {
            // Guards against re-entrant selection while the active floor is being set
            if(!d_lock.tryAcquire())
                return;

            d_selectedFloor = new WeakReference<>((Floor)anItem);
            // The index is looked up in the floor cache so that only that one entry is repainted.
            int ix = indexOf(d_selectedFloor.get());
            fireContentsChanged(this, ix, ix);
            if(setActive)
                SetActiveFloor.setActiveFloor(null, (Floor)anItem);

            d_lock.release();
        }
    }

    private void updateSelectedFloor()
    {
        // Passes false because this call mirrors the data's active floor, and setting it again
        // would cause another SetActiveFloor call.
        setSelectedItem(getData().activeFloor(), false);
    }

    @Override
    public void update(Events events)
    {
        // Runs the list update first, so the cache is current before the selected floor's index is
        // looked up. The loop stops at the first channel reporting an active-floor change.
        super.update(events);

        for(EventChannel<? extends FloorComposite> channel :
            events.getAffectedChannels(
                FloorComposite.class))
        {
            if(channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED))
            {
                updateSelectedFloor();
                break;
            }
        }
    }
}
