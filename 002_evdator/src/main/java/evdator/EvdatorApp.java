/*
 * Boots the desktop application. The constructor builds a fixed list of features, the project data
 * model, the tree view and 3D model view, the toolbar and the menu bar. It then queues the license
 * check, update check, material scan, hotkey loading and opening of a command-line file to run
 * after the window exists. Features supply menu items, toolbar buttons, context-menu hooks,
 * hotkeys and event observers through getComponents, which merges the components of one interface
 * from every feature. Static preference helpers write the shared prefs and then fire change events
 * on the data model's event bus, which observers such as the title updater react to.
 */
package evdator;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import melvotra.gui.Application;
import melvotra.gui.CrashCatcher;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ResourcePaths;
import melvotra.gui.ThemeChooserMenu;
import melvotra.gui.Utils;
import melvotra.gui.guiAction;
import melvotra.gui.guiMenu;
import melvotra.gui.guiToolBar;
import melvotra.io.IOUtil;
import melvotra.io.KeyboardAcceleratorIO;
import melvotra.license3.LicensePrompt;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.util.Events;
import melvotra.util.GroupedSequence;
import melvotra.util.IEventObserver;
import melvotra.util.IPropertySet;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.VersionUtil;

import evdator.actions.AMerlinOp;
import evdator.actions.AboutAction;
import evdator.actions.AddBGImage;
import evdator.actions.AddBackgroundQuad;
import evdator.actions.CaptureCamera;
import evdator.actions.ChangeGroupAction;
import evdator.actions.CheckForUpdatesAction;
import evdator.actions.ClearSelection;
import evdator.actions.CloseGapsAction;
import evdator.actions.CreateElevator;
import evdator.actions.Delete;
import evdator.actions.EditPreferences;
import evdator.actions.EditProps;
import evdator.actions.EnableAction;
import evdator.actions.Exit;
import evdator.actions.Export;
import evdator.actions.ExportObj;
import evdator.actions.FilterVisible;
import evdator.actions.FindAction;
import evdator.actions.Hide;
import evdator.actions.IgnoreImportedGeom;
import evdator.actions.License;
import evdator.actions.ManageMaterials;
import evdator.actions.MergeImportedGeomAction;
import evdator.actions.MerlinActionMap;
import evdator.actions.New;
import evdator.actions.NewFloor;
import evdator.actions.NewGroup;
import evdator.actions.NewViewFromCamera;
import evdator.actions.Open;
import evdator.actions.RecentFilesAction;
import evdator.actions.RemoveImportedUVAction;
import evdator.actions.RenameAction;
import evdator.actions.Save;
import evdator.actions.SaveAs;
import evdator.actions.SaveOutputLogAction;
import evdator.actions.Screenshot;
import evdator.actions.SelectByColor;
import evdator.actions.SelectByMaterial;
import evdator.actions.SelectConflictingComps;
import evdator.actions.SelectInvalidObjs;
import evdator.actions.SelectNonGroupDescendents;
import evdator.actions.SelectReferencing;
import evdator.actions.SelectSubitems;
import evdator.actions.SetActiveFloor;
import evdator.actions.SetZAction;
import evdator.actions.Show;
import evdator.actions.ShowAll;
import evdator.actions.ShowAllFloors;
import evdator.actions.ShowLowerActiveLevel;
import evdator.actions.ShowReferencingObjects;
import evdator.actions.ShowView;
import evdator.actions.SortAlphaAction;
import evdator.actions.SortByFloor;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.UnitsAction;
import evdator.actions.copypaste.Copy;
import evdator.actions.copypaste.Paste;
import evdator.actions.geomops.CleanupRooms;
import evdator.actions.geomops.MergeGeom;
import evdator.actions.geomops.SeparateGeom;
import evdator.actions.geomops.SubtractGeom;
import evdator.actions.importgeom.Import;
import evdator.data.EvdatorData;
import evdator.feature.Feature;
import evdator.feature.ahs.AHSFeature;
import evdator.feature.ahssimple.SimpleAHSFeature;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IAppToolbarButton;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDataModel;
import evdator.feature.comps.IHotkey;
import evdator.feature.coreextensions.ExtendCoreFeature;
import evdator.feature.flowpaths.FlowPathsFeature;
import evdator.feature.help.ContamDocsFeature;
import evdator.feature.help.SupportSiteFeature;
import evdator.feature.help.UserManualFeature;
import evdator.feature.levels.LevelFeature;
import evdator.feature.model.NewGroupFeature;
import evdator.feature.model.NewViewFeature;
import evdator.feature.results.ResultsFeature;
import evdator.feature.runsim.RunSimFeature;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.sourcesink.SourceSinkFeature;
import evdator.feature.species.SpeciesFeature;
import evdator.feature.tags.TagFeature;
import evdator.feature.weather.WeatherFeature;
import evdator.feature.windprofiles.WindProfileFeature;
import evdator.feature.zone.ZoneFeature;
import evdator.gui.ActivationDlg;
import evdator.gui.CheckForUpdatesDlg;
import evdator.gui.FloorComboBox;
import evdator.gui.guiUtil;
import evdator.mv.MerlinColors;
import evdator.mv.ModelView;
import evdator.treeview.TreeView;
import evdator.unitsystem.EnglishUS;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitSystem;

/** Bootable Merlin Application.
 */
public class EvdatorApp extends Application {

    /** Data model for current project */
    private final EvdatorData d_data;
    /**
     * Every feature plugs into the app through this list; getComponents and getComponent search
     * it, so it must be filled before any of those queries run in the constructor.
     */
    private final Collection<Feature> d_features;
    /**
     * Colours are loaded from d_props during construction and written back in savePreferences.
     */
    private final MerlinColors d_colorMgr;
    private final TreeView d_tv;
    private final ModelView d_mv;
    private final RecentFilesAction d_recentFilesAction;
    /**
     * Registered as an observer on the data model's events right after construction, so it sees
     * preference and data changes from then on.
     */
    private final Undo.StackSizePrefObserver d_undoStackSize;
    private final Undo.RecentUndosAction d_recentUndosAction;
    private final Undo.RecentRedosAction d_recentRedosAction;
    /**
     * Built from the model view, so it can only be created after d_mv; getHotkeys exposes it for
     * loading and exporting accelerators.
     */
    private final MerlinActionMap d_hotkeys;
    private final ResourcePaths d_docPaths;
    /**
     * Placed at the top of the content pane, above the split pane.
     */
    private final JToolBar d_toolbar;

    public static final Object EVDATOR_INIT = "MerlinApp.EVDATOR_INIT";
    /**
     * Observes data events and rewrites the frame title; it is added to the event bus near the end
     * of the constructor.
     */
    private final TitleUpdater d_titleUpdater = new TitleUpdater();

    // Ctrl+Alt+F6/F7/F8 trigger the crash tests
    public static final KeyStroke AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F6,
            InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
    /**
     * One shared instance is used both as the input-map value and as the action-map key, so the
     * keystroke binding resolves straight back to this action.
     */
    private static final AWTCrashAction AWT_CRASH_EVDATOR = new AWTCrashAction();
    public static final KeyStroke WORKER_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F7,
            InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
    public static final KeyStroke WORKER_AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F8,
            InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

    /**
     * Receives the install directory with a trailing backslash appended by the constructor.
     */
    static native private void setNativeInstallDir(String dirname);

    /**
     * Called once for each extra library directory, in step with the Java-side resource path.
     */
    static native private void addNativeResourceDir(String dirname);

    /** Create Evdator application and connect all GUI and data model components.
     * <p>
     * Additional work is deferred till after the main window is set up, using
     * <code>invokeLater</code>, including the following items:
     * <ul>
     *  <li>check license
     *  <li>check for updates
     *  <li>scan for available materials
     *  <li>load optional command-line input file
     * </ul>
     *
     * @param minimalStartupForTesting
     * <code>true</code> to skip the deferred start-up work;
     * <code>false</code> for standard set-up.
     */
    public EvdatorApp(String[] cmdLineArgs, boolean minimalStartupForTesting) {
        super("Evdator", cmdLineArgs, 1);
        // Features are created before anything else because later steps (data-model registration,
        // observers, menu, toolbar) ask them for components.
        d_features = Arrays.asList(
                ResultsFeature.create(),
                RunSimFeature.create(),
                FlowPathsFeature.create(),
                UserManualFeature.create(),
                ContamDocsFeature.create(),
                SupportSiteFeature.create(),
                NewGroupFeature.create(),
                NewViewFeature.create(),
                WeatherFeature.create(),
                SimParamsFeature.create(),
                ZoneFeature.create(),
                WindProfileFeature.create(),
                LevelFeature.create(),
                SimpleAHSFeature.create(),
                AHSFeature.create(),
                TagFeature.create(),
                ExtendCoreFeature.create(),
                SpeciesFeature.create(),
                SourceSinkFeature.create()
                );

        d_docPaths = new ResourcePaths(this, new String[]{""});

        // Each directory is registered twice, once in the Java resource paths and once on the
        // native side, so both sides search the same folders.
        Stream.of("../Results/lib", "../melvotra/lib")
                .forEach((String d) -> {
                    getResourcePaths().addDir(d);
                    addNativeResourceDir(d);
                });

        // Popup menus and tooltips are made heavyweight so they can appear above heavyweight
        // components rather than behind them.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

        // The dismiss delay is in milliseconds, so tooltips stay up for 20 seconds.
        ToolTipManager.sharedInstance().setDismissDelay(20000);

        // The native side expects a path ending in a separator, hence the appended backslash.
        setNativeInstallDir(getInstallDir() + "\\");

        // Initial title only; TitleUpdater later replaces it with the same text plus the file
        // name.
        getMainFrame().setTitle("Evdator 2024.1.0702");
        // The crash reporter is installed only outside dev mode, so dev runs get plain stack
        // traces.
        if (!isDev())
            CrashCatcher.install("Evdator", "2024.1.0702",
                    CrashHandler.INSTANCE,
                    AdditionalLogParams.INSTANCE, 3);

        // When upgrading from prefs version 4 or older, switch to the default Light theme.
        try {
            // Migration for older preference files: versions 4 and below are switched to the
            // FlatLaf light theme and the choice is saved as the theme preference.
            if (getPrefs().get(MerlinPrefs.VERSION) <= 4) {
                CrashCatcher.logAction("Changing theme to default Light theme");
                // Setting the look-and-feel, updating theme keys, refreshing FlatLaf and then the
                // frame's component tree is what makes the already-built frame repaint in the new
                // theme.
                UIManager.setLookAndFeel(FlatLightLaf.class.getName());
                ThemeChooserMenu.updateUIKeys(FlatLightLaf.class.getName());
                FlatLaf.updateUI();
                SwingUtilities.updateComponentTreeUI(getMainFrame());
                setPreference("Theme.LaFPackageName", FlatLightLaf.class.getName());
            }
        } catch (Exception e) {
            // A theme failure is only logged, so startup continues with the current look-and-feel.
            CrashCatcher.logAction(e.toString());
        }

        try {
            // Both icon sizes are handed to the frame so the platform can pick the better fit; any
            // failure, including a missing resource, is printed and startup continues without
            // icons.
            getMainFrame().setIconImages(Arrays.asList(
                    ImageIO.read(getClass().getResource("/evdator/icons/evdator_16x16.png")),
                    ImageIO.read(getClass().getResource("/evdator/icons/evdator_40x40.png")))
            );
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Runs before the data model is constructed below, so each feature's entry-point data
        // registration happens first.
        getComponents(IDataModel.class).forEach(IDataModel::registerEntryPointData);

        d_colorMgr = new MerlinColors();
        // Colour settings come from d_props, the same property set they are stored back into on
        // save.
        d_colorMgr.load(d_props);
        d_data = new EvdatorData(true);
        // English units are chosen only when the saved name exactly matches EnglishUS's system
        // name; a missing pref or any other value falls back to SI.
        String unitSystemPref = getPrefs().getString(MerlinPrefs.KEY_UNITSYSTEM_PROP);
        if (unitSystemPref != null && unitSystemPref.equals(EnglishUS.getInstance().getSystemName()))
            d_data.setInitialUnitSystem(EnglishUS.getInstance());
        else
            d_data.setInitialUnitSystem(SIUS.getInstance());

        d_undoStackSize = new Undo.StackSizePrefObserver(this);
        // Hooked into the data model's events so undo stack sizing follows preference changes.
        d_data.getEvents().addObserver(d_undoStackSize);

        d_recentFilesAction = new RecentFilesAction(d_data);
        // Recent-file entries are read from d_props here and written back in the quit op.
        d_recentFilesAction.init(d_props);

        d_recentUndosAction = new Undo.RecentUndosAction(d_data);
        // These undo and redo history menus are placed into the Edit menu by createMainMenuBar, so
        // they must exist before it runs.
        d_recentRedosAction = new Undo.RecentRedosAction(d_data);

        // right panel ========================================
        d_toolbar = createMainToolbar();

        // The toolbar, built just above, already uses d_data for its undo and redo dropdowns. The
        // model view must exist before the hotkey map and the menu bar, which adds its main menu.
        d_mv = new ModelView(d_data, d_colorMgr);

        // also used in createMainMenuBar()
        d_hotkeys = new MerlinActionMap(this, d_mv);

        // left panel ========================================
        d_tv = new TreeView(d_data);
        // The tree never scrolls sideways; long names are clipped to the panel width.
        JScrollPane tvSP = new JScrollPane(d_tv);
        tvSP.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.setName("MerlinApp.treePanel");
        JPanel northPanel = new JPanel(new BorderLayout());

        // Row holding a "Level:" label and floor selector bound to the data model, padded by a
        // 1/6/1/6 border.
        JPanel activeFloorPanel = new JPanel(new GridBagLayout());
        GridBagHelper gb = new GridBagHelper(activeFloorPanel);
        gb.addBorder(1, 6, 1, 6);
        gb.add(Intl.intl("Level:"), new FloorComboBox(d_data), 1.0, 0);
        registerHorizontalViewToolbar(activeFloorPanel);

        // Small fixed toolbar with the tree's auto-expand toggle, then collapse-all and
        // expand-all; noToolBarFocus keeps its buttons from taking keyboard focus.
        JToolBar tbTree = new JToolBar(SwingConstants.HORIZONTAL);
        tbTree.add(d_tv.getAutoExpandButton());
        tbTree.addSeparator();
        tbTree.add(d_tv.getCollapseAllButton());
        tbTree.add(d_tv.getExpandAllButton());
        tbTree.setFloatable(false);
        Utils.noToolBarFocus(tbTree);

        // The north panel stacks the level row, a separator and the tree toolbar above the
        // scrolling tree.
        northPanel.add(activeFloorPanel, BorderLayout.NORTH);

        northPanel.add(new JSeparator(SwingConstants.HORIZONTAL),
                BorderLayout.CENTER);
        northPanel.add(tbTree, BorderLayout.SOUTH);

        treePanel.add(northPanel, BorderLayout.NORTH);
        treePanel.add(tvSP, BorderLayout.CENTER);

        // collate pieces ========================================
        createMainMenuBar();

        // The menu bar has been installed on the frame by this point; the 3D panel is wrapped in
        // its own container, which is later passed to registerHeadlessUIHooks.
        Component panel3d = d_mv.getMainPanel();
        JFrame frm = getMainFrame();
        Container pane = frm.getContentPane();
        JPanel panel3dCont = new JPanel(new BorderLayout());
        panel3dCont.setName("MerlinApp.panel3dCont");
        panel3dCont.add(panel3d, BorderLayout.CENTER);
        // A horizontal split with continuous layout: tree on the left, 3D view on the right.
        JSplitPane splitPane = new JSplitPane(
                JSplitPane.HORIZONTAL_SPLIT, true, treePanel,
                panel3dCont);
        splitPane.setName("MerlinApp.splitPane");
        // The tree side starts 200 pixels wide, with a 9-pixel divider.
        splitPane.setDividerLocation(200);
        splitPane.setDividerSize(9);

        pane.add(d_toolbar, BorderLayout.NORTH);
        pane.add(splitPane, BorderLayout.CENTER);

        // From here on every data event rewrites the title, including modified-flag changes.
        d_data.getEvents().addObserver(d_titleUpdater);

        // Feature observers are attached last, after the app's own title updater.
        getComponents(IEventObserver.class)
                .forEach((IEventObserver obj) ->
                        d_data.getEvents().addObserver(obj));

        // Tests stop here, skipping all deferred work: no license, update check, material scan,
        // hotkey load or file open.
        if (minimalStartupForTesting)
            return;

        // Deferred until the event queue processes it, so the main window is already built when
        // the dialogs below appear.
        SwingUtilities.invokeLater(() -> {
            // Runs first; on failure it quits or exits, and the license manager is needed by the
            // version supplier below.
            checkLicense();
            MerlinPrefs.instance();

            // The update check reads and writes its flags in the app prefs; the dialog factory
            // builds a CheckForUpdatesDlg from an already completed version source, and the last
            // lambda saves the user's check-on-startup choice.
            VersionUtil.checkForUpdatesOnStartup("Evdator", getPrefs(),
                    MerlinPrefs.CHECK_VERSION_STARTUP,
                    MerlinPrefs.SKIP_UPDATE,
                    MerlinPrefs.SKIP_UPDATE_VERSION,
                    VersionUtil.getVersionSupplier(EvdatorLM.getInstance()),
                    // This lambda captures this
            versionSource ->
                    new CheckForUpdatesDlg(this, true,
                            CompletableFuture.completedFuture(versionSource)),
            checkOnStartup ->
                        getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP,
                                checkOnStartup)
            );


            // Scan only after UI set up
            AMerlinOp matdbOp = new AMerlinOp() {
                @Override
                public void run(EvdatorApp app, EvdatorData md) {
                    // Holding the write lock for the whole block keeps other ops from seeing the
                    // model halfway through the scan; try-with-resources releases it even if the
                    // scan throws.
                    try (EvdatorData.WriteLock writeLock = md.lockWrite()) {
                        md.materials.scan();
                        // The scan itself must not count as a user edit, so the modified flag is
                        // cleared and MODIFIED_CHANGED fired, which also refreshes the title.
                        md.modified = false;
                        md.getEvents().changed(md, EvdatorData.MODIFIED_CHANGED);
                        md.reset();
                    }
                }
            };
            // The scan runs as an op through UIHook rather than inline on this callback.
            UIHook.run(null, String.format("Scanning material database"), matdbOp, 0);

            // Saved hotkeys are loaded after the hotkey map and menus exist, so they can be bound
            // to them.
            KeyboardAcceleratorIO.loadHotKeys(getHotkeys().getIoHelper(this));

            // Attach headless UI hooks to the 3D panel
            registerHeadlessUIHooks(panel3dCont);

            // Process and load command line arguments after UI is ready.
            File initFile = procArgs(cmdLineArgs);
            // Opening happens only when procArgs found an existing, readable, non-option argument.
            if (initFile != null) {
                AMerlinOp op = new AMerlinOp() {
                    @Override
                    public void run(EvdatorApp app, EvdatorData md) {
                        // Uses the outer app and its data instead of the op's parameters; the
                        // file's absolute path is then saved as the open-directory preference.
                        Open.open(EvdatorApp.this, EvdatorApp.this.getData(),
                                initFile.getPath());
                        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF,
                                initFile.getAbsolutePath());
                    }
                };
                UIHook.run(null, String.format("Open initial file: %s", initFile.getAbsolutePath()), op, 0);
            }

            AMerlinOp showIntelWarning = new AMerlinOp() {
                @Override
                public void run(EvdatorApp app, EvdatorData md) {
                    d_mv.showIntelWarning();
                }
            };
            // Runs the model view's warning check as an op of its own.
            UIHook.run(null, "Showing Intel warning", showIntelWarning, 0);
        });
    }

    /** Get collection of pref values from app preferences file.
     */
    public static TeciProps loadAppPreferences() throws IOException {
        // Reads the preference file under the application's name through the base class loader.
        return loadPreferences("Evdator");
    }

    /** Export the keyboard accelerators.
     */
    public void saveKeyboardAccelerators() {
        // Writes the current hotkey map through the same IO helper used to load it at startup.
        KeyboardAcceleratorIO.exportHotKeys(getHotkeys().getIoHelper(this));
    }

    /** Remove a preference if defined and notify observers. */
    public static <T> void removePref(TypedProp<T> prop) {
        // Nothing happens, not even an event, when the pref is not defined. Otherwise two events
        // fire: one for the specific property, then PREFS_CHANGED.
        TeciProps prefs = EvdatorApp.getApp().getPrefs();
        if (prefs.isDefined(prop)) {
            prefs.remove(prop);
            // Insert data change events
            EvdatorData mod = EvdatorApp.getApp().getData();
            mod.getEvents().changed(mod, prop);
            mod.getEvents().changed(mod, EvdatorData.PREFS_CHANGED);
        }
    }

    /** Set a preference.
     * @param prop Preference to set.
     * @param val New value.
     */
    public static <T> void setPref(TypedProp<T> prop, T val) {
        // Equal values, compared with Objects.equals so null equals null, return early without
        // events, so observers fire only on a real change.
        TeciProps prefs = EvdatorApp.getApp().getPrefs();
        T existing = prefs.get(prop);
        if (Objects.equals(val, existing))
            return;
        // Writes through MerlinPrefs rather than the local prefs object, then notifies observers.
        MerlinPrefs.set(prop, val);
        // Insert data change events
        EvdatorData mod = EvdatorApp.getApp().getData();
        mod.getEvents().changed(mod, prop);
        mod.getEvents().changed(mod, EvdatorData.PREFS_CHANGED);
    }

    /** Replace current preferences with a new set.
     * Notify observers of settings that changed (values are not equal).
     * @param srcPrefs preferences to copy into current
     */
    public static void setPrefs(TeciProps srcPrefs) {
        // Maps each declared public static MerlinPrefs property by its key. An IdentityHashMap is
        // used, so a source entry gets a property-specific event only when its key is the very
        // same object as the declared key.
        Map<Object, IPropertySet.Prop<?>> keyPropMap = new IdentityHashMap<>();
        for (IPropertySet.Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps(
                MerlinPrefs.class))
            keyPropMap.put(prop.key, prop);
        EvdatorData mod = EvdatorApp.getApp().getData();
        TeciProps prefs = EvdatorApp.getApp().getPrefs();
        boolean modified = false;
        // Each source entry is written into the current prefs; put returns the old value, which
        // decides whether this entry counts as a change. Entries absent from srcPrefs keep their
        // current values.
        for (Map.Entry<Object, Object> entry : srcPrefs.entrySet()) {
            Object existing = prefs.put(entry.getKey(), entry.getValue());
            if (!Objects.equals(existing, entry.getValue())) {
                modified = true;
                IPropertySet.Prop<?> prop = keyPropMap.get(entry.getKey());
                // Changed keys that match no declared property still mark the set as modified but
                // fire no property event of their own.
                if (prop != null)
                    mod.getEvents().changed(mod, prop);
            }
        }
        // PREFS_CHANGED fires once at most, after all individual property events.
        if (modified)
            mod.getEvents().changed(mod, EvdatorData.PREFS_CHANGED);
    }

    public boolean isInstallFolder(File folder) {
        // True only when the folder holds all three listed entries.
        return IOUtil.testFolderContainsAll(folder, new String[]{"lib", "third-party", "contam-x-3.4.0-win64"});
    }

    /** Special settings ('safe mode') loaded before app starts */
    @Override
    protected void loadSafeModeProps(TeciProps props) {
        super.loadSafeModeProps(props);

        // Safe mode turns off both hardware skinning paths.
        props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
        props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, false);
        // The property is set to 32 × 1024 × 1024 = 33,554,432; the long literal keeps the product
        // in long arithmetic.
        props.set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, 32L * 1024 * 1024);

        // Render-specific safe settings are applied last, after the base class defaults and the
        // overrides above.
        RenderPrefs.loadSafeModeProps(props);
    }

    protected void loadLibraries() {
        // Loaded before the JNI library.
        loadLib("FreeImage", "FreeImaged");

        // If loading the JNI library fails, load jawt first and retry
        try {
            // If the first attempt throws anything, jawt is loaded and the JNI library is tried
            // once more; a second failure propagates to the caller.
            loadLib("Evdator_jni");
        } catch (Throwable t) {
            loadLib("jawt");
            loadLib("Evdator_jni");
        }
    }

    /**
     * Called on the event thread during deferred startup. The app keeps running only when the
     * license manager ends up authorized; otherwise quit(false) runs with no option to cancel.
     */
    private void checkLicense() {
        EvdatorLM licenseMgr = null;
        try {
            licenseMgr = EvdatorLM.getInstance();
            assert licenseMgr != null;
            // Starts the manager from the license-directory and license-server preferences; a
            // false result opens the modal activation dialog so the user can activate before the
            // authorization check below.
            boolean status = licenseMgr.startFromPrefs(getPrefs(),
                    MerlinPrefs.KEY_LICENSEDIR_PROP,
                    MerlinPrefs.KEY_LICENSEDSERVER_PROP);
            System.out.println(licenseMgr.getDescription());
            if (!status) {
                ActivationDlg rlmdlg = new ActivationDlg(getMainFrame(),
                        licenseMgr);
                rlmdlg.doModal();
            }
        } catch (Throwable everything) {
            // Any error during license start-up prints its trace and ends the process with status
            // -1, with no save prompt.
            everything.printStackTrace();
            System.exit(-1);
        }
        if (licenseMgr != null && licenseMgr.isAuthorized()) {
            MerlinPrefs.save();
            // Calls the base class save directly, so only MerlinPrefs and the base preferences are
            // written here, not the view, unit or colour settings written by this class's
            // override.
            super.savePreferences();
            // The renew prompt gets the active frame, the license manager and License.UI_HOOK for
            // any follow-up license action.
            LicensePrompt.checkRenewPrompt(getActiveFrame(), licenseMgr, "Evdator",
                    "www.vendor.example/evdator",
                    null, License.UI_HOOK,
                    30, null);
        } else {
            quit(false);
        }
    }

    /** True if the "fp" system property is set. */
    public static boolean isFP() {
        // Only the presence of the property matters; any value, even empty, counts.
        return System.getProperty("fp") != null;
    }

    /**
     * Process command line arguments, setting flags in the app and
     * returning a file to load if a Evdator file was specified.
     * @param args Command line.
     * @return A Evdator file specified in the command line, if any.
     */
    public File procArgs(String args[]) {
        File initFile = null;

        for (String arg : args) {
            // Size option, e.g. "-sz1280x720": the text after the prefix splits on "x" into 1280
            // and 720, the active frame is resized and centered on screen. A bad number is printed
            // and the argument skipped.
            if (arg.startsWith("-sz")) {
                try {
                    String[] sz = arg.substring(3).split("x");

                    getActiveFrame().setSize(Integer.parseInt(sz[0]), Integer.parseInt(sz[1]));
                    getActiveFrame().setLocationRelativeTo(null);
                } catch (NumberFormatException t) {
                    t.printStackTrace();
                }
            } else if (initFile == null && !arg.startsWith("-")) {
                // only the first readable file is used
                File f = new File(arg);
                // A name that does not exist or cannot be read is dropped silently, and the next
                // non-option argument gets a chance.
                if (f.exists() && f.canRead())
                    initFile = f;
            } else {
                // Other options and any file arguments after the first accepted one are only
                // reported on stdout.
                System.out.println("Unused Parameter: " + arg);
            }
        }

        return initFile;
    }

    private JMenuBar createMainMenuBar() {
        // Menus are first collected into a keyed tree of GroupedSequence nodes; the Swing menu bar
        // is filled only at the traverse below, after features have added their items.
        GroupedSequence root = new GroupedSequence("", 0, new JMenuBar());

        // file ................................................
        {
            guiMenu exportSubMenu = new guiMenu(Intl.intl("Export"));
            exportSubMenu.add(Export.UI_HOOK.getMenuItem());

            // Each addAll number is a group key within the File menu, and each group after the
            // first starts with a separator.
            root.add("file", 0, new guiMenu(Intl.intl("&File")))
                    .addAll(0, New.UI_HOOK.getMenuItem(), Open.UI_HOOK.getMenuItem())
                    .addAll(10, new JPopupMenu.Separator(),
                            Save.UI_HOOK.getMenuItem(), SaveAs.UI_HOOK.getMenuItem())
                    .addAll(20, new JPopupMenu.Separator(),
                            EditPreferences.UI_HOOK.getMenuItem())
                    .addAll(30, new JPopupMenu.Separator(), Import.UI_HOOK.getMenuItem(), exportSubMenu, Screenshot.UI_HOOK.getMenuItem())
                    .addAll(40, new JPopupMenu.Separator(), d_recentFilesAction.getMenu())
                    .addAll(50, new JPopupMenu.Separator(), Exit.UI_HOOK.getMenuItem())
                    ;
        }

        // edit ................................................
        {
            root.add("edit", 10, new guiMenu(Intl.intl("&Edit")))
                    .addAll(0, d_recentUndosAction.getMenu(),
                            Undo.UI_HOOK_UNDO_MAJOR.getMenuItem(),
                            d_recentRedosAction.getMenu(),
                            Undo.UI_HOOK_REDO_MAJOR.getMenuItem())
                    .addAll(10, new JPopupMenu.Separator(),
                            Copy.UI_HOOK.getMenuItem(),
                            Paste.UI_HOOK.getMenuItem())
                    .addAll(20, new JPopupMenu.Separator(),
                            Delete.UI_HOOK.getMenuItem())
                    .addAll(30, new JPopupMenu.Separator(),
                            FindAction.UI_HOOK.getMenuItem(),
                            Hide.UI_HOOK.getMenuItem(),
                            Show.UI_HOOK.getMenuItem(),
                            FilterVisible.UI_HOOK.getMenuItem(),
                            ShowAll.UI_HOOK.getMenuItem());
        }

        // model ...............................................
        {
            root.add("model", 20, new guiMenu(Intl.intl("&Model")))
                    .addAll(0, ManageMaterials.UI_HOOK.getMenuItem(),
                            new JPopupMenu.Separator())
                    .addAll(35, new JPopupMenu.Separator())
                    .addAll(50, CreateElevator.UI_HOOK.getMenuItem())
                    .addAll(60, AddBGImage.UI_HOOK.getMenuItem())
                    .addAll(70, new JPopupMenu.Separator(),
                            MergeGeom.UI_HOOK.getMenuItem(),
                            SubtractGeom.UI_HOOK.getMenuItem(),
                            SeparateGeom.UI_HOOK.getMenuItem());
        }

        // simulation ..........................................
        {
            // Analysis and Results start empty; features fill them through IAppMenuItem using the
            // "simulation" and "results" node names.
            root.add("simulation", 30, new guiMenu(Intl.intl("&Analysis")));
        }

        // results .............................................
        {
            root.add("results", 40, new guiMenu(Intl.intl("&Results")));
        }

        // model view ...........................................
        {
            // The model view supplies its own ready-made menu node.
            root.add(d_mv.getMainMenu());
        }
        // help .................................................
        {
            root.add(createHelpMenu());
        }

        // Add OBJ export option in dev mode.
        if (isDev())
            root.getNode("file").add(35, ExportObj.UI_HOOK.getMenuItem());

        // Features may add to any node by name, so this must follow the built-in menus and precede
        // the traverse.
        getComponents(IAppMenuItem.class).forEach(obj -> obj.addMenuItems(root));

        JFrame frame = getMainFrame();
        // Crash-test keystrokes are bound on the root pane for the whole focused window; each
        // action object doubles as its own action-map key.
        frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(AWT_CRASH_ACCEL, AWT_CRASH_EVDATOR);
        frame.getRootPane().getActionMap().put(AWT_CRASH_EVDATOR,
                AWT_CRASH_EVDATOR);
        frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(WORKER_CRASH_ACCEL, WorkerCrashAction.UI_HOOK);
        frame.getRootPane().getActionMap().put(WorkerCrashAction.UI_HOOK,
                WorkerCrashAction.UI_HOOK);
        frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(WORKER_AWT_CRASH_ACCEL, WorkerAWTCrashAction.UI_HOOK);
        frame.getRootPane().getActionMap().put(WorkerAWTCrashAction.UI_HOOK,
                WorkerAWTCrashAction.UI_HOOK);

        // Attaches each node's component to its parent's component; the root has no parent, so it
        // is skipped.
        root.traverse(obj -> {
            if (obj.parent != null)
                guiUtil.add(obj.parent.data, obj.current.data);
        });

        // The root node was created around a JMenuBar, so this cast holds.
        JMenuBar menuBar = (JMenuBar) root.data;

        frame.setJMenuBar(menuBar);

        return menuBar;
    }

    /** Intentionally include an unhandled exception in the AWT thread
     * so the crash handler is invoked.
     */
    private static class AWTCrashAction extends guiAction {

        private static final long serialVersionUID = -2960229483197444995L;

        public AWTCrashAction() {
            // A fixed short name; the action is reachable only through its keystroke, not from any
            // menu.
            super("x_x");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Thrown on the event thread so the installed crash handler sees an uncaught
            // exception.
            throw new RuntimeException();
        }

    }

    /** Intentionally include an unhandled exception in a worker thread
     * so the crash handler is invoked.
     */
    private static class WorkerCrashAction extends AMerlinOp {

        /**
         * The keystroke is bound to this hook rather than to the op, so pressing it goes through
         * UIHook.
         */
        private static final UIHook UI_HOOK
                = new UIHook(new WorkerCrashAction(), "Worker Crash Test");

        @Override
        public void run(EvdatorApp app, EvdatorData md) {
            throw new RuntimeException();
        }

    }

    /** Intentionally include an unhandled exception in a worker thread
     * so the crash handler is invoked.
     */
    private static class WorkerAWTCrashAction extends AMerlinOp {

        /**
         * Bound to the Ctrl+Alt+F8 keystroke in createMainMenuBar.
         */
        private static final UIHook UI_HOOK
                = new UIHook(new WorkerAWTCrashAction(), "Worker AWT Crash Test");

        @Override
        public void run(EvdatorApp app, EvdatorData md) {
            throw new RuntimeException();
        }

    }

    public ResourcePaths getDocPaths() {
        return d_docPaths;
    }

    /**
     * Create help menu.
     */
    public GroupedSequence createHelpMenu() {
        // The help node is created with key 60; features may add more help items to it later by
        // name.
        GroupedSequence helpGroup = new GroupedSequence("help", 60, new guiMenu(Intl.intl("&Help")));
        helpGroup.addAll(10, new JPopupMenu.Separator(),
                License.UI_HOOK.getMenuItem(),
                CheckForUpdatesAction.UI_HOOK.getMenuItem())
                .addAll(20, new JPopupMenu.Separator(),
                        SaveOutputLogAction.UI_HOOK.getMenuItem(),
                        AboutAction.UI_HOOK.getMenuItem());

        return helpGroup;
    }

    /** Main toolbar. */
    private JToolBar createMainToolbar() {
        // Minimum size 0×0 lets the split pane shrink the toolbar without pushing the layout.
        JToolBar toolbar = new guiToolBar();
        toolbar.setFloatable(false);
        toolbar.setMinimumSize(new Dimension(0, 0));

        GroupedSequence root = new GroupedSequence("", 0, toolbar);

        // Built-in buttons are grouped by key: file actions at 0, then a separator and undo and
        // redo dropdowns that need the data model at 10.
        root.addAll(0, New.UI_HOOK, Open.UI_HOOK, Save.UI_HOOK, Import.UI_HOOK)
                .addAll(10, new JToolBar.Separator(null),
                        new Undo.UndoDropdownButton(d_data),
                        new Undo.RedoDropdownButton(d_data));

        root.add(20, new JToolBar.Separator(null));
        {
            List<?> buttons = guiUtil.createMEToolbarItems(
                    UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION);

            // The SI and English unit buttons are added without a group key.
            buttons.forEach(obj -> root.add((Object) obj));
        }

        // Feature buttons are added before the traverse so they get attached with the rest.
        getComponents(IAppToolbarButton.class).forEach(obj -> obj.addToolbarButtons(root));

        root.traverse(obj -> {
            if (obj.parent != null) {
                guiUtil.add(obj.parent.data, obj.current.data);
            }
        });

        // Applied after the traverse so it covers every button, including those added by features.
        Utils.noToolBarFocus(toolbar);

        return (JToolBar) root.data;
    }

    private static void addHook(List<UIHook> hooks, UIHook hook) {
        // Only enabled hooks are kept.
        if (hook.isEnabled())
            hooks.add(hook);
    }

    private static void addSeparatorHook(List<UIHook> hooks) {
        // A null entry marks a separator; none is added to an empty list or right after another
        // one.
        if (hooks.size() > 0 && hooks.get(hooks.size() - 1) != null)
            hooks.add(null);
    }

    /**
     * Create context menu from the enabled UI hooks.
     */
    public JPopupMenu getContextMenu() {
        // Group nodes carry null data and leaves carry UIHooks; the null data is what marks group
        // boundaries during the traverse.
        GroupedSequence root = new GroupedSequence("", 0, null);

        root.add("enable-select", 0, null)
                .addAll(0, EnableAction.UI_ENABLE_HOOK,
                        EnableAction.UI_DISABLE_HOOK,
                        AddBackgroundQuad.UI_HOOK,
                        SelectSubitems.UI_HOOK,
                        SelectInvalidObjs.CRITICAL_HOOK,
                        SelectInvalidObjs.MODERATE_HOOK,
                        SelectConflictingComps.UI_HOOK,
                        SelectReferencing.UI_HOOK,
                        ShowReferencingObjects.UI_HOOK);

        root.add("admin", 10, null)
                .addAll(0, SetActiveFloor.UI_HOOK,
                        ChangeGroupAction.UI_HOOK,
                        Delete.UI_HOOK,
                        RenameAction.UI_HOOK,
                        SortAlphaAction.UI_HOOK,
                        SortByFloor.UI_HOOK);

        root.add("copy-paste", 20, null)
                .addAll(0, Copy.UI_HOOK,
                        Paste.UI_HOOK);

        root.add("views-selectby", 30, null)
                .addAll(0, ShowView.CONTEXT_HOOK,
                        CaptureCamera.CONTEXT_HOOK,
                        SelectByColor.UI_HOOK,
                        SelectByMaterial.UI_HOOK,
                        SelectNonGroupDescendents.UI_HOOK,
                        RemoveImportedUVAction.UI_HOOK);

        root.add("create", 40, null);

        root.add("modify", 50, null)
                .addAll(0, MergeGeom.UI_HOOK,
                        MergeImportedGeomAction.UI_HOOK,
                        IgnoreImportedGeom.UI_HOOK,
                        SeparateGeom.UI_HOOK,
                        CloseGapsAction.UI_HOOK,
                        CleanupRooms.UI_HOOK,
                        SetZAction.UI_HOOK);

        root.add("visibility", 60, null)
                .addAll(0,
                        Hide.UI_HOOK,
                        Show.UI_HOOK,
                        FilterVisible.UI_HOOK,
                        ShowAll.UI_HOOK);

        // The edit group is added without a numeric key.
        root.add("edit", null)
                .addAll(0,
                        EditProps.UI_HOOK);

        // Any non-null data a feature adds here is cast to UIHook during the traverse, so it must
        // be one.
        getComponents(IContextMenuItem.class).forEach(obj -> obj.addContextMenuItem(root));

        // Collect enabled hooks, with null marking a separator between groups
        List<Object> items = new ArrayList<>();
        root.traverse(obj -> {
            // A separator is added only after a real item, so the list never starts with one and
            // never has two in a row; groups with no enabled hooks leave no trace.
            if (obj.current.data == null && !items.isEmpty() && items.get(items.size() - 1) != null)
                items.add(null);
            else if (obj.current.data != null) {
                UIHook hook = (UIHook) obj.current.data;
                if (hook.isEnabled()) {
                    items.add(hook);
                }
            }
        });

        // Drops a separator left at the end when the last groups had nothing enabled.
        if (!items.isEmpty() && items.get(items.size() - 1) == null) {
            items.remove(items.size() - 1);
        }

        // A new popup is built on every call, so enabled states are read fresh each time.
        JPopupMenu menu = new JPopupMenu();
        for (Object item : items) {
            if (item != null) {
                assert (item instanceof UIHook)
                        : "Unexpected type: " + item.getClass().getName();

                menu.add((UIHook) item);
            } else
                menu.addSeparator();
        }

        return menu;
    }

    /**
     * Register UI hooks with a UI component so they can be used headless.
     *
     * @param comp UI component the hooks are registered with
     */
    public void registerHeadlessUIHooks(JPanel comp) {

        // Registers every listed hook, then the UIHook operators of hotkeys marked headless, with
        // the given component, so they can run without the context menu; the startup code passes
        // the 3D panel's container.
        Stream.of(
                EnableAction.UI_ENABLE_HOOK,
                EnableAction.UI_DISABLE_HOOK,
                AddBackgroundQuad.UI_HOOK,
                SelectSubitems.UI_HOOK,
                SelectInvalidObjs.CRITICAL_HOOK,
                SelectInvalidObjs.MODERATE_HOOK,
                SelectConflictingComps.UI_HOOK,
                SelectReferencing.UI_HOOK,
                ShowReferencingObjects.UI_HOOK,
                NewViewFromCamera.CONTEXT_HOOK,
                SetActiveFloor.UI_HOOK,
                NewGroup.CONTEXT_HOOK,
                ChangeGroupAction.UI_HOOK,
                Delete.UI_HOOK,
                RenameAction.UI_HOOK,
                SelectNonGroupDescendents.UI_HOOK,
                SortAlphaAction.UI_HOOK,
                SortByFloor.UI_HOOK,
                ShowView.CONTEXT_HOOK,
                CaptureCamera.CONTEXT_HOOK,
                SelectByColor.UI_HOOK,
                SelectByMaterial.UI_HOOK,
                RemoveImportedUVAction.UI_HOOK,
                MergeGeom.UI_HOOK,
                SeparateGeom.UI_HOOK,
                CloseGapsAction.UI_HOOK,
                CleanupRooms.UI_HOOK,
                SetZAction.UI_HOOK,
                MergeImportedGeomAction.UI_HOOK,
                Hide.UI_HOOK,
                Show.UI_HOOK,
                FilterVisible.UI_HOOK,
                ShowAll.UI_HOOK,
                EditProps.UI_HOOK,
                NewFloor.UI_HOOK,
                ShowAllFloors.UI_HOOK,
                ShowLowerActiveLevel.UI_HOOK,
                ClearSelection.UI_HOOK
        ).forEach(hook -> hook.registerUIComponent(comp));

        // Register the UI hooks of headless hotkeys.
        getApp().getComponents(IHotkey.class).stream()
                .filter(IHotkey::isHeadless)
                .map(IHotkey::getKeyboardShortcut)
                .filter(shortcut -> shortcut.getOperator() instanceof UIHook)
                .map(shortcut -> (UIHook) shortcut.getOperator())
                .forEach(hook -> hook.registerUIComponent(comp));
    }

    /**
     * Rethrow errors and runtime exceptions; otherwise wrap the root cause
     * in a runtime exception.
     *
     * @param t Crash the app with this error.
     */
    public static void crash(Throwable t) {
        // Errors and runtime exceptions are rethrown unchanged; other throwables are unwrapped to
        // their deepest cause and wrapped.
        if (t instanceof Error) {
            throw (Error) t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }

        // Example: an exception caused by B, which is caused by C, becomes a RuntimeException
        // whose cause is C.
        while (t.getCause() != null) {
            t = t.getCause();
        }

        // wrap in a "runtime exception" of some kind
        throw new RuntimeException(t);
    }

    static public boolean waitOn() {
        // Waits on the app instance's monitor until another thread calls notifyAwaiting; returns
        // false, printing the trace, if interrupted. It needs a running EvdatorApp.
        synchronized (getApp()) {
            try {
                getApp().wait();
                return true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    static public void notifyAwaiting() {
        synchronized (getApp()) {
            // Wakes every thread blocked in waitOn.
            getApp().notifyAll();
        }
    }

    public static EvdatorApp getApp() {
        // Returns null when the running application is not an EvdatorApp.
        Application app = Application.getApp();
        return (app instanceof EvdatorApp) ? (EvdatorApp) app : null;
    }

    public static Optional<EvdatorApp> getAppOpt() {
        return Optional.ofNullable(getApp());
    }

    /** Shortcut to application data */
    public static EvdatorData getAppData() {
        // Null when no EvdatorApp is running.
        EvdatorApp app = getApp();
        return (app != null) ? app.getData() : null;
    }

    /** Modifiable data model for the current project */
    public EvdatorData getData() {
        return d_data;
    }

    public ModelView getModelView() {
        return d_mv;
    }

    public TreeView getTreeView() {
        return d_tv;
    }

    /** Gracefully handle any pending file saves and exit app.
     * <p>
     * Checks for any simulations that are running and have the user
     * confirm app shutdown (and simulation termination).
     * <p>
     * Checks for a modified model and confirms its save if so.
     */
    public AMerlinOp getQuitOp(boolean allowCancel) {
        // The returned op runs the save prompt, then stores recent files in every case, and exits
        // unless the user cancelled and cancelling is allowed.
        return new AMerlinOp() {
            @Override
            public void run(EvdatorApp app, EvdatorData md) {
                int numSims = 0;

                if (numSims > 0) {
                    if (!allowCancel) {
                        String msg = String.format(
                                Intl.intl("%d simulation(s) will terminate."), numSims);
                        JOptionPane.showMessageDialog(getMainFrame(),
                                msg, Intl.intl("Simulation(s) in Progress"),
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        int sel = JOptionPane.showConfirmDialog(
                                getMainFrame(),
                                String.format(Intl.intl("Exit and terminate %d simulation(s)?"), numSims),
                                Intl.intl("Simulation(s) in Progress"),
                                JOptionPane.OK_CANCEL_OPTION);
                        if (sel != JOptionPane.OK_OPTION && allowCancel)
                            return;
                    }
                }

                // promptSaveIfModified returns false when the user cancels or a chosen save does
                // not succeed.
                boolean cancelled = !promptSaveIfModified();
                d_recentFilesAction.store(d_props);
                // With allowCancel false the app exits even after a cancelled prompt.
                if (!cancelled || !allowCancel) {
                    md.ui(() -> {
                        // Release LM
                        EvdatorLM.getInstance().closeLM();
                        // Calls the base quit directly; calling this class's quit would build and
                        // run another quit op instead of exiting.
                        EvdatorApp.super.quit(allowCancel);
                    });
                }

            }
        };
    }

    @Override
    public void quit(boolean allowCancel) {
        AMerlinOp op = getQuitOp(allowCancel);

        // Quitting always goes through UIHook, so it runs as an op like other user actions.
        UIHook.run(null, "quit", op, 0);
    }

    /** Checks if the current file is modified and if so presents a save prompt.
     *
     * @return <code>true</code> if the caller application can continue
     * operation and <code>false</code> if the user cancelled.
     */
    public boolean promptSaveIfModified() {
        // An unmodified model returns true without a dialog.
        if (d_data.modified) {
            String msg = Intl.intl("Save changes to current model?");
            String title = Intl.intl("Save Changes");
            int opts = JOptionPane.YES_NO_CANCEL_OPTION;
            int result = JOptionPane.showConfirmDialog(getActiveFrame(), msg, title, opts);

            // Returns YES, NO, or CANCEL
            switch (result) {
                case JOptionPane.YES_OPTION:
                    // The result of the save decides whether the caller may continue.
                    return Save.saveToFile(this, d_data, false);
                case JOptionPane.NO_OPTION:
                    return true;
                case JOptionPane.CANCEL_OPTION:
                // Closing the dialog gives a value that is none of the three options, which lands
                // here and counts as cancel.
                default:
                    return false;
            }
        }
        return true;
    }

    // Call super at end.
    @Override
    public void savePreferences() {
        // App-specific values are written into the prefs first, so the base class save at the end
        // persists them.
        MerlinPrefs.save();

        d_mv.savePreferences();
        // The unit system is stored by name; the constructor compares this name with EnglishUS to
        // pick the system on the next start.
        getPrefs().set(MerlinPrefs.KEY_UNITSYSTEM_PROP, d_data.getUnitSystem().getSystemName());
        d_colorMgr.store(d_props);

        super.savePreferences();
    }

    // Call super at beginning
    @Override
    public void readPreferences() {
        // The base class loads d_props first; the migration below depends on the loaded values.
        super.readPreferences();

        MerlinPrefs.Version ver = MerlinPrefs.getVersion();
        // Prefs older than VER_0004 with anisotropic filtering at exactly 16.0 are reset to the
        // property's default; newer prefs keep any value.
        if (ver.ordinal() < MerlinPrefs.Version.VER_0004.ordinal() &&
                d_props.get(RenderPrefs.PREF_ANISOTROPIC_FILTERING) == 16.0) {
            d_props.set(RenderPrefs.PREF_ANISOTROPIC_FILTERING, (Double) RenderPrefs.PREF_ANISOTROPIC_FILTERING.defVal);
        }
    }

    public UnitSystem getUnitSystem() {
        return d_data.getUnitSystem();
    }

    public MerlinColors getColorManager() {
        return d_colorMgr;
    }

    // Update the main frame's title bar text
    private class TitleUpdater implements IEventObserver {

        @Override
        public void update(Events e) {
            String filename = d_data.filename;
            // A null name or the literal text "null" is shown as "untitled".
            if (filename == null || filename.compareTo("null") == 0) {
                filename = "untitled";
            } else {
                // Keeps only the text after the last backslash; the search starts one before the
                // end, so a backslash in the final position is ignored. Example: "C:\models\a.prj"
                // becomes "a.prj".
                for (int i = filename.length() - 2; i >= 0; i--) {
                    if (filename.charAt(i) == '\\') {
                        filename = filename.substring(i + 1);
                        break;
                    }
                }
            }

            // Add an asterisk to indicate unsaved changes
            if (d_data.modified) {
                // With unsaved changes the example becomes "*a.prj", and the suffix below gives "
                // - *a.prj" after the fixed title text.
                filename = "*" + filename;
            }

            filename = " - " + filename;

            getMainFrame().setTitle("Evdator 2024.1.0702" + filename);
        }
    }

    // Hotkey action map
    public MerlinActionMap getHotkeys() {
        return d_hotkeys;
    }

    public <T> Collection<T> getComponents(Class<T> type) {
        // Results are collected into a set, so a component shared by two features appears once and
        // feature order is not kept.
        return d_features.stream()
                .flatMap(f -> f.getComponents(type).stream()).collect(Collectors.toSet());
    }

    public <T> T getComponent(Class<T> type) {
        // findAny may return any matching component when several features supply one. With
        // assertions off, none found makes get throw NoSuchElementException.
        Optional<T> comp = d_features.stream()
                .flatMap(f -> f.getComponents(type).stream()).findAny();
        assert (comp.isPresent());
        return comp.get();
    }
}
