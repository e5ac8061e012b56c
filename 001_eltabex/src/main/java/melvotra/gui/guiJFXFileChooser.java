package melvotra.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import melvotra.Intl;

/**
 * File chooser of the system (JavaFX), started from Swing code; where JavaFX
 * cannot run, a Swing chooser is used instead. The chooser opens in the given
 * folder (else the application's working folder) with the given file name.
 */
public class guiJFXFileChooser {
	private final String d_initialName;
	private final File d_initialDir;
	private final String d_title;
	private final List<ExtensionFilter> d_filters = new ArrayList<>();
	private final boolean d_addExtension;

	/**
	 * @param initialFile File name (or path) the chooser starts with, or null.
	 * @param initialDir Folder the chooser starts in, or null.
	 * @param title Title of the chooser, or null for the default one.
	 * @param allSupported Put first a filter that accepts the files of all the filters.
	 * @param allFiles Put last a filter that accepts every file.
	 * @param addExtension When saving, add the extension of the chosen filter to a name without it.
	 */
	public guiJFXFileChooser(String initialFile, String initialDir, String title, boolean allSupported,
		boolean allFiles, boolean addExtension, ExtensionFilter... filters)
	{
		this(initialFile, initialDir, title, allSupported, allFiles, addExtension, Arrays.asList(filters));
	}

	public guiJFXFileChooser(String initialFile, String initialDir, String title, boolean allSupported,
		boolean allFiles, boolean addExtension, Collection<ExtensionFilter> filters)
	{
		File dir = (initialDir != null ? new File(initialDir) : null);
		String name = null;
		if(initialFile != null) {
			final File f = new File(initialFile);
			name = f.getName();
			if(f.getParentFile() != null && f.isAbsolute())
				dir = f.getParentFile();
		}
		if(dir != null && dir.isFile())
			dir = dir.getParentFile();
		if(dir == null && Application.getApp() != null && Application.getApp().getWorkingDir() != null)
			dir = new File(Application.getApp().getWorkingDir());
		d_initialDir = (dir != null && dir.exists() ? guiUtil.getValidInitialFileChooserFolder(dir) : null);
		d_initialName = name;
		d_title = title;
		d_addExtension = addExtension;
		if(allSupported && filters.size() > 1) {
			final Set<String> all = new LinkedHashSet<>();
			filters.forEach(f -> all.addAll(f.getExtensions()));
			d_filters.add(new ExtensionFilter(Intl.intl("All supported files"), new ArrayList<>(all)));
		}
		d_filters.addAll(filters);
		if(allFiles)
			d_filters.add(new ExtensionFilter(Intl.intl("All files"), "*.*"));
	}

	private FileChooser newChooser(String defTitle) {
		final FileChooser ch = new FileChooser();
		ch.setTitle(d_title != null ? d_title : defTitle);
		if(d_initialDir != null)
			ch.setInitialDirectory(d_initialDir);
		if(d_initialName != null)
			ch.setInitialFileName(d_initialName);
		ch.getExtensionFilters().addAll(d_filters);
		return ch;
	}

	/** @return The chosen file, or null when the user cancelled. */
	public File showOpenDialog() {
		if(!JFXDialogs.available())
			return swing(false, false).stream().findFirst().orElse(null);
		return JFXDialogs.run(() -> newChooser(Intl.intl("Open")).showOpenDialog(null));
	}

	/** @return The chosen files, or null when the user cancelled. */
	public List<File> showOpenMultipleDialog() {
		if(!JFXDialogs.available()) {
			final List<File> files = swing(false, true);
			return files.isEmpty() ? null : files;
		}
		return JFXDialogs.run(() -> newChooser(Intl.intl("Open")).showOpenMultipleDialog(null));
	}

	/** @return The file to save to, or null when the user cancelled. */
	public File showSaveDialog() {
		if(!JFXDialogs.available())
			return swing(true, false).stream().findFirst().map(f -> withExtension(f, null)).orElse(null);
		return JFXDialogs.run(() -> {
			final FileChooser ch = newChooser(Intl.intl("Save"));
			final File f = ch.showSaveDialog(null);
			return (f == null ? null : withExtension(f, ch.getSelectedExtensionFilter()));
		});
	}

	/** Add the first extension of <tt>filter</tt> (else of the first filter) when asked to and missing. */
	private File withExtension(File f, ExtensionFilter filter) {
		if(!d_addExtension)
			return f;
		if(filter == null && !d_filters.isEmpty())
			filter = d_filters.get(0);
		if(filter == null)
			return f;
		final String name = f.getName().toLowerCase();
		for(String ext: filter.getExtensions()) {
			final String e = ext.replace("*", "").toLowerCase();
			if(e.isEmpty() || e.equals(".") || name.endsWith(e))
				return f;
		}
		final String ext = filter.getExtensions().get(0).replace("*", "");
		return new File(f.getParentFile(), f.getName() + ext);
	}

	private List<File> swing(boolean save, boolean multiple) {
		final JFileChooser ch = new JFileChooser(d_initialDir);
		if(d_title != null)
			ch.setDialogTitle(d_title);
		if(d_initialName != null)
			ch.setSelectedFile(new File(d_initialDir, d_initialName));
		ch.setMultiSelectionEnabled(multiple);
		ch.setAcceptAllFileFilterUsed(false);
		for(ExtensionFilter f: d_filters)
			ch.addChoosableFileFilter(toSwing(f));
		final int res = (save ? ch.showSaveDialog(guiUtil.getActiveWindow()) : ch.showOpenDialog(guiUtil.getActiveWindow()));
		if(res != JFileChooser.APPROVE_OPTION)
			return List.of();
		return (multiple ? Arrays.asList(ch.getSelectedFiles()) : List.of(ch.getSelectedFile()));
	}

	private static FileFilter toSwing(ExtensionFilter f) {
		return new FileFilter() {
			@Override
			public boolean accept(File file) {
				if(file.isDirectory())
					return true;
				final String name = file.getName().toLowerCase();
				for(String ext: f.getExtensions()) {
					final String e = ext.replace("*", "").toLowerCase();
					if(e.equals(".") || e.isEmpty() || name.endsWith(e))
						return true;
				}
				return false;
			}

			@Override
			public String getDescription() {
				return f.getDescription();
			}
		};
	}
}
