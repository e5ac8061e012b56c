/*
 * A combo box over a NodeComboModel that shows CompositeItem entries as an indented tree and lets
 * callers work with the wrapped nodes instead of the items. Its renderer decorates each node
 * through guiUtil and indents it by its depth. Selecting by node is handed to the model.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import melvotra.gui.guiComboBox;

import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

public class NodeComboBox<T extends IMerlinObj> extends guiComboBox<NodeComboModel.CompositeItem<T>> { 
	private static final long serialVersionUID = 7895768520555305671L;
	
	public NodeComboBox(NodeComboModel<T> model) {
		super(model);
		setRenderer(new CompositeListRenderer());
	}
	
	@Override
	public Dimension getPreferredSize() {
		// Force a minimum width for the combobox
		Dimension prefSize = super.getPreferredSize();
		// e.g. a computed width of 90 becomes 150, while a width of 200 stays.
		if(prefSize.width < 150)
			prefSize.width = 150;
		return prefSize;
	}
	
	/**
	 * @return the selected NODE! Not the item itself.
	 */
	public T getSelectedNode() {
		// Unwraps the item to its node, or returns null when nothing is selected.
		NodeComboModel.CompositeItem<T> selectedItem = (NodeComboModel.CompositeItem<T>) super.getSelectedItem();
		return (selectedItem != null ? selectedItem.composite : null);
	}
	
	/**
	 * @param node The node to select.
	 */
	public void setSelectedNode(T node) {
		((NodeComboModel<T>) getModel()).setSelectedNode(node);
	}
	
	private class CompositeListRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 632357205839199325L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) 
		{
			// Components are rendered as they are.
			if(value instanceof Component) {
				return (Component) value;
			}
			
			EvdatorData md = EvdatorApp.getApp().getData();
			
			// The superclass label is reused, then decorated and indented below.
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if(value instanceof NodeComboModel.CompositeItem) {
				@SuppressWarnings("unchecked")
				NodeComboModel.CompositeItem<T> item = (NodeComboModel.CompositeItem<T>)value;
				
				guiUtil.decorateComboRenderer(md, NodeComboBox.this, list, item.composite, label, isSelected, cellHasFocus);
				
				// The indent is the label's left inset plus 16 pixels per depth level, e.g. depth
				// 2 with a 2 px inset gives 34.
				int indent = label.getInsets().left + item.depth * OFFSET;
				label.setBorder(BorderFactory.createEmptyBorder(0, indent, 0, 0));
			}
			
			return label;
		}
		
		private static final int OFFSET = 16;
	}
}
