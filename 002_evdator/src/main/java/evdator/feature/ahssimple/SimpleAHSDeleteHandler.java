package evdator.feature.ahssimple;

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
import evdator.feature.ahs.AHSPoint;
import evdator.feature.comps.DeleteHandler;
import evdator.gui.MerlinComboBox;
import evdator.util.Dependencies;

/** simplified delete handling for delete ops targeting simple AHS data */
public class SimpleAHSDeleteHandler implements DeleteHandler {

    @Override
    public List<Delete.PropReplacement> getDeleteReplacments(
            Predicate<? super IMerlinObj> isDeleteObj, EvdatorApp app,
            EvdatorData vd) throws CancelledException {

        // before removing any objects, check for dependencies that reference
        // them and build UI for reassigning those dependencies to replacement
        // objects
        Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
        // Identity sets keep distinct objects apart even when they compare equal. The referencing
        // set also keeps discovery order.
        Set<SimpleAHS> referenced = new IdentityHashSet<>();
        Dependencies.getObjReferences(vd, SimpleAHS.class, isDeleteObj, (src,target) ->{
            referencing.add(src);
            referenced.add(target);
        });

        // Remove any objects that will be removed by the delete (self)
        referencing.removeIf(isDeleteObj);

        // With no surviving referrer there is nothing to reassign, so the user is never prompted.
        if (referencing.isEmpty()) { return List.of(); }

        // Candidates exclude every system being deleted, so the chosen replacement survives the
        // delete.
        MerlinComboBox<SimpleAHS> mcb = new MerlinComboBox<>(vd, SimpleAHS.class, isDeleteObj.negate()); //all simpleahs that aren't being deleted
        SimpleAHS repl = Delete.promptUserForReplacement(app, mcb, referenced);

        // Only AHS points that hold the AHS property locally are repointed. Any other referrer is
        // left unchanged.
        Set<AHSPoint> objsToChange =
                new HashSet<>(
                        theUtil.filter(referencing, AHSPoint.class, obj -> obj.isSupportedLocally(AHSPoint.AHS))
                        );

        return List.of(new Delete.PropReplacement(AHSPoint.AHS,objsToChange,repl));

    }

}
