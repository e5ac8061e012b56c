package evdator.feature.comps;

import melvotra.util.GroupedSequence;

/**
 * by implementing this, the application's toolbar is extended with further
 * buttons.
 * 
 */
public interface IAppToolbarButton
{
    /**
     * Adds this feature's buttons to the grouped sequence that forms the toolbar.
     */
    public abstract void addToolbarButtons(GroupedSequence buttons);
}
