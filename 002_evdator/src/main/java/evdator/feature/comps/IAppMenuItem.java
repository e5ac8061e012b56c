package evdator.feature.comps;

import melvotra.util.GroupedSequence;

/**
 * to use in the menu bar.
 * 
 */
public interface IAppMenuItem
{
    /**
     * Contributes menu bar entries by adding them to the grouped sequence.
     */
    public abstract void addMenuItems(GroupedSequence items);
}
