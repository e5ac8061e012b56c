package evdator.feature.ahssimple;

import melvotra.gui.IDomainObject;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

import evdator.data.EvdatorData;

/** Entry points for AHS event handling */
public class AHSEventHandler {

    /** update whether the edit air handling systems operation is enabled based on what is selected */
    public static IEventObserver onSelectionChanged() {
        return (events) -> {
            IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
            // Only a selection change can alter whether editing applies. Other domain events leave
            // the enabled state alone.
            if (changelog.containsChange(EvdatorData.SELECTION_CHANGED)) {
                EditSimpleAHSOp.updateEnabled();
            }
        };
    }
}
