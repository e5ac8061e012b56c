/*
 * Adapts a SimpleAHSRoot for the manager dialog, which asks it for a count, a display label and
 * the systems in display order.
 */
package evdator.feature.ahssimple;

import java.util.Collection;
import java.util.stream.Collectors;

import evdator.gui.ManagerDlg;

/**
 * {@link ManagerDlg.IManager} for simple AHS Data.
 */
public class SimpleAHSManager implements ManagerDlg.IManager<SimpleAHS> {

    private final SimpleAHSRoot d_objs;

    public SimpleAHSManager(SimpleAHSRoot objs) {
        d_objs = objs;
    }

    @Override
    public int size() {
        return d_objs.flatten().size();
    }

    @Override
    public String describe(SimpleAHS obj) {
        return obj.getName();
    }

    @Override
    public Collection<SimpleAHS> getSorted() {
        // The ordering ignores case, so the names Beta, alpha and Gamma come out as alpha, Beta,
        // Gamma.
        return d_objs.flatten(SimpleAHS.class).stream()
                .sorted((p1, p2) -> p1.getName().compareToIgnoreCase(p2.getName()))
                .collect(Collectors.toList());
    }

    /** @return the underlying unfiltered SimpleAHS root. */
    SimpleAHSRoot getRoot() {
        return d_objs;
    }


}
