package evdator;

import java.io.File;

import melvotra.gui.ModelBackup;

import evdator.data.EvdatorData;
import evdator.io.EvdatorIO;

/**
 * The backup handler that writes the current model to the file requested by ModelBackup
 */
public class BackupHandler implements ModelBackup.IHandler {

    public void save(File file) throws Exception {
    	EvdatorData md = EvdatorApp.getAppData();
    	// Holds the model's read lock for the whole write; try-with-resources releases it even if
    	// writing throws.
    	try(EvdatorData.ReadLock lock = md.lockRead()) 
    	{
            EvdatorIO.writeModel(file.getAbsolutePath(), md);
        }
    }

}
