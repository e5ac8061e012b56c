package evdator.feature.comps;

import melvotra.util.GroupedSequence;

/**
 * Can be by requested from the guiGlassPane whenever a context menu is
 * generated when right-clicking.
 * 
 */
public interface IContextMenuItem
{
    /**
     * Called each time a context menu is built; add entries to items.
     */
    public abstract void addContextMenuItem(GroupedSequence items);
}
