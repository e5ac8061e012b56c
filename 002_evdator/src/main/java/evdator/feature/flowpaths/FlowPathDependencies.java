package evdator.feature.flowpaths;

import java.util.Collection;
import java.util.List;

import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.feature.comps.TypeDependency;
import evdator.feature.tags.Tag;
import evdator.feature.windprofiles.WindProfile;
import evdator.util.Dependencies;

/**
 * Reports, for each flow path member of the flow path root, its references to a wind profile, a
 * flow element and tags.
 */
public class FlowPathDependencies implements TypeDependency {
    @Override
    public Collection<Dependencies.ReferencingType> getRefTypeInfo() {
	return List.of(getWindProfileRefType(), getFlowElemRefType(),
		getTagsRefType());
    }

    private Dependencies.ReferencingType getWindProfileRefType() {
	return new Dependencies.ReferencingType(FlowPath.class,
		md -> getDataRoot(md).getMembers(),
		(fp, callback) -> callback.addRef(fp, fp.get(FlowPath.WIND_PROFILE)),
		WindProfile.class);
    }

    private Dependencies.ReferencingType getFlowElemRefType() {
	return new Dependencies.ReferencingType(FlowPath.class,
		md -> getDataRoot(md).getMembers(), (fp, callback) -> callback.addRef(fp, fp.get(FlowPath.FLOW_ELEMENT)),
		FlowElement.class);
    }

    private Dependencies.ReferencingType getTagsRefType() {
	return new Dependencies.ReferencingType(FlowPath.class,
		vd -> getDataRoot(vd).getMembers(),
		(fp, refAdder) -> refAdder.addRefs(fp, fp.getTags()),
		Tag.class);
    }

    private static Composite<FlowPath> getDataRoot(EvdatorData appData) {
	// The data stored under "flowpaths.data" must be a FlowPathRoot, or this cast throws
	// ClassCastException.
	return (FlowPathRoot) appData.getComponentData("flowpaths.data");
    }
}
