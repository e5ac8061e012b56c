/*
 * Assembles the simulation parameters feature: a flat data model keyed by GUID over
 * SimParamsProps, a menu item inserted first under the "simulation" node, and an export writer
 * that shares the same model.
 */
package evdator.feature.simparams;

import evdator.feature.Feature;
import evdator.feature.comps.DefaultFlatDataModel;
import evdator.feature.comps.IAppMenuItem;

public class SimParamsFeature {
    public static final String GUID = "SimParams.data";

    public static Feature create() {
        final DefaultFlatDataModel dataModel = new DefaultFlatDataModel(SimParamsFeature.GUID, SimParamsProps.class);
        final IAppMenuItem menuItem =
                root -> root.getNode("simulation").add(0, EditSimParamsAction.UI_HOOK.getMenuItem());
        return new Feature(menuItem, dataModel, new PrjDataWriterSimParamsComp(dataModel));
    }

}
