/*
 * Builds a ManipMgr from a display manager for handle groups and an application hook, then listens
 * to it. The hook keeps the mediator's geometry locator in step with the handles. It reports the
 * selection as an identity set and treats a model change as a reset. A selection change or any
 * removal counts as a selection event. Handle visibility is refreshed when a display filter change
 * concerns HandleGroup or one of its supertypes. manipChanged commits each committed manipulation
 * that has ended and repaints in every case.
 */
package eltabex.mv.manip;

import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.PyroTaskManager;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayFilter;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.GeomDispMgr;

import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.manip.HandleGroup;
import melvotra.scene3d.manip.IManipListener;
import melvotra.scene3d.manip.ManipEvent;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.AUndoableTask;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Joins the handle manipulation to the model: the handles of the selected objects show in the handle scene (unless
 * filtered out), they are found by the model's geometry search, and a committed manipulation gives the object its
 * new geometry as one undoable task.
 */
public class ManipHook implements IManipListener
{
	private final PyroMod d_mediator;
	private final ModelView d_mv;
	private final ManipMgr d_manipMgr;

	public ManipHook(PyroMod mediator, ModelView mv, DisplayManager dispMgr, ModelScene handleScene, DisplayFilter filter)
	{
		d_mediator = mediator;
		d_mv = mv;
		// Every handle group is accepted and shown as a single part, the group itself.
		GeomDispMgr<HandleGroup> handleDispMgr = new GeomDispMgr<>(dispMgr, HandleGroup.class, g -> true, handleScene,
				g -> java.util.List.of(g));
		d_manipMgr = new ManipMgr(mediator.getEvents(), PyroPrefs.instance(), dispMgr, handleDispMgr, new ManipMgr.IAppHook()
		{
			@Override
			public void addSearch(IDisplayableGeomSrc obj)
			{
				mediator.getGeomLocator().add(obj);
			}

			@Override
			public void removeSearch(IDisplayableGeomSrc obj)
			{
				mediator.getGeomLocator().remove(obj);
			}

			@Override
			public <T> Set<T> getSelected(Class<T> type)
			{
				// Copies the flattened selection, groups expanded, into an identity set, so
				// objects are matched by reference.
				return new LinkedIdentityHashSet<>(mediator.getSelectionModel().flatten(type));
			}

			@Override
			public boolean isResetEvent(Events events)
			{
				return events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED);
			}

			@Override
			public <T> boolean isSelectionEvent(IEventRecord<T> events)
			{
				return events.containsChange(PyroMod.EVT_SEL) || events.hasRemovedObjs();
			}

			@Override
			public void updateVisibilityIfNeeded(Events events, IDisplayMgr<HandleGroup> mgr)
			{
				for (Object type : events.getEvents(DisplayFilter.class).getChanges())
				{
					// A change naming HandleGroup or any supertype, Object included, matches; the
					// first match refreshes all handles and ends the loop.
					if (type instanceof Class<?> c && c.isAssignableFrom(HandleGroup.class))
					{
						handleDispMgr.updateVisibility(handleDispMgr.getObjs());
						return;
					}
				}
			}
		});
		d_manipMgr.addListener(this);
	}

	public ManipMgr getManager()
	{
		return d_manipMgr;
	}

	@Override
	public void manipChanged(ManipEvent evt)
	{
		// Ongoing or cancelled manipulations leave the model alone, but the view still repaints so
		// the handles redraw.
		if (evt.getType() == ManipEvent.Type.MANIP_ENDED && evt.isCommitted())
		{
			commit(d_manipMgr.getCurrentManipObj(), evt.getNewNode());
		}
		d_mv.getRenderComponent().repaint();
	}

	/** Gives the object its new geometry as one undoable task. */
	private void commit(IMutableGeomSrc src, IGeomNode newNode)
	{
		if (src == null || newNode == null)
		{
			return;
		}
		// The old node is taken before the task runs, so undo restores the geometry from before
		// the edit; OPT_RETAIN_CURR_TOOL keeps the current tool active after the task.
		IGeomNode oldNode = src.getGeom();
		d_mediator.getTaskManager().exec(new AUndoableTask()
		{
			@Override
			public void run()
			{
				src.setGeom(newNode);
			}

			@Override
			public void undo()
			{
				src.setGeom(oldNode);
			}
		}, Intl.intl("Edit Geometry"), PyroTaskManager.OPT_RETAIN_CURR_TOOL);
	}
}
