/*
 * Imports a user-chosen file through one of the registered importers and links the result into the
 * current model or a fresh one. run builds the file chooser from every importer's extension
 * filters and picks the first importer whose filter lists the file's extension. It then fetches or
 * creates options cached per importer and extension, and shows a wizard that starts with a card
 * asking where the data goes, followed by the importer's own card. open reads the file and, under
 * the write lock and one undo step, adds new materials, the imported root and any extra objects,
 * selects the extras and posts import and camera-reset events. Warnings gathered during import are
 * shown afterwards, and the options and the importer are cleaned up even on failure.
 */
package evdator.actions.importgeom;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.stage.FileChooser;

import javax.swing.Icon;

import melvotra.cad.in.CadImportUI;
import melvotra.gui.GridBagHelper;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDialog;
import melvotra.gui.guiJFXFileChooser;
import melvotra.gui.guiRadioButton;
import melvotra.gui.wizard.AWizardCard;
import melvotra.gui.wizard.WizardDlg;
import melvotra.io.FilenameManager;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CancelledException;
import evdator.actions.New;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.material.MaterialCache;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;

/**
 * Shows the import dialog to import a new model.
 * <p>
 * This class is thread-safe.
 */
public class Import extends AMerlinOp
{
    //-------------------------------------------------------------------------
    // members
    //-------------------------------------------------------------------------

    /** Posted when a new model is imported. */
    public static final Object MODEL_IMPORTED = "Import.MODEL_IMPORTED";

    //-------------------------------------------------------------------------
    // accessors
    //-------------------------------------------------------------------------
    public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Import16.gif");
    /**
     * ICON is declared just above and static fields initialize in textual order, so the icon is
     * already loaded when this hook is built.
     */
    public static final UIHook UI_HOOK = new UIHook(new Import(), Intl.intl("&Import...,-,Import File,Import File"), ICON);

    /** The importers which handle reading files */
    private static final List<IImporter> s_importers = new ArrayList<>();

    /** Register the built-in importers */
    static
    {
        // This block must stay below the s_importers declaration; static initializers run in
        // textual order, so above it the list would still be null.
        registerImporter(new ImportPSM());
        registerImporter(new ImportCAD());
        registerImporter(new ImportPrj());

        // The CSV importer is only registered when the csvimport_enable system property is set.
        if (System.getProperty("csvimport_enable") != null)
            registerImporter(new ImportCSV());
    }

    /**
     * Register an new file importer.
     */
    static public void registerImporter(IImporter importer)
    {
        // Importers are searched in registration order, so when two claim the same extension the
        // one registered first wins.
        s_importers.add(importer);
    }

    //-------------------------------------------------------------------------
    // data methods
    //-------------------------------------------------------------------------

    /** Cached options, for remembering previous settings while running in memory. */
    private static final Map<Pair<IImporter, String>, ImportOptions> s_cachedOptions = new HashMap<>();

    @Override public void run(EvdatorApp app, EvdatorData mdd)
    {
        // Get filters
        List<FileChooser.ExtensionFilter> filters = new ArrayList<>();

        // All filters go into one chooser, so the user can pick any supported file type at once.
        for (IImporter importer : s_importers)
            filters.addAll(Arrays.asList(importer.getFileFilters()));

        // Prompt for a file
        guiJFXFileChooser chooser = new guiJFXFileChooser(
                null
                , MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF)
                , null
                , true
                , true // Only one file
                , false // Exists
                , filters);

        File f = chooser.showOpenDialog();

        // A null file ends the action before any option or importer is touched.
        if (f == null)
            return;

        // The chosen folder is remembered as the starting directory for the next chooser.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

        // Get the extension
        String ext = FilenameManager.getExtension(f.getAbsolutePath());

        // A file without an extension cannot be matched to any importer, so the user is told and
        // nothing else happens.
        if (ext.isEmpty())
        {
            String msg = Intl.intl("Could not determine file type.");

            guiDialog.showInvalidEntryMessage(app.getActiveFrame(), msg);
            return;
        }

        // Find the importer
        IImporter importer = null;

        for (IImporter imp : s_importers)
        {
            FileChooser.ExtensionFilter[] impFilters = imp.getFileFilters();

            for (FileChooser.ExtensionFilter filt : impFilters)
            {
                // Filters hold patterns such as "*.xyz", so the bare extension gets the "*."
                // prefix; contains compares whole strings exactly.
                if (filt.getExtensions().contains("*." + ext))
                {
                    importer = imp;
                    break;
                }
            }

            // The outer loop stops at the first importer with a matching filter.
            if (importer != null)
                break;
        }

        assert importer != null;
        if (importer == null)
            return;

        // Setup options/props
        ImportOptions options = null;

        // Do the rest
        app.beginWaitCursor();

        try
        {
            // Fetch cached options, or default
            options = s_cachedOptions.get(new Pair<>(importer, ext));

            // On the first import of a given extension with this importer, defaults are built and
            // cached; later imports of that extension start from the earlier choices.
            if (options == null)
            {
                options = new ImportOptions(mdd);
                importer.initDefaultOptions(mdd, ext, options);
                s_cachedOptions.put(new Pair<>(importer, ext), options);
            }

            // reset is applied to cached and fresh options alike, tying them to the newly chosen
            // file.
            options.reset(f);

            // There must be warnings
            options.set(CadImportUI.WARNINGS, new WarningReport(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0));

            // Get the card from the importer
            AWizardCard<IPropertySet> firstImportCard = importer.getCard(options);
            AWizardCard<IPropertySet> firstCard = firstImportCard;

            // Cap it with a 'where does this data go' card
            firstCard = new WhereCard(firstImportCard, f);

            // Let the user edit the various options
            if (firstCard != null)
            {
                // The wizard opens on the WhereCard, which hands off to the importer's card
                // through getNext.
                WizardDlg<ImportOptions> wizard = new WizardDlg(app.getActiveFrame(), Intl.intl("Import")
                        , String.format(Intl.intl("Import %s"), f.getName()), firstCard);

                // init loads the options into the cards before the dialog is shown.
                wizard.init(options);

                // Any result other than OK stops here; the finally block still cleans up.
                if (wizard.doModal() != guiDialog.OK)
                    return;
            }

            // Commit 'New Model' changes
            open(app, mdd, f.getPath(), importer, options);

            // Alert the user w/ warnings
            WarningReport warningReport = options.get(CadImportUI.WARNINGS);
            // The report is read after open, so it includes anything added while the file was
            // read.
            if (!warningReport.isEmpty())
            {
                // Display the warnings
                WarningDlg warningDlg = new WarningDlg(app.getActiveFrame()
                        , Intl.intl("Import Warning")
                        , Intl.intl("Problem importing model.")
                        , options.get(CadImportUI.WARNINGS));
                warningDlg.doModal();
            }
        }
        finally
        {
            // Clean up
            if (options != null)
                options.cleanup();

            // importer.cleanup runs on every path out of the try, including the early return after
            // the wizard is cancelled.
            importer.cleanup(options);

            // Pairs with beginWaitCursor above; open nests its own begin and end pair inside this
            // one.
            app.endWaitCursor();
        }
    }

    /**
     * Returns false when the user declines to save the current model or reading fails, and true on
     * success, on cancellation and when nothing was imported.
     */
    public static boolean open(EvdatorApp app, EvdatorData mdd, String fn, IImporter importer, ImportOptions options)
    {
        app.beginWaitCursor();

        try
        {
            // Ask before we wipe out the current model.
            if (options.get(ImportOptions.NEW_MODEL) && !app.promptSaveIfModified())
                return false;

            // Read the file unconditionally
            IImporter.Result result = importer.read(app, fn, options);

            // Pruning happens before the emptiness test, so the test sees the pruned root.
            result.root.prune();

            // Nothing was imported
            if (result.root.isEmpty() && result.additionalObjs.isEmpty())
                return true;

            // Get any newly added materials
            Set<Material> usedMats = new IdentityHashSet<>();

            ImportUtil.getUsedMaterials(result.root.flatten(ImportedGeom.class), usedMats);

            Set<Material> newUsedMats = new LinkedIdentityHashSet<>(((MaterialCache) options.get(ImportOptions.MAT_CACHE).get()).getAddedMaterials());

            // Only materials that the cache added during this read and that imported geometry uses
            // are kept; if the cache added three and the geometry uses two of them, two are added.
            newUsedMats.retainAll(usedMats);

            // Link the scene into the EvdatorData
            try (EvdatorData.WriteLock lock = mdd.lockWrite())
            {
                Undo.begin(Intl.intl("Import"));

                // The new model is created inside the same lock and undo step and before anything
                // is added, so the imported content lands in it.
                if (options.get(ImportOptions.NEW_MODEL))
                    New.newModel(app, mdd);

                if (!newUsedMats.isEmpty())
                {
                    // Each add is preceded by a delete undo entry, so undoing removes exactly what
                    // was added.
                    Undo.insertUndoEntry_delete(mdd, mdd.materials, newUsedMats);
                    mdd.materials.addAll(newUsedMats);
                }

                if (!result.root.isEmpty())
                {
                    Undo.insertUndoEntry_delete(mdd, mdd.sceneGeom, result.root);
                    mdd.sceneGeom.add(result.root);
                }

                Collection<ICompElement> newSelection = new ArrayList<>();
                for (Pair<GeomComposite<?>, ICompElement> additionalObj : result.additionalObjs)
                {
                    // The raw casts let each pair's composite accept its element whatever their
                    // generic types.
                    Undo.insertUndoEntry_delete(mdd, (Composite) additionalObj.v1, additionalObj.v2);
                    ((GeomComposite) additionalObj.v1).add(additionalObj.v2);
                    newSelection.add(additionalObj.v2);
                }

                if (!newSelection.isEmpty())
                {
                    // The old selection is recorded first so undo restores it.
                    Undo.insertUndoEntry_restoreSelection(mdd);
                    mdd.selection.set(newSelection);
                }

                // Both events are posted while the write lock is held and before the undo step
                // ends.
                mdd.getEvents().changed(mdd, MODEL_IMPORTED);
                mdd.getEvents().changed(mdd, ModelView.EVT_RESET_CAMERAS);

                Undo.end(mdd);
            }
        }
        catch (CancelledException e)
        {
            // Ignore it
        }
        catch (Exception e)
        {
            // Any other failure, such as an IOException from read, is reported with the file name
            // and makes open return false.
            showError(app, fn, e);
            return false;
        }
        finally
        {
            app.endWaitCursor();
        }

        // Reached after success or cancellation; System.gc only asks the JVM to collect.
        System.gc();
        return true;
    }

    private static void showError(EvdatorApp app, String fn, Exception e)
    {
        // Error importing %s
        String msg = String.format(Intl.intl("Error importing %s."), fn);

        // Import Error
        guiUtil.showError(app, Intl.intl("Import Error"), msg, e);
    }

    /**
     * Wizard card for selecting whether the data is being brought into the same model or a new one.
     */
    private static class WhereCard extends AWizardCard<IPropertySet>
    {
        private static final long serialVersionUID = -7470489699676283058L;
        /**
         * The importer's card, or null when the importer supplies none.
         */
        private final AWizardCard<IPropertySet> d_nextCard;
        private final guiRadioButton d_newModel;
        private final guiRadioButton d_currModel;

        public WhereCard(AWizardCard<IPropertySet> nextCard, File f)
        {
            // Import Location
            super(Intl.intl("Import Location"));

            d_nextCard = nextCard;

            d_newModel = new guiRadioButton(Intl.intl("Into a new model"));
            d_currModel = new guiRadioButton(Intl.intl("Into the current model"));

            new guiButtonGroup(d_newModel, d_currModel);

            GridBagHelper gb = new GridBagHelper(this, true);

            // Where should the data be imported?
            gb.addRow(Intl.intl("Where should the data be imported?"));
            gb.addIdentRow(d_newModel);
            gb.addIdentRow(d_currModel);

            gb.finalizeRows();
        }

        public Dimension getMaxCardSize()
        {
            return getMaxSizeThisOrNext();
        }

        @Override public boolean isActionEnabled(IPropertySet data, int action)
        {
            // Action codes are plain numbers defined by the wizard: 0 is always enabled, 1 only
            // when an importer card follows, 4 only when none does, any other code never.
            switch (action)
            {
                case 0:
                    return true;
                case 1:
                    return d_nextCard != null;
                case 4:
                    return d_nextCard == null;
                default:
                    return false;
            }
        }

        @Override public void initFrom(IPropertySet data)
        {
            // The buttons mirror NEW_MODEL, which may come from the cached options of an earlier
            // import.
            if (data.get(ImportOptions.NEW_MODEL))
                d_newModel.setSelected(true);
            else
                d_currModel.setSelected(true);
        }

        @Override public void saveTo(IPropertySet data)
        {
            // Only NEW_MODEL is written; open reads it to decide whether to prompt for saving and
            // to start a new model.
            data.set(ImportOptions.NEW_MODEL, d_newModel.isSelected());
        }

        public void cancel()
        {
        }

        public AWizardCard<?> getNext()
        {
            // A null next card leaves this card as the wizard's last one.
            return d_nextCard;
        }
    }
}
