/*
 * Edits a tree node's name rather than the node object. The value is replaced by its entry-point
 * name before the default editor builds its component. The editing icon is then chosen from
 * decorated icons that reflect the object's visibility and errors. Editing is allowed only when
 * exactly one node is selected and its entry point permits renaming.
 */
package evdator.treeview;

import java.awt.Component;
import java.util.Collection;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreeCellEditor;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;
import evdator.gui.guiUtil;

public class CellEditor extends DefaultTreeCellEditor implements TreeCellEditor
{
	private final EvdatorData	d_data;

	public CellEditor(EvdatorData md, TreeView tree, CellRenderer ren)
	{
		super(tree, ren);
		d_data = md;
	}

	@Override public Component		getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded
		, boolean leaf, int row)
	{
		IMerlinObj	obj = (IMerlinObj)value;
		TVEntryPoint<Object>	ep = Util.getEP(value);
		// With no entry point the editor starts from an empty name and keeps the default editing
		// icon.
		String name = "";
		if(ep != null) name = ep.getName(d_data, obj);
		Component c = super.getTreeCellEditorComponent(tree, name, isSelected, expanded, leaf, row); 
		if(ep != null)
		{
			boolean vis = ep.isVisible(d_data, obj);
			// Index 0 is the icon for a visible object and 1 for a hidden one, so the decorated
			// array needs two entries whenever the object is hidden.
			int iconix = vis ? 0 : 1;
			Collection<? extends SimError> errors = ep.getErrors(d_data, obj);
			Icon[] icons = guiUtil.decorateIcons(d_data, ep, tree::repaint, c, obj, errors);
			editingIcon = icons[iconix];
		}
		return(c);
	}

	@Override public boolean	isCellEditable(EventObject evt)
	{
		TreeView t = (TreeView)tree;
		if(t.getSelectionCount() != 1) return(false);	// multi-select -> can't edit any cell
			
		// With exactly one node selected, the last component of the selection path is the node the
		// edit would apply to.
		IMerlinObj	sel = (IMerlinObj)t.getSelectionPath().getLastPathComponent();
		TVEntryPoint<Object>	ep = Util.getEP(sel);
		return(super.isCellEditable(evt) && ep != null && ep.canRename(d_data, sel));
	}

}
