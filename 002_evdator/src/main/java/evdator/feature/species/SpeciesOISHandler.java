/*
 * Updates older saved data for species: applying update 212 to a stream older than 212 stores an
 * empty SpeciesRoot under Species.data and returns true, and any other pair returns false with
 * nothing changed.
 */
package evdator.feature.species;

import melvotra.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class SpeciesOISHandler implements IInputStreamFeatureHandler
{
    @Override
    public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes,
                                       WarningReport warns, EvdatorData vd)
    {
        if ((updateVer == 212) && (streamVer < 212))
        {
            vd.setComponentData("Species.data", new SpeciesRoot());
            return true;
        }
        return false;
    }
}
