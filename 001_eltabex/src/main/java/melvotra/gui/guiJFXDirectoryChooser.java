package melvotra.gui;

import java.io.File;

import javax.swing.JFileChooser;

import javafx.stage.DirectoryChooser;

import melvotra.Intl;

/** Folder chooser of the system (JavaFX), started from Swing code; a Swing chooser where JavaFX cannot run. */
public class guiJFXDirectoryChooser {
	private final File d_initialDir;
	private final String d_title;

	/**
	 * @param initialDir Folder the chooser starts in, or null.
	 * @param title Title of the chooser, or null for the default one.
	 */
	public guiJFXDirectoryChooser(String initialDir, String title) {
		d_initialDir = (initialDir != null && new File(initialDir).exists()
			? guiUtil.getValidInitialFileChooserFolder(new File(initialDir)) : null);
		d_title = (title != null ? title : Intl.intl("Choose Folder"));
	}

	/** @return The chosen folder, or null when the user cancelled. */
	public File showDirDialog() {
		if(!JFXDialogs.available()) {
			final JFileChooser ch = new JFileChooser(d_initialDir);
			ch.setDialogTitle(d_title);
			ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			return (ch.showOpenDialog(guiUtil.getActiveWindow()) == JFileChooser.APPROVE_OPTION
				? ch.getSelectedFile() : null);
		}
		return JFXDialogs.run(() -> {
			final DirectoryChooser ch = new DirectoryChooser();
			ch.setTitle(d_title);
			if(d_initialDir != null && d_initialDir.isDirectory())
				ch.setInitialDirectory(d_initialDir);
			return ch.showDialog(null);
		});
	}
}
