package evdator.actions;

import java.util.Collection;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * Set all selected objects as visible, and all others as invisible.<br/>
 * Serialized with Undo.
 */
public class FilterVisible extends AVisibilityAction {
    /**
     * Hook to let this object show up on the UI.
     */
    public static final UIHook UI_HOOK = new UIHook(
            new FilterVisible(),
            Intl.intl("Filter"));

    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        filter(app, md, getSelectedObjs(md));
    }


    /**
     * Filter the data to only show the {@code toShow} objects.
     * @param app The Merlin app.
     * @param md The data object.
     * @param toShow The collection of objects to filter.
     */
    public static void filter(EvdatorApp app, EvdatorData md, Collection<?> toShow) {
        // The lock and the begin/end pair make the filter a single undo step named "Filter".
        try (EvdatorData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Filter"));
            // All objects are passed as the hide set together with toShow, so one visibility call
            // makes everything else invisible.
            final Collection<?> toHide = getAllObjects(md);
            Visibility.setVisibility(md, toShow, toHide, true);
            Undo.end(md);
        }
    }
}
