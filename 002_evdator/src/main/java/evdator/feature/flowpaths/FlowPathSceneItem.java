/*
 * Adds flow paths to the 3D scene and to the view's filter menu. createDisplayManager builds a
 * scene with fixed render overrides and a geometry display manager that shows FlowPath objects in
 * it. addFilterItems adds a visibility filter plus a toggle for flow path coverage. The toggle
 * edits the option set held in the view's display properties, then fires a change event on every
 * flow path.
 */
package evdator.feature.flowpaths;

import java.util.EnumSet;

import javax.swing.Icon;

import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.util.GroupedSequence;
import melvotra.util.Pair;

import evdator.Intl;
import evdator.actions.AMerlinBoolAction;
import evdator.data.EvdatorData;
import evdator.feature.comps.ISceneItem;
import evdator.geom.IMerlinDispProps;
import evdator.mv.FilterAction;
import evdator.mv.ModelView;
import evdator.mv.displays.GeomDispMgr;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;
import evdator.mv.displays.scenefinders.DefSceneProvider;

public class FlowPathSceneItem implements ISceneItem {

	public static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
			ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 1f, 1f }, ISceneRenderOptions.DRAW_OUTLINES, false,
			ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false, ISceneRenderOptions.OPACITY_FACTOR, 1f
			);

	public FlowPathSceneItem() {
	}

	@Override
	public Pair<GlobalDisplayMgr.SceneInfo, IMerlinDispMgr<?>> createDisplayManager(final ModelView mv, final EvdatorData md) {
		// The scene info is made first so that the scene provider and the returned pair share the
		// same scene.
		final GlobalDisplayMgr.SceneInfo info = new GlobalDisplayMgr.SceneInfo(PROPS);
		return new Pair<>(info,
				new GeomDispMgr<>(md, mv, FlowPath.class, new DefSceneProvider<>(info.scene)));
	}

	@Override
	public void addFilterItems(final ModelView mv, final GroupedSequence root) {
		// Both entries go in together under 30; the visibility filter starts on and the coverage
		// toggle starts off.
		root.addAll(30,
				new FilterAction<>(Intl.intl("Show Flowpaths"), FlowPathsFeature.ICON, true, FlowPath.class),
				new SetFlowpathDisplayOptionAction(mv.getDisplayProps(),
						Intl.intl("Show Flow Path Coverage"), FlowPathDispProps.ICON, false,
						EnumSet.of(FlowPathDispProps.Options.SHOW_AREA_CALCULATION))
				);
	}

	private static class SetFlowpathDisplayOptionAction extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		private final IMerlinDispProps d_props;
		private final EnumSet<FlowPathDispProps.Options> d_options;

		public SetFlowpathDisplayOptionAction(final IMerlinDispProps props, final String desc, final Icon icon,
				final boolean initValue,
				final EnumSet<FlowPathDispProps.Options> options) {
			super(desc, initValue, icon);
			this.d_props = props;
			this.d_options = options;
		}

		@Override
		@SuppressWarnings("unchecked") // "Invalid" conversion from Object to EnumSet<FlowPathDispProps.Options>
		protected void work(final EvdatorData data, final boolean selected) {
			// The stored set is changed in place and then written back under the same key.
			final EnumSet<FlowPathDispProps.Options> options =
					(EnumSet<FlowPathDispProps.Options>) this.d_props.get(FlowPathDispProps.OPTIONS);

			if (selected) {
				options.addAll(this.d_options);
			} else {
				options.removeAll(this.d_options);
			}
			this.d_props.set(FlowPathDispProps.OPTIONS, options);

			// If no flow path data is present, only the display option changes.
			final FlowPathRoot root = (FlowPathRoot) data.getComponentData("flowpaths.data");
			if (root != null) {
				final EvdatorData vd = (EvdatorData) root.getDomain();
				// Domain updates are paused around the event loop and resumed after it; both calls
				// are skipped when the domain is null.
				if (vd != null) {
					vd.pauseUpdates();
				}
				// Flattening the root gives every FlowPath under it, and each one gets a change
				// event.
				root.flatten(FlowPath.class).forEach(fp -> fp.changedEvt());
				if (vd != null) {
					vd.resumeUpdates();
				}
			}
		}
	}

}
