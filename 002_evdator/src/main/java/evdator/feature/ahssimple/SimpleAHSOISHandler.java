package evdator.feature.ahssimple;

import melvotra.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

/**
 * Input stream handler for air handling system data.
 */
public class SimpleAHSOISHandler implements IInputStreamFeatureHandler {

	@Override public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler, 
			EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {
		
		// if we are loading from a previous version then clear out and load a new blank
		if(updateVer == 212 && streamVer < 212) {
			// Streams older than 212 get a fresh root holding only the defaults, replacing any
			// loaded data.
			vd.setComponentData("SimpleAHS.data", new SimpleAHSRoot());
			return true;
		}
		
		return false;
	}

}
