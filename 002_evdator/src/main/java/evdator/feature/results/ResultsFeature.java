/*
 * Assembles the results feature. create registers error providers for XLogData and VisLeaf nodes,
 * then bundles the data component with the tables, scene item, actions and handlers into one
 * Feature.
 */
package evdator.feature.results;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.schematics.SimError;
import evdator.feature.Feature;
import evdator.gui.guiUtil;

public class ResultsFeature
{
	// static constants
	static final Icon icon_resultsFind = guiUtil.loadIconSvg(
			ResultsDataComp.class.getResource("icons/find.svg"), 16);
	static final Icon icon_resultsFilterEdit = guiUtil.loadIconSvg(
			ResultsDataComp.class.getResource("icons/filter-more.svg"), 16);
	static final Icon icon_resultsFilterClear = guiUtil.loadIconSvg(
			ResultsDataComp.class.getResource("icons/filter-cancel.svg"), 16);
	static final Icon icon_resultsFollow = guiUtil.loadIconSvg(
			ResultsDataComp.class.getResource("icons/filter-by-select.svg"), 16);
	static final Icon icon_resultsFollowTime = guiUtil.loadIconSvg(
			ResultsDataComp.class.getResource("icons/filter-by-time.svg"), 16);

	public static Feature create()
	{
		ResultsDataComp dataComp = new ResultsDataComp();

		EntryPointHelper<DataNode.XLogData> xlogHelper = new EntryPointHelper<>(DataNode.XLogData.class);

		// A log with errors yields one CRITICAL results error that points at the log node;
		// otherwise the list is empty.
		xlogHelper.getErrors = (vd, xLog) -> {
			List<SimError> errors = new ArrayList<>();

			if(xLog.hasErrors())
			{
				String error = Intl.intl("Problems were encountered while running CONTAM.");
				String fix = Intl.intl("Inspect the .xlog file to determine the problem.");

				errors.add(new SimError(SimError.Level.CRITICAL, error, fix, List.of(xLog),
						SimError.Type.RESULTS));
			}

			return errors;
		};

		xlogHelper.register();

		EntryPointHelper<DataNode.VisLeaf> visleafHelper = new EntryPointHelper<>(DataNode.VisLeaf.class);

		// A stale leaf yields one MODERATE error that asks for a rerun; a fresh leaf reports
		// nothing.
		visleafHelper.getErrors = (evdatorData, visLeaf) -> {
			List<SimError> errors = new ArrayList<>();

			if(visLeaf.isStale())
			{
				String error = Intl.intl("Results may be out of date due to changes in the Evdator model.");
				String fix = Intl.intl("Run the simulation again to update the results.");

				errors.add(new SimError(SimError.Level.MODERATE, error, fix, List.of(visLeaf),
						SimError.Type.RESULTS));
			}

			return errors;
		};

		visleafHelper.register();

		// The same dataComp instance is handed to EventHandler, so both work with one component
		// object.
		return new Feature(dataComp, new ResultsModelChangeObserver(), new PathSelectionResultsTable(), new ZoneSelectionResultsTable(),
				new ResultsSceneItem(), new OpenFileAction(), new ToggleVectorAction(), new ShowResultsAction(),
				new SelectionRibbon(), new ResultsOISHandler(), new EventHandler(dataComp), new DataNodeAnimator());
	}
}
