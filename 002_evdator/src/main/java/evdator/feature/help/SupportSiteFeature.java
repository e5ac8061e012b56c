package evdator.feature.help;

import java.awt.event.KeyEvent;

import melvotra.util.GroupedSequence;

import evdator.Intl;
import evdator.actions.OpenExternalLinkAction;
import evdator.actions.UIHook;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;

/**
 * A feature which adds the menu option to open the support site
 */
public class SupportSiteFeature
{
    /**
     * Fixed target for the menu entry placed at slot 2 of the help group, after the two manual
     * links.
     */
    private static final String s_outgoingURL = "https://support.vendor.example/evdator/";

    /**
     * A link to the support site
     */
    public static final UIHook UI_HOOK_LINK = new UIHook(
        new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, s_outgoingURL),
        Intl.intl("More Help &Online"),
        null,
        KeyEvent.VK_T
    );
    
    /**
     * The UI hook for the menu item to open the support site
     */
    public static final IAppMenuItem menuItem = (GroupedSequence parent) -> parent
        .getNode("help")
        .add(2, UI_HOOK_LINK.getMenuItem());
    

    /**
     * Create the feature.
     */
    public static Feature create() {
        return new Feature(
            menuItem
        );
    }
}
