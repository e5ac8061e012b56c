/*
 * Declares two reference kinds held by source/sink elements, one to their species and one to their
 * tags. Both enumerate the members of the root stored under SourceSinkElementData.GUID.
 */
package evdator.feature.sourcesink;

import java.util.Collection;
import java.util.List;

import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.feature.comps.TypeDependency;
import evdator.feature.species.Species;
import evdator.feature.tags.Tag;
import evdator.util.Dependencies.ReferencingType;

public class SourceSinkElementDependencies implements TypeDependency {
	@Override
	public Collection<ReferencingType> getRefTypeInfo() {
		return List.of(getSpeciesRefType(),
				getTagsRefType());
	}
	
	/** SourceSinkElement->Species references. */
	private ReferencingType getSpeciesRefType() {
		return new ReferencingType(SourceSinkElement.class, 
				(md) -> getDataRoot(md).getMembers(), 
				(cm, refAdder) -> {
					// Each element adds one reference, to whatever its SPECIES property holds.
					refAdder.addRef(cm, cm.get(SourceSinkElement.SPECIES));
				},
				Species.class);
	}
	
	private static ReferencingType getTagsRefType() {
		return new ReferencingType(
				SourceSinkElement.class, 
				(vd) -> getDataRoot(vd).getMembers(), 
				(elem, refAdder) -> refAdder.addRefs(elem, elem.getTags()),
				Tag.class);
	}
	
	private static Composite<SourceSinkElement> getDataRoot(EvdatorData appData){
		return (SourceSinkElementRoot)appData.getComponentData(
				SourceSinkElementData.GUID);
	}
}
