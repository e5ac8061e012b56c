/*
 * A modal dialog for editing application preferences, split into a general tab and a rendering
 * tab. The constructor builds every widget and lays it out. init copies the stored preference
 * values into the widgets and clears the modified flag. commit writes the widget values back: most
 * go one at a time through EvdatorApp.setPref, while render and tool settings are gathered into
 * one property set and applied at the end. Switching zone geometry optimization on can also prompt
 * the user and clean up all rooms under a write lock, with an undo entry.
 */
package evdator.gui;

import java.awt.Dimension;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.NonSI;

import melvotra.gui.CrashCatcher;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.dialogs.CustomKeyAcceleratorDlg;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiJFXDirectoryChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.scene3d.gui.GPUInfoPnl;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.scene3d.gui.ToolPrefsPnl;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.IntVR;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.MerlinActionMap;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

public class PreferencesDlg extends guiDialog {
    private static final long serialVersionUID = 3687627459355463425L;

    private final guiCheckBox d_crashCatcherNag;
    private final guiCheckBox d_autosaveCB;
    private final ValueField<UnitDouble> d_autosaveIntervalFld;
    private final guiCheckBox d_backupCB;
    private final guiCheckBox d_customBackupDirCB;
    private final guiTextField d_customBackupDirTF;
    private final JButton d_customBackupDirButton;
    private final ValueField<Double> d_displayEdgeError;
    private final ValueField<Double> d_displayFaceError;
    private final RenderPrefs.PrefsUI d_rprefs;
    private final JTabbedPane d_tabs;
    /**
     * Each constant carries the localized tab title. d_tabMap records where the constant's tab was
     * inserted, so setTab can select a tab by constant rather than by a hard-coded position.
     */
    public enum Tabs {
        GENERAL(Intl.intl("General")),
        RENDERING(Intl.intl("Rendering"));

        public final String desc;

        Tabs(String desc) {
            this.desc = desc;
        }
    }
    /**
     * Filled only by the addTab lambda in the constructor, giving GENERAL=0 and RENDERING=1.
     */
    private final Map<Tabs, Integer> d_tabMap = new HashMap<>();
    private final guiCheckBox d_meshOptimization;
    private final ValueField<Integer> d_maxUndoHistory;
    private final ToolPrefsPnl d_toolPrefs;

    public PreferencesDlg(final JFrame owner,
                          MerlinActionMap hotkeys,
                          Supplier<IRenderSurface.OpenGLInfo> getRenderInfo,
                          Supplier<IPropertySet> getRenderDef,
                          Supplier<IPropertySet> getRenderPref,
                          Supplier<IPropertySet> getRenderComp) {
        super(owner, Intl.intl("Preferences"), guiDialog.OK | guiDialog.CANCEL);

        d_crashCatcherNag = new guiCheckBox(Intl.intl("Always Prompt for Additional Info on Crash"));
        d_rprefs = new RenderPrefs.PrefsUI("Evdator");

        d_autosaveCB = new guiCheckBox(Intl.intl("Autosave:"));
        d_autosaveIntervalFld = ValueFields.udFld(10, DoubleVR.above(0, false), NonSI.MINUTE);
        // Links the interval field's status to the autosave checkbox, so the two are managed as a
        // pair.
        LinkStatus.link(d_autosaveCB, d_autosaveIntervalFld);

        d_backupCB = new guiCheckBox(Intl.intl("Create Backup on Open"));
        d_customBackupDirCB = new guiCheckBox(Intl.intl("Custom Backup Directory:"));
        d_customBackupDirTF = new guiTextField();
        // The path can't be typed in. It changes only through showCustomDirChooser, so the field
        // always holds a path chosen from the directory dialog or one loaded from preferences.
        d_customBackupDirTF.setEditable(false);
        // Pins the preferred width at 100 pixels but keeps the default height, so a long path does
        // not widen the row. The full path is shown in the tooltip instead.
        d_customBackupDirTF.setPreferredSize(new Dimension(100, d_customBackupDirTF.getPreferredSize().height));
        d_customBackupDirButton = new JButton("Edit...");
        // The button's action event opens the directory chooser.
        d_customBackupDirButton.addActionListener(evt -> showCustomDirChooser());
        LinkStatus.link(d_customBackupDirCB, d_customBackupDirTF, d_customBackupDirButton);

        d_displayEdgeError = ValueFields.doubleFld(DoubleVR.above(0., false));
        d_displayFaceError = ValueFields.doubleFld(DoubleVR.above(0., false));
        guiLabel edgeErrorLbl = new guiLabel(Intl.intl("Curve error:"));
            edgeErrorLbl.setToolTipText(Intl.intl("Sets the amount of error when displaying curved CAD lines."));
        guiLabel faceErrorLbl = new guiLabel(Intl.intl("Face error:"));
            faceErrorLbl.setToolTipText(Intl.intl("Sets the amount of error when displaying curved CAD faces."));

        d_meshOptimization = new guiCheckBox(Intl.intl("Optimize Zone Geometry"));

        guiLabel hotkeyLbl = new guiLabel(Intl.intl("Keyboard Shortcuts:"));
        javax.swing.JButton editHotkeys = new javax.swing.JButton(Intl.intl("Edit..."));
        // Shortcut changes are saved as soon as the sub-dialog returns OK. This does not wait for
        // this dialog's OK, and cancelling here does not undo them.
        editHotkeys.addActionListener(e -> {
            CustomKeyAcceleratorDlg dlg = new CustomKeyAcceleratorDlg(owner, hotkeys.getUiHelper());
            if(dlg.doModal() == guiDialog.OK) {
                dlg.saveData();
            }
        });

        guiLabel undoHistoryLabel = guiUtil.lbl(Intl.intl("Undo/Redo History:"),
                  "<html>"+Intl.intl("Sets the maximum number of actions to remember for <b>Undo</b> and <b>Redo</b>."));
        // The undo history size is limited to the 0 to 200 range. The boolean flags passed to
        // IntVR.between decide which ends are included.
        d_maxUndoHistory = ValueFields.intFld(IntVR.between(0, 200, false, true));

        d_toolPrefs = new ToolPrefsPnl();

        d_tabs = new JTabbedPane();
        // The index is read before addTab, so it equals the new tab's position. For example, the
        // count is 0 when GENERAL is added and 1 when RENDERING is added.
        BiConsumer<Tabs, guiPanel> addTab = (tab, pnl) -> {
            int ix = d_tabs.getTabCount();
            d_tabs.addTab(tab.desc, pnl);
            d_tabMap.put(tab, ix);
        };

        guiPanel generalPnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(generalPnl, true);
        gb.addFilledRow(new TitleSeparator(Intl.intl("General")));
        gb.indent();
        gb.addRow(hotkeyLbl, editHotkeys);
        gb.addRow(undoHistoryLabel, d_maxUndoHistory);
        gb.unindent();

        gb.addFilledRow(new TitleSeparator(Intl.intl("File Backup")));
        gb.indent();
        gb.addRow(d_autosaveCB, d_autosaveIntervalFld, 0);
        gb.addRow(d_backupCB, 0);
        gb.addRow(d_customBackupDirCB, d_customBackupDirTF, d_customBackupDirButton);
        gb.unindent();

        gb.addFilledRow(new TitleSeparator(Intl.intl("Reporting")));
        gb.indent();
        gb.addRow(d_crashCatcherNag, 0);
        gb.unindent();

        gb.addFilledRow(new TitleSeparator(Intl.intl("Display")));
        gb.indent();
        gb.addRow(edgeErrorLbl, d_displayEdgeError, 0);
        gb.addRow(faceErrorLbl, d_displayFaceError, 0);
        gb.unindent();

        gb.addFilledRow(new TitleSeparator(Intl.intl("Zone Geometry")));
        gb.indent();
        gb.addRow(d_meshOptimization, 0);
        gb.unindent();

        gb.addFilledRow(d_toolPrefs);
        gb.finalizeRows();
        // Registering here puts GENERAL into d_tabMap at index 0.
        addTab.accept(Tabs.GENERAL, generalPnl);

        guiPanel renderingPnl = new guiPanel();
        gb = new GridBagHelper(renderingPnl, true);
        gb.addTitle(Intl.intl("GPU Information"));
        gb.indent();
        gb.addFilledRow(new GPUInfoPnl(getRenderInfo, true));
        gb.unindent();
        gb.addSeparator();
        // Each preset button hands its property set to loadRenderPrefs with onlyIfDefined=true and
        // clearRestart=false. This is unlike init, which passes false and true.
        guiPanel rendPrefBtns = RenderPrefs.getRenderPrefsBtns(getRenderDef,
                                                               getRenderPref,
                                                               getRenderComp,
                                                               props -> loadRenderPrefs(props, true, false));
        // The button row gets weight 1.0 and is centered rather than stretched like the other
        // rows.
        gb.addRow(rendPrefBtns, 1.0, 0, GridBagHelper.Anchor.CENTER);
        // The render preference controls add their own rows to the same helper, below the preset
        // buttons.
        d_rprefs.addTo(gb);
        gb.finalizeRows();
        addTab.accept(Tabs.RENDERING, renderingPnl);

        // The tabbed pane is the only component this constructor adds to the dialog pane.
        getDialogPane().add(d_tabs);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // The base dialog's checks run first. The render preference checks run only if those pass,
        // so at most one set of warnings is shown.
        if(!super.validateData(showWarn, allowModify)) {
            return false;
        }
        return d_rprefs.validateData(showWarn, allowModify);
    }

    /**
     * Looks up the stored index for the constant and selects that tab.
     */
    public void setTab(Tabs tab) {
        d_tabs.setSelectedIndex(d_tabMap.get(tab));
    }


    public void init(EvdatorApp app) {
        // General preferences load first, then render preferences come from the global MerlinPrefs
        // instance.
        loadPrefs(app);
        loadRenderPrefs(MerlinPrefs.instance(), false, true);
        // Cleared last, so that filling the widgets in the two loads above does not count as a
        // user edit.
        setModified(false);
    }

    /**
     * Reads each stored value into its widget. The backup path also goes into the tooltip, because
     * the narrow field can hide it. Tool preferences come from the app's own preference set.
     */
    private void loadPrefs(EvdatorApp app) {
        d_crashCatcherNag.setSelected(MerlinPrefs.getBoolean(CrashCatcher.PROP_INFO_NAG));
        d_autosaveCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE));
        d_autosaveIntervalFld.setValue(MerlinPrefs.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE));
        d_backupCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN));
        d_customBackupDirCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_CUSTOMDIR));
        d_customBackupDirTF.setText(MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH));
        d_customBackupDirTF.setToolTipText(MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH));
        d_displayEdgeError.setValue(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
        d_displayFaceError.setValue(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
        d_meshOptimization.setSelected(MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION));
        d_maxUndoHistory.setValue(MerlinPrefs.get(MerlinPrefs.UNDO_STACK_SIZE));
        d_toolPrefs.load(app.getPrefs());
    }

    /**
     * Passes both flags straight through to the render preferences UI.
     */
    private void loadRenderPrefs(IPropertySet props, boolean onlyIfDefined, boolean clearRestart) {
        d_rprefs.loadData(props, onlyIfDefined, clearRestart);
    }

    /**
     * The generic T makes the compiler reject a value whose type does not match the property's
     * declared type.
     */
    private static <T> void set(TypedProp<T> prop, T value) {
        EvdatorApp.setPref(prop, value);
    }

    public void commit(EvdatorApp app) {
        // Collects the render and tool settings. They are applied together by the single setPrefs
        // call at the end of commit.
        TeciProps tprops = new TeciProps();
        d_rprefs.saveData(tprops);
        set(CrashCatcher.PROP_INFO_NAG, d_crashCatcherNag.isSelected());
        set(MerlinPrefs.DISPLAY_EDGE_ERROR, d_displayEdgeError.getValue());
        set(MerlinPrefs.DISPLAY_FACE_ERROR, d_displayFaceError.getValue());
        set(MerlinPrefs.BACKUP_AUTOSAVE, d_autosaveCB.isSelected());
        set(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, d_autosaveIntervalFld.getValue().get(NonSI.MINUTE));
        set(MerlinPrefs.BACKUP_BACKUPONOPEN, d_backupCB.isSelected());
        set(MerlinPrefs.BACKUP_CUSTOMDIR, d_customBackupDirCB.isSelected());
        // The path is stored only while the custom directory box is checked. When it is unchecked,
        // the previously stored path stays untouched, so checking the box again later shows it
        // again.
        if(d_customBackupDirCB.isSelected()) {
            set(MerlinPrefs.BACKUP_CUSTOMDIR_PATH, d_customBackupDirTF.getText());
        }
        // The new value is compared with the stored one before writing. This means the
        // optimization prompt appears only when the option changes from off to on in this commit,
        // not on every OK while it stays on.
        if(d_meshOptimization.isSelected() != MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION)) {
            set(MerlinPrefs.MESH_OPTIMIZATION, d_meshOptimization.isSelected());
            if(d_meshOptimization.isSelected()) {
                optimizeMesh();
            }
        }
        set(MerlinPrefs.UNDO_STACK_SIZE, d_maxUndoHistory.getValue());
        // Tool preferences are added to the same set that the render preferences already filled.
        d_toolPrefs.save(tprops);
        EvdatorApp.setPrefs(tprops);
    }

    /**
     * Does nothing unless the user answers Yes.
     */
    private void optimizeMesh() {
        int reply = JOptionPane.showConfirmDialog(this,
                Intl.intl("Would you like to optimize all navigation geometry now?"),
                Intl.intl("Optimize navigation geometry?"),
                JOptionPane.YES_NO_OPTION);
        if(reply == JOptionPane.YES_OPTION) {
            EvdatorData md = EvdatorApp.getApp().getData();
            // Gathers the SchematicRoom objects from all floors of the current document. This
            // happens before the write lock is taken.
            Collection<SchematicRoom> rooms = md.floors.flatten(SchematicRoom.class);
            // The try-with-resources block releases the write lock when the block exits.
            try(EvdatorData.WriteLock lock = md.lockWrite()) {
                Undo.begin(Intl.intl("Optimize Geometry"));
                // The restore entry is recorded before cleanup runs. Undoing the "Optimize
                // Geometry" step therefore brings back the rooms as they were before cleanup.
                Undo.insertUndoEntry_restore(md, rooms);
                SchematicRoom.cleanup(md, rooms);
                Undo.end(md);
            }
        }
    }

    /**
     * Opens a directory chooser for the custom backup path and shows the chosen path in the field.
     */
    private void showCustomDirChooser() {
        String currentDir = d_customBackupDirTF.getText();
        String initialDir = MerlinPrefs.get(MerlinPrefs.BACKUP_CUSTOMDIR_PATH);
        // Starts in the directory shown in the text field. The stored preference path is used only
        // when the field's text is null.
        guiJFXDirectoryChooser chooser = new guiJFXDirectoryChooser(currentDir != null ? currentDir : initialDir, null);
        File f = chooser.showDirDialog();
        // A null result, such as after cancelling, leaves the field and tooltip unchanged.
        if(f == null) {
            return;
        }
        // Uses the absolute path for both the text and the tooltip. commit later saves this text
        // as the backup path.
        d_customBackupDirTF.setText(f.getAbsolutePath());
        d_customBackupDirTF.setToolTipText(f.getAbsolutePath());
    }
}
