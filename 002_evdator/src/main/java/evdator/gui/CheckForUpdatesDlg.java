/*
 * Configures the shared update-check dialog with the main frame as owner, the given version
 * source, a splash icon, a version supplier built from the license manager and the current version
 * string.
 */
package evdator.gui;

import java.util.concurrent.CompletableFuture;

import melvotra.util.VersionUtil;

import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.EvdatorLM;

public class CheckForUpdatesDlg extends VersionUtil.CheckForUpdatesDlg {

	private static final long serialVersionUID = -8682209765937249744L;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public CheckForUpdatesDlg(EvdatorApp app, boolean isCheckOnStart,
                           CompletableFuture<? extends VersionUtil.IVersionSource> versionSource) {
		// The raw cast lets the wildcard-typed future match the superclass parameter, which is why
		// the unchecked warnings are suppressed.
		super(app.getMainFrame(), (CompletableFuture) versionSource, isCheckOnStart,
				guiUtil.loadMerlinIcon("evdatorSplash.png"),
				VersionUtil.getVersionSupplier(EvdatorLM.getInstance()), "2024.1.0702",
				skipVersion -> {
					// When the user chooses to skip an update, both the skip flag and the skipped
					// version are saved in the preferences.
					EvdatorApp.setPref(MerlinPrefs.SKIP_UPDATE, true);
					EvdatorApp.setPref(MerlinPrefs.SKIP_UPDATE_VERSION, skipVersion);
				});
	}
}
