package evdator.actions.importgeom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.stage.FileChooser;

import melvotra.gui.wizard.AWizardCard;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;

import evdator.EvdatorApp;
import evdator.actions.CancelledException;
import evdator.data.GeomComposite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;

/**
 * Interface for model importing implementations.
 */
// Note: While we formally separate the reading operation from the ImportOptions dialogs,
// that doesn't mean the new read() must be context-free.  Ex: if we were to create a thread
// for read(), this could be combined with the ImportOptions dialog so that GUI interaction
// could progress the read thread between explicit yields (i.e. gather user input from the
// dialog, throw a Yield exception, etc.) Just saying ...
public interface IImporter
{
    /** The file filters used (both by the FileChooser and the wizard) */
    public FileChooser.ExtensionFilter[] getFileFilters();

    /** Initialize a set of default import options */
    public void initDefaultOptions(EvdatorData md, String ext, IPropertySet options);

    /** Get the UI wizard card which lets the user customize the import parameters (if any) */
    public AWizardCard<IPropertySet> getCard(IPropertySet options);

    /**
     * The result of an import operation.
     */
    static public class Result
    {
        /** The empty result */
        static public final Result EMPTY = new Result(new GeomComposite<>(""));

        /** Imported geometry */
        public final GeomComposite<?> root;

        /**
         * Additional objects to add.  These objects are added directly to their specified GeomComposite.
         * The GeomComposite for the ImportedGeom {@link #root} internally has additional management
         * of the hierarchy which is important for the imported geometry, but is unnecessary and unwanted
         * for the additional objects.
         */
        public final List<Pair<GeomComposite<?>, ICompElement>> additionalObjs;

        /**
         * Additional nodes are optional. With none, additionalObjs is empty, and open() treats
         * that together with an empty root as nothing imported.
         */
        public Result(GeomComposite<?> importedGeomRoot, Pair<GeomComposite<?>, ICompElement>... additionalNodes)
        {
            // The root is kept as given; Import.open prunes it before checking whether anything
            // was imported.
            root = importedGeomRoot;
            // Copied into an ArrayList because Arrays.asList is fixed-size, so callers can still
            // append objects after construction.
            additionalObjs = new ArrayList<>(Arrays.asList(additionalNodes));
        }
    }

    /**
     * Read the given file unconditionally.
     * <p>
     * MUST be thread-safe.
     *
     * @param app The application
     * @param fn The filename
     * @param options Options used while importing.  Used for colors, state-tracking, etc.
     * @return The result (will never be null)
     */
    public Result read(EvdatorApp app, String fn, IPropertySet options) throws IOException, CancelledException;

    /**
     * Cleanup any intermediate objects & data after {@link #read} returns.
     * Called even if an exception or {@link CancelledException} was thrown.
     * @param options Options used while importing.
     */
    public void cleanup(IPropertySet options);
}
