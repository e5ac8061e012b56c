/*
 * Loads FDS and PSM files through an external loader jar and hands the loaded data to PyroImporter
 * for conversion. read routes by file extension. For either format it gets a loader, loads with
 * options that request hole cutting and a fixed set of geometry types, then converts. Cancellation
 * inside the loader becomes CancelledException, and every other failure reaches callers as an
 * IOException.
 */
package evdator.actions.importgeom;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import pyroloader.IPyroDataStore;
import pyroloader.PyroLoadOptions;
import pyroloader.PyroLoader;

import melvotra.gui.wizard.AWizardCard;
import melvotra.io.FilenameManager;
import melvotra.io.TeciLogging;
import melvotra.util.FileFilters;
import melvotra.util.IPropertySet;

import evdator.EvdatorApp;
import evdator.actions.CancelledException;
import evdator.data.EvdatorData;

/**
 * Imports geometry from FDS and PSM files.
 */
public class ImportPSM implements IImporter {
    private static final Logger LOGGER = Logger.getLogger(ImportPSM.class.getName());

    /**
     * The key doubles as a system property name. Its default value is a resource path that
     * getResourceFile resolves to the loader jar.
     */
    private static final IPropertySet.Prop<String> PYRO_LOADER = new IPropertySet.Prop<>("pyroloader", "eltabex-lite/eltabex.jar");

    @Override
    public FileChooser.ExtensionFilter[] getFileFilters() {
	return new FileChooser.ExtensionFilter[]{
	    FileFilters.EXT_FILTER_FDS4,
	    FileFilters.EXT_FILTER_FDS6,
	    FileFilters.EXT_FILTER_ELTABEX
	};
    }

    @Override
    public void initDefaultOptions(EvdatorData md, String ext, IPropertySet options) {
    }

    @Override
    public AWizardCard<IPropertySet> getCard(IPropertySet options) {
	return null;  //no options to determine
    }

    @Override
    public void cleanup(IPropertySet options) {
    }

    @Override
    public Result read(EvdatorApp app, String fn, IPropertySet options) throws IOException, CancelledException {
	try {
	    String ext = FilenameManager.getExtension(fn);
	    // The extension is compared ignoring case. "data" or "fds" goes to importFDS, so
	    // "model.FDS" is read as FDS. "psm" goes to importPSM, and anything else returns
	    // Result.EMPTY without reading.
	    if (ext.equalsIgnoreCase("data") || ext.equalsIgnoreCase("fds")) {
		return importFDS(app, fn, options);
	    } else if (ext.equalsIgnoreCase("psm")) {
		return importPSM(app, fn, options);
	    } else {
		return Result.EMPTY;
	    }
	} catch (CancelledException e) {
	    // CancelledException is rethrown unchanged before the catch-all below can wrap it.
	    throw e;
	} catch (Throwable e) {
	    // An IOException passes through as it is, and an exception whose cause is an IOException
	    // is unwrapped to that cause. Anything else is wrapped in a new IOException.
	    if (e instanceof IOException) throw (IOException)e;
	    else if (e.getCause() instanceof IOException) throw (IOException)e.getCause();
	    else throw new IOException(e);
	}
    }

    private static IImporter.Result importPSM(EvdatorApp app, String fn, final IPropertySet ioptions) throws Throwable {
        System.out.println("importing PSM file: " + fn);
        try {
            PyroLoader loader = getPyroLoader(app);
            IPyroDataStore data = loader.loadEltaBex(EvdatorApp.getApp().getActiveFrame(), fn, getPyroLoadOptions());
            return PyroImporter.importPyroData(app, fn, ioptions, data);
        } catch (CancellationException e) {
            // The loader's java.util.concurrent.CancellationException is mapped to the shared
            // CancelledException instance.
            throw CancelledException.INSTANCE;
        }
    }

    private static IImporter.Result importFDS(EvdatorApp app, String fn, final IPropertySet ioptions) throws Throwable {
        System.out.println("importing FDS file: " + fn);
        try {
            PyroLoader loader = getPyroLoader(app);
            IPyroDataStore data = loader.loadFDS(EvdatorApp.getApp().getActiveFrame(), fn, getPyroLoadOptions());
            return PyroImporter.importPyroData(app, fn, ioptions, data);
        } catch (CancellationException e) {
            throw CancelledException.INSTANCE;
        }
    }

    /**
     * Chooses the loader jar. A system property named "pyroloader" overrides the default path. The
     * default jar is used without checks. An override is used only if its file exists and validate
     * succeeds; otherwise the failure is logged and a loader for the default jar is returned.
     */
    private static PyroLoader getPyroLoader(EvdatorApp app) {
        // see if we are running with a debug EltaBex jar
        String loaderName = System.getProperty(PYRO_LOADER.key.toString(), PYRO_LOADER.defVal);
        String pyroJar = app.getResourceFile(loaderName);
        // PyroLoader.get is called on the chosen path before any check, so validation happens on a
        // loader that already exists.
        PyroLoader loader = PyroLoader.get(pyroJar);

        if (loaderName.equals(PYRO_LOADER.defVal)) {
            return loader;
        } else {
            try {
                // exists and validates
                if (!new File(pyroJar).exists()) {
                    throw new FileNotFoundException(pyroJar);
                }
                loader.validate();
                return loader;
            } catch (Exception e) {
                TeciLogging.log(LOGGER, "Could not load debug EltaBex jar: " + pyroJar, e);
                return PyroLoader.get(app.getResourceFile(PYRO_LOADER.defVal));
            }
        }
    }

    private static PyroLoadOptions getPyroLoadOptions() {
        PyroLoadOptions loadOptions = new PyroLoadOptions();

        EvdatorApp app = EvdatorApp.getApp();
        // The loader receives the application name, the install directory and the active frame.
        loadOptions.setApplicationData(app.getAppName(), app.getInstallDir(), app.getActiveFrame());
        // Holes are cut during loading, and the geometry types are limited to those
        // PyroGeomConverter reports as supported.
        loadOptions.setCutHoles(true);
        loadOptions.setSupportedGeomTypes(PyroGeomConverter.getSupportedPyroGeomTypes());

        return loadOptions;
    }
}
