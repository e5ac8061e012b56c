/*
 * While a saved stream is being read, installs an empty source/sink root under
 * "SourceSinkElement.data" for streams older than version 212, returning true only in that case
 * and false for every other version pair.
 */
package evdator.feature.sourcesink;

import melvotra.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class SourceSinkElementOISHandler implements IInputStreamFeatureHandler {
	
	@Override
	public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler,
			EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {
		
		if ( updateVer == 212 && streamVer < 212 ) {
			
			// The stream version is less than the updated version, so initialize from scratch.
			vd.setComponentData("SourceSinkElement.data", new SourceSinkElementRoot());
			return true;
		}
		
		return false;
	}
	
}
