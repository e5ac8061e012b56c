/*
 * Provides the manager dialog for flow elements: a list of the elements in the manager's root, an
 * editor for the selected one, and five actions to create, add from a library, duplicate, rename
 * and delete. The constructor builds the actions and disables them all, because the manager stays
 * unset until init() supplies the data and manager and picks the first selection. Creating,
 * duplicating and renaming all check names through validateName, which rejects blank names and
 * names already used in the root regardless of case. After each change the list is rebuilt from
 * the manager so the view matches the root.
 */
package evdator.feature.flowpaths;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Arrays;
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
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.Delete;
import evdator.actions.Delete.DelStatus;
import evdator.data.EvdatorData;
import evdator.feature.flowpaths.FlowElement.PowerlawModel;
import evdator.gui.LibraryDlg;
import evdator.gui.LibraryDlg.LibraryInfo;
import evdator.gui.ManagerDlg;
import evdator.unitsystem.UnitSystem;

public class FlowElementMgrDlg extends ManagerDlg<FlowElement, FlowElementManager> {
	private static final long serialVersionUID = 1L;
	private final JFrame d_owner; //main frame
	private final FlowElementEditor d_editor;
	/**
	 * Set by init(); updateActions treats null as meaning there is no data yet and disables every
	 * action.
	 */
	private FlowElementManager d_manager;

	public FlowElementMgrDlg(JFrame owner, UnitSystem us) {
		super(owner, Intl.intl("Edit Flow Elements"), FlowElement.class);
		d_owner = owner;
		d_editor = new FlowElementEditor(us);
		// Order matters: updateActions keeps d_actions[0] (New) enabled even with no selection, so
		// New must stay first in this array.
		d_actions = new Action[] {newAction(Intl.intl("New...")		,this::createNew),
				 new FlowElementLibraryAction(),
				 newAction(Intl.intl("Duplicate...")	,this::duplicate),
				 newAction(Intl.intl("Rename...")		,this::renameSelected),
				 newAction(Intl.intl("Delete...")		,this::deleteSelected)};
		// d_manager is still null at this point, so this call disables every action until init()
		// runs and the selection changes.
		updateActions();
	}

	public void init(EvdatorData data, FlowElementManager manager, FlowElement node) {
		super.init(data, manager, d_editor, d_actions);
		d_manager = manager;
		// When no node is given, the first entry in the list is selected.
		if (node == null) {
			getList().select(0);
		} else {
			getList().select(node);
		}
	}

	/**
	 * Compares against every element of the flattened root and ignores case, so "Vent" clashes
	 * with "vent".
	 */
	private boolean nameExists(String name) {
		return d_manager.getRoot().flatten().stream()
		.anyMatch(elem -> elem.getName().equalsIgnoreCase(name));
	}

	//name is the new name that the user wants to use
	//existing is the old name (used when renaming). 
	private boolean validateName(String existing, String name) {
		if (name.isEmpty() || name.isBlank()) {
			guiDialog.showInvalidEntryMessage(this, Intl.intl("Name must not be blank."));
		} else if ((existing != null) && (existing.equals(name))) {
			return true;
		} else if (nameExists(name)) {
			guiDialog.showInvalidEntryMessage(this, Intl.intl("A flow element with that name already exists."));
		} else {
			return true;
		}
		// Reached only after one of the warnings above has been shown.
		return false;
	}
	
	public void createNew(ActionEvent event) {
		preSave();
		FlowElementRoot root = d_manager.getRoot();
		NameGenerator nameGenerator = root.getNameGenerator();

		// The new element's model defaults to that of the selected element, or to ORIFICE_AREA
		// when nothing is selected.
		PowerlawModel initPlmFromSelected = (getList().getSelectedItem() != null)
				? ((FlowElement) getList().getSelectedItem()).get(FlowElement.POWERLAW_MODEL)
						: PowerlawModel.ORIFICE_AREA;

		guiComboBox<PowerlawModel> modelBox = new guiComboBox<>(PowerlawModel.values());
		modelBox.setSelectedItem(initPlmFromSelected);
		guiTextField nameField = new guiTextField();
		// The root's name generator proposes the default name from the base text; the user may
		// type over it.
		nameField.setText(nameGenerator.generateValidName(Intl.intl("FlowElement")));

		// The override adds the name check to the panel's own checks; passing null as the existing
		// name means any clash with a stored element is rejected.
		guiPanel dlgPanel = new guiPanel() {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				if (!super.validateData(showWarn, allowModify)) return false;
				return validateName(null, nameField.getValue());
			}
		};
		dlgPanel.setLayout(new MigLayout("insets 0", "[left, grow][right]"));
		dlgPanel.add(new guiLabel(Intl.intl("Name:")), "");
		dlgPanel.add(nameField, "sg 1, wrap");
		dlgPanel.add(new guiLabel(Intl.intl("Model:")), "");
		dlgPanel.add(modelBox, "sg 1, wrap");

		guiDialog dlg = new guiDialog(this, Intl.intl("New Flow Element"), guiDialog.OK | guiDialog.CANCEL);
		dlg.setDialogComponent(dlgPanel);
		
		// Only an OK result creates and adds the element; Cancel leaves the root untouched.
		if (dlg.doModal() == guiDialog.OK) {
			String name = nameField.getValue();
			FlowElement element = new FlowElement(name, null, theUtil.newRandomColor(), (PowerlawModel) modelBox.getSelectedItem());
			root.add(element);
			// The list is rebuilt from the manager so the added element appears.
			getList().updateModelView(d_manager);
		}
	}

	public void duplicate(ActionEvent event) {
		preSave();
		FlowElementRoot root = d_manager.getRoot();
		// Needs a selection: updateActions enables Duplicate only when an item is selected, and
		// selected.getName() below depends on it.
		FlowElement selected = (FlowElement) getList().getSelectedItem();
		guiComboBox<FlowElement> basedOnComboBox = new guiComboBox<>(d_manager.getSorted());
		basedOnComboBox.setSelectedItem(selected);

		//default name is based on selected element
		guiTextField nameField = new guiTextField();
		nameField.setText(root.getNameGenerator().generateValidName(selected.getName()));

		//changing base element changes the default name until name gets manually changed
		basedOnComboBox.addItemListener(evt -> {
			// isModified stops the listener from overwriting a name the user has typed, and only
			// SELECTED events are handled, so the paired DESELECTED event does nothing.
			if ((evt.getStateChange() == ItemEvent.SELECTED) && (!nameField.isModified())) {
				FlowElement item = (FlowElement) evt.getItem();
				nameField.setText(root.getNameGenerator().generateValidName(item.getName()));
			}
		});

		guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				if (!super.validateData(showWarn, allowModify)) return false;
				return validateName(null, nameField.getValue());
			}
		};
		namePanel.add(new guiLabel(Intl.intl("Name:")), "growx");
		namePanel.add(nameField, "growx, wrap");
		namePanel.add(new guiLabel(Intl.intl("Based On:")), "growx");
		namePanel.add(basedOnComboBox, "growx, wrap");

		guiDialog dlg = new guiDialog(this, Intl.intl("Duplicate Flow Element"), guiDialog.OK | guiDialog.CANCEL);
		dlg.setDialogComponent(namePanel);
		if (dlg.doModal() == guiDialog.OK) {
			String name = nameField.getValue();
			// The copy is a clone of the chosen base element; a fresh element is made only when
			// the combo has no selection.
			FlowElement element = (basedOnComboBox.getSelectedItem() != null)
					? ((FlowElement) basedOnComboBox.getSelectedItem()).clone()
							: new FlowElement(name);
			// The clone carries the base's name and description, so the name is replaced and the
			// description is cleared.
			element.setName(name);
			element.set(FlowElement.DESC, "");
			root.add(element);
			getList().updateModelView(d_manager);
		}
	}

	public void renameSelected(ActionEvent event) {
		preSave();
		FlowElement node = (FlowElement) getList().getSelectedItem();
		String name = null;
		// Prompts again until validateName accepts the entry; Cancel returns null and leaves the
		// element unchanged.
		do {
			name = (String) JOptionPane.showInputDialog(this
					, Intl.intl("Name:")
					, Intl.intl("Rename Flow Model")
					, JOptionPane.QUESTION_MESSAGE
					, FlowElementData.icon_contrast2_md
					, null
					, node.getName());
			if (name == null) return;
		} while (!validateName(node.getName(), name));
		node.setName(name);
		getList().updateModelView(d_manager);
		// The editor is set up again so it shows the renamed element.
		d_editor.init(node);
	}

	public void deleteSelected(ActionEvent event) {
		FlowElement node = (FlowElement) getList().getSelectedItem();
		// The index is saved before deletion so a neighbouring entry can be selected afterwards.
		int selectedIndex = getList().getSelectedIx();
		DelStatus status = Delete.uiDelete(EvdatorApp.getApp()
				, getMerlinData()
				, Set.of(node)
				, true);
		if (status.equals(DelStatus.SUCCESS)) {
			getList().updateModelView(d_manager);
			// Selects the previous entry, clamped at 0: deleting index 3 selects 2, and deleting
			// index 0 selects the new first entry.
			getList().select(Math.max(0, selectedIndex - 1));
			FlowElement selectedElement = (FlowElement) getList().getSelectedItem();
			d_editor.init(selectedElement);
			// The editor panel is enabled again only when an element is left to edit.
			if (selectedElement != null) {
				d_editor.getEditorPanel().setEnabled(true);
			}
		}
	}

	@Override
	public void updateActions() {
		if (d_manager == null) {
			Arrays.stream(d_actions).forEach(action -> action.setEnabled(false));
		} else {
			FlowElement item = (FlowElement)getList().getSelectedItem();
			boolean isPresent = item != null;
			for (Action action : d_actions) {
				// New and Add From Library work without a selection; Duplicate, Rename and Delete
				// need one.
				action.setEnabled(isPresent || action == d_actions[0] || action instanceof FlowElementLibraryAction); // enable/disable listed actions in dlg
			}
		}
	}
	
	public Action newAction(String name, ActionListener listener) {
		return new guiAction(name, listener);
	}
	
	/**
	 * Opens the library dialog for flow elements, working on the root stored under
	 * FlowElementData.GUID.
	 */
	private class FlowElementLibraryAction extends guiAction {
		private static final long serialVersionUID = -5364133990644521647L;
		public FlowElementLibraryAction() {
			super(Intl.intl("Add From Library") + "...");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Unlike the other actions, this one stops when preSave reports failure.
			if (!preSave()) { return; }
			// The callbacks refresh the list, fetch the flow element root from the data and
			// flatten it into elements; LibraryInfo supplies the label and the library location.
			LibraryDlg dlg = new LibraryDlg<>(d_owner, getMerlinData()
					, () -> getList().updateModelView(d_manager)
					, data -> (FlowElementRoot)data.getComponentData(FlowElementData.GUID)
					, root -> root.flatten(FlowElement.class)
					, new LibraryInfo(Intl.intl("Flow Element"), "lib/flowelement", "flowelement"));
			dlg.doModal();
			// The list is refreshed again after the dialog closes.
			getList().updateModelView(d_manager);
		}
	}
	
}
