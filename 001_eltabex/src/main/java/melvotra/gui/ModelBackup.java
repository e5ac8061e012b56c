package melvotra.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jscience.physics.units.NonSI;

import melvotra.units.UnitDouble;

/**
 * Keeps copies of the model the user works on:
 * <ul>
 * <li>a backup of a file as it was when opened
 * ({@link #createBackupFile(String)}), "name_backup.ext";</li>
 * <li>an autosave of the modified model, written by the {@link IHandler} a
 * period after the first unsaved modification, "name_autosave.ext".</li>
 * </ul>
 * The copies go to the backup folder: the custom one when chosen, else the
 * "Backups" folder in the application-data folder.
 */
public class ModelBackup {
	private static final Logger LOGGER = Logger.getLogger(ModelBackup.class.getSimpleName());

	public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10, NonSI.MINUTE);
	private static final String BACKUP = "_backup";
	private static final String AUTOSAVE = "_autosave";

	/** Writes the current model to a file. */
	public interface IHandler {
		void save(File file) throws Exception;
	}

	private final String d_appName;
	private final String d_ext;
	private final IHandler d_handler;
	private String d_filename;
	private boolean d_modified;
	private boolean d_autosaveEnabled = true;
	private boolean d_backupEnabled = true;
	private boolean d_useCustomDir;
	private String d_customDir;
	/**
	 * 10 minutes give 600000 ms.
	 */
	private long d_periodMs = (long)(DEF_AUTOSAVE_PERIOD.getValue(NonSI.MINUTE) * 60000);
	private ScheduledExecutorService d_timer;
	private ScheduledFuture<?> d_pending;

	/**
	 * @param appName Names the application-data folder.
	 * @param ext Extension of model files (without the dot).
	 */
	public ModelBackup(String appName, String ext, IHandler handler) {
		d_appName = appName;
		d_ext = ext;
		d_handler = handler;
	}

	/** The model's file (null while it has none). */
	public synchronized void setFilename(String filename) {
		d_filename = filename;
	}

	/** A modification schedules an autosave (when none is pending); no modification cancels it. */
	public synchronized void setModified(boolean modified) {
		d_modified = modified;
		// schedule does nothing while an autosave is pending, so further modifications do not push
		// it back.
		if(modified)
			schedule();
		else
			cancelPending();
	}

	public synchronized void setAutosaveEnabled(boolean enabled) {
		d_autosaveEnabled = enabled;
		if(!enabled)
			cancelPending();
		else if(d_modified)
			schedule();
	}

	public synchronized void setAutosavePeriod(UnitDouble period) {
		// At least one second: 0.005 minutes would give 300 ms and become 1000. Only later
		// schedules use the new period.
		d_periodMs = Math.max(1000, (long)(period.getValue(NonSI.MINUTE) * 60000));
	}

	public synchronized void setBackupEnabled(boolean enabled) {
		d_backupEnabled = enabled;
	}

	public synchronized void setUseCustomBackupDir(boolean use) {
		d_useCustomDir = use;
	}

	public synchronized void setCustomBackupDir(String dir) {
		d_customDir = dir;
	}

	/** The folder backups and autosaves go to. */
	private synchronized File getBackupDir() {
		// A blank or missing custom folder falls back to the default one.
		if(d_useCustomDir && d_customDir != null && !d_customDir.isBlank())
			return new File(d_customDir);
		return new File(Application.getAppDataDir(d_appName), "Backups");
	}

	private File copyFile(String filename, String suffix) {
		// A model without a file is named "untitled".
		String base = (filename == null ? "untitled" : new File(filename).getName());
		final String dotExt = "." + d_ext;
		// The extension is removed whatever its case and then re-added in d_ext's case: "Plan.MDL"
		// with ext "mdl" gives "Plan_backup.mdl".
		if(base.toLowerCase().endsWith(dotExt.toLowerCase()))
			base = base.substring(0, base.length() - dotExt.length());
		return new File(getBackupDir(), base + suffix + dotExt);
	}

	/**
	 * Copy the file being opened to its backup (when backups are enabled).
	 * @return false when the backup could not be written.
	 */
	public boolean createBackupFile(String filename) {
		final File backup;
		// The lock is held only to read the settings; the copy runs outside it so slow I/O does
		// not block the setters.
		synchronized(this) {
			// Opening a backup or autosave file makes no copy of it, and having nothing to write
			// does not count as a failure.
			if(!d_backupEnabled || isReservedPath(filename))
				return true;
			backup = copyFile(filename, BACKUP);
		}
		try {
			// If the folders cannot be made, the copy below throws IOException.
			backup.getParentFile().mkdirs();
			Files.copy(new File(filename).toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch(IOException e) {
			LOGGER.log(Level.WARNING, "Backup not written: " + backup, e);
			return false;
		}
	}

	/** The backup of <tt>filename</tt>, or null when there is none. */
	public File getBackupFile(String filename) {
		final File f = copyFile(filename, BACKUP);
		return (f.exists() ? f : null);
	}

	/** True when <tt>path</tt> is a backup or autosave file (which should be saved under another name). */
	public boolean isReservedPath(String path) {
		if(path == null)
			return false;
		final String name = new File(path).getName().toLowerCase();
		final String dotExt = "." + d_ext.toLowerCase();
		return name.endsWith(BACKUP + dotExt) || name.endsWith(AUTOSAVE + dotExt);
	}

	/**
	 * Stop autosaving (e.g. when the program crashes).
	 * @return The path of the last autosave of the model, or null when there is none.
	 */
	public synchronized String cancelAutosave() {
		cancelPending();
		if(d_timer != null) {
			// The timer is cleared so that a later schedule makes a new one.
			d_timer.shutdownNow();
			d_timer = null;
		}
		// Only an autosave file that exists is reported.
		final File f = copyFile(d_filename, AUTOSAVE);
		return (f.exists() ? f.getAbsolutePath() : null);
	}

	private void schedule() {
		if(!d_autosaveEnabled || (d_pending != null && !d_pending.isDone()))
			return;
		if(d_timer == null) {
			// A daemon thread, so a pending autosave does not keep the JVM running.
			d_timer = Executors.newSingleThreadScheduledExecutor(r -> {
				final Thread t = new Thread(r, "ModelBackup autosave");
				t.setDaemon(true);
				return t;
			});
		}
		// The task runs once; when it is done, the next modification schedules another.
		d_pending = d_timer.schedule(this::autosave, d_periodMs, TimeUnit.MILLISECONDS);
	}

	private void cancelPending() {
		if(d_pending != null) {
			// A save already running is not interrupted.
			d_pending.cancel(false);
			d_pending = null;
		}
	}

	/** Write the model to its autosave file (through a temporary file, so a failed save leaves the last one). */
	void autosave() {
		final File target;
		synchronized(this) {
			// Checked again under the lock, since the model may have been saved or autosave turned
			// off since this was scheduled.
			if(!d_modified || !d_autosaveEnabled)
				return;
			target = copyFile(d_filename, AUTOSAVE);
		}
		// The temporary file is next to the target, so the move stays in one folder.
		final File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
		try {
			target.getParentFile().mkdirs();
			d_handler.save(tmp);
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "Autosave failed: " + target, e);
			// A partly written temporary file is removed; the last autosave is kept.
			tmp.delete();
		}
	}
}
