/*
 * Declares, for dependency tracking, the objects that each SourceSink in the SourceSink.data root
 * refers to. One referencing type covers each sink's SourceSinkElement and another covers its
 * tags.
 */
package evdator.feature.sourcesink;

import java.util.Collection;
import java.util.List;

import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.feature.comps.TypeDependency;
import evdator.feature.tags.Tag;
import evdator.util.Dependencies;

public class SourceSinkDependencies implements TypeDependency {
    @Override
    public Collection<Dependencies.ReferencingType> getRefTypeInfo() {
        return List.of(
                getSourceSinkElementRefType(),
                getTagsRefType()
        );
    }

    /**
     * Adds one reference from each sink to the value of its ELEMENT property.
     */
    private Dependencies.ReferencingType getSourceSinkElementRefType(){
        return new Dependencies.ReferencingType(
                SourceSink.class,
                md -> getDataRoot(md).getMembers(),
                (element, refs) -> refs.addRef(element, element.get(SourceSink.ELEMENT)),
                SourceSinkElement.class
        );
    }

    /**
     * Adds references from each sink to all of its tags.
     */
    private static Dependencies.ReferencingType getTagsRefType() {
        return new Dependencies.ReferencingType(
                SourceSink.class,
                vd -> getDataRoot(vd).getMembers(),
                (e, refs) -> refs.addRefs(e, e.getTags()),
                Tag.class
        );
    }

    /**
     * Casts the component stored under SourceSink.data to SourceSinkRoot.
     */
    private static Composite<SourceSink> getDataRoot(EvdatorData appData) {
        return (SourceSinkRoot) appData.getComponentData("SourceSink.data");
    }
}
