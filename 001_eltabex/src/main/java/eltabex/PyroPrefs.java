package eltabex;

import melvotra.gui.Application;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/** The preferences of EltaBex: typed keys with their defaults, stored in the application's preferences. */
public class PyroPrefs
{
	/** Preference versions; add new versions at the end. */
	public enum Version
	{
		VER_0000,
		VER_0001,
		;

		static Version curr()
		{
			return Version.values()[Version.values().length - 1];
		}
	}

	public static final TypedProp<Integer> VERSION = new TypedProp<>("EltaBex.version", Version.VER_0000.ordinal());

	public static final TypedProp<Integer> UNDO_STACK_SIZE = new TypedProp<>("UndoStackSize", 50);

	public static final TypedProp<Integer> LastRampDlgSizeX = new TypedProp<>("RampDlg.sizeX", 500);
	public static final TypedProp<Integer> LastRampDlgSizeY = new TypedProp<>("RampDlg.sizeY", 400);
	public static final TypedProp<Integer> LastSlcfDlgSizeX = new TypedProp<>("SlcfDlg.sizeX", 700);
	public static final TypedProp<Integer> LastSlcfDlgSizeY = new TypedProp<>("SlcfDlg.sizeY", 400);

	/** The last library file opened in a library dialog. */
	public static final TypedProp<String> PREF_LASTLIBRARY = new TypedProp<>("LastLib.LibraryDlg", "");
	public static final TypedProp<String> LastFDSDatabaseDirProp = new TypedProp<>("LastDir.FDSDatabase", String.class);

	/** The API key of the cloud FDS service. */
	public static final TypedProp<String> FDSFEA_ApiKey = new TypedProp<>("CloudFDS.apiKey", "");

	/** Show the FDS record of the object being edited in its dialog. */
	public static final TypedProp<Boolean> PREF_RECORD_PREVIEW = new TypedProp<>("Dialogs.recordPreview", true);
	/** Cut the holes from the obstructions in the view and the rasterization. */
	public static final TypedProp<Boolean> PREF_CUT_HOLES = new TypedProp<>("ModelView.cutHoles", true);
	public static final TypedProp<Boolean> PREF_DRAWCOLORBUFFER = new TypedProp<>("ModelView.drawColorBuffer", false);
	public static final TypedProp<Boolean> PREF_DRAWDEPTHBUFFER = new TypedProp<>("ModelView.drawDepthBuffer", true);

	/** The spacing of the sketch grid, in meters. */
	public static final TypedProp<Double> DefaultSnapSpacing = new TypedProp<>("ModelView.snapSpacing", 0.5);

	public static final TypedProp<Boolean> ShowGridProp = new TypedProp<>("ModelView.showMeshDivisions", false);
	public static final TypedProp<Boolean> ShowBoundaryProp = new TypedProp<>("ModelView.showMeshBoundaries", false);
	public static final TypedProp<Boolean> ShowBoundaryLinesProp = new TypedProp<>("ModelView.showMeshOutlines", true);
	public static final TypedProp<Boolean> ShowGuidesProp = new TypedProp<>("ModelView.showGuides", true);
	public static final TypedProp<Boolean> ShowSystemMouseProp = new TypedProp<>("ModelView.showSystemMouse", true);
	public static final TypedProp<Boolean> ShowOriginProp = new TypedProp<>("ModelView.showOrigin", true);
	/** Navigate the 3D view the way SmokeView does. */
	public static final TypedProp<Boolean> UseSVNavProp = new TypedProp<>("ModelView.useSmokeViewNavigation", false);

	public static final TypedProp<Boolean> DrawWireframeProp2D = new TypedProp<>("ModelView.2d.drawWireframe", false);
	public static final TypedProp<Boolean> DrawWireframeProp3D = new TypedProp<>("ModelView.3d.drawWireframe", false);
	public static final TypedProp<Boolean> ShowAppearancesProp2D = new TypedProp<>("ModelView.2d.showTextures", true);
	public static final TypedProp<Boolean> ShowAppearancesProp3D = new TypedProp<>("ModelView.3d.showTextures", true);
	public static final TypedProp<Boolean> ShowOutlinesProp2D = new TypedProp<>("ModelView.2d.showOutlines", true);
	public static final TypedProp<Boolean> ShowOutlinesProp3D = new TypedProp<>("ModelView.3d.showOutlines", true);
	public static final TypedProp<Boolean> UseSmoothLightingProp2D = new TypedProp<>("ModelView.2d.useSmoothLighting", false);
	public static final TypedProp<Boolean> UseSmoothLightingProp3D = new TypedProp<>("ModelView.3d.useSmoothLighting", true);

	/** The preferences used while no application runs (a library use of the model). */
	private static final TeciProps s_detached = new TeciProps();

	private PyroPrefs()
	{
	}

	/** The preferences of the running application, or those used while none runs. */
	public static TeciProps instance()
	{
		Application app = Application.getApp();
		return app != null ? app.getPrefs() : s_detached;
	}

	public static <T> T get(TypedProp<T> prop)
	{
		return instance().get(prop);
	}

	public static String getString(TypedProp<String> prop)
	{
		return instance().getString(prop);
	}

	public static boolean getBoolean(TypedProp<Boolean> prop)
	{
		return instance().getBoolean(prop);
	}

	public static double getDouble(TypedProp<Double> prop)
	{
		return instance().getDouble(prop);
	}

	public static <T> void set(TypedProp<T> prop, T val)
	{
		instance().set(prop, val);
	}

	/**
	 * Sets the preference.
	 *
	 * @param save also write the preferences file now.
	 */
	public static <T> void set(TypedProp<T> prop, T val, boolean save)
	{
		set(prop, val);
		if (save && Application.getApp() != null)
		{
			Application.getApp().savePreferences();
		}
	}

	public static Version getVersion()
	{
		int ver = instance().getInt(VERSION);
		return ver < Version.values().length && ver >= 0 ? Version.values()[ver] : Version.VER_0000;
	}

	/** Records the current preferences version. */
	public static void save()
	{
		instance().set(VERSION, Version.curr().ordinal());
	}
}
