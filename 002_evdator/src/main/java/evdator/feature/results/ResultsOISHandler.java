package evdator.feature.results;

import java.util.Map;
import java.util.stream.Collectors;

import melvotra.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.feature.flowpaths.FlowPath;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

/**
 * Upgrades results data when older project streams are read.
 */
public class ResultsOISHandler implements IInputStreamFeatureHandler
{
	@Override
	public boolean applyVersionUpdates(int updateVer, int streamVer,
									   EvdatorOIS.DecisionMaker responseHandler,
									   EvdatorOIS.ChangeTracker changes,
									   WarningReport warns, EvdatorData vd)
	{
		DataNode.ResultsRoot resRoot = (DataNode.ResultsRoot)vd.getComponentData(ResultsDataComp.GUID);

		// Runs only at update step 207 for streams older than 207, using the flowpaths recorded at
		// step 206. On duplicate path names the first is kept. Leaves whose names match no path
		// are left unchanged.
		if(updateVer == 207 && streamVer < 207) // re-link paths to results on open
		{
			// generate a map of name->flowpath from the tracked changes
			Map<String, FlowPath> paths = changes.changeObjs.get(206)
					.stream()
					.filter(element -> element instanceof FlowPath)
					.map(elem -> (FlowPath)elem)
					.collect(Collectors.toMap(path -> path.getName(), path -> path, (p1, p2) -> p1));

			// use path names to lookup target flowpath and update visroot leaf item paths
			for(DataNode.VisRoot visRoot : resRoot.flatten(DataNode.VisRoot.class))
			{
				for(DataNode.VisLeaf leaf : visRoot.flatten(DataNode.VisLeaf.class))
				{
					if(paths.containsKey(leaf.getName()))
						visRoot.addLeaf(paths.get(leaf.getName()), leaf);
				}
			}
		}

		return false;
	}
}
