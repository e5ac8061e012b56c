package evdator.feature.comps;

import java.util.Set;

import melvotra.gui.GridBagHelper;
import melvotra.util.GroupedSequence;

import evdator.mv.gui.SelectionEditorPanel;

/**
 * Implement by a feature to make properties editable in the name ribbon whenever
 * the feature is included in the selection stack.
 * 
 */
public interface INameRibbonPropProvider
{
    /**
     * Decides for the current selection whether the adders from addPropAdders are used.
     */
    public boolean isEnabled(Set<Object> selection, Set<Object> rootItems);
    
    public void addPropAdders(GroupedSequence adders);
    
    /**
     * Each adder places its editors into the ribbon panel through the given GridBagHelper.
     */
    public static interface INameRibbonPropAdder
    {
        public void add(SelectionEditorPanel.EditorPanel panel, GridBagHelper builder);
    }
}
