package evdator.feature.ahssimple;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;

/**
 * Shows the Simple Air Handling System Manager dialog.
 */
public class EditSimpleAHSOp extends AMerlinOp {
    @SuppressWarnings({ "hiding", "synthetic-access" })
    public static final UIHook UI_HOOK = new UIHook(
            new EditSimpleAHSOp(), Intl.intl("&Edit Air Handling Systems..., -, Edit air handling systems"));
    static {
        UI_HOOK.setEnabled(false); // update enabled based on selection
    }

    @Override
    public void run(EvdatorApp app, EvdatorData vd) {
        // The manager and dialog work on the root stored under the feature GUID.
        SimpleAHSRoot dataRoot = (SimpleAHSRoot) vd.getComponentData(SimpleAHSFeature.GUID);
        SimpleAHSManager manager = new SimpleAHSManager(dataRoot);

        SimpleAHSManagerDlg dlg = new SimpleAHSManagerDlg(app.getMainFrame());

        // open the dialog on the first selected system, if any
        dlg.init(vd, manager, vd.selection
                .getSelected(SimpleAHS.class)
                .stream()
                .findFirst()
                .orElse(null));
        dlg.doModal();
    }

    /**
     * Sets the enabled state of this operation from the current selection.
     */
    public static void updateEnabled() {
        EvdatorData vd = EvdatorApp.getAppData();
        // Without project data there is nothing to judge, so the enabled state is left as it was.
        if (vd != null) {
            EditSimpleAHSOp op = (EditSimpleAHSOp) EditSimpleAHSOp.UI_HOOK.getMerOp();
            // Enabled only when isSingleExclusive accepts the selection across the root and system
            // types.
            op.setEnabled(vd.selection.isSingleExclusive(SimpleAHSRoot.class,SimpleAHS.class));
        }
    }
}
