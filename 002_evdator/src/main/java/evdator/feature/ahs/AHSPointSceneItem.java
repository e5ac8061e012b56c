/*
 * Supplies the display side of AHS zone points: a fixed set of render overrides, a geometry
 * display manager that draws AHSPoint elements into a scene built from those overrides, and a
 * filter toggle in the model view's filter menu.
 */
package evdator.feature.ahs;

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

public class AHSPointSceneItem implements ISceneItem {
	/**
	 * Overrides: solid polygon offset of 1,1, no outlines, no selected-face outlines, and lighting
	 * disabled.
	 */
	public static final GlobalDisplayMgr.IScenePropsProvider PROPS =
		GlobalDisplayMgr.overrideProps(
			ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[]{1, 1},
			ISceneRenderOptions.DRAW_OUTLINES, false, 
			ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
			ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED);

	@Override
	public Pair<GlobalDisplayMgr.SceneInfo, IMerlinDispMgr<?>> createDisplayManager(ModelView mv, EvdatorData md) {
		// The same SceneInfo is returned and used as the scene source for the manager, so the
		// points are drawn into the scene that carries PROPS.
		final GlobalDisplayMgr.SceneInfo info = new GlobalDisplayMgr.SceneInfo(PROPS);
		
		return new Pair<>(
			info,
			new GeomDispMgr<>(md, mv, AHSPoint.class,
				new DefSceneProvider<>(info.scene)));
	}

	@Override
	public void addFilterItems(ModelView mv, GroupedSequence root) {
		final FilterAction<AHSPoint> action =
			new FilterAction<>(Intl.intl("Show AHS Zone Points"),
				AHSFeature.ICON, true, AHSPoint.class);
		// Placed at position 50 within the filter sequence.
		root.add(50, action);
	}
}
