/*
 * Adds the results layer to the 3D model view. createDisplayManager gives VisLeaf geometry its own
 * scene, drawn with PROPS: polygon offset, no outlines, no lighting and full opacity.
 * addFilterItems adds a "Show Results" filter entry for those leaves.
 */
package evdator.feature.results;

import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.util.GroupedSequence;
import melvotra.util.Pair;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.comps.ISceneItem;
import evdator.mv.FilterAction;
import evdator.mv.ModelView;
import evdator.mv.displays.GeomDispMgr;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;
import evdator.mv.displays.scenefinders.DefSceneProvider;

public class ResultsSceneItem implements ISceneItem
{
	// polygon offset will pull results plane forward towards viewer
	public final static GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
			ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[]{1,1},
			ISceneRenderOptions.DRAW_OUTLINES, false,
			ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
			ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED,
			ISceneRenderOptions.OPACITY_FACTOR, 1.0f);

	@Override
	public Pair<GlobalDisplayMgr.SceneInfo, IMerlinDispMgr<?>> createDisplayManager(ModelView mv, EvdatorData md)
	{
		GlobalDisplayMgr.SceneInfo info = new GlobalDisplayMgr.SceneInfo(PROPS);
		// The scene provider is bound to info.scene, so the leaves are drawn with the PROPS
		// overrides instead of the default scene settings.
		return new Pair<>(info, new GeomDispMgr<>(md, mv, DataNode.VisLeaf.class,
				new DefSceneProvider<>(info.scene)));
	}

	@Override
	public void addFilterItems(ModelView mv, GroupedSequence root)
	{
		FilterAction<DataNode.VisLeaf> action = new FilterAction<>(Intl.intl("Show Results"),
				ResultsDataComp.icon_chartInfographic, true, DataNode.VisLeaf.class);
		// Places the filter at position 100 in the filter menu sequence.
		root.add(100, action);
	}
}
