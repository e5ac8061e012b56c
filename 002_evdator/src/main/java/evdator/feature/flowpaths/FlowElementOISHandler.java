/*
 * Handles flow element data while a saved model is read in. It keeps each flow path's element
 * consistent with the element root, maps an old class name to its legacy replacement, and runs
 * version upgrades. applyVersionUpdates acts on the update and stream versions and hands objects
 * between steps through the change tracker's changeObjs map, keyed by version.
 */
package evdator.feature.flowpaths;

import java.util.ArrayList;
import java.util.Collection;

import melvotra.io.LegacyDictionary;
import melvotra.util.WarningReport;

import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

public class FlowElementOISHandler implements IInputStreamFeatureHandler {
	
	@Override
	public boolean applyAlwaysFirstUpdates(EvdatorOIS.DecisionMaker responseHandler, WarningReport warns, EvdatorData vd) {
		FlowPathRoot flowPathRoot = 
				(FlowPathRoot) vd.getComponentData("flowpaths.data");
		FlowElementRoot flowElementRoot = 
				(FlowElementRoot) vd.getComponentData(FlowElementData.GUID);
		
		Collection<FlowPath> flowPathDeepMembers = flowPathRoot.flatten(FlowPath.class);
		Collection<FlowElement> flowElementDeepMembers = flowElementRoot.flatten(FlowElement.class);
		
		// For each path: if its element equals one in the root, nothing changes; otherwise a
		// surrogate-equal root element takes its place; if neither exists, the path's own element
		// is added to the root.
		for (FlowPath flowPath : flowPathDeepMembers) {
			FlowElement currentFlowElement = flowPath.getFlowElement();
			FlowElement foundFlowElement =
					flowElementDeepMembers
					.stream()
					.filter(currentFlowElement::equals)
					.findFirst()
					.orElse(null);
			if (foundFlowElement != null) {
				continue;
			}
			
			FlowElement surrogateFlowElement = 
					flowElementDeepMembers
					.stream()
					.filter(currentFlowElement::surrogateEquals)
					.findFirst()
					.orElse(null);
			if (surrogateFlowElement != null) {
				flowPath.setFlowElement(surrogateFlowElement);
			} else {
				//no matching element in the root: add the path's own element
				flowElementRoot.add(currentFlowElement);
			} 
		}
		
		return true;
	}
	

	/**
	 * Version 0202 streams that name the old Default inner class are read as the legacy v0201
	 * class.
	 */
	@Override
	public void registerLegacyClass(LegacyDictionary dict) {
		//Legacy class (the old, invalid class)
		dict.addLegClass(EvdatorIO.Version.VER_0202.num
				, "evdator.feature.flowpaths.FlowElementRoot$Default"
				, evdator.legacy.v0201.feature.flowpaths.FlowElementRoot.Default.class);
	}
	
	
	
	@Override
	public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler
			, EvdatorOIS.ChangeTracker changeTracker, WarningReport warns, EvdatorData vd) {
		
		FlowElementRoot elementRoot = (FlowElementRoot) vd.getComponentData(FlowElementData.GUID);
		FlowPathRoot pathRoot = (FlowPathRoot) vd.getComponentData("flowpaths.data");
		
		//replace old composite nodes with the feature's node classes
		if(updateVer == 204 && streamVer < 205) {
			// Step 204, for streams older than 205, turns the old composite nodes in both roots
			// into FlowElementNode and FlowPathNode.
			EvdatorOIS.findAndReplaceComposites(elementRoot, name -> new FlowElementRoot.FlowElementNode(name));
			EvdatorOIS.findAndReplaceComposites(pathRoot, name -> new FlowPathRoot.FlowPathNode(name));
		}
		if (updateVer == 205 && streamVer < 205) {
			// Step 205 adds the objects recorded under key 204 back into the matching root by
			// type; objects of any other type are skipped.
			if (changeTracker.changeObjs.containsKey(204)) {
				for (ICompElement obj : changeTracker.changeObjs.get(204)) {
					if (obj instanceof FlowElement) {
						elementRoot.add(obj);
					}
					if (obj instanceof FlowPath) {
						pathRoot.add(obj);
					}
				}
			}
		}
		
		if(updateVer == 206 && streamVer < 206) {
			// putIfAbsent keeps any list already stored under 206; every flow path is then
			// recorded there for later steps.
			changeTracker.changeObjs.putIfAbsent(206, new ArrayList<>());
			changeTracker.changeObjs.get(206).addAll(pathRoot.flatten(FlowPath.class));
		}
		return false;
	}

}
