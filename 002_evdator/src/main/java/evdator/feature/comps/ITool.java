/*
 * Contract for a model-view tool typed by its MerlinProps, bundling the tool itself with its
 * scene, display, edit panel and builder props, plus name, tooltip and icon for presentation. init
 * receives the ModelView; addToolbarItem contributes the toolbar entry.
 */
package evdator.feature.comps;

import javax.swing.Icon;

import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.GroupedSequence;

import evdator.gui.APropEditPanel;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.mv.tools.MerlinTool;
import evdator.util.MerlinProps;

public interface ITool<T extends MerlinProps>
{
    public void                    init        (ModelView mv);
    
    public MerlinTool<T>            getTool     ();
    
    public ModelScene               getScene    ();
    
    public APropsDisplay<T>         getDisplay  ();
    
    public APropEditPanel<T>        getPanel    ();
    
    public T                        getBuilder  ();
    
    public String                   getName     ();
    
    public String                   getTooltip  ();
    
    public Icon                     getIcon     ();
    
    public void addToolbarItem(GroupedSequence tools);
}
