/*
 * Lets the user pick a parent group node from a tree-shaped combo box and enter a name for a new
 * group under it. The combo lists the given roots, themselves included, filtered by the given
 * predicate. The starting node is the passed initial one, or else the first selected node of the
 * given type. Choosing a parent replaces the name field with that node's suggested new group name,
 * and validateData refuses an empty name.
 */
package evdator.gui;

import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.JFrame;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.EvdatorData;

public class NewGroupDlg<T extends Composite> extends guiDialog {
	private static final long serialVersionUID = 8366577330919384316L;

	public NewGroupDlg(JFrame owner, EvdatorData md, 
			final Collection<? extends T> roots, T initial,
			Class<T> type, final Predicate<? super T> filter, String defGroupName) 
	{
		super(owner, Intl.intl("Create Group Node"), guiDialog.OK | guiDialog.CANCEL);
		d_mediator = md;
		d_newGroupFld = new guiTextField(defGroupName);
		
		// Default to the first selected node
		if(initial == null) {
			// Falls back to the first selected node of the requested type, children of selected
			// nodes included.
			Collection<? extends T> selected = md.selection.getSelectedWithChildren(type);
			if(!selected.isEmpty()) {
				initial = selected.iterator().next();
			}
		}
		
		// The root finder returns the fixed roots and filter from the constructor arguments and
		// ignores the data passed to it; includeRoot true puts the roots themselves in the list.
		NodeComboModel<T> model = new NodeComboModel<>(
				d_mediator, type, new NodeComboModel.RootFinder<T>() {
					@Override
					public Collection<? extends T> getRoots(EvdatorData md) {
						return roots;
					}
					@Override
					public boolean includeRoot() {
						return true;
					}
					@Override
					public Predicate<? super T> getFilter(EvdatorData md) {
						return filter;
					}
				});
		
		d_group = new NodeComboBox<>(model);
		// Each selection change overwrites any name typed so far with the selected node's
		// suggestion.
		d_group.addActionListener(e->{
				T selected = d_group.getSelectedNode();
				if(selected != null)
					d_newGroupFld.setText(selected.getNewGroupName());
		});
		
		if(initial != null) {
			d_group.setSelectedNode(initial);
			d_newGroupFld.setText(initial.getNewGroupName());
		}
		
		// Layout rest of dlg
		guiPanel panel = getDialogPane();
		panel.setLayout(new GridBagLayout());
		int row = 0;
		GridBagUtil.add(panel, 
				new guiLabel(Intl.intl("Parent Group Node")+":"), 
				0, row, 1, 1, 
				0, 0, 
				0, 0, 0, 
				0.0, 0.0, 
				17);
		GridBagUtil.add(panel, 
				d_group, 
				1, row++, 1, 1, 
				0, 6, 
				0, 0, 1, 
				1.0, 1.0, 
				17);
		
		GridBagUtil.add(panel, 
				new guiLabel(Intl.intl("Group Node Name")+":"), 
				0, row, 1, 1, 
				6, 0, 
				0, 0, 0, 
				0.0, 0.0, 
				17);
		GridBagUtil.add(panel, 
				d_newGroupFld, 
				1, row, 1, 1, 
				6, 6, 
				0, 0, 1, 
				1.0, 1.0, 
				17);
	}
	
	public T getParentGroup() {
		return d_group.getSelectedNode();
	}
	
	public String getNewGroupName() {
		return d_newGroupFld.getText();
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(!super.validateData(showWarn, allowModify))
			return false;
		
		// Only an exactly empty name is rejected; a name made of spaces passes.
		if(getNewGroupName().equals("")) {
			String msg = Intl.intl("Error: Please enter a name for the group node.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}
		
		return true;
	}
	
	private final EvdatorData d_mediator;
	private final NodeComboBox<T> d_group;
	private final guiTextField d_newGroupFld;
	
}
