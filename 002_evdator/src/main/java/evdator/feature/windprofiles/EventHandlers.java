/*
 * Builds the observer that re-evaluates the edit-wind-profiles action's enabled state when a batch
 * of domain-object events includes a selection change.
 */
package evdator.feature.windprofiles;

import melvotra.gui.IDomainObject;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

import evdator.data.EvdatorData;

public class EventHandlers {
   public static IEventObserver onSelectionChanged() {
      return events -> {
         IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
         if (changelog.containsChange(EvdatorData.SELECTION_CHANGED)) {
            EditWindProfileOp.updateEnabled();
         }
      };
   }
}
