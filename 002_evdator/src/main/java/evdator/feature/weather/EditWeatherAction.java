/*
 * Opens the weather dialog on the model's weather component data. Only when the user confirms with
 * OK are the edited values written back, under the model's write lock.
 */
package evdator.feature.weather;

import melvotra.gui.guiDialog;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.RestorableProperties;
import evdator.data.EvdatorData;

/**
 * Edits weather data.
 */
public class EditWeatherAction extends AMerlinOp {

	public static final UIHook UI_HOOK = new UIHook(
		new EditWeatherAction(), Intl.intl("Weather and Wind...,-,Edit Weather Data")
	);

	@Override
	public void run(final EvdatorApp app, final EvdatorData md) {

		final EditWeatherDlg dlg = new EditWeatherDlg(app.getMainFrame(), md.getUnitSystem());
		RestorableProperties props = (RestorableProperties) md.getComponentData(WeatherFeature.GUID);
		dlg.load(props);

		if (dlg.doModal() == guiDialog.OK) {
			// Store runs inside try-with-resources, so the lock is released even if storing
			// throws.
			try(EvdatorData.WriteLock lock = md.lockWrite()) {
				dlg.store(props);
			}
		}

	}

}
