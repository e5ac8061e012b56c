package melvotra.util;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import com.reprisesoftware.rlm.RlmLicense;

import melvotra.Intl;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.license3.LicenseManager;

/**
 * Checks for newer versions of a product. The version information is read from the address in the
 * system property {@value #UPDATE_URL_PROPERTY} ("%s" in it stands for the product name): a
 * properties text with the keys "version", "url" (where to download it) and "notes".
 */
public final class VersionUtil {
	public static final String UPDATE_URL_PROPERTY = "melvotra.update.url";

	private static final Logger LOGGER = Logger.getLogger(VersionUtil.class.getName());

	private VersionUtil() {
	}

	/** Information about the latest version of a product. */
	public interface IVersionSource {
		String getLatestVersion();

		/** Where to get it ("" if not known). */
		String getDownloadURL();

		/** What is new in it ("" if not known). */
		String getReleaseNotes();
	}

	/** Version information read from an address. */
	public static class URLVersionSource implements IVersionSource {
		private final Properties d_info = new Properties();

		/** Reads the information (blocking). */
		public URLVersionSource(URL url) throws IOException {
			try(InputStream in = url.openStream()) {
				d_info.load(in);
			}
			if(getLatestVersion().isEmpty()) {
				throw new IOException("no version in " + url);
			}
		}

		@Override
		public String getLatestVersion() {
			return d_info.getProperty("version", "").trim();
		}

		@Override
		public String getDownloadURL() {
			return d_info.getProperty("url", "").trim();
		}

		@Override
		public String getReleaseNotes() {
			return d_info.getProperty("notes", "").trim();
		}
	}

	/** Reads the product's version information in the background from the configured address. */
	public static CompletableFuture<URLVersionSource> getDefaultSrc(String product) {
		final String address = System.getProperty(UPDATE_URL_PROPERTY);
		if(address == null || address.isBlank()) {
			return CompletableFuture.failedFuture(new IOException(Intl.intl("No update address is configured.")));
		}
		return CompletableFuture.supplyAsync(() -> {
			try {
				return new URLVersionSource(URI.create(String.format(address.trim(), product)).toURL());
			} catch(IOException | IllegalArgumentException e) {
				throw new CompletionException(e);
			}
		});
	}

	/** Supplies the version the licence manager's product licence is for (null when not licensed). */
	public static Supplier<String> getVersionSupplier(LicenseManager lm) {
		return () -> {
			final RlmLicense license = lm.getProductLicense();
			return license == null ? null : license.getVersion();
		};
	}

	/**
	 * Compares versions made of numbers separated by dots (missing parts count as 0; other
	 * characters are ignored).
	 */
	public static int compareVersions(String a, String b) {
		final String[] pa = a.split("\\."), pb = b.split("\\.");
		for(int i = 0; i < Math.max(pa.length, pb.length); ++i) {
			final int c = Long.compare(part(pa, i), part(pb, i));
			if(c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static long part(String[] parts, int i) {
		final String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
		return digits.isEmpty() ? 0 : Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits);
	}

	/** True if the licensed version is unknown or the version is within it (compared on the licensed version's parts). */
	static boolean isCovered(String version, String licensed) {
		if(licensed == null || licensed.isBlank()) {
			return true;
		}
		final String[] parts = version.split("\\.");
		final int n = Math.min(parts.length, licensed.split("\\.").length);
		return compareVersions(String.join(".", Arrays.copyOf(parts, n)), licensed) <= 0;
	}

	/**
	 * If checking at start is on, looks for a newer version in the background and, unless the user
	 * chose to skip that version or the licence does not cover it, shows the dialog the factory makes;
	 * on OK, hands its "check at start" choice to setCheckOnStart.
	 */
	public static void checkForUpdatesOnStartup(String product, TeciProps prefs, TypedProp<Boolean> checkOnStartPref,
		TypedProp<Boolean> skipPref, TypedProp<String> skipVersionPref, Supplier<String> licensedVersion,
		Function<? super IVersionSource, ? extends CheckForUpdatesDlg> dlgFactory, Consumer<Boolean> setCheckOnStart) {
		if(!Boolean.TRUE.equals(prefs.get(checkOnStartPref))) {
			return;
		}
		getDefaultSrc(product).whenComplete((src, error) -> {
			if(error != null) {
				LOGGER.log(Level.INFO, "No update information", error);
				return;
			}
			final String latest = src.getLatestVersion();
			if((Boolean.TRUE.equals(prefs.get(skipPref)) && latest.equals(prefs.get(skipVersionPref)))
				|| !isCovered(latest, licensedVersion.get())) {
				return;
			}
			SwingUtilities.invokeLater(() -> {
				final CheckForUpdatesDlg dlg = dlgFactory.apply(src);
				if(!dlg.isUpdateAvailable(latest)) {
					dlg.dispose();
				} else if(dlg.doModal() == guiDialog.OK) {
					setCheckOnStart.accept(dlg.isCheckOnStart());
				}
			});
		});
	}

	/**
	 * Shows the installed and the latest version of the product, where to get the latest, and
	 * whether to check at start; the user may skip the latest version.
	 */
	public static class CheckForUpdatesDlg extends guiDialog {
		private static final long serialVersionUID = 1L;

		private final String d_currentVersion;
		private final Supplier<String> d_licensedVersion;
		private final guiLabel d_latestLbl = new guiLabel(Intl.intl("Checking for updates..."));
		private final guiLabel d_infoLbl = new guiLabel(" ");
		private final guiCheckBox d_checkOnStart;
		private final JButton d_skipBtn = new JButton(Intl.intl("Skip This Version"));

		/**
		 * @param versionSource the latest version's information, when it arrives
		 * @param licensedVersion the version the licence is for (null if not known)
		 * @param onSkip takes the version the user chose to skip
		 */
		public CheckForUpdatesDlg(Window owner, CompletableFuture<? extends IVersionSource> versionSource,
			boolean isCheckOnStart, Icon icon, Supplier<String> licensedVersion, String currentVersion,
			Consumer<String> onSkip) {
			super(owner, Intl.intl("Check for Updates"), OK | CANCEL);
			d_currentVersion = currentVersion;
			d_licensedVersion = licensedVersion;
			d_checkOnStart = new guiCheckBox(Intl.intl("Check for updates on startup"), isCheckOnStart);

			final guiPanel text = new guiPanel();
			text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
			text.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
			text.add(new guiLabel(String.format(Intl.intl("Installed version: %s"), currentVersion)));
			text.add(d_latestLbl);
			text.add(d_infoLbl);
			text.add(Box.createVerticalStrut(12));
			text.add(d_checkOnStart);
			final guiPanel pane = getDialogPane();
			if(icon != null) {
				pane.add(new guiLabel(icon), BorderLayout.WEST);
			}
			pane.add(text, BorderLayout.CENTER);

			d_skipBtn.setEnabled(false);
			getButtonPanel().add(d_skipBtn, 0);
			versionSource.whenComplete((src, error) -> SwingUtilities.invokeLater(() -> {
				if(error != null) {
					d_latestLbl.setText(Intl.intl("Unable to check for updates at this time."));
					return;
				}
				final String latest = src.getLatestVersion();
				d_latestLbl.setText(String.format(Intl.intl("Latest version: %s"), latest));
				d_infoLbl.setText(describe(src));
				d_skipBtn.setEnabled(isUpdateAvailable(latest));
				d_skipBtn.addActionListener((e) -> {
					onSkip.accept(latest);
					fireButtonPressed(CANCEL);
				});
				pack();
			}));
		}

		private String describe(IVersionSource src) {
			final String latest = src.getLatestVersion();
			if(!isUpdateAvailable(latest)) {
				return Intl.intl("You have the latest version.");
			}
			final StringBuilder sb = new StringBuilder("<html>").append(Intl.intl("A newer version is available."));
			if(!src.getDownloadURL().isEmpty()) {
				sb.append("<br>").append(String.format(Intl.intl("Download it from %s"), src.getDownloadURL()));
			}
			if(!isCovered(latest, d_licensedVersion.get())) {
				sb.append("<br>").append(Intl.intl("Your license does not cover this version."));
			}
			if(!src.getReleaseNotes().isEmpty()) {
				sb.append("<br><br>").append(src.getReleaseNotes().replace("\n", "<br>"));
			}
			return sb.append("</html>").toString();
		}

		/** True if the version is newer than the installed one. */
		public boolean isUpdateAvailable(String latest) {
			return compareVersions(latest, d_currentVersion) > 0;
		}

		/** The choice to check for updates at start. */
		public boolean isCheckOnStart() {
			return d_checkOnStart.isSelected();
		}
	}
}
