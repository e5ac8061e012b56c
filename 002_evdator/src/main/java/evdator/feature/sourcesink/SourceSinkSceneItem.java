/*
 * Connects source/sinks to the 3D view. It provides a display manager that draws SourceSink
 * geometry into a scene with its own render options, and a filter item that toggles their display.
 */
package evdator.feature.sourcesink;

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

public class SourceSinkSceneItem implements ISceneItem {
    //Declare scene object properties that will be modified for this particular Feature
    public static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
        ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[]{1.0f, 1.0f},
        ISceneRenderOptions.DRAW_OUTLINES, false,
        ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
        ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED);

    /** {@inheritDoc} */
    @Override
    public Pair<GlobalDisplayMgr.SceneInfo, IMerlinDispMgr<?>> createDisplayManager(ModelView mv, EvdatorData md) {
        // The SceneInfo takes PROPS: polygon offset 1.0/1.0, no outlines on faces or selected
        // faces, and lighting disabled. The display manager draws into info.scene.
        GlobalDisplayMgr.SceneInfo info = new GlobalDisplayMgr.SceneInfo(PROPS);
        return new Pair<>(info, new GeomDispMgr<>(md, mv, SourceSink.class, new DefSceneProvider<>(info.scene)));
    }

    /** {@inheritDoc} */
    @Override
    public void addFilterItems(ModelView mv, GroupedSequence root) {
        FilterAction<SourceSink> action =
            new FilterAction<>(Intl.intl("Show Source/Sinks"), SourceSinkFeature.ICON, true, SourceSink.class);
        // Inserted at position 45 of the filter sequence, using the feature's shared icon.
        root.add(45, action);
    }
}
