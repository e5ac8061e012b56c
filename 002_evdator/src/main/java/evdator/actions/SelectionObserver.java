/*
 * Fans out data-model events to actions keyed by object type, so each action is refreshed only
 * when a channel for a matching type reports a selection change, addition or removal. One static
 * instance subscribes to the application data's events when the class initialises, so
 * EvdatorApp.getApp().getData() must already exist by then. add registers an observer under one or
 * more classes. update gathers the matching observers from the affected channels and then calls
 * each one.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

public class SelectionObserver implements IEventObserver {

    /**
     * Insertion-ordered map from a class to the observers registered for it. Registering the same
     * observer twice for a type puts it in the list twice.
     */
    private final Map< Class<?>, List<IEventObserver> > d_observers = new LinkedHashMap();
    private static final SelectionObserver s_instance = new SelectionObserver();

    /**
     * Checks only the Object-level record for additions, removals, selection change, model reset
     * or model load. update below does not use it and tests each channel instead.
     */
    static public boolean isSelectionEvent( Events events ) {
        IEventRecord<Object> evts = events.getEvents( Object.class );
        return evts.hasRemovedObjs() || evts.hasAddedObjs()
                || evts.containsChange(EvdatorData.SELECTION_CHANGED)
                || evts.containsChange(EvdatorData.MODEL_RESET)
                || evts.containsChange(EvdatorData.MODEL_LOADED);
    }

    static public void add( IEventObserver observer, Class<?>... types ) {
        for( Class<?> type : types ) {
            // Observer lists are created lazily, the first time a given type is registered.
            List<IEventObserver> observers = s_instance.d_observers.get(type);
            if( observers == null ) {
                observers = new ArrayList();
                s_instance.d_observers.put( type, observers );
            }
            observers.add( observer );
        }
    }

    public SelectionObserver() {
        (EvdatorApp.getApp()).getData().getEvents().addObserver(this);
    }

    @Override
    public void update(Events events) {
        // Observers are collected into this set before any of them is called, so an observer
        // matched by several channels, or listed twice, is updated once per batch.
        Set<IEventObserver> affectedObservers = new LinkedIdentityHashSet();
        for( EventChannel<?> channel : events.getAffectedChannels( Object.class ) ) {
            if( channel.containsChange( EvdatorData.SELECTION_CHANGED ) || channel.hasRemovedObjs() || channel.hasAddedObjs() )
                theUtil.findObjectsForClass(d_observers, channel.getObjectType(), (observers) -> {
                    affectedObservers.addAll( observers );
                });
        }
        for( IEventObserver observer : affectedObservers )
            observer.update(events);
    }
}
