/*
 * A toggle action that shows or hides objects of one type that match a predicate. work passes the
 * type, the predicate and the new checked state to ModelView.setVisible, and update recomputes the
 * checked state from the display filter.
 */
package evdator.mv;

import java.util.function.Predicate;

import javax.swing.Icon;

import melvotra.util.Filters;

import evdator.EvdatorApp;
import evdator.actions.AMerlinBoolAction;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

public class FilterAction<T extends IMerlinObj> extends AMerlinBoolAction {
    private static final long serialVersionUID = 1L;

    private final Class<T> d_type;
    private final Predicate<T> d_filter;

    public FilterAction(String name, Icon icon, boolean initValue, Class<T> type) {
        this(name, icon, initValue, type, Filters.alwaysFalse());
    }

    public FilterAction(String name, Icon icon, boolean initValue, Class<T> type, Predicate<T> filter) {
        super(name, initValue, icon);
        d_type = type;
        d_filter = filter;
    }

    @Override
    protected void work(EvdatorData data, boolean selected) {
        ModelView.setVisible(EvdatorApp.getApp(), data, d_type, d_filter, selected);
    }

    public void update(EvdatorData data) {
        // Checked means the display filter has no registered filter for this type and predicate
        // pair, so registering that pair unchecks the action.
        setSelected(!data.displayFilter.isRegisteredFilter(d_type, d_filter));
    }
}
