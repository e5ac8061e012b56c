/*
 * Tells the dependency tracker that simple air handling systems refer to tags. The member supplier
 * reads every SimpleAHS from the root stored under SimpleAHSFeature.GUID, and the extractor adds
 * each system's TAGS value as its references to Tag objects.
 */
package evdator.feature.ahssimple;

import java.util.Collection;
import java.util.List;

import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.feature.comps.TypeDependency;
import evdator.feature.tags.Tag;
import evdator.util.Dependencies;

public class SimpleAHSDependencies implements TypeDependency {

    @Override
    public Collection<Dependencies.ReferencingType> getRefTypeInfo() {
        return List.of(getTagsRefType());
    }

    /** simple AHS objects reference the tags assigned to them */
    @SuppressWarnings({"boxing","unchecked"})
    private static Dependencies.ReferencingType getTagsRefType() {
        return new Dependencies.ReferencingType(
                SimpleAHS.class,
                vd -> getDataRoot(vd).getMembers(),
                (ahs,refAdder) -> {
                    refAdder.addRefs(ahs, ahs.get(EvdatorData.TAGS));
                },
                Tag.class
                );
    }

    @SuppressWarnings("unchecked")
    private static Composite<SimpleAHS> getDataRoot(EvdatorData appData) {
        // The root is cast to SimpleAHSRoot and handed back as a Composite of SimpleAHS, so
        // getMembers yields typed systems.
        return (SimpleAHSRoot) appData.getComponentData(SimpleAHSFeature.GUID);
    }
}
