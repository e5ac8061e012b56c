/*
 * Asks the user for a replacement species when species being deleted are still used by objects
 * that remain. It returns a single replacement of the SPECIES property for the source/sink
 * elements among those objects. No prompt appears when every referencing object is itself being
 * deleted.
 */
package evdator.feature.sourcesink;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.EvdatorApp;
import evdator.actions.CancelledException;
import evdator.actions.Delete;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.DeleteHandler;
import evdator.feature.species.Species;
import evdator.gui.MerlinComboBox;
import evdator.util.Dependencies;

/**
 * Deletion handler for {@link Species} used by {@link SourceSinkElement}.
 */
public class SourceSinkElementSpeciesDeleteHandler implements DeleteHandler {
    /** {@inheritDoc} */
    @Override
    public List<Delete.PropReplacement> getDeleteReplacments(Predicate<? super IMerlinObj> isDeleteObj, EvdatorApp app, EvdatorData vd)
        throws CancelledException
    {
        // Identity-based sets keep distinct objects apart even when they compare equal; the linked
        // set also keeps the order in which references were found.
        Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
        Set<Species> referenced = new IdentityHashSet<>();
        Dependencies.getObjReferences(vd, Species.class, isDeleteObj, (src, target) -> {
            referencing.add(src);
            referenced.add(target);
        });

        referencing.removeIf(isDeleteObj);
        // Returning an empty list here skips the replacement prompt entirely.
        if (referencing.isEmpty()) return List.of();

        // The choice list leaves out every object the delete predicate matches, so a species being
        // deleted cannot be picked as its own replacement.
        MerlinComboBox<Species> mcb = new MerlinComboBox<>(vd, Species.class, isDeleteObj.negate());
        Species repl = Delete.promptUserForReplacement(app, mcb, referenced);

        // Only elements that hold SPECIES locally are changed; other referencing objects are not
        // part of this replacement.
        Set<SourceSinkElement> objsToChange = new HashSet<>(theUtil.filter(referencing, SourceSinkElement.class,
            obj -> obj.isSupportedLocally(SourceSinkElement.SPECIES)));

        return List.of(new Delete.PropReplacement(SourceSinkElement.SPECIES, objsToChange, repl));
    }
}
