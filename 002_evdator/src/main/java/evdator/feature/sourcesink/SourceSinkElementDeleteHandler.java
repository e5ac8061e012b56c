/*
 * When source/sink elements are about to be deleted, gathers the objects that reference them. If
 * every referencing object is being deleted too, no replacement is needed. Otherwise it asks the
 * user to choose a surviving element and returns a replacement of the ELEMENT property on the
 * referencing SourceSink objects.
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
import evdator.gui.MerlinComboBox;
import evdator.util.Dependencies;

public class SourceSinkElementDeleteHandler implements DeleteHandler {

	@Override
	public List<Delete.PropReplacement> getDeleteReplacments(
			Predicate<? super IMerlinObj> isDeleteObj, EvdatorApp app,
			EvdatorData vd) throws CancelledException {
		// Collect the objects referencing elements to delete, and those elements. 
		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		Set<SourceSinkElement> referenced = new IdentityHashSet<>();
		
		Dependencies.getObjReferences(vd, SourceSinkElement.class, 
				isDeleteObj, (src, target) -> {
					referencing.add(src);
					referenced.add(target);
				});
		
		// If all referencing objects are being deleted too, 
		// skip replacement option. 
		referencing.removeIf(isDeleteObj);
		// An empty list means no property is replaced.
		if (referencing.isEmpty()) return List.of();
		
		// Otherwise, prompt for a replacement among the elements
		// not being deleted. 
		MerlinComboBox<SourceSinkElement> mcb;
		// The combo box lists only elements that isDeleteObj does not match.
		mcb = new MerlinComboBox<>(vd, SourceSinkElement.class, isDeleteObj.negate());
		
		SourceSinkElement repl = Delete.promptUserForReplacement(app, mcb, referenced);
		// Only referencing SourceSink objects that support ELEMENT locally are changed, and other
		// referencing types are left out.
		var objsToChange = new HashSet<SourceSink>(theUtil.filter(referencing, 
				SourceSink.class, (obj) -> obj.isSupportedLocally(SourceSink.ELEMENT)));
		return List.of(new Delete.PropReplacement(SourceSink.ELEMENT, objsToChange, repl));
	}
}
