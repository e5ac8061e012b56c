/*
 * Applies one file version step for source/sinks. When the application is at version 212 and the
 * file is older, the data stored under GUID is replaced by an empty root and the step counts as
 * handled. For example, vApp 212 with vFile 211 installs the empty root, while vApp 213 returns
 * false.
 */
package evdator.feature.sourcesink;

import melvotra.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class SourceSinkOISHandler implements IInputStreamFeatureHandler {
    /** {@inheritDoc} */
    @Override
    public boolean applyVersionUpdates(
        int vApp, int vFile, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData md)
    {
        if (vApp == 212 && vFile < 212) {
            md.setComponentData(SourceSinkFeature.GUID, new SourceSinkRoot());
            return true;
        }

        return false; // not handled
    }
}
