package melvotra.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of folders searched for resource files (libraries, documents,
 * helper programs). Relative folders are taken relative to the application's
 * install folder.
 */
public class ResourcePaths {
	private final Application d_app;
	private final List<String> d_dirs = new ArrayList<>();

	public ResourcePaths(Application app, String[] dirs) {
		d_app = app;
		for(String d: dirs)
			addDir(d);
	}

	public void addDir(String dir) {
		d_dirs.add(dir);
	}

	/** The folders in search order, as absolute paths. */
	public List<File> getDirs() {
		final List<File> dirs = new ArrayList<>();
		for(String d: d_dirs) {
			final File f = new File(d);
			dirs.add(f.isAbsolute() ? f : new File(d_app.getInstallDir(), d));
		}
		return dirs;
	}

	/** The first existing file of the given relative name, or null. */
	public File find(String name) {
		for(File dir: getDirs()) {
			final File f = new File(dir, name);
			if(f.exists())
				return f;
		}
		return null;
	}
}
