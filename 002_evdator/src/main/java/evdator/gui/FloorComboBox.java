/*
 * Combo box of floors backed by a FloorComboModel that is registered for the data's events, so its
 * items and selection follow model changes. The renderer returns the shared separator as is and
 * decorates floor entries through guiUtil. The editor pushes any Floor it is given into the
 * model's selection.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import melvotra.gui.guiComboBox;

import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;

/**
 * Combo box of floors.
 */
public class FloorComboBox extends guiComboBox<Floor>
{
    private static final long serialVersionUID = 4406705108312643361L;
    
    private final EvdatorData d_data;
    
    public FloorComboBox(EvdatorData data)
    {
        d_data = data;
        
        setModel(new FloorComboModel(data));
        // The cast gives back the model set on the previous line, so it now receives data events
        // through update.
        data.getEvents().addObserver((FloorComboModel)getModel());
        setRenderer(new CellRenderer());
        
        // A zero minimum width lets layouts shrink the box while keeping its natural minimum
        // height.
        setMinimumSize(new Dimension(0, getMinimumSize().height));
        
        setEditor(new BasicComboBoxEditor() {
            @Override
            public void setItem(Object anObject)
            {
                if(anObject instanceof Floor)
                {
                    // This goes through FloorComboModel.setSelectedItem, which also makes the
                    // floor active. Non-Floor items are only shown in the editor.
                    getModel().setSelectedItem(anObject);
                }
                super.setItem(anObject);
            }
        });
    }
    
    private class CellRenderer extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 4247433228252040828L;
        
        @Override
        public Component getListCellRendererComponent(
            JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
        {
            // The separator item is itself a component, so it is returned instead of the label.
            if(value == FloorComboModel.SEPARATOR)
                return (JSeparator)value;
            
            Component c = super.getListCellRendererComponent(
                list, value, index, isSelected, cellHasFocus);
            // String values keep the default rendering, and everything else is decorated by
            // guiUtil.
            if(!(value instanceof String))
            {
                guiUtil.decorateComboRenderer(d_data, FloorComboBox.this,
                    list, value, this, isSelected, cellHasFocus);
            }
            return c;
        }
    }
}
