/*
 * Starts a real Application with user.home pointed at a temporary folder, then sets and saves
 * preferences. It reads them back both through the static loader and into the running app. The old
 * user.home is restored in finally so later tests see the real one.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/** Preferences are saved to the application-data folder and read back. */
class ApplicationPrefsTest {
	/**
	 * Integer preference under the key Test.count.
	 */
	private static final TypedProp<Integer> COUNT = new TypedProp<>("Test.count", 1);

	private static class TestApp extends Application {
		TestApp() {
			super("PrefsTestApp", new String[0], 0);
		}
	}

	@Test
	void saveAndReadBack(@TempDir Path home) throws Exception {
		// Skipped without a display, since the app opens a main frame, and when APPDATA is set,
		// since the file expected below is the one under the home folder.
		assumeFalse(GraphicsEnvironment.isHeadless());
		assumeTrue(System.getenv("APPDATA") == null);
		final String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			final TestApp app = new TestApp();
			assertFalse(app.getPrefs().isDefined(COUNT));
			app.getPrefs().set(COUNT, 7);
			app.setPreference("Test.text", "a b");
			app.savePreferences();
			// The folder is the application name lower-cased with a leading dot.
			assertTrue(new File(home.toFile(), ".prefstestapp/preferences.properties").isFile());

			final TeciProps saved = Application.loadPreferences("PrefsTestApp");
			assertEquals(7, saved.getInt(COUNT));
			assertEquals("a b", saved.getProperty("Test.text"));

			app.getPrefs().set(COUNT, 9);
			// readPreferences replaces the unsaved 9 with the saved 7.
			app.readPreferences();
			assertEquals(7, app.getPrefs().getInt(COUNT));
			// Disposes the main frame the app opened so it does not outlive the test.
			app.getMainFrame().dispose();
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}
}
