package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import com.formdev.flatlaf.FlatLightLaf;

import melvotra.util.TeciProps;

/**
 * Base of a desktop application: its main frame, its preferences (kept in the
 * user's application-data folder), its install folder and resource paths,
 * native libraries, safe mode and wait cursor. There is one application per
 * program, found with {@link #getApp()}.
 */
public abstract class Application {
	private static final Logger LOGGER = Logger.getLogger(Application.class.getSimpleName());

	/** Flag: load the native libraries ({@link #loadLibraries()}) at start. */
	public static final int NATIVE_LIBS = 0x1;
	/** Preference holding the class name of the look and feel. */
	public static final String PREF_THEME = "Theme.LaFPackageName";
	/** System property naming the install folder (else it is found from the program's location). */
	private static final String PREFS_FILE = "preferences.properties";
	private static final String OUTPUT_LOG_FILE = "output.log";

	private static Application s_app;

	/** The application preferences. */
	protected final TeciProps d_props = new TeciProps();

	private final String d_appName;
	private final boolean d_safeMode;
	private final ResourcePaths d_resourcePaths;
	private final guiFrame d_mainFrame;
	private final List<JComponent> d_hToolbars = new ArrayList<>();
	private String d_workingDir;

	/**
	 * @param appName Name of the application (also names its application-data folder).
	 * @param args Command line; "-safe" starts in safe mode.
	 * @param flags {@link #NATIVE_LIBS}.
	 */
	protected Application(String appName, String[] args, int flags) {
		s_app = this;
		d_appName = appName;
		d_safeMode = Arrays.asList(args).contains("-safe") || System.getProperty("safemode") != null;
		d_resourcePaths = new ResourcePaths(this, new String[] {"", "lib"});
		try {
			OutputLog.start(new File(getAppDataDir(), OUTPUT_LOG_FILE));
		} catch(IOException e) {
			LOGGER.log(Level.WARNING, "Output log not written", e);
		}

		readPreferences();
		if(d_safeMode)
			loadSafeModeProps(d_props);
		setLookAndFeel(d_props.getProperty(PREF_THEME, FlatLightLaf.class.getName()));
		if((flags & NATIVE_LIBS) != 0)
			loadLibraries();

		d_mainFrame = new guiFrame(appName);
		d_mainFrame.getContentPane().setLayout(new BorderLayout());
		d_mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		d_mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				quit(true);
			}
		});
		d_mainFrame.setSize(1280, 800);
		d_mainFrame.setLocationRelativeTo(null);
	}

	private static void setLookAndFeel(String className) {
		try {
			UIManager.setLookAndFeel(className);
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "Look and feel not available: " + className, e);
			try {
				className = FlatLightLaf.class.getName();
				UIManager.setLookAndFeel(className);
			} catch(Exception e2) {
				LOGGER.log(Level.WARNING, "Default look and feel not available", e2);
			}
		}
		ThemeChooserMenu.updateUIKeys(className);
	}

	/** The running application, or null when there is none. */
	public static Application getApp() {
		return s_app;
	}

	public String getAppName() {
		return d_appName;
	}

	public JFrame getMainFrame() {
		return d_mainFrame;
	}

	/** The frame of the active window (the main frame when no frame is active). */
	public JFrame getActiveFrame() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		while(w != null && !(w instanceof JFrame))
			w = w.getOwner();
		return (w instanceof JFrame ? (JFrame)w : d_mainFrame);
	}

	public TeciProps getPrefs() {
		return d_props;
	}

	/** Set a preference given by its key and text value. */
	public void setPreference(String key, String value) {
		d_props.setProperty(key, value);
	}

	/** The application-data folder of the named application, ending in a separator. */
	public static String getAppDataDir(String appName) {
		final String appData = System.getenv("APPDATA");
		final File dir = (appData != null ? new File(appData, appName)
			: new File(System.getProperty("user.home"), "." + appName.toLowerCase()));
		return dir.getPath() + File.separator;
	}

	/** This application's application-data folder, ending in a separator. */
	public String getAppDataDir() {
		return getAppDataDir(d_appName);
	}

	private static File getPrefsFile(String appName) {
		return new File(getAppDataDir(appName), PREFS_FILE);
	}

	/** The preferences saved by the named application (empty when there are none yet). */
	public static TeciProps loadPreferences(String appName) throws IOException {
		final TeciProps props = new TeciProps();
		final File f = getPrefsFile(appName);
		if(f.exists()) {
			try(InputStream in = new FileInputStream(f)) {
				props.load(in);
			}
		}
		return props;
	}

	/** Replace the preferences by the saved ones. Called at start. */
	public void readPreferences() {
		try {
			final TeciProps saved = loadPreferences(d_appName);
			d_props.clear();
			d_props.putAll(saved);
		} catch(IOException e) {
			LOGGER.log(Level.WARNING, "Preferences not read", e);
		}
	}

	/** Write the keyboard shortcuts to their file; called when the program ends ({@link #quit(boolean)}). */
	public void saveKeyboardAccelerators() {
	}

	/** Write the preferences to the application-data folder. */
	public void savePreferences() {
		final File f = getPrefsFile(d_appName);
		f.getParentFile().mkdirs();
		try(OutputStream out = new FileOutputStream(f)) {
			d_props.store(out, d_appName + " preferences");
		} catch(IOException e) {
			LOGGER.log(Level.WARNING, "Preferences not saved", e);
		}
	}

	/**
	 * Adjust the preferences for safe mode (called after they are read when
	 * the program starts in safe mode): the default look and feel is used.
	 */
	protected void loadSafeModeProps(TeciProps props) {
		props.remove(PREF_THEME);
	}

	public boolean isSafeMode() {
		return d_safeMode;
	}

	/** True when the program runs as a developer build (system property "dev"). */
	public static boolean isDev() {
		return System.getProperty("dev") != null;
	}

	/** True when the program runs with debugging (system property "debug"). */
	public static boolean isDebug() {
		return System.getProperty("debug") != null;
	}

	/**
	 * The folder the application is installed in: the nearest folder at or above
	 * the program's code that {@link #isInstallFolder(File)} accepts, else the
	 * working folder.
	 */
	public String getInstallDir() {
		try {
			File dir = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			for(; dir != null; dir = dir.getParentFile())
				if(isInstallFolder(dir))
					return dir.getAbsolutePath();
		} catch(URISyntaxException | SecurityException | NullPointerException e) {
			/* fall back to the working folder */
		}
		return new File(System.getProperty("user.dir")).getAbsolutePath();
	}

	/** True if the folder is this application's install folder: by default, one holding a "lib" folder. */
	public boolean isInstallFolder(File folder) {
		return new File(folder, "lib").isDirectory();
	}

	/** Folders searched for resource files, relative to the install folder. */
	public ResourcePaths getResourcePaths() {
		return d_resourcePaths;
	}

	/** Path of a resource file: found in the resource paths, else under the install folder. */
	public String getResourceFile(String name) {
		final File f = d_resourcePaths.find(name);
		return (f != null ? f : new File(getInstallDir(), name)).getPath();
	}

	/** Load the native libraries the application needs; called at start with {@link #NATIVE_LIBS}. */
	protected void loadLibraries() {
	}

	public void loadLib(String name) {
		loadLib(name, name);
	}

	/**
	 * Load a native library, searched in the resource paths, else on the
	 * library path.
	 * @param debugName The library's name in a debug run ({@link #isDebug()}).
	 * @throws UnsatisfiedLinkError when it cannot be loaded.
	 */
	public void loadLib(String name, String debugName) {
		final String lib = (isDebug() ? debugName : name);
		final File f = d_resourcePaths.find(System.mapLibraryName(lib));
		if(f != null)
			System.load(f.getAbsolutePath());
		else
			System.loadLibrary(lib);
	}

	/** Remember the folder of the file the user works on; file choosers start there. */
	public void setWorkingDir(String file) {
		final File f = new File(file);
		d_workingDir = (f.isDirectory() ? f : f.getAbsoluteFile().getParentFile()).getPath();
	}

	public String getWorkingDir() {
		return d_workingDir;
	}

	/**
	 * Register a tool bar shown along the top of a view; all registered tool
	 * bars get the height of the tallest, so they line up.
	 */
	public void registerHorizontalViewToolbar(JComponent toolbar) {
		d_hToolbars.add(toolbar);
		int height = 0;
		for(JComponent tb: d_hToolbars) {
			tb.setPreferredSize(null);
			height = Math.max(height, tb.getPreferredSize().height);
		}
		for(JComponent tb: d_hToolbars)
			tb.setPreferredSize(new Dimension(tb.getPreferredSize().width, height));
	}

	public void beginWaitCursor() {
		d_mainFrame.getWaitCursorMgr().beginWaitCursor();
	}

	public void endWaitCursor() {
		d_mainFrame.getWaitCursorMgr().endWaitCursor();
	}

	/** Show an error message over the active frame. */
	public void error(String title, String msg) {
		JOptionPane.showMessageDialog(getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * End the program: save the preferences and close the main frame.
	 * Subclasses ask the user first and may stop when <tt>allowCancel</tt>.
	 */
	public void quit(boolean allowCancel) {
		saveKeyboardAccelerators();
		savePreferences();
		d_mainFrame.dispose();
		System.exit(0);
	}
}
