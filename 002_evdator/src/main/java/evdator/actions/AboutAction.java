/*
 * Shows the modal About dialog over the main frame.
 */
package evdator.actions;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.EvdatorLM;
import evdator.data.EvdatorData;
import evdator.gui.AboutDlg;

public class AboutAction extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new AboutAction(), Intl.intl("&About..."));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// The OpenGL info is passed as a supplier, so the render component is only queried when
		// the dialog asks for it.
		final AboutDlg dlg = new AboutDlg(app.getMainFrame(), EvdatorLM.getInstance(), () -> app.getModelView().getRenderComp().getOpenGLInfo());
		dlg.doModal();
	}
}
