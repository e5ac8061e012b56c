package evdator.feature.help;

import java.awt.event.KeyEvent;

import melvotra.util.GroupedSequence;

import evdator.Intl;
import evdator.actions.OpenExternalLinkAction;
import evdator.actions.UIHook;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;

/**
 * Adds the entry at slot 1 of the help group, between the Evdator user manual (0) and the support
 * site (2).
 */
public class ContamDocsFeature
{
    /**
     * Opened through OpenExternalLinkAction as a URL; the menu label carries its own mnemonic
     * marker.
     */
    private static final String s_outgoingURL = "https://nvlpubs.nist.gov/nistpubs/TechnicalNotes/NIST.TN.1887r1.pdf";

    /**
     * A link to the user manual in the system's default browser.
     */
    public static final UIHook UI_HOOK_LINK = new UIHook(
        new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, s_outgoingURL),
        Intl.intl("&Contam User Manual"),
        null,
        KeyEvent.VK_T
    );
    
    /**
     * The UI hook for the menu item to open the help file
     */
    public static final IAppMenuItem menuItem = (GroupedSequence parent) -> parent
        .getNode("help")
        .add(1, UI_HOOK_LINK.getMenuItem());
    

    /**
     * Create the feature.
     */
    public static Feature create() {
        return new Feature(
            menuItem
        );
    }
}
