package evdator;

import java.io.File;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import melvotra.gui.Application;
import melvotra.gui.ModelBackup;
import melvotra.units.UnitDouble;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

import evdator.mv.displays.MerlinDispProps;
import evdator.unitsystem.SIUS;

/**
 * A centralized location for names and defaults of program preferences
 */
public class MerlinPrefs {
	
	public static final String SYSTEM_FP = "fp";
	
	// Add new Versions to the end of this list (vital!)
	public enum Version {
		/**
		 * The stored version is an ordinal. Inserting or reordering constants would change the
		 * meaning of values already saved, so only append.
		 */
		VER_0000,
		VER_0001,
		VER_0002,
		VER_0003,
		VER_0004,
		VER_0005,
		;

		/**
		 * The current version is always the last constant, e.g. VER_0005 with ordinal 5.
		 */
		static Version curr() { return Version.values()[Version.values().length-1]; }
	}
	
	// Prefs versioning
	public static final TypedProp<Integer> VERSION = new TypedProp<>( 
			"Evdator.version",
			Version.VER_0000.ordinal()
	);

	/**
	 * The default unit system is SI, taken by name from SIUS.
	 */
	public static final TypedProp<String> KEY_UNITSYSTEM_PROP = new TypedProp<>( "KEY_UNITSYSTEM_PROP", SIUS.getInstance().getSystemName() );

	// Backup
	public static final TypedProp<Boolean> BACKUP_AUTOSAVE = new TypedProp<>( "Backup.autosave", true );
	public static final TypedProp<Boolean> BACKUP_BACKUPONOPEN = new TypedProp<>( "Backup.backupOnOpen", true );
	/**
	 * Stored in minutes. The default is ModelBackup's autosave period converted to minutes.
	 */
	public static final TypedProp<Double> BACKUP_AUTOSAVE_INTERVAL = new TypedProp<>( "Backup.autosave.interval", ModelBackup.DEF_AUTOSAVE_PERIOD.getValue( NonSI.MINUTE ) );
    public static final TypedProp<Boolean> CHECK_VERSION_STARTUP = new TypedProp<>( "CHECK_VERSION_STARTUP", true );
    public static final TypedProp<Boolean> BACKUP_CUSTOMDIR = new TypedProp<>( "Backup.customdir", false );
    public static final TypedProp<String> BACKUP_CUSTOMDIR_PATH = new TypedProp<>( "Backup.customdir.path", "" );
    
	public static final TypedProp<Boolean> KEY_ANNOTATE = new TypedProp<>( "AnnotateLevelNames", false );
	// Default number of undos
	public static final TypedProp<Integer> UNDO_STACK_SIZE = new TypedProp<>( "UndoStackSize", 50 );

	public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_VP10 = new TypedProp<>( "ModelView.useHardwareSkinning", false );
	public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_GLSL140 = new TypedProp<>( "ModelView.useHardwareSkinningGLSL140", false );
	// Default of 256 MB
	public static final TypedProp<Long> KEY_RFIXED_MAX_VB_SIZE = new TypedProp<>( "ModelView.rfixed.maxVBSize", 256l*1024l*1024l );

	// License manager
	private static String getDefaultLicenseDir() {
		// Joins ALLUSERSPROFILE, "Application Data", "Evdator" and "license" with the platform
		// separator.
		String dirSep = File.separator;
		String programData = System.getenv("ALLUSERSPROFILE");
		return programData + dirSep + "Application Data" + dirSep + "Evdator"
		        + dirSep + "license";
	}
	/**
	 * The default is computed once when the class loads, from the environment at that time.
	 */
	public static final TypedProp<String> KEY_LICENSEDIR_PROP = new TypedProp<>( "LicenseDir", getDefaultLicenseDir() );
	public static final TypedProp<String> KEY_LICENSEDSERVER_PROP = new TypedProp<>( "LicenseServer", "" );

	// Most recent Exporting screenshot Location (as Absolute File)
    public static final TypedProp<String> LastScreenShotAbsoluteProp = new TypedProp<>( "File.lastAbs.ScreenShot", "" );

	// Most recent Exporting screenshots width/height used as defaults
	public static final TypedProp<Integer> LastScreenShotWidth = new TypedProp<>( "File.screenShot.width", 1024 );
	public static final TypedProp<Integer> LastScreenShotHeight = new TypedProp<>( "File.screenShot.height", 768 );

	// Most recent Exporting screenshots Pyrometry toggle button
	public static final TypedProp<Boolean> LastScreenShotPyroButton = new TypedProp<>( "File.screenShot.pyroButton", true );
	
	// Most recent Exporting POV file option setting
	public static final TypedProp<Boolean> POVScreenShotPOVFile = new TypedProp<>( "File.screenShot.POVFile", false );
	
	// Most recent Exporting POV Anti Alias screenshots setting
	public static final TypedProp<Boolean> POVScreenShotAntiAlias = new TypedProp<>( "File.screenShot.AntiAlias", true );
	
	// Most recent Exporting POV Shadows screenshots setting
	public static final TypedProp<Boolean> POVScreenShotShadows = new TypedProp<>( "File.screenShot.Shadows", true );

	// Whether to warn user about custom profile storage
	public static final TypedProp<Boolean> ShowCustomProfilesWarning = new TypedProp<>( "ProfilesPanel.showProfilesWarning", true );

	public static final TypedProp<Boolean> ShowGuidesProp = new TypedProp<>("ModelView.showGuides", true );
    public static final TypedProp<Boolean> ShowSystemMouseProp = new TypedProp<>("ModelView.showSystemMouse", true );

	public static final TypedProp<Boolean> ShowTexturesProp3d = new TypedProp<>("ModelView.3d.showTextures", true );
    public static final TypedProp<Boolean> ShowOutlinesProp3d = new TypedProp<>("ModelView.3d.showOutlines", true );
    public static final TypedProp<Boolean> DrawWireframeProp3d = new TypedProp<>("ModelView.3d.drawWireframe", false );
    public static final TypedProp<Boolean> UseSmoothLightingProp3d = new TypedProp<>("ModelView.3d.useSmoothLighting", true );
    public static final TypedProp<Float> OpacityProp3d = new TypedProp<>("ModelView.3d.opacity", 1f );
    
    public static final TypedProp<Boolean> ShowTexturesProp2d = new TypedProp<>("ModelView.2d.showTextures", true );
    public static final TypedProp<Boolean> ShowOutlinesProp2d = new TypedProp<>("ModelView.2d.showOutlines", true );
    public static final TypedProp<Boolean> DrawWireframeProp2d = new TypedProp<>("ModelView.2d.drawWireframe", false );
    public static final TypedProp<Boolean> UseSmoothLightingProp2d = new TypedProp<>("ModelView.2d.useSmoothLighting", false );
    public static final TypedProp<Float> OpacityProp2d = new TypedProp<>("ModelView.2d.opacity", 1f );
    
    /**
     * Stores the numeric prefId of the ColorRoomsBy choice, not the enum constant.
     */
    public static final TypedProp<Integer> ColorRoomsByProp = new TypedProp<>("ModelView.colorBy", MerlinDispProps.ColorRoomsBy.SET_COLOR.prefId );
    
    /** Whether to use vertex buffers in the model render **/
    @Deprecated
    public static final TypedProp<Boolean> KEY_USEVERTEXBUFFERS = new TypedProp<>( "ModelView.useVertexBuffers", false );

	//   Shaders on/off.
    @Deprecated
    public static final TypedProp<Boolean> SCENE_SHADERS = new TypedProp<>( "ModelView.scene.shaders", true );
	//   Anisotropic filtering (textures) factor.
    @Deprecated
    public static final TypedProp<Double> SCENE_ANISOTROPIC_FILTERING = new TypedProp<>( "ModelView.scene.anisotropicFilter", 4d );
	//   Multisample anti-aliasing.
    @Deprecated
    public static final TypedProp<Integer> SCENE_MULTISAMPLES = new TypedProp<>( "ModelView.scene.multisamples", 4 );
	//   Open results through a socket
    public static final TypedProp<Boolean> OPEN_RESULTS_THROUGH_SOCKET = new TypedProp<>( "Results.openThroughSocket", true );
	public static final TypedProp<Double> DISPLAY_EDGE_ERROR = new TypedProp<>( "Display.edgeError", 0.01 );
	public static final TypedProp<Double> DISPLAY_FACE_ERROR = new TypedProp<>( "Display.faceError", 0.1 );
	// Last directory used to open a model file
    public static final TypedProp<String> OPEN_DIR_PREF = new TypedProp<>( "LastDir.Open", String.class );
    // Last library file selected to make the active library
    public static final TypedProp<String> LIB_DLG_LAST_LIB = new TypedProp<>( "LastLib.LibraryDlg", String.class );
    // Last directory used by the Library Dialog
    public static final TypedProp<String> LIB_DLG_OPEN_DIR_PREF = new TypedProp<>( "LastDir.LibraryDlg", EvdatorApp.getAppDataDir( "Evdator" ) );
    // Last directory used to import an avatar
    public static final TypedProp<String> AVATAR_IMPORT_DIR_PREF = new TypedProp<>( "LastDir.AvatarImport", String.class );
    
    // Mesh Optimization toggle
    public static final TypedProp<Boolean> MESH_OPTIMIZATION = new TypedProp<>( "Mesh.optimize", true );

    // Whether to skip looking for updates
    public static final TypedProp<Boolean> SKIP_UPDATE = new TypedProp<>( "Update.skip", false );
    // Update version that should be skipped
    public static final TypedProp<String> SKIP_UPDATE_VERSION = new TypedProp<>( "Update.skipVersion", "" );

    /**
     * When set, these props are used by every accessor in this class instead of the application's
     * prefs.
     */
    private static TeciProps s_installedPrefs = null;

	/**
	 * Passing null makes instance() use the application's prefs again.
	 */
	public static void installAlternate( TeciProps props ) {
		s_installedPrefs = props;
	}

    /** Returns an instance of the current preferences - can only be called after prefs
     * are loaded.  Will return installed TeciProps if another source has been supplied to this class **/
    public static TeciProps instance() {
    	// Installed props always take precedence over the application's prefs.
    	if( s_installedPrefs != null )
    		return s_installedPrefs;
    		
        // Needs Application.getApp() to exist with its prefs already loaded.
        return Application.getApp().getPrefs();
    }
    
    public static double getDouble( TypedProp<Double> prop ) {
        return instance().getDouble( prop );
    }

    public static UnitDouble getUnitDouble( TypedProp<Double> prop, Unit storeUnit ) {
        // The stored double is read as a value in storeUnit, so use the same unit that was used
        // when storing it.
        return new UnitDouble( instance().getDouble(prop), storeUnit );
    }
    
    public static float getFloat( TypedProp<Float> prop ) {
        return instance().getFloat( prop );
    }
    
    public static String getString( TypedProp<String> prop ) {
        return instance().getString( prop );
    }
    
    public static int getInt( TypedProp<Integer> prop ) {
        return instance().getInt( prop );    
    }
    
    public static boolean getBoolean( TypedProp<Boolean> prop ) {
        return instance().getBoolean( prop );
    }

    public static long getLong( TypedProp<Long> prop ) {
        return instance().getLong( prop );
    }

    public static <T> T get( TypedProp<T> prop ) {
        // This is an unchecked cast, so the stored value must really be of the prop's type T.
        return (T) instance().get( prop );
    }

    public static <T> void set( TypedProp<T> prop, T val ) {
        instance().set( prop, val );
    }

    /**
     * Converts to storeUnit before storing, e.g. 2 hours with storeUnit in minutes is stored as
     * 120.
     */
    public static void set( TypedProp<Double> prop, UnitDouble val, Unit storeUnit ) {
        set(prop,Double.valueOf(val.getValue( storeUnit ) ) );
    }
    
    public static Version getVersion() {
    	int ver = instance().getInt( VERSION );
    	
    	// Ordinals outside 0 to count-1, e.g. 7 or -1 when there are six versions, fall back to
    	// VER_0000 instead of throwing.
    	return ( ver < Version.values().length && ver >= 0 )
    	        ? Version.values()[ver] : Version.VER_0000;
    }

    /** Records the current prefs version. */
    public static void save() {
    	// Writes the newest ordinal, e.g. 5 while VER_0005 is last.
    	instance().set( MerlinPrefs.VERSION, Version.curr().ordinal() );
    }
}
