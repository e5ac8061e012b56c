package evdator.feature.comps;

import melvotra.util.GroupedSequence;
import melvotra.util.Pair;

import evdator.data.EvdatorData;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;

/**
 * All Merlin items in the scene should implement this interface.
 */
public interface ISceneItem
{
    /**
     * Sets up the display manager for the given scene used by the Merlin
     * feature/component/model.
     *
     * @param mv defines the merlin sub-app in which the item is used.
     * @param model to receive event notifications from and setup resources.
     * @return Information about the scene.
     */
    public abstract Pair<GlobalDisplayMgr.SceneInfo, IMerlinDispMgr<?>> createDisplayManager(ModelView mv,
        EvdatorData model);
    
    /**
     * Allows the item to store its filter state for all descendents that
     * implement a filter.
     * 
     * @param mv
     * @param items
     */
    public void addFilterItems(ModelView mv, GroupedSequence items);
}
