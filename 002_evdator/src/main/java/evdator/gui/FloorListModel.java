/*
 * Adapts the data's floors to a Swing list model through a SortCache snapshot built by getFloors,
 * which subclasses override to add items. update turns data events into list events in a fixed
 * order. Removals are indexed against the old cache. The cache is then rebuilt on child add,
 * remove or change events. Additions and changes are indexed against the new cache. Consecutive
 * indexes are merged into intervals before firing.
 */
package evdator.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.SortCache;

import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;

/**
 * Model for a list of floors.  Applies to <code>JList</code> or
 * <code>JComboBox</code>.
 * Does not support selection.
 */
public class FloorListModel
    extends AbstractListModel<Object>
    implements IEventObserver
{
    private static final long serialVersionUID = -6932102919775527155L;
    
    /**
     * Replaced as a whole by regenFloorCache, never edited in place.
     */
    private SortCache<Object> d_floorCache;
    private final EvdatorData d_data;
    
    public FloorListModel(EvdatorData data)
    {
        d_data = data;
        // getFloors runs from this constructor, so a subclass override executes before the
        // subclass's own fields are set. FloorComboModel's override reads only static fields.
        regenFloorCache();
    }
    
    public EvdatorData getData()
    {
        return d_data;
    }

    private void regenFloorCache()
    {
        d_floorCache = new SortCache<>(getFloors(d_data));
    }
    
    private SortCache<Object> getFloorCache()
    {
        return d_floorCache;
    }
    
    protected Collection<?> getFloors(EvdatorData md)
    {
        return md.floors.getMembers(Floor.class);
    }
    
    public Object getFloor(int index)
    {
        return getFloorCache().get(index);
    }
    
    @Override
    public Object getElementAt(int index)
    {
        return getFloor(index);
    }
    
    @Override
    public int getSize()
    {
        return getFloorCache().size();
    }

    @Override
    public void update(Events events)
    {
        // Removed floors are looked up before the cache is rebuilt, while they can still be found
        // in it.
        TreeSet<Integer> removedIxes = new TreeSet<>();
        for(EventChannel<? extends Floor> channel :
            events.getAffectedChannels(Floor.class))
        {
            getIxes(removedIxes, channel.getRemovedObjs());
        }
        List<int[]> removedIntervals = getIntervals(removedIxes);

        // Fired from the highest interval down, so each removal does not shift the indexes of
        // those still to be reported.
        for(int m=removedIntervals.size()-1; m>=0; --m)
        {
            int[] interval = removedIntervals.get(m);
            fireIntervalRemoved(this, interval[0], interval[1]);
        }
        
        for(EventChannel<? extends FloorComposite> channel :
            events.getAffectedChannels(
                FloorComposite.class))
        {
            // A single rebuild is enough, so the loop stops at the first matching channel.
            if(channel.hasChangedObjs(EvdatorData.CHILD_ADDED) ||
                channel.hasChangedObjs(EvdatorData.CHILD_REMOVED) ||
                channel.hasChangedObjs(EvdatorData.CHILDREN_CHANGED))
            {
                regenFloorCache();
                break;
            }
        }

        // Added and changed floors are looked up in the cache as rebuilt above.
        TreeSet<Integer> addedIxes = new TreeSet<>();
        TreeSet<Integer> changedIxes = new TreeSet<>();
        for(EventChannel<? extends Floor> channel :
            events.getAffectedChannels(Floor.class))
        {
            getIxes(addedIxes, channel.getAddedObjs());
            getIxes(changedIxes, channel.getChangedObjs());
        }

        for(int[] interval : getIntervals(addedIxes))
        {
            fireIntervalAdded(this, interval[0], interval[1]);
        }
        for(int[] interval : getIntervals(changedIxes))
        {
            fireContentsChanged(this, interval[0], interval[1]);
        }
    }

    public int indexOf(Object floor)
    {
        return getFloorCache().indexOf(floor);
    }

    private void getIxes(Collection<Integer> ixes,
        Collection<? extends Floor> floors)
    {
        SortCache<Object> floorCache = getFloorCache();
        for(Object floor : floors)
        {
            int ix = floorCache.indexOf(floor);
            ixes.add(ix);
        }
    }

    /**
     * Get a set of intervals representing sequential integers in a list.
     * @param ixes sorted indices
     * @return a list of intervals in pairs
     */
    private List<int[]> getIntervals(SortedSet<Integer> ixes)
    {
        if(ixes.isEmpty())
        {
            return Collections.emptyList();
        }
        
        List<int[]> intervals = new ArrayList<>();
        Iterator<Integer> it = ixes.iterator();
        int i1 = it.next(), i2 = i1;
        while(it.hasNext())
        {
            Integer i = it.next();
            // i is unboxed for the comparison with the int i2+1, so values are compared, not
            // references.
            if(i != i2+1)
            {
                intervals.add(new int[]{ i1, i2 });
                i1 = i;
            }
            i2 = i;
        }
        intervals.add(new int[]{ i1, i2 });

        return intervals;
    }
}
