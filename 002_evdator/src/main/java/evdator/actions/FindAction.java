/*
 * Provides a Find action whose run opens a find dialog over the current data. The dialog is
 * parented to the app's main frame and opened with doModeless.
 */
package evdator.actions;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.gui.EvdatorFindDialog;

/**
 * Pop up a generalized find dialog.
 */
public class FindAction extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(
            new FindAction(),
            Intl.intl("&Find...,F,Find an object,Find an object"));

    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        EvdatorFindDialog dlg = new EvdatorFindDialog(app.getMainFrame(), md);
        dlg.doModeless();
    }
}
