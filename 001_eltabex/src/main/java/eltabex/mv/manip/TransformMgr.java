package eltabex.mv.manip;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroTaskManager;
import eltabex.domain.IPyroGeomSrc;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.tool.Tool;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.scene3d.tools.transform.ITransformMgr;
import melvotra.scene3d.tools.transform.MirrorTool;
import melvotra.scene3d.tools.transform.RotateTool;
import melvotra.scene3d.tools.transform.TranslateTool;
import melvotra.util.AUndoableTask;
import melvotra.util.Task;

/**
 * Carries out the transforms the move, rotate and mirror tools build from their points on the selected model objects:
 * while the points change the moved objects show in the transform scenes in their new place, and the last click
 * moves them as one undoable task.
 */
public class TransformMgr implements ITransformMgr
{
	private final PyroMod d_mediator;
	private final ModelView d_mv;
	private final DisplayManager d_dispMgr;
	private final DisplayManager d_xformDispMgr;
	/** The objects shown moved, empty while there is no preview. */
	private List<IPyroGeomSrc> d_preview = new ArrayList<>();

	public TransformMgr(PyroMod mediator, ModelView mv, DisplayManager dispMgr, DisplayManager xformDispMgr)
	{
		d_mediator = mediator;
		d_mv = mv;
		d_dispMgr = dispMgr;
		d_xformDispMgr = xformDispMgr;
		MouseAdapter follow = new MouseAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				updatePreview();
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				updatePreview();
			}
		};
		mv.getRenderComponent().addMouseMotionListener(follow);
	}

	/** The selected objects with geometry (those in selected groups too). */
	private List<IPyroGeomSrc> getObjects()
	{
		return new ArrayList<>(d_mediator.getSelectionModel().flatten(IPyroGeomSrc.class));
	}

	private static List<Point3d> points(AdvancedTool tool)
	{
		List<Point3d> pts = new ArrayList<>();
		for (MouseHistory.Point p : tool.getClickHistory().getHistory())
		{
			pts.add(new Point3d(p.p));
		}
		return pts;
	}

	/** The axis transforms turn about and mirror planes contain: the view axis in 2D, else Z. */
	private Vector3d viewAxis()
	{
		if (!(d_mv.getMainView().getCamera() instanceof OrthoCamera))
		{
			return new Vector3d(0, 0, 1);
		}
		Vector3d v = d_mv.getMainView().getCamera().getViewVector();
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		return ax > ay && ax > az ? new Vector3d(1, 0, 0) : ay > az ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);
	}

	private static IDOF getDOF(List<IPyroGeomSrc> objs)
	{
		Set<IDOF> dofs = new LinkedHashSet<>();
		for (IPyroGeomSrc obj : objs)
		{
			if (obj.getGeom() != null)
			{
				dofs.add(obj.getGeom().getDOF());
			}
		}
		return IDOF.group(dofs);
	}

	/** The transform the points of the tool give (as the tool builds it), null if they give none yet. */
	private ITransform getTransform(Tool tool, List<IPyroGeomSrc> objs)
	{
		if (!(tool instanceof AdvancedTool at))
		{
			return null;
		}
		List<Point3d> pts = points(at);
		if (tool instanceof TranslateTool && pts.size() >= 2)
		{
			return TranslateTool.generateTransforms(sub(pts.get(1), pts.get(0))).apply(0);
		}
		if (tool instanceof RotateTool && pts.size() >= 3)
		{
			Point3d base = pts.get(0);
			Vector3d axis = viewAxis();
			Vector3d from = sub(pts.get(1), base), to = sub(pts.get(2), base), cross = new Vector3d();
			cross.cross(from, to);
			double angle = Math.atan2(cross.dot(axis), from.dot(to) - from.dot(axis) * to.dot(axis));
			return RotateTool.generateTransforms(() -> getDOF(objs), base, axis, angle).apply(0);
		}
		if (tool instanceof MirrorTool && pts.size() >= 2)
		{
			Vector3d normal = new Vector3d();
			normal.cross(sub(pts.get(1), pts.get(0)), viewAxis());
			if (normal.lengthSquared() < 1e-24)
			{
				return null;
			}
			return TransformUtil.mirror(new Plane3d(normal, pts.get(0)));
		}
		return null;
	}

	private static Vector3d sub(Point3d a, Point3d b)
	{
		Vector3d v = new Vector3d();
		v.sub(a, b);
		return v;
	}

	/** Shows the selected objects where the points of the current transform tool would put them. */
	private void updatePreview()
	{
		Tool tool = d_mv.getToolManager().getCurrentTool();
		List<IPyroGeomSrc> objs = getObjects();
		ITransform xform = objs.isEmpty() ? null : getTransform(tool, objs);
		if (xform == null || xform.isIdentity())
		{
			endPreview();
			return;
		}
		if (d_preview.isEmpty())
		{
			d_preview = objs;
			d_dispMgr.removeFromScene(objs);
			d_xformDispMgr.addDisplays(objs);
		}
		Matrix4d mat = xform.toMatrix(false);
		d_xformDispMgr.d_geomDispMan.getScene().setTransform(mat);
		d_mv.getRenderComponent().repaint();
	}

	private void endPreview()
	{
		if (d_preview.isEmpty())
		{
			return;
		}
		d_xformDispMgr.removeDisplays(d_preview);
		d_xformDispMgr.d_geomDispMan.getScene().setTransform(null);
		d_dispMgr.addToScene(d_preview);
		d_preview = new ArrayList<>();
		d_mv.getRenderComponent().repaint();
	}

	/** Moves the selected objects by the transform of the current tool as one undoable task; then runs postOp. */
	@Override
	public void commit(Runnable postOp)
	{
		endPreview();
		List<IPyroGeomSrc> objs = getObjects();
		Tool tool = d_mv.getToolManager().getCurrentTool();
		ITransform xform = objs.isEmpty() ? null : getTransform(tool, objs);
		if (xform != null && !xform.isIdentity())
		{
			d_mediator.getTaskManager().exec(newTransformTask(objs, xform.getInfo()), getLabel(tool),
					PyroTaskManager.OPT_RETAIN_CURR_TOOL);
		}
		postOp.run();
	}

	private static String getLabel(Tool tool)
	{
		return tool instanceof RotateTool ? Intl.intl("Rotate Objects")
				: tool instanceof MirrorTool ? Intl.intl("Mirror Objects") : Intl.intl("Move Objects");
	}

	/** The task giving each object its geometry transformed; undoing gives back the old geometry. */
	private static Task newTransformTask(List<IPyroGeomSrc> objs, TransformInfo ti)
	{
		List<IPyroGeomSrc> targets = new ArrayList<>(objs);
		return new AUndoableTask()
		{
			private final List<IGeomNode> d_old = new ArrayList<>();

			@Override
			public void run()
			{
				d_old.clear();
				for (IPyroGeomSrc obj : targets)
				{
					IGeomNode geom = obj.getGeom();
					d_old.add(geom);
					if (geom != null)
					{
						obj.setGeom(geom.transform(ti));
					}
				}
			}

			@Override
			public void undo()
			{
				for (int m = targets.size() - 1; m >= 0; m--)
				{
					if (d_old.get(m) != null)
					{
						targets.get(m).setGeom(d_old.get(m));
					}
				}
			}
		};
	}

	@Override
	public void cancel()
	{
		endPreview();
	}
}
