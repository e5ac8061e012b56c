/*
 * When wind profiles are being deleted, finds the surviving objects that still refer to them and
 * asks the user for a replacement profile. It then returns property replacements for the affected
 * flow paths.
 */
package evdator.feature.flowpaths;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.CancelledException;
import evdator.actions.Delete;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.DeleteHandler;
import evdator.feature.windprofiles.WindProfile;
import evdator.gui.MerlinComboBox;
import evdator.util.Dependencies;

public class FlowPathWindProfDeleteHandler implements DeleteHandler {

	@Override
	public List<Delete.PropReplacement> getDeleteReplacments(Predicate<? super IMerlinObj> isDeleteObj, EvdatorApp app, EvdatorData md) throws CancelledException {

		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		Set<WindProfile> referenced = new IdentityHashSet<>();
		Dependencies.getObjReferences(md, WindProfile.class, isDeleteObj, (src, target) -> {
			referencing.add(src);
			referenced.add(target);
		});
		// References from objects that are themselves being deleted need no replacement; with none
		// left, the user is not prompted.
		referencing.removeIf(isDeleteObj);
		if (referencing.isEmpty()) {
			return List.of();
		}

		// Offers only profiles that survive the delete, with the null choice labelled "None".
		MerlinComboBox<WindProfile> mcb = new MerlinComboBox<>(md, WindProfile.class, isDeleteObj.negate(), (WindProfile) null);
		mcb.setNullName(Intl.intl("None"));

		WindProfile repl = Delete.promptUserForReplacement(app, mcb, referenced);

		// Only flow paths that support WIND_PROFILE locally are changed; other referencing objects
		// get no replacement here.
		Set<FlowPath> objsToChange = new HashSet<>(theUtil.filter(referencing, FlowPath.class, obj -> obj.isSupportedLocally(FlowPath.WIND_PROFILE)));
		Delete.PropReplacement replaceWindProfile = new Delete.PropReplacement(FlowPath.WIND_PROFILE, objsToChange, repl);
		Delete.PropReplacement resetWindToConstant = new Delete.PropReplacement(FlowPath.CONSTANT_WIND_PRESSURE, objsToChange, true);

		// With no replacement chosen, the paths also get CONSTANT_WIND_PRESSURE set to true
		// alongside the null profile.
		if (repl != null) {
			return List.of(replaceWindProfile);
		} else {
			return List.of(replaceWindProfile, resetWindToConstant);
		}
	}
}
