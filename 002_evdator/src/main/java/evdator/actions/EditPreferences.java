/*
 * Opens the preferences dialog. The dialog is created on first use and reused afterwards. A tab
 * requested through the static setter is shown once and then cleared.
 */
package evdator.actions;

import melvotra.gui.guiDialog;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.gui.PreferencesDlg;

/**
 * Dialog to edit program preferences.
 */
public class EditPreferences extends AMerlinOp
{
	private PreferencesDlg d_dlg;
	
	public static final UIHook UI_HOOK = new UIHook(new EditPreferences(), Intl.intl("&Preferences...,-,Edit Preferences"));
	
	private static PreferencesDlg.Tabs d_nextTab;
	
	public static void setNextTab(PreferencesDlg.Tabs tab)
	{ d_nextTab = tab; }

	@Override
	public void run(EvdatorApp app, EvdatorData md)
	{
		if (d_dlg == null)
		{
			// The suppliers are only stored, so the model view is queried when the dialog asks,
			// not here.
			d_dlg = new PreferencesDlg(
				app.getMainFrame(),
				app.getHotkeys(),
				() -> app.getModelView().getRenderComp().getOpenGLInfo(),
				() -> app.getModelView().getDefaultPrefs(),
				() -> app.getModelView().getPreferredPrefs(),
				() -> app.getModelView().getCompatibilityPrefs());
		}
		
		if (d_nextTab != null)
			d_dlg.setTab(d_nextTab);
		
		d_dlg.init(app);
		if (d_dlg.doModal() == guiDialog.OK)
		{
			// Changes are committed only on OK, under the data write lock.
			try (EvdatorData.WriteLock lock = md.lockWrite())
			{ d_dlg.commit(app); }
		}
		
		// Cleared on OK and on cancel alike, so a tab request lasts for one opening only.
		d_nextTab = null;
	}
}
