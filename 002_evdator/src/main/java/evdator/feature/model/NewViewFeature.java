/*
 * Registers the new-view-from-camera action twice: at position 50 of the "model" menu node and in
 * the context menu's "admin" node; create bundles both hooks into one Feature.
 */
package evdator.feature.model;

import melvotra.util.GroupedSequence;

import evdator.actions.NewViewFromCamera;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;

public class NewViewFeature
{
    /**
     * The menu item to create a new view from the camera
     */
    public static final IAppMenuItem menuItem = (GroupedSequence parent) -> parent
        .getNode("model")
        .add(50, NewViewFromCamera.MENU_HOOK.getMenuItem());

    /**
     * Position 0 puts this entry ahead of the new-group entry at 10 in the same "admin" node.
     */
    public static final IContextMenuItem contextMenuItem = (root) -> root
        .getNode("admin")
        .add(0, NewViewFromCamera.CONTEXT_HOOK);
        
    /**
     * Create the feature.
     */
    public static Feature create() {
        return new Feature(menuItem, contextMenuItem);
    }
}
