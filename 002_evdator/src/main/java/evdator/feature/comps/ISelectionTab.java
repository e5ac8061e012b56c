package evdator.feature.comps;

import melvotra.util.GroupedSequence;

/**
 * Implement to define editor panel tabs that are visible whenever the specified
 * objects are displayed in the editor panel.
 * 
 */
public interface ISelectionTab extends ISelectionPanelProvider
{
    /**
     * Adds this feature's editor tabs to the grouped sequence of tabs.
     */
    public void addToTabbedPane(GroupedSequence tabs);
}
