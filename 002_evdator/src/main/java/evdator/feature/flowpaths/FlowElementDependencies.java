/*
 * Declares for dependency tracking that flow elements refer to tags, by walking the root's members
 * and reporting each element's tags.
 */
package evdator.feature.flowpaths;

import java.util.Collection;
import java.util.List;

import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.feature.comps.TypeDependency;
import evdator.feature.tags.Tag;
import evdator.util.Dependencies;

/**
 * Dependencies to flow elements.
 */
public class FlowElementDependencies implements TypeDependency {
    @Override
    public Collection<Dependencies.ReferencingType> getRefTypeInfo() {
        // Only one referencing type is declared.
        return List.of(
                getTagsRefType()
        );
    }

    private static Dependencies.ReferencingType getTagsRefType() {
        // Gives the referring class, the way to list its instances, how each one reports its Tag
        // references, and the referenced class.
        return new Dependencies.ReferencingType(
                FlowElement.class,
                vd -> getDataRoot(vd).getMembers(),
                (fe, refAdder) -> refAdder.addRefs(fe, fe.getTags()),
                Tag.class);
    }

    private static Composite<FlowElement> getDataRoot(EvdatorData appData) {
        // Looks up the root by the key that FlowElementData uses.
        return (FlowElementRoot) appData.getComponentData(FlowElementData.GUID);
    }
}
