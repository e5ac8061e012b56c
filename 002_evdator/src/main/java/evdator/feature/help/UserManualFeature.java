package evdator.feature.help;

import java.awt.event.KeyEvent;

import melvotra.util.GroupedSequence;

import evdator.Intl;
import evdator.actions.OpenExternalLinkAction;
import evdator.actions.UIHook;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;

/**
 * Adds the Evdator user manual link at slot 0 of the help group, ahead of the other two help
 * links.
 */
public class UserManualFeature
{
    /**
     * Keeps the first six characters and turns periods into hyphens, so 2024.1.0702 becomes 2024-1
     * in the manual URL.
     */
    private static final String urlVerSlug =
        "2024.1.0702".substring(0, 6).replace('.', '-');

    /**
     * A link to the user manual in the system's default browser.
     */
    public static final UIHook UI_HOOK_LINK = new UIHook(
        new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, "https://support.vendor.example/docs/evdator/%s/user-manual/".formatted(urlVerSlug)),
        Intl.intl("Evdator User &Manual"),
        null,
        KeyEvent.VK_T
    );
    
    /**
     * The UI hook for the menu item to open the help file
     */
    public static final IAppMenuItem menuItem = (GroupedSequence parent) -> parent
        .getNode("help")
        .add(0, UI_HOOK_LINK.getMenuItem());
    

    /**
     * Create the feature.
     */
    public static Feature create() {
        return new Feature(
            menuItem
        );
    }
}
