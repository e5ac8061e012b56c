/*
 * Dialog that pairs the element list with the editor and offers New, Duplicate, Rename and Delete.
 * The constructor builds the editor and the actions, but init must be called before use, because
 * the actions and the name checks go through d_manager, which is null until then. New, Duplicate
 * and Rename call preSave first, change the root and then refresh the list from the manager. Names
 * must be non-blank and unique, compared case-insensitively across every element in the root.
 */
package evdator.feature.sourcesink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import melvotra.gui.guiAction;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.NameGenerator;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.Delete;
import evdator.data.EvdatorData;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesRoot;
import evdator.gui.ManagerDlg;
import evdator.unitsystem.UnitSystem;

public class SourceSinkElementMgrDlg extends ManagerDlg<SourceSinkElement, SourceSinkElementManager> {

	private static final long serialVersionUID = 1L;
	
	private final JFrame d_owner;
	
	private final SourceSinkElementEditor d_editor;
	
	/**
	 * Null until init; while it is null, updateActions disables all four actions.
	 */
	private SourceSinkElementManager d_manager;
	
	private final EvdatorData d_vd;
	
	public SourceSinkElementMgrDlg(JFrame owner, EvdatorData vd, UnitSystem us) {
		
		super(owner, Intl.intl("Edit Source/Sink Elements"), SourceSinkElement.class);
		
		d_owner = owner;
			
		d_editor = new SourceSinkElementEditor(vd, us);
		
		// The array order matters, because updateActions enables the actions by index 0 to 3.
		d_actions = new Action[] {
				
				newAction(Intl.intl("New..."), this::createNew),
				newAction(Intl.intl("Duplicate..."), this::duplicate),
				newAction(Intl.intl("Rename..."), this::renameSelected),
				newAction(Intl.intl("Delete..."), this::deleteSelected),
		};
		
		d_vd = vd;
		
		// Runs before init, so all actions start disabled.
		updateActions();
	}
	
	public void init(EvdatorData data, SourceSinkElementManager manager, SourceSinkElement node) {
		
		super.init(data, manager, d_editor, d_actions);
		
		d_manager = manager;
		
		// With no node given, the first list entry is selected; the editor then loads whatever
		// selection results.
		if ( node == null ) {
			
			getList().select(0);
			
		} else {
			
			getList().select(node);
		}
		
		d_editor.init(getList().getSelectedItem());
	}
	
	private boolean nameExists(String name) {
		
		// Case-insensitive, so "Pump" clashes with "pump".
		return d_manager.getRoot().flatten().stream().anyMatch(elem -> elem.getName().equalsIgnoreCase(name));
	}
	
	/**
	 * Checks if the name is blank, or if any source/sink element has the same name as
	 * 'name', except for 'existing'.
	 * 
	 * @param existing The existing name to allow.
	 * @param name The name to validate.
	 * @return True if the name is valid, false if the name is invalid.
	 */
	private boolean validateName(String existing, String name) {
		
		// Names made only of whitespace are rejected too.
		if ( name.isEmpty() || name.isBlank() ) {
			
			guiDialog.showInvalidEntryMessage(this, Intl.intl("Name must not be blank."));
			return false;
		}
		
		// An unchanged name is accepted without the uniqueness check, which would otherwise find
		// the element itself.
		if ( existing != null && existing.equals(name) ) {
			
			return true;
		}
		
		if ( nameExists(name) ) {

			guiDialog.showInvalidEntryMessage(this, Intl.intl("A source/sink element with that name already exists."));
			return false;
		}
		
		return true;
	}
	
	public void createNew(ActionEvent event) {
		
		preSave();
		
		SourceSinkElementRoot root = d_manager.getRoot();
		NameGenerator ng = root.getNameGenerator();
		
		// The suggested default name comes from the root's name generator.
		guiTextField nameField = new guiTextField(ng.generateValidName(Intl.intl("SourceSinkElement")));
		
		guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
			private static final long serialVersionUID = 1L;
			
			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				// The name is checked only after the panel's own validation passes; existing is
				// null, so any match counts as a clash.
				if (!super.validateData(showWarn, allowModify))
					return false;
				return validateName(null, nameField.getValue());
			}
		};
		
		namePanel.add(new guiLabel(Intl.intl("Name:")), "growx");
		namePanel.add(nameField, "growx, wrap");
		
		guiDialog dlg = new guiDialog(this, Intl.intl("New Source/Sink Element"), guiDialog.OK | guiDialog.CANCEL);
		dlg.setDialogComponent(namePanel);
		if (dlg.doModal() == guiDialog.OK) {
			
			// The new element gets the first species, or null when there are none.
			root.add(new SourceSinkElement(nameField.getValue(), getFirstSpecies()));
			
			getList().updateModelView(d_manager);
		}
	}
	
	private Species getFirstSpecies() {
		
		// The species root is looked up by its component key, and the cast assumes a SpeciesRoot
		// is stored there.
		SpeciesRoot root = (SpeciesRoot) d_vd.getComponentData("Species.data");
		
		Collection<Species> speciesList = root.flatten(Species.class);
		if (speciesList.size() > 0) {
			
			return speciesList.iterator().next();
		}
		
		return null;
	}
	
	public void duplicate(ActionEvent event) {
		
		preSave();
		
		SourceSinkElementRoot root = d_manager.getRoot();
		
		// The action is only enabled when an element is selected, so selected is expected to be
		// non-null.
		SourceSinkElement selected = getList().getSelectedItem();
		
		guiComboBox<SourceSinkElement> basedOnComboBox = new guiComboBox<>(d_manager.getSorted());
		basedOnComboBox.setSelectedItem(selected);
		
		guiTextField nameField = new guiTextField();
		nameField.setText(root.getNameGenerator().generateValidName(selected.getName()));
		
		basedOnComboBox.addItemListener(evt -> {
			// The suggested name follows the "Based On" choice only until the user edits the name
			// field.
			if ( evt.getStateChange() == ItemEvent.SELECTED && !nameField.isModified() ) {
				SourceSinkElement item = (SourceSinkElement) evt.getItem();
				nameField.setText(root.getNameGenerator().generateValidName(item.getName()));
			}
		});
		
		guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
			private static final long serialVersionUID = 1L;
			
			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				if (!super.validateData(showWarn, allowModify))
					return false;
				return validateName(null, nameField.getValue());
			}
		};
		
		namePanel.add(new guiLabel(Intl.intl("Name:")), "growx");
		namePanel.add(nameField, "growx, wrap");
		
		namePanel.add(new guiLabel(Intl.intl("Based On:")), "growx");
		namePanel.add(basedOnComboBox, "growx, wrap");

		guiDialog dlg = new guiDialog(this, Intl.intl("Duplicate Source/Sink Element"), guiDialog.OK | guiDialog.CANCEL);
		dlg.setDialogComponent(namePanel);
		if (dlg.doModal() == guiDialog.OK) {
			
			String name = nameField.getValue();
			
			// Copies the chosen element and then renames it; a new element is built only if the
			// combo has no selection.
			SourceSinkElement element = (basedOnComboBox.getSelectedItem() != null)
					? ((SourceSinkElement) basedOnComboBox.getSelectedItem()).clone()
					: new SourceSinkElement(name, getFirstSpecies());
			
			element.setName(name);
			
			root.add(element);
			
			getList().updateModelView(d_manager);
		}
	}
	
	public void renameSelected(ActionEvent event) {
		
		preSave();
		
		SourceSinkElement node = getList().getSelectedItem();
		
		String name = null;
		// Prompts again until the name is valid; Cancel returns null and leaves the element
		// unchanged.
		do {
			
			name = (String) JOptionPane.showInputDialog(this, Intl.intl("Name:"), Intl.intl("Rename Source/Sink Element"), JOptionPane.QUESTION_MESSAGE, SourceSinkElementData.ICON, null, node.getName());
			if (name == null) {
				
				return;
			}
			
		} while ( !validateName(node.getName(), name) );
		
		
		node.setName(name);
		
		getList().updateModelView(d_manager);
		
		// Reloads the editor so it shows the new name.
		d_editor.init(node);
	}
	
	public void deleteSelected(ActionEvent event) {
		
		SourceSinkElement node = getList().getSelectedItem();
		
		int selectedIndex = getList().getSelectedIx();
		
		// The list is refreshed only after a successful delete.
		Delete.DelStatus status = Delete.uiDelete(EvdatorApp.getApp(), getMerlinData(), Set.of(node), true);
		
		if ( status.equals(Delete.DelStatus.SUCCESS) ) {
			
			// all good, so select the previous source/sink element.
			getList().updateModelView(d_manager);
			// Deleting index 3 selects index 2; deleting index 0 selects index 0, which is now the
			// next element.
			getList().select(Math.max(0, selectedIndex-1));
			SourceSinkElement selectedElement = getList().getSelectedItem();
			d_editor.init(selectedElement);
			// When the list is empty, init receives null and the editor stays disabled.
			if ( selectedElement != null ) {
				
				d_editor.getEditorPanel().setEnabled(true);
			}
		}
	}
	
	@Override
	public void updateActions() {
		
		SourceSinkElement item = getList().getSelectedItem();
		
		// New needs only a manager; the other three actions also need a selection.
		d_actions[0].setEnabled( d_manager != null );
		d_actions[1].setEnabled( d_manager != null && item != null );
		d_actions[2].setEnabled( d_manager != null && item != null );
		d_actions[3].setEnabled( d_manager != null && item != null );
	}
	
	public Action newAction(String name, final ActionListener listener) {
		
		return new guiAction(name, listener);
	}
}
