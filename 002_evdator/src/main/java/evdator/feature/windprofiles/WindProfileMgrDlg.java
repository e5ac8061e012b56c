/*
 * Dialog for managing wind profiles: create, add from library, rename and delete, with an editor
 * for the selected profile. The four actions are enabled only after init supplies a manager;
 * rename and delete also need a selection. Names are kept non-blank and unique ignoring case, and
 * every change refreshes the list from the manager.
 */
package evdator.feature.windprofiles;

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

public class WindProfileMgrDlg extends ManagerDlg<WindProfile, WindProfileManager> {
    private static final long serialVersionUID = 1L;

    private final JFrame d_owner;
    private final WindProfileEditor d_editor;
    private WindProfileManager d_manager;

    public WindProfileMgrDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Wind Profiles"), WindProfile.class);
        d_owner = owner;
        d_editor = new WindProfileEditor();
        // updateActions addresses these by position (0 new, 1 library, 2 rename, 3 delete), so the
        // order must not change.
        d_actions = new Action[] {
                newAction(Intl.intl("New..."), this::createNew),
                new WindLibraryAction(),
                newAction(Intl.intl("Rename..."), this::renameSelected),
                newAction(Intl.intl("Delete..."), this::deleteSelected),
        };
        // d_manager is still null here, so this call disables all four actions until init runs.
        updateActions();
    }

    public void init(EvdatorData data, WindProfileManager manager, WindProfile node) {
        super.init(data, manager, d_editor, d_actions);
        // The manager must be stored before updateActions, which enables actions only when
        // d_manager is set.
        d_manager = manager;
        updateActions();
        getList().select(node);
        // Loads the selected node into the editor, with a callback that does nothing.
        ManagerDlg.defaultInit(d_editor, node, prof->{});
    }
    
    /**
     * Compares the lowercased name, using Locale.ROOT, against every profile in the manager, so
     * "Roof" and "roof" count as the same name.
     */
    private boolean nameExists(String name) {
        return d_manager.getSorted().stream().filter(n->n.getName().toLowerCase(Locale.ROOT)
                                                            .equals(name.toLowerCase(Locale.ROOT))).findFirst().orElse(null) != null;
    }
    
    public void createNew(ActionEvent event) 
    {
        preSave();
        WindProfileRoot root = d_manager.getRoot();
        
        // The field starts with the root's suggested name.
        guiTextField nameField = new guiTextField(root.getSuggestedName());
        guiPanel namePanel = new guiPanel(new MigLayout("fill, insets 0")) {
            private static final long serialVersionUID = 1L;
            
            @Override
            public boolean validateData(boolean showWarn, boolean allowModify)
            {
                if(false == super.validateData(showWarn, allowModify))
                    return false;
                // The name check is added after the panel's own validation. Passing null as the
                // existing name means the new name is compared against every existing profile.
                return validateName(null, nameField.getValue(), false);
            }
        };
        namePanel.add(new guiLabel(Intl.intl("Name:")), "growx");
        namePanel.add(nameField, "growx, wrap");
        guiDialog dlg = new guiDialog(this, Intl.intl("New Wind Profile"), guiDialog.OK | guiDialog.CANCEL);
        dlg.setDialogComponent(namePanel);
        if(guiDialog.OK == dlg.doModal()) {
            // The profile is added to the root only when the dialog returns OK; cancelling adds
            // nothing.
            root.add(new WindProfile(nameField.getValue()));
            getList().updateModelView(d_manager);
        }
    }
    
    public void renameSelected(ActionEvent event) 
    {
        WindProfile node = (WindProfile)getList().getSelectedItem();
        String name = null;
        // Re-prompts until validateName accepts the entry. Cancel returns null and leaves the
        // profile unchanged.
        do {
            name = (String)JOptionPane.showInputDialog(this, 
                Intl.intl("Name:"), 
                Intl.intl("Rename Wind Profile"),
                JOptionPane.QUESTION_MESSAGE,
                WindProfileFeature.s_icon_windProfile,
                null,
                node.getName());
            if(null == name) 
                return;
        } while(!validateName(node.getName(), name, false));
        node.setName(name);
        getList().updateModelView(d_manager);
        // Reinitializes the editor so it shows the new name.
        d_editor.init(node);
    }
    
    private boolean validateName(String existing, String name, boolean allowEmpty) {
        if(false == allowEmpty) {
            // isBlank is also true for an empty string, so this rejects both empty and
            // whitespace-only names. All calls shown pass allowEmpty as false.
            if(name.isEmpty() || name.isBlank()) {
                guiDialog.showInvalidEntryMessage(this, Intl.intl("Name must not be blank."));
                return false;
            }
        }
        // Keeping the current name exactly as it is skips the duplicate check, which would
        // otherwise find the profile itself.
        if(null != existing  && (existing.equals(name))) {
            return true;
        }
        if(nameExists(name)) {
            JOptionPane.showMessageDialog(this, 
                    Intl.intl("A wind profile with that name already exists.\nPlease enter a unique name."),
                    Intl.intl("Name Already Exists"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    
    public void deleteSelected(ActionEvent event) 
    {
        WindProfile node = (WindProfile)getList().getSelectedItem();
        // The index is captured before deletion so the list can select the item just above the
        // removed one afterwards.
        int selectedIndex = getList().getSelectedIx();
        Delete.DelStatus status = Delete.uiDelete(EvdatorApp.getApp(), getMerlinData(), Set.of(node), true);
        if(status.equals(Delete.DelStatus.SUCCESS))
        {
            getList().updateModelView(d_manager);
            // Selecting index−1, or 0 for the first item, keeps a nearby selection. init then
            // rebuilds the editor and actions for that item.
            getList().select(Math.max(0, selectedIndex-1));
            init(getMerlinData(), d_manager, (WindProfile)getList().getSelectedItem());
        }
    }
    
    @Override
    public void updateActions() {
        d_actions[0].setEnabled(null != d_manager);
        d_actions[1].setEnabled(null != d_manager);
        
        WindProfile item = (WindProfile)getList().getSelectedItem();
        d_actions[2].setEnabled(null != d_manager && null != item);
        d_actions[3].setEnabled(null != d_manager && null != item);
    }
    
    public Action newAction(String name, ActionListener listener)
    {
        return new guiAction(name, listener);
    }
    
    private class WindLibraryAction extends guiAction {
        private static final long serialVersionUID = -5364133990644521647L;

        public WindLibraryAction()
        {
            super(Intl.intl("Add From Library") + "...");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The library dialog is opened only if preSave succeeds.
            if(!preSave())
                return;
            
            // The library dialog gets a refresh callback, a way to reach the wind profile root
            // through the "WindProfile.data" component, a flattener that picks out the WindProfile
            // objects, and the library location and file extension.
            LibraryDlg<WindProfile> dlg = new LibraryDlg<>(
                    d_owner, getMerlinData(),
                    ()->getList().updateModelView(d_manager),
                    data->(WindProfileRoot)data.getComponentData("WindProfile.data"),
                    root->root.flatten(WindProfile.class),
                    new LibraryDlg.LibraryInfo(Intl.intl("Wind Profile"), "lib/windprofile", "windprofile"));
            dlg.doModal();
            // Refreshes the list again after the modal dialog closes.
            getList().updateModelView(d_manager);
        }
        
    }
    
}
