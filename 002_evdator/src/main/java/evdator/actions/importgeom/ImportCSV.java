/*
 * Meets the importer contract with empty answers: no filters, no wizard card, and Result.EMPTY
 * from read, whatever the file.
 */
package evdator.actions.importgeom;

import javafx.stage.FileChooser;

import melvotra.gui.wizard.AWizardCard;
import melvotra.util.IPropertySet;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * Placeholder importer for CSV files; it offers no file filters or options and imports nothing.
 */
public class ImportCSV implements IImporter {

    @Override
    public FileChooser.ExtensionFilter[] getFileFilters() {
	// An empty array adds no extension entries to the file chooser.
	return new FileChooser.ExtensionFilter[] {  };
    }

    @Override
    public void initDefaultOptions(EvdatorData md, String ext, IPropertySet options) {
    }

    @Override
    public AWizardCard<IPropertySet> getCard(IPropertySet options) {
	// A null card, as in ImportPSM, where it means there are no options to set.
	return null;
    }

    @Override
    public void cleanup(IPropertySet options) {
    }

    
    @Override
    public Result read(EvdatorApp app, String fn, IPropertySet options) {
        return Result.EMPTY;
    }
    
}
