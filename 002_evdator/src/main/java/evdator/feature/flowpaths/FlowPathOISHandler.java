/*
 * Upgrades flow-path data read from an older stream, one version step at a time. When applying
 * version 208 to older data, it repairs wind-profile references that point outside the model: it
 * reuses an existing profile that matches, or adds the missing one under a unique name, and
 * records a warning either way. When applying version 210, it moves each flow path's legacy tags
 * into its tag set and hands the affected tags and flow paths to the change tracker.
 */
package evdator.feature.flowpaths;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

import evdator.Intl;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.feature.tags.Tag;
import evdator.feature.windprofiles.WindProfile;
import evdator.feature.windprofiles.WindProfileRoot;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

public class FlowPathOISHandler implements IInputStreamFeatureHandler
{
	
	@Override
	@SuppressWarnings("unchecked")
	public boolean applyVersionUpdates(int thisVer, int objVer, EvdatorOIS.DecisionMaker rep,
			EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData md)
	{
		boolean modified=false;
		
		// This step runs only while applying exactly version 208 to an object saved before it.
		if (thisVer==EvdatorIO.Version.VER_208.num&&objVer<EvdatorIO.Version.VER_208.num)
		{
			WindProfileRoot wpRoot=(WindProfileRoot)md.getComponentData("WindProfile.data");
			// Without a wind-profile root there is nothing to repair against, so the method
			// returns false and the 210 step is skipped as well.
			if (wpRoot==null)
				return(false);
			
			Set<WindProfile> newProfiles=new LinkedIdentityHashSet<>();
			
			FlowPathRoot fproot=(FlowPathRoot)md.getComponentData("flowpaths.data");
			for (FlowPath path:fproot.flatten(FlowPath.class))
			{
				WindProfile wp=path.get(FlowPath.WIND_PROFILE);
				if (wp!=null&&!wpRoot.containsDeep(wp))
				{
					modified=true;
					// The match ignores the description, so a profile that differs only in its
					// description is reused rather than duplicated.
					Optional<WindProfile> existingProfile=wpRoot.flatten(WindProfile.class).stream()
							.filter(existing -> existing.isMatch(wp,Filters.reject(WindProfile.DESC))).findFirst();
					if (existingProfile.isPresent())
					{
						warns.addWarning(new Warning(String.format(Intl.intl(
								"Flow Path, \"%1$s\", referenced a Wind Profile, \"%2$s\", that was not in the model."),
								path.getName(),wp.getName()),String.format(Intl.intl(
										"Replaced the missing reference with existing Wind Profile, \"%s\"."),
										existingProfile.get().getName())));
						path.set(FlowPath.WIND_PROFILE,existingProfile.get());
					} else
					{
						warns.addWarning(
								new Warning(
										String.format(
												Intl.intl("Flow Path, \"%1$s\", referenced a Wind Profile, \"%2$s\", that was not in the model."),
												path.getName(),wp.getName()),
										Intl.intl("Added missing Wind Profile to the model.")));
						newProfiles.add(wp);
					}
				}
			}
			
			if (!newProfiles.isEmpty())
			{
				
				// avoid naming conflicts
				Set<String> usedNames=wpRoot.flatten(WindProfile.class).stream().map(wp -> wp.getName())
						.collect(Collectors.toCollection(() -> new HashSet<>()));
				// Names are assigned in the set's iteration order, so the first profile found
				// keeps its base name when it is free.
				for (WindProfile newProf:newProfiles)
				{
					String baseName=newProf.getName(),name=baseName;
					
					// For example, if "Gusty" and "Gusty_01" are both taken, the loop tries
					// "Gusty_01" and then settles on "Gusty_02".
					for (int i=1;usedNames.contains(name);)
						name=String.format("%s_%02d",baseName,i++);
					
					// Recording the chosen name stops two newly added profiles from taking the
					// same name.
					usedNames.add(name);
					if (!name.equals(baseName))
					{
						newProf.setName(name);
					}
				}
				
				wpRoot.addAll(newProfiles);
			}
			
		}
		
		if (thisVer==EvdatorIO.Version.VER_210.num&&objVer<EvdatorIO.Version.VER_210.num)
		{
			Set<ICompElement> convertedTags=new IdentityHashSet<>();
			Set<ICompElement> flowpathsWithTagRefs=new IdentityHashSet<>();
			
			FlowPathRoot fproot=(FlowPathRoot)md.getComponentData("flowpaths.data");
			for (FlowPath fp:fproot.flatten(FlowPath.class))
			{
				Set<Tag> tags=fp.getLegacyTags();
				if (!tags.isEmpty())
				{
					convertedTags.addAll(tags);
					fp.setTags(tags);
					flowpathsWithTagRefs.add(fp);
				}
			}
			
			// for each tag, add all flowpaths it referenced
			convertedTags.addAll(flowpathsWithTagRefs);
			// The tracker gets the converted tags and the flow paths that referenced them under
			// key 210.
			changes.changeObjs.put(210,convertedTags);
		}
		
		// Only the 208 repair sets this flag; the 210 conversion reports its changes through the
		// tracker instead.
		return(modified);
	}
}
