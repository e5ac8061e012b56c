package evdator.feature.model;

import melvotra.util.GroupedSequence;

import evdator.actions.NewGroup;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;

/**
 * A feature which adds the menu and context menu options to create a new group
 */
public class NewGroupFeature
{
    /**
     * The menu item to create a new group
     */
    public static final IAppMenuItem menuItem = (GroupedSequence parent) -> parent
        .getNode("model")
        .add(40, NewGroup.MENU_HOOK.getMenuItem());
    

    /**
     * Slot 10 of the admin context group; the new-view entry uses slot 0 there.
     */
    public static final IContextMenuItem contextMenuItem = (root) -> root
        .getNode("admin")
        .add(10, NewGroup.CONTEXT_HOOK);
        

    /**
     * Create the feature.
     */
    public static Feature create() {
        // Registers both the model-menu entry and the context-menu entry.
        return new Feature(menuItem, contextMenuItem);
    }
}
