package evdator.feature.comps;

import java.util.List;
import java.util.function.Predicate;

import evdator.EvdatorApp;
import evdator.actions.CancelledException;
import evdator.actions.Delete;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * Interface a feature may add to handle deletions of referenced Evdator objects.
 * 
 */
public interface DeleteHandler
{
    /**
     * determine the set of replacements to perform for one feature with a
     * possible substitution on deletion.
     *
     * @param filter selects a reference to a particular element.
     * @param app to access the application data.
     * @param vd to access the application data.
     * @return a set of replacement requests.
     */
    public List<Delete.PropReplacement> getDeleteReplacments (
        Predicate<? super IMerlinObj> filter,
        EvdatorApp app, EvdatorData vd) throws CancelledException;
}
