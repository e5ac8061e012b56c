package eltabex.mv.displays;

import java.util.List;

import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMgr;
import eltabex.mv.ModelView;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.Events;

/**
 * Cuts the model view to the section box of the active view: while clipping is enabled (type
 * {@link EnableClipping} not filtered out) and the active view has a section box, only what lies in the box shows.
 */
public class ClippingManager
{
	/** The type standing for the clipping, for the display filter: filtering it out disables clipping. */
	public static final class EnableClipping
	{
		private EnableClipping()
		{
		}
	}

	private final PyroMod d_mediator;
	private final ModelView d_mv;
	private final DisplayFilter d_filter;
	private ConvexHull d_region;

	public ClippingManager(PyroMod mediator, ModelView mv, DisplayFilter filter)
	{
		d_mediator = mediator;
		d_mv = mv;
		d_filter = filter;
	}

	/** True while clipping is enabled. */
	public boolean isClippingEnabled()
	{
		return !d_filter.isFilteringAllOf(EnableClipping.class);
	}

	/** The region the view is cut to, null if it is not cut. */
	public ConvexHull getRegion()
	{
		return d_region;
	}

	/** The section box of the active view, null if none. */
	private SectionBox getSectionBox()
	{
		View view = d_mediator.getViews().getActiveView();
		return view == null ? null : view.get(View.PROP_SECTION_BOX);
	}

	private static ConvexHull toRegion(AABox b)
	{
		return new ConvexHull(new Plane3d(new Vector3d(-1, 0, 0), b.getMin()), new Plane3d(new Vector3d(1, 0, 0), b.getMax()),
				new Plane3d(new Vector3d(0, -1, 0), b.getMin()), new Plane3d(new Vector3d(0, 1, 0), b.getMax()),
				new Plane3d(new Vector3d(0, 0, -1), b.getMin()), new Plane3d(new Vector3d(0, 0, 1), b.getMax()));
	}

	/** Updates the clipping if the section boxes, the active view or the clipping filter changed. */
	public void processEvents(Events events)
	{
		boolean update = events.getEvents(SectionBox.class).isModified() || events.getEvents(View.class).isModified()
				|| events.getEvents(ViewMgr.class).isModified() || events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED);
		for (Object type : events.getEvents(DisplayFilter.class).getChanges())
		{
			update |= type == EnableClipping.class || type == SectionBox.class;
		}
		if (update)
		{
			forceSceneClippingUpdate();
		}
	}

	/** Cuts the scenes of the view to the current region. */
	public void forceSceneClippingUpdate()
	{
		SectionBox box = isClippingEnabled() ? getSectionBox() : null;
		AABox bounds = box == null ? null : box.getBoxGeom().getBoundingBox(new AABox());
		ConvexHull region = bounds == null || !bounds.isValid() ? null : toRegion(bounds);
		List<ModelScene> scenes = List.of(d_mv.getMainScene(), d_mv.getPatchScene());
		for (ModelScene scene : scenes)
		{
			if (d_region != null)
			{
				scene.removeCullBox(d_region);
			}
			if (region != null)
			{
				scene.addCullBox(region);
			}
		}
		d_region = region;
		d_mv.getRenderComponent().repaint();
	}
}
