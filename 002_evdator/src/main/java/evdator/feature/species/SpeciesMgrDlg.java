/*
 * Runs the species manager dialog: a list of species beside an editor, with New, Duplicate, Rename
 * and Delete actions. Each action changes the SpeciesRoot held by the SpeciesManager and then
 * refreshes the list. The constructor builds the actions, but they stay disabled until init
 * supplies the manager and picks a selection. Every new or changed name passes through
 * validateName.
 */
package evdator.feature.species;

import static evdator.Intl.intl;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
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

import evdator.EvdatorApp;
import evdator.actions.Delete;
import evdator.data.EvdatorData;
import evdator.gui.ManagerDlg;
import evdator.unitsystem.UnitSystem;

public class SpeciesMgrDlg extends ManagerDlg<Species, SpeciesManager>
{
    private static final long serialVersionUID = 1L;
    private final JFrame     d_owner;
    private final SpeciesEditor d_editor;
    private SpeciesManager   d_manager;

    public SpeciesMgrDlg(JFrame owner, UnitSystem us)
    {
        super(owner, intl("Edit Species"), Species.class);

        d_owner = owner;
        d_editor = new SpeciesEditor(us);

        // define actions
        d_actions = new javax.swing.Action[]{
                newAction(intl("New..."), this::createNew),
                newAction(intl("Duplicate..."), this::duplicate),
                newAction(intl("Rename..."), this::renameSelected),
                newAction(intl("Delete..."), this::deleteSelected)
        };
        // This runs before init, so with no manager yet all four actions start disabled.
        updateActions();
    }

    public void init(EvdatorData data, SpeciesManager manager, Species node)
    {
        super.init(data, manager, d_editor, d_actions);

        d_manager = manager;
        // When no node is requested, the first list entry is selected, and the editor is then
        // loaded with whatever the list holds as selected.
        if (node == null)
            getList().select(0);
        else
            getList().select(node);
        d_editor.init((Species)getList().getSelectedItem());
    }

    private boolean nameExists(String name)
    {
        // Matches names case-insensitively across everything the tree flattens to, so Water and
        // WATER count as the same name.
        return d_manager.getRoot().flatten().stream().anyMatch(elem -> elem.getName().equalsIgnoreCase(name));
    }

    private boolean validateName(String existing, String name)
    {
        // Checks run in order: blank, unchanged, then duplicate. Passing the current name as
        // existing lets a rename keep it. A rename that changes only letter case, such as Foo to
        // foo, still matches Foo in nameExists and is rejected.
        if (name.isEmpty() || name.isBlank())
        {
            guiDialog.showInvalidEntryMessage(this, intl("Name must not be blank."));
            return false;
        }
        else if ((existing != null) && existing.equals(name))
        {
            // name is fine, it has not changed.
            return true;
        }
        else if (nameExists(name))
        {
            guiDialog.showInvalidEntryMessage(this, intl("A species with that name already exists."));
            return false;
        }
        return true;
    }

    public void createNew(java.awt.event.ActionEvent event)
    {
        preSave();
        SpeciesRoot root = d_manager.getRoot();

        NameGenerator       ng        = root.getNameGenerator();
        // The default text comes from the same generator that SpeciesRoot.add registers names
        // into.
        guiTextField nameField = new guiTextField(ng.generateValidName(intl("Species")));
        guiPanel     namePanel = new guiPanel(new MigLayout("fill, insets 0"))
        {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean validateData(boolean showWarn, boolean allowModify)
            {
                // The base checks come first, and the name is checked only when they pass. No
                // existing name is passed, because a new species has none.
                if (!super.validateData(showWarn, allowModify))
                    return false;

                return validateName(null, nameField.getValue());
            }
        };
        namePanel.add(new guiLabel(intl("Name:")), "growx");
        namePanel.add(nameField, "growx, wrap");

        guiDialog dlg = new guiDialog(this, intl("New Species"), guiDialog.OK | guiDialog.CANCEL);
        dlg.setDialogComponent(namePanel);
        if (dlg.doModal() == guiDialog.OK)
        {
            root.add(new Species(nameField.getValue()));
            getList().updateModelView(d_manager);
        }
    }

    public void duplicate(java.awt.event.ActionEvent event)
    {
        preSave();
        SpeciesRoot root     = d_manager.getRoot();
        Species     selected = (Species)getList().getSelectedItem();

        guiComboBox<Species> basedOnComboBox = new guiComboBox<>(d_manager.getSorted());
        basedOnComboBox.setSelectedItem(selected);

        guiTextField nameField = new guiTextField();
        nameField.setText(root.getNameGenerator().generateValidName(selected.getName()));

        // generate new "likely unique" name
        basedOnComboBox.addItemListener(evt -> {
            // The suggested name is regenerated only while the user has not typed in the field, so
            // a hand-entered name is not overwritten when the source changes.
            if (evt.getStateChange() == ItemEvent.SELECTED && !nameField.isModified())
            {
                Species item = (Species)evt.getItem();
                nameField.setText(root.getNameGenerator().generateValidName(item.getName()));
            }
        });

        guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0"))
        {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean validateData(boolean showWarn, boolean allowModify)
            {
                if (!super.validateData(showWarn, allowModify))
                    return false;

                // Uses null as existing, because the copy needs a name unlike every current one,
                // including its source's.
                return validateName(null, nameField.getValue());
            }
        };
        namePanel.add(new guiLabel(intl("Name:")), "growx");
        namePanel.add(nameField, "growx, wrap");
        namePanel.add(new guiLabel(intl("Based On:")), "growx");
        namePanel.add(basedOnComboBox, "growx, wrap");

        guiDialog dlg = new guiDialog(this, intl("Duplicate Species"), guiDialog.OK | guiDialog.CANCEL);
        dlg.setDialogComponent(namePanel);
        if (dlg.doModal() == guiDialog.OK)
        {
            String  name    = nameField.getValue();
            // The copy carries the source's settings and gets the new name afterwards. With no
            // source chosen, a plain new Species is made instead.
            Species species = (basedOnComboBox.getSelectedItem() != null)
                              ? ((Species)basedOnComboBox.getSelectedItem()).clone() : new Species(name);
            species.setName(name);
            root.add(species);
            getList().updateModelView(d_manager);
        }
    }

    public void renameSelected(java.awt.event.ActionEvent event)
    {
        preSave();
        Species node = (Species)getList().getSelectedItem();

        // prompt for new name
        String name = null;
        // Keeps prompting until the name passes validation. Cancel returns null and leaves the
        // species unchanged.
        do
        {
            name = (String)JOptionPane.showInputDialog(this, intl("Name:"), intl("Rename Species"),
                                                       JOptionPane.QUESTION_MESSAGE, SpeciesData.ICON, null, node.getName());
            if (name == null)
                return;
        } while (!validateName(node.getName(), name));

        node.setName(name);
        getList().updateModelView(d_manager);
        d_editor.init(node);
    }

    public void deleteSelected(java.awt.event.ActionEvent event)
    {
        Species node          = (Species)getList().getSelectedItem();
        int                     selectedIndex = getList().getSelectedIx();

        // Deletion is handed to the shared delete routine with a one-element set, and the list
        // changes only when that routine reports success.
        Delete.DelStatus status = Delete.uiDelete(EvdatorApp.getApp(), getMerlinData(), Set.of(node), true);

        if (status.equals(Delete.DelStatus.SUCCESS))
        {
            getList().updateModelView(d_manager);
            // Selects the entry just before the deleted one, clamped at zero: deleting index 3
            // selects 2, and deleting index 0 selects the new first entry.
            getList().select(Math.max(0, selectedIndex - 1));
            Species selectedElement = (Species)getList().getSelectedItem();
            d_editor.init(selectedElement);
            // The editor is loaded even when the list is empty, but its panel is re-enabled only
            // when something is still selected.
            if (selectedElement != null)
                d_editor.getEditorPanel().setEnabled(true);
        }
    }

    @Override
    public void updateActions()
    {
        Species item = (Species)getList().getSelectedItem();

        // Indexes follow the order of the array built in the constructor. New needs only a
        // manager, while the other three also need a selected species.
        d_actions[0].setEnabled(d_manager != null);
        d_actions[1].setEnabled((d_manager != null) && (item != null));
        d_actions[2].setEnabled((d_manager != null) && (item != null));
        d_actions[3].setEnabled((d_manager != null) && (item != null));
    }

    public Action newAction(String name, ActionListener listener)
    {
        return new guiAction(name, listener);
    }
}
