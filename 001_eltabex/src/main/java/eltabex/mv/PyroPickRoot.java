/*
 * Picking and snapping in the model view. Each call to beginPicking makes a session that serves as
 * its own single pick configuration. A search marks every pickable object the mediator's geometry
 * locator reports and adds the angled guides of the current tool. What can be hit follows the
 * view: display sources that are hidden, objects the display filter hides, interactive objects
 * and, during a manipulation, handles and the manipulated objects are all skipped. Hits are
 * ordered handles first, then other objects, then snappers and snap constraints. Handles and
 * snappers never occlude other hits.
 */
package eltabex.mv;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.mv.snappers.OriginSnapper;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.tool.Tool;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickConfig;
import melvotra.scene3d.picking.IPickRoot;
import melvotra.scene3d.picking.IPickSession;
import melvotra.scene3d.picking.IPickable;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.tools.IAdvancedTool;

/**
 * What picking and snapping in the model view find: the pickable geometry of the model's geometry search (model
 * objects, handles, the snapping grids and the origin) that shows in the view, within the section box, plus the
 * angled guides of the current drawing tool. Handles are preferred, then model objects.
 */
public class PyroPickRoot implements IPickRoot
{
	/**
	 * Its geometry locator is searched for everything pickable.
	 */
	private final PyroMod d_mediator;
	private final ModelView d_mv;

	public PyroPickRoot(PyroMod mediator, ModelView mv)
	{
		d_mediator = mediator;
		d_mv = mv;
	}

	@Override
	public IPickSession beginPicking()
	{
		return new Session();
	}

	private static boolean isSnapper(Object obj)
	{
		return obj instanceof IGridSnapper || obj instanceof OriginSnapper;
	}

	/**
	 * begin and end may nest; d_active counts the open levels and the session is active while it
	 * is above zero.
	 */
	private class Session implements IPickSession, IPickConfig
	{
		private int d_active;

		@Override
		public void begin()
		{
			d_active++;
		}

		@Override
		public void end()
		{
			d_active--;
		}

		@Override
		public boolean isActive()
		{
			return d_active > 0;
		}

		@Override
		public IPickConfig[] getPickConfigs()
		{
			return new IPickConfig[] { this };
		}

		@Override
		public ConvexHull getClippingRegion()
		{
			ConvexHull region = d_mv.getClipManager() == null ? null : d_mv.getClipManager().getRegion();
			// With no clip manager or no section region, an empty hull is returned in place of
			// null.
			return region != null ? region : new ConvexHull();
		}

		@Override
		public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick)
		{
			Tool tool = d_mv.getToolManager() == null ? null : d_mv.getToolManager().getCurrentTool();
			// Angled guides are offered only when the current tool is an IAdvancedTool; otherwise
			// the basis supplier gives null.
			IPickSession.findAdditionalSnaps(test, result, d_mv.getMainView().getCamera(), d_mv.getManipMgr().isManipulating(),
					() -> tool instanceof IAdvancedTool at ? at.getAngledSnapBasis() : null);
			// The floor filter is not applied to this search.
			find(test, result, quick, false);
		}

		@Override
		public boolean isVisible(IPickConfig config, Object obj)
		{
			// During a drag, handles and the objects being moved are skipped, so a pick never
			// lands on what is moving.
			if (d_mv.getManipMgr().isManipulating() && (obj instanceof IHandle || d_mv.getManipMgr().isManipulating(obj)))
			{
				return false;
			}
			if (obj instanceof IDisplayableGeomSrc src && !src.isVisible())
			{
				return false;
			}
			return !d_mv.getDisplayManager().d_dispFilter.filter(obj) && !d_mv.isInteractive(obj);
		}

		@Override
		public boolean isWireframe(IPickConfig config, Object obj)
		{
			return d_mv.isWireframe(obj);
		}

		@Override
		public boolean isOcclusionTarget(Object obj, boolean occludeGuides)
		{
			if (occludeGuides)
			{
				// When guides are to be occluded, every object can be hidden behind the model.
				return true;
			}
			if (isSnapper(obj))
			{
				// the grids hide behind the model in 3D only
				return !(d_mv.getMainView().getCamera() instanceof OrthoCamera);
			}
			// Other than the snappers, snap constraints stay pickable through the model.
			return !(obj instanceof ISnapConstraint);
		}

		@Override
		public boolean isOcclusionSource(Object obj)
		{
			return !(obj instanceof IHandle) && !isSnapper(obj);
		}

		private int rank(Object obj)
		{
			// For example, a handle (0) compared with a wall (1) gives -1, so the handle is
			// preferred.
			return obj instanceof IHandle ? 0 : isSnapper(obj) || obj instanceof ISnapConstraint ? 2 : 1;
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			return rank(o1) - rank(o2);
		}

		@Override
		public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick, boolean filterByFloor)
		{
			// quick and filterByFloor are not used; each pickable is marked with the transform the
			// locator gives, and other objects are skipped.
			d_mediator.getGeomLocator().find(test, (obj, ctmt) -> {
				if (obj instanceof IPickable p)
				{
					result.mark(p, ctmt);
				}
			}, false, true);
		}

		@Override
		public void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
				double maxDist, ITest<AABox> tester)
		{
			// The view's draw properties are passed so that hits are found on the geometry as it
			// is drawn.
			obj.pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester, d_mv.getDrawProps());
		}

		@Override
		public void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region)
		{
			obj.pickBox(result, filter, region, d_mv.getDrawProps());
		}
	}
}
