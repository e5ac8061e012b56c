package eltabex;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.IDevice;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMode;
import eltabex.domain.zones.Zone;
import eltabex.gui.CloudFDSJobsDlg;
import eltabex.gui.CloudFDSDlg;
import eltabex.gui.FDSLibraryDlg;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.CloudFDSUtil;
import eltabex.gui.actions.FuelMolecularWeightValidation;
import eltabex.gui.actions.GenerateModelFromBIMAction;
import eltabex.gui.actions.GeomTaskActions;
import eltabex.gui.actions.ImportCADAction;
import eltabex.gui.actions.PyroActionMap;
import eltabex.gui.auditing.ModelCheckManagerDlg;
import eltabex.gui.auditing.RunModelCheckDlg;
import eltabex.gui.output.Slcf3dDialog;
import eltabex.gui.output.SlcfDialog;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.mv.ModelView;
import eltabex.treeview.PyroTreeView;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.SelectableAction;
import melvotra.gui.dialogs.CustomKeyAcceleratorDlg;
import melvotra.gui.guiAction;
import melvotra.gui.guiJFXFileChooser;
import melvotra.gui.guiUtil;
import melvotra.io.KeyboardAcceleratorIO;
import melvotra.util.AUndoableTask;
import melvotra.util.FileFilters;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * The EltaBex application: the main window with the model tree and the 3D view of the one open model, its
 * menus and tool bars. Projects are saved as <tt>.psm</tt> files (the model written with the EltaBex object
 * streams); FDS input files are opened and written with the FDS reader and writer.
 */
public class EltaBex extends Application
{
	/** Write FDS 7 input (development only). */
	public static boolean FDS7_DEBUG = System.getProperty("fds7") != null;

	private static final TypedProp<String> LAST_DIR = new TypedProp<>("LastDir.Open", String.class);

	private final PyroMod d_mediator;
	private final UnitSystem d_unitSystem;
	private final FDSRenderProps d_renderProps;
	private final ModelView d_modelView;
	private final PyroTreeView d_tree;
	private final Action d_newAction;
	private final Action d_openAction;
	private final Action d_saveAction;
	private final Action d_saveAsAction;
	private final Action d_screenShotAction;
	/** The project file of the model, null while it has none. */
	private File d_file;

	/** Starts EltaBex: the main window, shown; a file named on the command line is opened. */
	public static void main(final String[] args)
	{
		SwingUtilities.invokeLater(() ->
		{
			EltaBex app = new EltaBex(args);
			app.getMainFrame().setVisible(true);
			for (String arg : args)
			{
				if (!arg.startsWith("-"))
				{
					app.open(new File(arg));
				}
			}
		});
	}

	public EltaBex(String[] args)
	{
		super("EltaBex", args, 0);
		d_unitSystem = SIUS.getInstance();
		d_renderProps = new FDSRenderProps();
		d_mediator = new PyroMod();
		d_modelView = new ModelView(d_mediator, new EltaBexColors());

		d_newAction = new guiAction(Intl.intl("New"), e -> newModel());
		d_openAction = new guiAction(Intl.intl("Open..."), e -> chooseAndOpen());
		d_saveAction = new guiAction(Intl.intl("Save"), e -> save(false));
		d_saveAsAction = new guiAction(Intl.intl("Save As..."), e -> save(true));
		d_screenShotAction = new guiAction(Intl.intl("Screenshot..."), e -> screenshot());

		// the shortcuts of the actions, the user's own ones loaded
		PyroActionMap.getInstance();
		KeyboardAcceleratorIO.loadHotKeys(new PyroActionMap.PyroShortcutIOHelper(this));

		d_tree = new PyroTreeView(d_mediator, this::edit);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(d_tree), d_modelView.getViewComponent());
		split.setDividerLocation(280);

		// the file and undo tool bar; the view's own tool bars are in its panel
		JToolBar top = new JToolBar();
		top.setFloatable(false);
		for (Action a : List.of(d_newAction, d_openAction, d_saveAction, Actions.getUndoAction(), Actions.getRedoAction()))
		{
			top.add(a);
		}

		JFrame frame = getMainFrame();
		frame.setJMenuBar(createMenuBar());
		frame.getContentPane().add(top, BorderLayout.NORTH);
		frame.getContentPane().add(split, BorderLayout.CENTER);
		updateTitle();
	}

	private JMenuBar createMenuBar()
	{
		JMenuBar bar = new JMenuBar();

		JMenu file = new JMenu(Intl.intl("File"));
		file.add(d_newAction);
		file.add(d_openAction);
		file.add(d_saveAction);
		file.add(d_saveAsAction);
		file.addSeparator();
		file.add(new guiAction(Intl.intl("Import FDS File..."), e -> chooseAndOpen()));
		file.add(new ImportCADAction());
		file.add(new guiAction(Intl.intl("Export FDS File..."), e -> chooseAndExportFDS()));
		file.addSeparator();
		file.add(d_screenShotAction);
		file.addSeparator();
		file.add(new guiAction(Intl.intl("Exit"), e -> quit(true)));
		bar.add(file);

		JMenu edit = new JMenu(Intl.intl("Edit"));
		for (Action a : List.of(Actions.getUndoAction(), Actions.getRedoAction(), Actions.getUndoMajorAction(),
				Actions.getRedoMajorAction()))
		{
			edit.add(a);
		}
		edit.addSeparator();
		for (Action a : List.of(Actions.getCutAction(), Actions.getCopyAction(), Actions.getCopyFDSAction(),
				Actions.getPasteAction(), Actions.getDeleteAction()))
		{
			edit.add(a);
		}
		edit.addSeparator();
		for (Action a : List.of(Actions.getFindAction(), Actions.getHideNodeAction(), Actions.getShowNodeAction(),
				Actions.getShowAllNodesAction(), Actions.getHideUnselectedNodeAction()))
		{
			edit.add(a);
		}
		edit.addSeparator();
		edit.add(new guiAction(Intl.intl("Keyboard Shortcuts..."),
				e -> new CustomKeyAcceleratorDlg(getActiveFrame(), new PyroActionMap.PyroShortcutUIHelper()).doModal()));
		bar.add(edit);

		JMenu view = new JMenu(Intl.intl("View"));
		for (Action a : List.of(d_modelView.getResetToAllAction(), d_modelView.getFillViewAction(),
				d_modelView.getResetToSelectedAction()))
		{
			view.add(a);
		}
		view.addSeparator();
		for (Action a : List.of(Actions.getNewViewAction(), Actions.getSaveViewpointAction(), Actions.getResetViewpointAction(),
				Actions.getNewSectionBoxAction(), Actions.getResetSectionBoxAction()))
		{
			view.add(a);
		}
		// the switches as check items: a plain item bound to one would not switch it
		guiUtil.addSelectableMenuItem(view, (SelectableAction) d_modelView.getEnableSectionBoxesAction());
		guiUtil.addSelectableMenuItem(view, (SelectableAction) d_modelView.getShowSectionBoxesAction());
		view.addSeparator();
		guiUtil.addSelectableMenuItem(view, d_modelView.getCutHolesAction());
		view.addSeparator();
		view.add(new guiAction(Intl.intl("2D View"), e -> d_modelView.setMode(ViewMode.MV_2D)));
		view.add(new guiAction(Intl.intl("3D View"), e -> d_modelView.setMode(ViewMode.MV_3D)));
		bar.add(view);

		JMenu selection = new JMenu(Intl.intl("Selection"));
		for (Action a : List.of(Actions.getSelectReferencingObjsAction(), Actions.getShowReferencingObjsAction(),
				Actions.getShowTagsAction(), Actions.getEditTagsAction(), Actions.getAddTagsAction(),
				Actions.getRemoveTagsAction()))
		{
			selection.add(a);
		}
		bar.add(selection);

		JMenu model = new JMenu(Intl.intl("Model"));
		model.add(new guiAction(Intl.intl("Edit Libraries..."), e -> new FDSLibraryDlg(getActiveFrame(), null).doModal()));
		model.add(new guiAction(Intl.intl("Edit Species..."), e -> Actions.editSpecies(null)));
		model.add(new guiAction(Intl.intl("Edit Reactions..."), e -> Actions.editReactions(null)));
		model.add(new guiAction(Intl.intl("Edit Particles..."), e -> Actions.editParticles(null)));
		model.add(new guiAction(Intl.intl("Edit Zones..."), e -> Actions.editZones(null)));
		model.add(new guiAction(Intl.intl("Edit HVAC..."), e -> Actions.editHvac(null)));
		model.add(new guiAction(Intl.intl("Edit Controls..."), e -> Actions.editControls(null)));
		model.addSeparator();
		model.add(new GenerateModelFromBIMAction(false));
		model.addSeparator();
		GeomTaskActions.getActions().forEach(model::add);
		bar.add(model);

		JMenu output = new JMenu(Intl.intl("Output"));
		output.add(new guiAction(Intl.intl("2D Slices..."), e -> new SlcfDialog(getActiveFrame()).doModal()));
		output.add(new guiAction(Intl.intl("3D Slices..."), e -> new Slcf3dDialog(getActiveFrame()).doModal()));
		bar.add(output);

		JMenu analysis = new JMenu(Intl.intl("Analysis"));
		analysis.add(new guiAction(Intl.intl("Run Model Checks..."), e -> runModelChecks()));
		analysis.add(new guiAction(Intl.intl("Manage Model Checks..."), e -> manageModelChecks(null)));
		analysis.addSeparator();
		analysis.add(new guiAction(Intl.intl("Run FDS in the Cloud..."), e -> runInCloud()));
		analysis.add(new guiAction(Intl.intl("Cloud FDS Jobs..."), e -> showCloudJobs()));
		bar.add(analysis);

		JMenu tools = new JMenu(Intl.intl("Tools"));
		tools.add(d_modelView.getToolPropsAction());
		bar.add(tools);
		return bar;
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

	/** The 3D view of the model. */
	public ModelView get3DView()
	{
		return d_modelView;
	}

	public PyroTreeView getTreeView()
	{
		return d_tree;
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

	/** The project file of the open model, null if it has none. */
	public File getFile()
	{
		return d_file;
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
		PyroPrefs.instance().putAll(props);
		EltaBex app = getApp();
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

	// ------------------------------------------------------------------------------------------------
	// File jobs

	/** Replaces the model by an empty one. */
	public void newModel()
	{
		d_mediator.replaceContents(new PyroMod());
		d_file = null;
		updateTitle();
	}

	private void chooseAndOpen()
	{
		File f = new guiJFXFileChooser(null, getPrefs().get(LAST_DIR), Intl.intl("Open"), true, false, true,
				FileFilters.EXT_FILTER_ELTABEX, FileFilters.EXT_FILTER_FDS6).showOpenDialog();
		if (f != null)
		{
			setLastDir(LAST_DIR.key.toString(), f);
			open(f);
		}
	}

	/**
	 * Opens a project (<tt>.psm</tt>) or an FDS input file (any other name) in place of the model; what the
	 * FDS reader could not take is listed to the user.
	 */
	public void open(File f)
	{
		beginWaitCursor();
		try
		{
			if (f.getName().toLowerCase().endsWith(".psm"))
			{
				d_mediator.replaceContents(readProject(f));
				d_file = f;
			}
			else
			{
				PyroMod mod = new PyroMod();
				FDSParseResult result = FDS.newParser(6).parseFile(f, mod);
				result.requireRecords();
				d_mediator.replaceContents(mod);
				d_file = null;
				result.warningReport.showWarnings(getMainFrame(), false);
			}
		}
		catch (IOException | ClassNotFoundException | RuntimeException e)
		{
			error(Intl.intl("Open"), String.format(Intl.intl("The file \"%s\" could not be read: %s"), f, reason(e)));
		}
		finally
		{
			endWaitCursor();
		}
		updateTitle();
	}

	private void save(boolean ask)
	{
		File f = d_file;
		if (ask || f == null)
		{
			f = new guiJFXFileChooser(d_file != null ? d_file.getName() : "model.psm", getPrefs().get(LAST_DIR),
					Intl.intl("Save"), false, false, true, FileFilters.EXT_FILTER_ELTABEX).showSaveDialog();
			if (f == null)
			{
				return;
			}
			setLastDir(LAST_DIR.key.toString(), f);
		}
		try
		{
			writeProject(d_mediator, f);
			d_file = f;
		}
		catch (IOException e)
		{
			error(Intl.intl("Save"), String.format(Intl.intl("The file \"%s\" could not be written: %s"), f, reason(e)));
		}
		updateTitle();
	}

	private void chooseAndExportFDS()
	{
		String name = d_file != null ? d_file.getName().replaceFirst("(?i)\\.psm$", ".fds") : "model.fds";
		File f = new guiJFXFileChooser(name, getPrefs().get(LAST_DIR), Intl.intl("Export FDS File"), false, false, true,
				FileFilters.EXT_FILTER_FDS6).showSaveDialog();
		if (f != null)
		{
			setLastDir(LAST_DIR.key.toString(), f);
			exportFDS(f);
		}
	}

	/** Writes the model as FDS input. */
	public void exportFDS(File f)
	{
		try
		{
			FDS.newRenderer(d_mediator, d_renderProps, FDSRenderer.RENDER_ORIGIN.DEFAULT).writeFile(f);
		}
		catch (IOException e)
		{
			error(Intl.intl("Export FDS File"), String.format(Intl.intl("The file \"%s\" could not be written: %s"), f, reason(e)));
		}
	}

	private void screenshot()
	{
		File f = new guiJFXFileChooser("screenshot.png", getPrefs().get(LAST_DIR), Intl.intl("Screenshot"), false, false, true,
				FileFilters.EXT_FILTER_PNG).showSaveDialog();
		if (f != null)
		{
			d_modelView.getScreenshotGenerator().setSize(d_modelView.getRenderComponent().getWidth(),
					d_modelView.getRenderComponent().getHeight());
			d_modelView.getScreenshotGenerator().writeFile(f.getAbsolutePath());
		}
	}

	private void updateTitle()
	{
		getMainFrame().setTitle(Version.FULL_APP_NAME + " - " + (d_file != null ? d_file.getName() : Intl.intl("Untitled")));
	}

	/** Reads a project file: the model written with the EltaBex object streams. */
	public static PyroMod readProject(File f) throws IOException, ClassNotFoundException
	{
		try (InputStream in = new BufferedInputStream(new FileInputStream(f));
				EltaBexObjectInputStream ois = new EltaBexObjectInputStream(in, false))
		{
			return (PyroMod) ois.readObject();
		}
	}

	/** Writes the model as a project file. */
	public static void writeProject(PyroMod mod, File f) throws IOException
	{
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
				ObjectOutputStream oos = new EltaBexObjectOutputStream(out))
		{
			oos.writeObject(mod);
		}
	}

	// ------------------------------------------------------------------------------------------------
	// Editing and analysis

	/** Opens the editor of the object (a device, zone, reaction, HVAC component or control). */
	private void edit(Object obj)
	{
		if (obj instanceof IDevice devc)
		{
			Actions.editDevice(devc);
		}
		else if (obj instanceof Zone zone)
		{
			Actions.editZones(zone);
		}
		else if (obj instanceof Reaction reac)
		{
			Actions.editReactions(reac);
		}
		else if (obj instanceof IHvacObject hvac && obj instanceof IPyroObject)
		{
			Actions.editHvac(hvac);
		}
		else if (obj instanceof ControlBridge ctrl)
		{
			Actions.editControls(ctrl);
		}
		else if (obj instanceof ExSpec spec)
		{
			Actions.editSpecies(spec);
		}
		else if (obj instanceof Particle part)
		{
			Actions.editParticles(part);
		}
		else if (obj instanceof PlanarSlice slice)
		{
			SlcfDialog dlg = new SlcfDialog(getActiveFrame());
			dlg.setInitialSel(List.of(slice));
			dlg.doModal();
		}
		else if (obj instanceof VolumeSlice slice)
		{
			Slcf3dDialog dlg = new Slcf3dDialog(getActiveFrame());
			dlg.setInitialSel(List.of(slice));
			dlg.doModal();
		}
		else if (obj instanceof ModelCheck check)
		{
			manageModelChecks(check);
		}
		else if (obj instanceof View view)
		{
			// the view becomes the active one: the 3D view shows its camera and section box
			View old = d_mediator.getViews().getActiveView();
			d_mediator.getTaskManager().exec(new AUndoableTask()
			{
				@Override
				public void run()
				{
					d_mediator.getViews().setActiveView(view);
				}

				@Override
				public void undo()
				{
					d_mediator.getViews().setActiveView(old);
				}
			}, Intl.intl("Activate View"));
		}
	}

	/** Runs the enabled model checks and shows their results. */
	private void runModelChecks()
	{
		RunModelCheckDlg dlg = new RunModelCheckDlg(getActiveFrame(), d_mediator);
		dlg.process();
		dlg.doModal();
	}

	/** Shows the model checks of the model for editing, the given one (if any) selected. */
	private void manageModelChecks(ModelCheck check)
	{
		ModelCheckManagerDlg dlg = new ModelCheckManagerDlg(getActiveFrame());
		dlg.init(d_mediator.getModelCheckMgr(), check);
		dlg.doModal();
	}

	/**
	 * Runs the model in the cloud: after the pre-run checks, the model is written as FDS input and sent with
	 * the settings the user gives; the jobs are shown.
	 */
	private void runInCloud()
	{
		Window owner = getActiveFrame();
		if (!new FuelMolecularWeightValidation(this, d_mediator).run(owner))
		{
			return;
		}
		try
		{
			// the input (and the job) named after the project
			File dir = Files.createTempDirectory("eltabex").toFile();
			dir.deleteOnExit();
			File input = new File(dir, (d_file != null ? d_file.getName().replaceFirst("(?i)\\.psm$", "") : Intl.intl("Untitled")) + ".fds");
			input.deleteOnExit();
			FDS.newRenderer(d_mediator, d_renderProps, FDSRenderer.RENDER_ORIGIN.DEFAULT).writeFile(input);
			CloudFDSDlg dlg = new CloudFDSDlg(getActiveFrame(), input);
			if (dlg.doModal() != CloudFDSDlg.OK)
			{
				return;
			}
			CloudFDSUtil.submit(input, dlg.getParams());
			showCloudJobs();
		}
		catch (IOException e)
		{
			error(Intl.intl("Run FDS in the Cloud"), reason(e));
		}
	}

	private void showCloudJobs()
	{
		try
		{
			new CloudFDSJobsDlg(getActiveFrame(), new ArrayList<>(CloudFDSUtil.getJobs())).doModal();
		}
		catch (IOException e)
		{
			error(Intl.intl("Cloud FDS Jobs"), reason(e));
		}
	}

	/** What failed: the exception's message, or its kind if it has none. */
	private static String reason(Exception e)
	{
		return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
	}

	@Override
	public void saveKeyboardAccelerators()
	{
		KeyboardAcceleratorIO.exportHotKeys(new PyroActionMap.PyroShortcutIOHelper(this));
	}

	@Override
	public void savePreferences()
	{
		PyroPrefs.save();
		super.savePreferences();
	}
}
