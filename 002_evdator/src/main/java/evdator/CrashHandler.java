package evdator;

import java.io.File;
import java.util.List;

import melvotra.gui.Application;
import melvotra.gui.ICrashHandler;

import evdator.data.EvdatorData;

/**
 * Provides the information needed when handling uncaught exceptions: where to write the log
 * and what to clean up.
 */
public class CrashHandler implements melvotra.gui.ICrashHandler {
	public static final CrashHandler INSTANCE = new CrashHandler();

	/**
	 * Returns the folder of the open model file, or null when there is no app, no data or no
	 * filename yet.
	 */
	public String getLogFileDir() {
		EvdatorApp app = EvdatorApp.getApp();
		if ( app == null) {
			return null;
		}
		
		EvdatorData md = app.getData();
		if ( md == null) {
			return null;
		}

        String filename = md.filename;
        if ( filename != null )
        	return new File( filename ).getParent();

        return null;
	}

	/**
	 * Returns early when there is no app or data, and then the license manager is not closed here
	 * either.
	 */
	public void cleanup( Application app, List<String> messages) {
        // Record the autosave filename
        if ( EvdatorApp.getApp() == null || EvdatorApp.getApp().getData() == null )
            return;
        // Stops autosave and returns its file path, or null when no autosave file is reported.
        String autosavePath = EvdatorApp.getApp().getData().backup.cancelAutosave();
        if( autosavePath != null )
            messages.add( Intl.intl( "Autosave File" ) + ": " + autosavePath);
        
        // Shutdown the license manager
        EvdatorLM.getInstance().closeLM();
	}
}
