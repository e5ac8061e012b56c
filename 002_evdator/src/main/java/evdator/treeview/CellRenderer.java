/*
 * Renders tree nodes by passing the default renderer an empty label and letting
 * guiUtil.decorateCellRenderer fill in the text and icons from the data. The redecorate callback
 * lets that decoration later ask the model to fire a node-changed event for this value and repaint
 * the tree.
 */
package evdator.treeview;

import java.awt.Component;
import java.util.Collections;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;

import evdator.data.EvdatorData;
import evdator.gui.guiUtil;

public class CellRenderer extends DefaultTreeCellRenderer
{
	private static final long serialVersionUID = -4538221020893152290L;

	private final EvdatorData	d_data;
	
	public CellRenderer(EvdatorData data)
	{
		super();
		d_data = data;
	}

	@Override public Component	getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded
									, boolean leaf, int row, boolean hasFocus)
	{
		Component	c = super.getTreeCellRendererComponent(tree, "", sel, expanded, leaf, row, hasFocus);
		
		Runnable redecorate = () -> {
			
			// The callback may run after the tree has been closed, so it stops before touching a
			// tree that is no longer displayable.
			if(!tree.isDisplayable()) return;	// ignore this, the tree is no longer displayable
			TreeModel model = tree.getModel();
			// Only this package's Model fires decoration events; any other model gets just the
			// repaint.
			if(model instanceof Model) ((Model)model).fireDecorationChanged(Collections.singleton(value));
			
			tree.repaint();
		};
		
		guiUtil.decorateCellRenderer(d_data, redecorate, value, this, sel, hasFocus);
		
		return(c);
	}
}
