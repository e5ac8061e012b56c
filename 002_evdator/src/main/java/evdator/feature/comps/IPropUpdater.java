/*
 * Mixin that wires Swing text fields, buttons and combo boxes so that user edits invoke the
 * implementor's updateCommand, optionally alongside a caller-supplied action. Each init method
 * shrinks the component's preferred height, attaches listeners through addTFAction or
 * addActionListener, and returns the same component for chaining. The Boolean passed to every
 * callback is true for committing events (focus lost, button press, item selection) and false for
 * key releases while typing.
 */
package evdator.feature.comps;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTextField;

import melvotra.gui.guiComboBox;

public interface IPropUpdater
{
    public BiConsumer<Component, Boolean> updateCommand();
    
    public default void addTFAction (JTextField field, boolean respondToKeys,
        BiConsumer<Component, Boolean> action)
    {
        field.addFocusListener (new FocusAdapter()
        {
            @Override
            public void focusLost (FocusEvent e)
            {
                // Temporary focus loss, such as to a popup or another window, is ignored, so the
                // value is committed only when focus really moves to another component.
                if (e.isTemporary())
                return;
                
                action.accept (field, true);
            }
        });
        
        // Without key response, the field reports changes only on focus loss.
        if (!respondToKeys)
        return;
        
        field.addKeyListener (new KeyAdapter()
        {
            @Override
            public void keyReleased (KeyEvent e)
            {
                // Every key release, including navigation keys, reports a non-committing update.
                action.accept (field, false);
            }
        });
    }
    
    public default<T extends JTextField> T initValueField (T field)
        {return this.initValueField (field, true, null);}
    
    public default<T extends JTextField> T initValueField (
        T field, boolean respondToKeys)
        {return this.initValueField (field, respondToKeys, null);}
    
    public default<T extends JTextField> T initValueField (
        T field, BiConsumer<Component, Boolean> action)
        {return this.initValueField (field, true, action);}
    
    public default<T extends JTextField> T initValueField (
        T field, boolean respondToKeys, BiConsumer<Component, Boolean> action)
    {
        final Dimension ps = field.getPreferredSize();
        // Text fields lose two pixels of preferred height, while buttons in initButton lose four.
        ps.height -= 2;
        field.setPreferredSize (ps);
        
        field.setColumns (10);
        
        // A null action skips only the extra listeners; the updateCommand listeners are attached
        // in every case.
        if (action != null)
        this.addTFAction (field, respondToKeys, action);
        this.addTFAction (field, respondToKeys, this.updateCommand());
        
        return field;
    }
    
    public default void addActionListener (
        AbstractButton btn, BiConsumer<Component, Boolean> cmd)
    {
        if (cmd != null)
        btn.addActionListener (e -> cmd.accept (btn, true));
        // updateCommand() is evaluated each time the button fires, not once when the listener is
        // attached.
        btn.addActionListener (e -> updateCommand().accept (btn, true));
    }
    
    public default <T> guiComboBox<T> initComboBox (Collection<T> objs)
        {return this.initComboBox (new guiComboBox<T> (objs));}
    
    public default <T extends guiComboBox<?>> T initComboBox (T cb)
    {
        final Dimension ps = cb.getPreferredSize();
        ps.height -= 2;
        cb.setPreferredSize (ps);
        
        cb.addItemListener (e -> {
            // Only SELECTED events pass, so the DESELECTED event that accompanies a change is
            // dropped and one change triggers one update.
            if (e.getStateChange() != ItemEvent.SELECTED)
            return;
            updateCommand().accept (cb, true);
        });
        
        return cb;
    }
    
    public default <T extends AbstractButton> T initButton (T btn)
        {return this.initButton (btn, null);}
    
    public default <T extends AbstractButton> T initButton (
        T btn, BiConsumer<Component, Boolean> action)
    {
        // adjust height of buttons to otherwise defined text fields
        if (btn instanceof JButton)
        {
            final Dimension ps = btn.getPreferredSize();
            ps.height -= 4;
            btn.setPreferredSize (ps);
        }
        
        this.addActionListener (btn, action);

        return btn;
    }
}
