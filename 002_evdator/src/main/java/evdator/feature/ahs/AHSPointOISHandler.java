/*
 * Upgrades AHS point data while an older stream is loaded, one step per updateVersion, each
 * applied only when streamVersion is below it. Step 204 replaces composites under the "AHS.data"
 * root with AHSNode instances. Step 205 adds the points changed in step 204 directly to that root.
 * Step 213 points every AHS point at the default SimpleAHS and is the only step that returns true.
 */
package evdator.feature.ahs;

import melvotra.util.WarningReport;

import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.ahssimple.SimpleAHSRoot;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class AHSPointOISHandler implements IInputStreamFeatureHandler {
	
	@Override
	public boolean applyVersionUpdates(int updateVersion, int streamVersion, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {
		AHSRoot root = (AHSRoot)vd.getComponentData("AHS.data");
		
		// The factory gives each replacement AHSNode the name of the composite it replaces.
		if (updateVersion == 204 && streamVersion < 204) EvdatorOIS.findAndReplaceComposites(root, name -> new AHSRoot.AHSNode(name));
		if (updateVersion == 205 && streamVersion < 205 && changes.changeObjs.containsKey(204)) {
			//Add all modified versions of the AHS point to the root directly
			for (ICompElement obj : changes.changeObjs.get(204)) {
				// Only AHSPoint instances among the step-204 changes are added; other changed
				// elements are left as they are.
				if (obj instanceof AHSPoint) root.add(obj);
			}
		}
		
		if (updateVersion == 213 && streamVersion < 213) {
			//Grab the default AHS and set all AHS points to reference that.
			SimpleAHSRoot ahsRoot = (SimpleAHSRoot)vd.getComponentData("SimpleAHS.data");
			SimpleAHS defaultAHS = ahsRoot.getDefault();
			
			AHSRoot ahsPointRoot = (AHSRoot)vd.getComponentData("AHS.data");
			
			// Walks all nested points under the root, not just direct members, assigning the same
			// default system to each.
			for (AHSPoint point : ahsPointRoot.flatten(AHSPoint.class)) {
				point.setAHS(defaultAHS);
			}
			
			return true;
		}
		
		return false;
	}
	
}
