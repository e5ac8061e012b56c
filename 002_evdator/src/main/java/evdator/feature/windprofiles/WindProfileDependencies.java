/*
 * Declares that wind profiles reference tags. For a given app data it lists the members of the
 * wind profile root and reports each profile's TAGS set as references to Tag objects.
 */
package evdator.feature.windprofiles;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.feature.comps.TypeDependency;
import evdator.feature.tags.Tag;
import evdator.util.Dependencies;

public class WindProfileDependencies implements TypeDependency {
   @Override
   public Collection<Dependencies.ReferencingType> getRefTypeInfo() {
      return List.of(getTagsRefType());
   }

   private static Dependencies.ReferencingType getTagsRefType() {
      return new Dependencies.ReferencingType(
          WindProfile.class,
          vd -> getDataRoot(vd).getMembers(),
         (wind, refAdder) -> {
            refAdder.addRefs(wind, (Set) wind.getProperty(EvdatorData.TAGS));
         },
         Tag.class
      );
   }

   private static Composite<WindProfile> getDataRoot(EvdatorData appData) {
      // Looks the root up under the key the feature registered it with; the cast assumes a
      // WindProfileRoot is stored there.
      return (WindProfileRoot) appData.getComponentData(WindProfileFeature.GUID);
   }
}
