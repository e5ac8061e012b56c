package evdator.feature.flowpaths;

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
import evdator.gui.MerlinComboBox;
import evdator.util.Dependencies;

public class FlowPathFlowElemDeleteHandler implements DeleteHandler {

    @Override
    public List<Delete.PropReplacement> getDeleteReplacments(Predicate<? super IMerlinObj> isDeleteObj, EvdatorApp app,
	    EvdatorData md) throws CancelledException {

	// Identity sets keep equal but distinct objects apart, and the linked set keeps them in the
	// order found.
	Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
	Set<FlowElement> referenced = new IdentityHashSet<>();

	Dependencies.getObjReferences(md, FlowElement.class, isDeleteObj, (src, target) -> {
	    referencing.add(src);
	    referenced.add(target);
	});

	// Referrers that are deleted themselves need no replacement.
	referencing.removeIf(isDeleteObj);

	// With no surviving referrer, the user is not prompted.
	if (referencing.isEmpty())
	    return List.of();

	// Only elements that are not being deleted are offered.
	MerlinComboBox<FlowElement> mcb = new MerlinComboBox<>(
		md, FlowElement.class, isDeleteObj.negate());

	// A CancelledException from the prompt propagates out of this method.
	FlowElement repl = Delete.promptUserForReplacement(app, mcb, referenced);

	// Only flow paths holding FLOW_ELEMENT locally are changed; other referrers get no replacement
	// here.
	Set<FlowPath> objsToChange = new HashSet<>(theUtil.filter(referencing,
		FlowPath.class, obj -> obj.isSupportedLocally(FlowPath.FLOW_ELEMENT)));

	return List.of(new Delete.PropReplacement(FlowPath.FLOW_ELEMENT, objsToChange, repl));
    }

}
