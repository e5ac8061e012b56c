/*
 * Registers AHSPoint as a type that references Tag objects. The reference info enumerates the
 * members of the "AHS.data" component root and reports each point's tag set as its references.
 */
package evdator.feature.ahs;

import java.util.Collection;
import java.util.List;

import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.feature.comps.TypeDependency;
import evdator.feature.tags.Tag;
import evdator.util.Dependencies;

public class AHSPointDependencies implements TypeDependency {
	
	//==========================================================================
	//     Dependencies Providing methods
	//==========================================================================
	
	@Override
	public Collection<Dependencies.ReferencingType> getRefTypeInfo() {
		return List.of(getTagsRefType());
	}
	
	private static Dependencies.ReferencingType getTagsRefType() {
		// The pieces are the referencing class, a supplier of all points in the data, a per-point
		// reporter of its tags, and the referenced Tag class.
		return new Dependencies.ReferencingType(AHSPoint.class,
				vd -> getDataRoot(vd).getMembers(),
				(ahs,refAdder) -> refAdder.addRefs(ahs, ahs.getTags()),
				Tag.class);
	}
	
	private static Composite<AHSPoint> getDataRoot(EvdatorData appData) {
		return (AHSRoot)appData.getComponentData("AHS.data");
	}
	
}
