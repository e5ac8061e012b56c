package eltabex;

import java.io.File;
import java.util.Optional;

import javax.swing.Action;

import eltabex.io.fds.FDSRenderProps;
import eltabex.mv.ModelView;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * The EltaBex application: the main window with the model tree and the 3D view of the one open model.
 */
public class EltaBex extends Application
{
	/** Write FDS 7 input (development only). */
	public static boolean FDS7_DEBUG = System.getProperty("fds7") != null;

	private final PyroMod d_mediator;
	private final UnitSystem d_unitSystem;
	private final FDSRenderProps d_renderProps;
	private ModelView d_modelView;
	private Action d_newAction;
	private Action d_openAction;
	private Action d_saveAction;
	private Action d_saveAsAction;
	private Action d_screenShotAction;

	public EltaBex(String[] args)
	{
		super("EltaBex", args, 0);
		d_unitSystem = SIUS.getInstance();
		d_renderProps = new FDSRenderProps();
		d_mediator = new PyroMod();
	}

	/** The running EltaBex, or null when none runs. */
	public static EltaBex getApp()
	{
		return Application.getApp() instanceof EltaBex app ? app : null;
	}

	public static Optional<EltaBex> getAppOpt()
	{
		return Optional.ofNullable(getApp());
	}

	/** The open model. */
	public PyroMod getMediator()
	{
		return d_mediator;
	}

	public UnitSystem getUnitSystem()
	{
		return d_unitSystem;
	}

	public ModelView getModelView()
	{
		return d_modelView;
	}

	/** The 3D view of the model, or null while there is none. */
	public ModelView get3DView()
	{
		return d_modelView;
	}

	public FDSRenderProps getFDSRenderProps()
	{
		return d_renderProps;
	}

	/** The FDS version the input is written for. */
	public FDSVersion getFDSCompability()
	{
		return FDS7_DEBUG ? FDSVersion.V7_0_0 : Version.FDS_DESIGN;
	}

	/** Remembers the folder of the file under the preference key. */
	public void setLastDir(String key, File f)
	{
		File dir = f.isDirectory() ? f : f.getParentFile();
		if (dir != null)
		{
			getPrefs().setProperty(key, dir.getAbsolutePath());
		}
	}

	/**
	 * Takes the given preferences.
	 *
	 * @param notify tell the model's observers that the preferences changed.
	 */
	public static void setPrefs(TeciProps props, boolean notify)
	{
		EltaBex app = getApp();
		PyroPrefs.instance().putAll(props);
		if (notify && app != null)
		{
			app.d_mediator.getEvents().changed(app.d_mediator, PyroMod.EVT_PREFS_CHANGED);
		}
	}

	/**
	 * Sets one preference.
	 *
	 * @param notify tell the model's observers that the preferences changed.
	 */
	public static <T> void setPref(TypedProp<T> prop, T val, boolean notify)
	{
		PyroPrefs.set(prop, val);
		EltaBex app = getApp();
		if (notify && app != null)
		{
			app.d_mediator.getEvents().changed(app.d_mediator, PyroMod.EVT_PREFS_CHANGED);
		}
	}

	public Action getNewAction()
	{
		return d_newAction;
	}

	public Action getOpenAction()
	{
		return d_openAction;
	}

	public Action getSaveAction()
	{
		return d_saveAction;
	}

	public Action getSaveAsAction()
	{
		return d_saveAsAction;
	}

	public Action getScreenShotAction()
	{
		return d_screenShotAction;
	}
}
