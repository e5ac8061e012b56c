/*
 * Opens a model file into the live EvdatorData. run asks to save pending changes, shows a chooser
 * filtered to .vnts files, remembers the chosen directory and passes the path to open. open reads
 * the file into a separate data object through openModel, then copies it into the existing model
 * under its write lock and posts either a recent-files entry or a backup-restored event. openModel
 * drives EvdatorIO with a skippable progress monitor, makes a backup after a successful read,
 * shows any warnings and, on an IOException, offers to open the backup instead.
 */
package evdator.actions;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import javafx.stage.FileChooser;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.ModelBackup;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiJFXFileChooser;
import melvotra.gui.guiProgressMonitor;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.TaskProgress;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.RecentFilesEntry;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

public class Open extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Open16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Open(),
			Intl.intl("&Open...,O,Open File,Open a model file"),
			ICON);

	public Open() {}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try {
			app.beginWaitCursor();
			
			// Returning here when the save prompt is cancelled still runs the finally block, so
			// the wait cursor is ended on every path.
			if (!app.promptSaveIfModified() ) return;

			// Get file name
			guiJFXFileChooser chooser =
					new guiJFXFileChooser(null, /* parent=*/
							// Initial directory
							MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
							null, /* name=*/
							false, /* directory=*/
							false, /* allFiles=*/
							false, /* allGCMTypes=*/						
							new FileChooser.ExtensionFilter(
									String.format(Intl.intl("%s File"), "Evdator"),
									"*.vnts"));
			File f = chooser.showOpenDialog();
			// A null file means the dialog was dismissed; nothing is loaded and the directory
			// preference is left as it was.
			if( f == null ) return;
			// Stores the parent directory, not the file, so the next chooser opens beside the last
			// model.
			MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

			open(app, md, f.getAbsolutePath());
		} finally {
			app.endWaitCursor();
		}
		
	}

	/**
	 * Returns false and leaves md untouched when openModel yields null (cancelled, failed or
	 * backup declined); returns true once md holds the loaded model.
	 */
	public static boolean open(EvdatorApp app, EvdatorData md, String fn) {
		app.setWorkingDir(fn);
		app.beginWaitCursor();
		try {
			EvdatorIO io = new EvdatorIO();
			
			EvdatorData mdLoad = openModel(app, io, md.backup, fn);
			if( mdLoad == null ) return false;
			// A path under the backup's reserved location counts as a restored backup, which
			// forces the save prompt; the |= keeps any modified flag the loader already set.
			boolean isBackup = md.backup.isReservedPath(mdLoad.filename);
			Save.setForceSavePrompt(isBackup);
			mdLoad.modified |= isBackup;
			// The undo chain is broken before loadFrom, so no undo step crosses the swapped-in
			// model; both run under the write lock.
			try ( EvdatorData.WriteLock writeLock = md.lockWrite()) {
				Undo.insertEntry_breakChain(md);
				md.loadFrom(mdLoad);
				md.filename = mdLoad.filename;

				if( !isBackup ) {
					md.getEvents().added(new RecentFilesEntry(md.filename));					
				} else {
					md.getEvents().changed(
							md,
							EvdatorData.MODEL_BACKUP_RESTORED);									
				}

				System.gc();
			}
			printImportedGeomFaceCount(md);

			return true;
		} finally {
			app.endWaitCursor();				
		}
	}
	
	private static void printImportedGeomFaceCount(EvdatorData md) {
		// A one-element array lets the anonymous callback add to the count, since captured locals
		// must be effectively final.
		int[] n = new int[] {0};
		AABox bounds = md.geomLocation.getLocator().getBounds();
		
		Box3d finder = new Box3d(bounds);
		md.geomLocation.getLocator().find((ITest) finder, new IResult<IDisplayableGeomSrc>() {
			@Override
			public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
				// 1 selects face primitives
				n[0] += obj.getDisplayGeom(null).node.getNumPrims(1);
			}
		}, 0);
		System.out.printf("Imported geometry contains %s FACE primitives.%n", n[0]);
	}
	
	/**
	 * Returns the loaded data with its filename set, or null. After an IOException and a Yes
	 * answer it recurses on the backup path, so a failure there can prompt again for that path's
	 * own backup.
	 */
	private static EvdatorData openModel(EvdatorApp app, EvdatorIO io, ModelBackup backup, String filename) {
		Component parent = app.getActiveFrame();
		try {
			// Each skippable loading step runs under a modal monitor; the 2000 ms popup delay
			// keeps short steps from flashing a dialog. A task failure is rethrown unchecked with
			// its original cause, which no catch clause below handles.
			BiConsumer<TaskProgress, guiProgressMonitor.PMRunnable> execSkippableTask = (progress,task) -> {
				guiProgressMonitor monitor = new guiProgressMonitor(EvdatorApp.getApp().getMainFrame(), 
						Intl.intl("Opening model..."), true, progress);
				monitor.setCancelText(Intl.intl("Skip"));
				monitor.setPopupDelay(2000);
				try {
					monitor.exec(task);
				} catch (ExecutionException e1) {
					throw new RuntimeException(e1.getCause());
				}			
			};
			
			EvdatorOIS.DecisionMaker decisions = new EvdatorOIS.DecisionMaker();
			
			EvdatorIO.OpenResult result = io.openModel(parent, filename,
					execSkippableTask,
					decisions,
					app.getComponents(IInputStreamFeatureHandler.class));

			// The backup is made only after a successful read; failing to create it gives a
			// warning, and the load still goes on.
			if( !backup.createBackupFile(filename) ){
				JOptionPane.showMessageDialog(
						parent, 
						Intl.intl("Failed to create backup on open."),
						Intl.intl("Error Creating Backup"),
						JOptionPane.WARNING_MESSAGE
				);				
			}
			
			if( result.warnings != null && !result.warnings.isEmpty() ) {
				WarningDlg<?> dlg = WarningDlg.create(parent, Intl.intl("File Open Warnings"), "",result.warnings);
				dlg.doModal();
			}

			result.data.filename = filename;
			return result.data;
		} catch (melvotra.util.CancelledException e) {
			// do nothing
		} catch (EvdatorIO.BadVersionException e) {
			// A version mismatch is reported without offering the backup, unlike a general
			// IOException.
			String msg = String.format(Intl.intl("Could not open file: %s"), filename);
			guiUtil.showError(
					parent,
					Intl.intl("File Error"),
					msg,
					e);
		} catch (IOException e) {
			String msg = String.format(Intl.intl("Could not open file: %s"), filename);
			// A null backup file means none exists for this path, so only the error is shown.
			File bakFile = backup.getBackupFile(filename);
			if( bakFile == null ) {
				guiUtil.showError(
						parent,
						Intl.intl("File Error"),
						msg,
						e);				
			} else {
				msg = guiUtil.formatError(msg, e);
				msg += "\n";
				msg +=
					String.format(Intl.intl("Would you like to open the backup file, %s?"), bakFile.getAbsolutePath()); 
				int option =
				JOptionPane.showConfirmDialog(
						parent,
						msg,
						Intl.intl("Open Backup File?"),
						JOptionPane.YES_NO_OPTION);
				if( option == JOptionPane.YES_OPTION ) {
					return openModel(app, io, backup, bakFile.getAbsolutePath());
				}
			}
		} finally {
			System.gc();
		}
		return null;
	}
}
