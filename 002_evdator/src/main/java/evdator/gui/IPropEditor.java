package evdator.gui;

import java.awt.Component;

import melvotra.gui.Validateable;

public interface IPropEditor
    extends Validateable
{
    /**
     * Activate the editor's UI.
     */
    void activate();
    
    /**
     * Component that shows this editor's UI.
     */
    Component getComponent();
    
    /**
     * Commit the values entered in the UI.
     */
    void commit();
}
