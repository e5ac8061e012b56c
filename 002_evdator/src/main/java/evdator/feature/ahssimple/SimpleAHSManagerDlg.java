/*
 * Runs the editing dialog for air handling systems: a list of systems with an editor beside it,
 * plus four actions for creating, adding from a library, renaming and deleting. The constructor
 * builds the actions while the manager field is still null, so every action starts disabled and
 * init must run before the dialog is usable. Creating and renaming both pass the typed name
 * through validateName, which rejects blank names and names already used by another system,
 * ignoring case. After each change the list is rebuilt from the manager so the view matches the
 * root's contents.
 */
package evdator.feature.ahssimple;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.Delete;
import evdator.data.EvdatorData;
import evdator.gui.LibraryDlg;
import evdator.gui.ManagerDlg;

public class SimpleAHSManagerDlg extends ManagerDlg<SimpleAHS, SimpleAHSManager> {

	private static final long serialVersionUID = 1L;
	
	private final JFrame d_owner;
	private final SimpleAHSEditor d_editor;
	
	/**
	 * Set only by init; while it is null, updateActions disables all four actions.
	 */
	private SimpleAHSManager d_manager;
	
	protected SimpleAHSManagerDlg(JFrame owner) {
		super(owner, Intl.intl("Edit Air Handling Systems"), SimpleAHS.class);
		d_owner = owner;
		d_editor = new SimpleAHSEditor();
		
		// The order of this array matters: updateActions enables entries by index, 0 new, 1
		// library, 2 rename, 3 delete.
		d_actions = new Action[] { 
				newAction(Intl.intl("New...")       , this::createNew),
				new SimpleAHSLibraryAction(),
				newAction(Intl.intl("Rename...")    , this::renameSelected),
				newAction(Intl.intl("Delete...")    , this::deleteSelected),
		};
		
		updateActions();
	}

	@SuppressWarnings("unchecked")
	public void init(EvdatorData data, SimpleAHSManager manager, SimpleAHS node) {
		super.init(data, manager, d_editor, d_actions);
		
		d_manager = manager;
		
		// Runs again now that the manager is set, so new and library become enabled.
		updateActions();
		
		getList().select(node);
		defaultInit(d_editor, node, (e) -> {});
	}
	
	/**
	 * Compares in lower case with the root locale, so 'Unit A' and 'unit a' count as the same
	 * name; it checks every system that getSorted returns.
	 */
	private boolean nameExists(String name) {
		return d_manager.getSorted().stream()
				.filter(n -> n.getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT)))
				.findFirst().orElse(null) != null;
	}
	
	public void createNew(ActionEvent event) {
		preSave();
		
		SimpleAHSRoot root = d_manager.getRoot();
		
		guiTextField nameField = new guiTextField(root.getSuggestedName());
		
		// Panel validation runs the base checks first, then the name check; a null existing name
		// means a match with any current system is a clash.
		guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
			private static final long serialVersionUID = 1L;
			@Override public boolean validateData(boolean showWarn, boolean allowModify) {
				if(!super.validateData(showWarn, allowModify))
					return false;
				
				return validateName(null, nameField.getValue(), false);
			}
		};
		
		namePanel.add(new guiLabel(Intl.intl("Name:")), "growx");
		namePanel.add(nameField, "growx, wrap");
		
		guiDialog dlg = new guiDialog(this, Intl.intl("New Air Handling System"), guiDialog.OK | guiDialog.CANCEL);
		dlg.setDialogComponent(namePanel);
		
        if (dlg.doModal() == guiDialog.OK) {
        	// Adds to the root itself rather than to a group; the root's add also registers the
        	// name with the generator that supplied the suggestion.
        	root.add(new SimpleAHS(nameField.getValue()));
        	getList().updateModelView(d_manager);
        }
	}
	
	public void renameSelected(ActionEvent event) {
		
		SimpleAHS node = getList().getSelectedItem();
		String name = null;
		
		// A cancel (null) returns at once; otherwise the prompt repeats until validateName accepts
		// the entry. Keeping the current name passes, because validateName returns true when it
		// equals the existing name.
		do {
			name = (String)JOptionPane.showInputDialog(
				this, 
				Intl.intl("Name:"),
		        Intl.intl("Rename Air Handling System"),
		        JOptionPane.QUESTION_MESSAGE,
		        SimpleAHSFeature.ICON,
		        null,
		        node.getName()
		    );
			
			if(name == null)
				return;
		} while(!validateName(node.getName(), name,false));
		// sits in a loop until a valid name is entered
		// or the user cancels out
	
		node.setName(name);
		getList().updateModelView(d_manager);
		d_editor.init(node);
	}
	
	/**
	 * Checks in order: blank (unless allowEmpty), unchanged from the existing name, then
	 * duplicate. Each failure shows its own message and returns false. name must be non-null,
	 * since isEmpty is called on it.
	 */
	private boolean validateName(String existing, String name, boolean allowEmpty) {
		if(!allowEmpty && (name.isEmpty() || name.isBlank())) {
			guiDialog.showInvalidEntryMessage(this, Intl.intl("Name must not be blank."));
			return false;
		}
		
		if(existing != null && existing.equals(name))
			return true;
		
		if(nameExists(name)) {
			JOptionPane.showMessageDialog(this, 
					Intl.intl("An air handling system with that name already exists.\nPlease enter a unique name."), 
					Intl.intl("Name Already Exists"),
					JOptionPane.ERROR_MESSAGE);
			
			return false;
		}
		
		return true;
	} 
	
	public void deleteSelected(ActionEvent event) {
		SimpleAHS node = getList().getSelectedItem();
		
		// Read before deleting so the neighbour above can be selected afterwards: deleting index 3
		// selects index 2, and deleting index 0 stays at 0.
		int selectedIndex = getList().getSelectedIx();
		
		// Passes a one-element set; the list and editor are refreshed only when the status is
		// SUCCESS.
		Delete.DelStatus status = Delete.uiDelete(EvdatorApp.getApp(), getMerlinData(),  Set.of(node), true);

		if (status.equals(Delete.DelStatus.SUCCESS)) {
			getList().updateModelView(d_manager);
			getList().select(Math.max(0, selectedIndex - 1));
			
			// Re-initialises with whatever is now selected, so the editor no longer shows the
			// deleted system.
			init(getMerlinData(), d_manager, getList().getSelectedItem());
		}
	}
	
	@Override
	public void updateActions() {
		d_actions[0].setEnabled(d_manager != null);        // new
		d_actions[1].setEnabled(d_manager != null);        // lib
		SimpleAHS item = getList().getSelectedItem();
		d_actions[2].setEnabled(d_manager != null && item != null); // rename
		d_actions[3].setEnabled(d_manager != null && item != null); // delete
	}
	
	public Action newAction(String name, ActionListener listener) {
		return new guiAction(name, listener);
	}
	
	/**
	 * Opens a library dialog over the owner frame. It reads systems from a data set's
	 * 'SimpleAHS.data' root, flattens groups into a plain list and stores entries under LIB_KEY.
	 */
	private class SimpleAHSLibraryAction extends guiAction {
		private static final long serialVersionUID = 3517513462348185732L;
		
		public SimpleAHSLibraryAction() {
			super(Intl.intl("Add From Library") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			 // Returns without opening the library when preSave reports failure.
			 if(!preSave())
				return;
			 
			 LibraryDlg<SimpleAHS> dlg = new LibraryDlg<SimpleAHS>(
					 d_owner, getMerlinData(), 
					 () -> getList().updateModelView(d_manager), 
					 (vd) -> (SimpleAHSRoot)vd.getComponentData("SimpleAHS.data"),
					 (o) -> o.flatten(SimpleAHS.class), 
					 new LibraryDlg.LibraryInfo(
							 Intl.intl("Air Handling System"), 
							 LIB_KEY, "simpleahs"));
			 
			 dlg.doModal();
			 // Refreshes the list again after the dialog closes, in addition to the refresh
			 // callback passed to the library dialog.
			 getList().updateModelView(d_manager);
		}
	}
	private static final String LIB_KEY = "lib/simpleahs";
}
