/*
 * Upgrades wind profile data while older streams are read. At update 204 it replaces composite
 * nodes with WindProfileNode. At update 205 it re-adds profiles recorded under change 204. For
 * files older than VER_209 it swaps serialized WindProfile.Types values for their resolveAs
 * replacement.
 */
package evdator.feature.windprofiles;

import melvotra.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

public class WindProfileOISHandler implements IInputStreamFeatureHandler {

	@Override
	public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes,
			WarningReport warns, EvdatorData vd) {
		var windRoot = (WindProfileRoot)vd.getComponentData("WindProfile.data");
	    if(updateVer == 204 && streamVer < 204)
	    {
	        EvdatorOIS.findAndReplaceComposites(windRoot, name->new WindProfileRoot.WindProfileNode(name));
	    }
	    if(updateVer == 205 && streamVer < 205)
        {
            if(changes.changeObjs.containsKey(204))
            {
                for(var obj : changes.changeObjs.get(204)) {
                    if(obj instanceof WindProfile)
                        windRoot.add(obj);
                }
            }
        }
		// Returns false at every version step shown here.
		return false;
	}
	
	@Override
    public boolean isResolveObject(int vntsFileVersion, Object obj) {
	    boolean updateWpTypesEnum = 
	            vntsFileVersion < EvdatorIO.Version.VER_209.num 
	            && WindProfile.Types.class.isInstance(obj);
	    return updateWpTypesEnum;
	}
	
	@Override
    public Object getResolveObject(Object obj) {
        if(obj instanceof WindProfile.Types lwpt) {
	        return lwpt.resolveAs;
	    }
	    return obj;
	}
}
