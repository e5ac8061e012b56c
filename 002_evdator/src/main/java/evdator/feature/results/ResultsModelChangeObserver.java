package evdator.feature.results;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import melvotra.gui.IDomainObject;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.EvdatorEvents;

/**
 * Observes model data changes, excluding {@link DataNode} changes.
 * Monitors changes that should cause a VisLeaf to be marked out of date
 */
public class ResultsModelChangeObserver implements IEventObserver
{
	/**
	 * Collection of event keys triggering the ignore filter
	 */
	private final static Collection<Object> s_ignoreFilters = new HashSet<>();

	/**
	 * Selection, preference, visibility and animation changes leave the model as simulated, so
	 * they must not mark results stale.
	 */
	static
	{
		// use this to explicitly check for and ignore types
		s_ignoreFilters.addAll(Arrays.asList(EvdatorData.SELECTION_CHANGED, EvdatorData.PREFS_CHANGED,
				EvdatorData.VISIBILITY, DataNodeAnimator.ANIMATION_CHANGED));
	}

	@Override
	public void update(Events events)
	{
		IEventRecord<IDomainObject> domainRecord = events.getEvents(IDomainObject.class);

		// ignore EvdatorData recreation
		if(domainRecord.containsChange(EvdatorData.MODEL_RESET) ||
				domainRecord.containsChange(EvdatorData.MODEL_LOADED) ||
				domainRecord.containsChange(EvdatorData.MODEL_SAVED))
			return;

		// there are some event types that are safe to ignore
		boolean canIgnore = domainRecord.areChangesExclusiveTo(s_ignoreFilters.toArray());
		if(canIgnore)
			return;

		// notify changes on any IMerlinObj but exclude specially filtered DataNodes
		//  also exclude changes to DataNodes if a simulation was just completed
		IEventRecord eventRecord = events.getEvents(IMerlinObj.class, DataNode.class);
		// A finished run writes its results as DataNode changes; without this return, fresh
		// results would be marked stale at once.
		if(eventRecord.containsChange(EvdatorEvents.SimulationComplete.class))
			return;

		// Any changed, added or removed IMerlinObj or DataNode marks every leaf stale, not only
		// the affected ones.
		boolean isStale = eventRecord.hasChangedObjs() ||
				eventRecord.hasAddedObjs() ||
				eventRecord.hasRemovedObjs();

		if(isStale)
		{
			MarkStaleOp op = new MarkStaleOp(true);
			UIHook.run(null, op.getName(), op, UIHook.NO_WAIT_CURSOR);
		}
	}

	/**
	 * Operation for setting stale state
	 */
	private static class MarkStaleOp extends AMerlinOp
	{
		/**
		 * This observer only ever constructs it with true.
		 */
		private final boolean stale;

		public MarkStaleOp(boolean stale)
		{
			this.stale = stale;
		}

		public String getName()
		{
			return getClass() + "::" + (stale ? "stale" : "fresh");
		}

		@Override
		public void run(EvdatorApp evdatorApp, EvdatorData evdatorData)
		{
			// mark all leaf nodes under the results root
			DataNode.ResultsRoot root = (DataNode.ResultsRoot)evdatorData.getComponentData(ResultsDataComp.GUID);
			Collection<DataNode.VisLeaf> visLeaves = root.flatten(DataNode.VisLeaf.class);

			for(DataNode.VisLeaf visLeaf : visLeaves)
				visLeaf.setStale(stale);
		}
	}
}
