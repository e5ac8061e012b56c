/*
 * A menu action labelled with the localised "Rename" text that finds the bound object's row in the
 * tree and opens the tree's in-place editor on it.
 */
package evdator.treeview.actions;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

import melvotra.gui.guiAction;

import evdator.Intl;
import evdator.data.IMerlinObj;
import evdator.treeview.Model;
import evdator.treeview.TreeView;

public class BeginRename extends guiAction {

	private static final long serialVersionUID = 3146525752874977328L;

	private final TreeView d_treeView;

	private final IMerlinObj d_obj; 

	public BeginRename(TreeView view, IMerlinObj obj) {
		super(Intl.intl("Rename"));
		d_treeView = view;
		d_obj = obj;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		TreePath path = null;

		Model model = (Model) d_treeView.getModel();

        path = model.getPath(d_obj);
		// A null path means the object is not in the model, so no editor is opened and nothing
		// changes.
		if (path == null)
			return;

	    d_treeView.startEditingAtPath(path);
	}
}
