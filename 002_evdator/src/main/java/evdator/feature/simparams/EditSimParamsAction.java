/*
 * Opens the simulation parameters dialog on the feature's stored properties. Only when the user
 * confirms with OK after changing something does it write the edits back under the data write lock
 * and then raise a SIM_PARAMS_CHANGED event.
 */
package evdator.feature.simparams;

import static evdator.Intl.intl;

import melvotra.gui.guiDialog;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.RestorableProperties;
import evdator.data.EvdatorData;

public class EditSimParamsAction extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new EditSimParamsAction(),
            intl("Simulation "
                    + "&Parameters...,-,Edit Simulation Parameters"));

    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        final EditSimParamsDlg d_dlg = new EditSimParamsDlg(app.getMainFrame(), md.getUnitSystem(), md);
        final RestorableProperties dm =
                (RestorableProperties) md.getComponentData(SimParamsFeature.GUID);
        d_dlg.load(dm);
        // Both checks are needed: Cancel, or OK with nothing edited, leaves the properties
        // untouched and raises no event.
        if (d_dlg.doModal() == guiDialog.OK && d_dlg.isModified()) {
            try (EvdatorData.WriteLock lock = md.lockWrite()) {
                d_dlg.store(dm);
            }
            md.pauseUpdates();
            md.getEvents().changed(md, new Object[]{EvdatorData.SIM_PARAMS_CHANGED});
            md.resumeUpdates();
        }
    }
}
