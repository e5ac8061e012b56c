/*
 * Declares one dependency relation. Every AHSPoint held in the AHS root data refers to a SimpleAHS
 * through its AHS property. Members are read from the component data that is registered under
 * AHSFeature.GUID.
 */
package evdator.feature.ahs;

import java.util.Collection;
import java.util.List;

import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.comps.TypeDependency;
import evdator.util.Dependencies;

/** Handler for enumerating the various dependencies belonging to AHSPoints. */
public class AHSDependencies implements TypeDependency {

	@Override
	public Collection<Dependencies.ReferencingType> getRefTypeInfo() {
		return List.of( //
			getSimpleAHSRefType() //
		);
	}
	
	private Dependencies.ReferencingType getSimpleAHSRefType() {
		return new Dependencies.ReferencingType(AHSPoint.class, //
			md -> getDataRoot(md).getMembers(), // 
			(fp,callback) -> {
				// Each point reports one reference, which is the value of its AHS property.
				callback.addRef(fp, fp.get(AHSPoint.AHS));
			}, // 
			SimpleAHS.class //
		);
	}
	
	private static Composite<AHSPoint> getDataRoot(EvdatorData appData) {
		return (AHSRoot) appData.getComponentData(AHSFeature.GUID);
	}
}
