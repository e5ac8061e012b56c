package evdator.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javax.vecmath.Matrix4d;

import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.Application;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.tools.transform.ITransformMgr;
import melvotra.scene3d.transformpreview.ITransformPreview;
import melvotra.util.CachedValue;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.TransformAction;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;
import evdator.util.MerlinProps;
import evdator.util.MerlinUtil;

/** Main geometric transformation modifier.
 * A manipulator is expected to be activated prior to use, and deactivated when it's finished being used.
 * When a modifier is activated, it resets its copy settings and fetches the current valid selection.
 */
public abstract class ATransformManip extends MerlinProps implements ITransformMgr
{
/**
 * Property keys passed to firePropChanged, so listeners can tell which part of the manipulator
 * changed.
 */
public static final Object SEL_CHANGED = "ATransformManip.SEL_CHANGED",
	OBJS_TRANSFORMED = "ATransformManip.OBJS_TRANSFORMED",
	CANCELLED = "ATransformManip.CANCELLED",
	TRANSFORM_CHANGED = "ATransformManip.TRANSFORM_CHANGED",
	COPY_MODE_CHANGED = "ATransformManip.COPY_MODE_CHANGED",
	RANDOMIZE_AGENT_COPIES = "RANDOMIZE_AGENT_COPIES";

protected abstract void reset();
protected abstract String getActionName();

private final ModelView d_mv;
private final GlobalDisplayMgr d_dispMgr, d_xformDispMgr;
private Collection<? extends IMerlinObj> d_selection = Collections.<IMerlinObj>emptySet();
private Set<IMerlinGeomSrc> d_flattenedSel = Collections.<IMerlinGeomSrc>emptySet();
private boolean d_copyModeEnabled = false;
private int d_copies = 1;
private boolean d_randomizeAgentCopies = true;

// xform preview stuff
private final CachedValue<IDOF> d_dof = new CachedValue<>();
/**
 * Maps a copy index to its transform; every index starts as the identity, so isTransforming() is
 * false until modify() is called.
 */
private IntFunction<ITransform> d_getXform = (i) -> {
	return TransformUtil.IDENTITY;
}; // (copy index) -> {TRANSFORM}
/**
 * Lazily computed flags; they must be cleared whenever the selection or the transform function
 * changes, or they go stale.
 */
private final CachedValue<Boolean> d_isTransforming = new CachedValue<>(), d_canTransform = new CachedValue<>();
private ITransformPreview d_xformPreview;

public ATransformManip(ModelView mv, GlobalDisplayMgr dispMgr, GlobalDisplayMgr xformDispMgr)
	{ d_dispMgr = dispMgr;
	  d_mv = mv;
	  d_xformDispMgr = xformDispMgr; }

public void activate()
	{
	// The copy settings are reset and the selection is fetched between pause() and resume().
	pause();
	setCopyMode(false);
	setNumCopies(1);
	
	// fetch valid selection
	EvdatorData md = EvdatorApp.getApp().getData();
	Collection<? extends IMerlinObj> sel = TransformAction.getValidObjs(md);
	setSelection(sel);
	
	resume();
	}

public void deactivate()
	{ setSelection(Collections.emptyList()); }

public void setSelection(Collection<? extends IMerlinObj> objs)
	{
	// If lock() fails, the call is ignored and the selection stays unchanged.
	if (!lock()) return;
	d_selection = objs;
	// An identity set, so isTransforming(Object) matches by reference rather than by equals().
	d_flattenedSel = new IdentityHashSet<>(TransformAction.getGeom(EvdatorApp.getAppData(), objs));
	d_isTransforming.clear();
	d_dof.clear();
	// Any preview built for the previous selection is torn down.
	endPreview();
	firePropChanged(SEL_CHANGED);
	release();
	}

public Collection<? extends IMerlinObj> getSelection()
	{ return d_selection; }

/** Sets the number of copies.
 * Copies are only generated when in copy Mode.
 */
public void setNumCopies(int numCopies)
	{
	// A value that hasn't changed returns before the assert, so only new values are checked.
	if (d_copies == numCopies) return;
	if (!lock()) return;
	assert (numCopies >= 1);
	d_copies = numCopies;
	firePropChanged(COPY_MODE_CHANGED);
	release();
	}

public int getNumCopies()
	{ return d_copies; }

public boolean getCopyMode()
	{ return d_copyModeEnabled; }

public void setCopyMode(boolean copyMode)
	{
	if (copyMode == d_copyModeEnabled) return;
	if (!lock()) return;
	d_copyModeEnabled = copyMode;
	// This keeps the copy count at least 1 in copy mode, even when assertions are disabled.
	if (d_copyModeEnabled && d_copies < 1) d_copies = 1;
	
	if (d_xformPreview != null)
		d_xformPreview.setCopyMode(copyMode);
	
	firePropChanged(COPY_MODE_CHANGED);
	release();
	}

public void setRandomizeAgentCopies(boolean randomize)
	{
	if (d_randomizeAgentCopies == randomize) return;
	if (!lock()) return;
	d_randomizeAgentCopies = randomize;
	firePropChanged(RANDOMIZE_AGENT_COPIES);
	release();
	}

public boolean getRandomizeAgentCopies()
	{ return d_randomizeAgentCopies; }

/** Cancels the current operation.
 * All changes are reset and the preview is ended.
 */
public void cancel()
	{
	localReset();
	firePropChanged(CANCELLED);
	}

/** Resets the transformation modifier.
 * All changes so far are ignored and the modifier is reset.
 */
private void localReset()
	{
	d_dof.clear();
	d_getXform = (i) -> TransformUtil.IDENTITY;
	d_canTransform.clear();
	d_isTransforming.clear();
	// The subclass state is cleared before the preview ends, so endPreview sees the identity
	// transform already in place.
	reset();
	endPreview();
	}

private void endPreview()
	{
	// clean up
	for (IMerlinDispMgr<?> dm : d_xformDispMgr.getManagers())
		dm.removeAll();
	applyToScenes((scene) -> {
		scene.setTransform(null);
	});
	if (d_xformPreview != null)
		{
		// This restores the handles that tryBegin hid.
		d_mv.setVisible(ManipMgr.FILTER_TYPE, true); // turn on the handles and bbox selections again
		d_xformPreview.end();
		d_xformPreview = null;
		}
	}

public void commit(Runnable postOp)
	{ transform(Application.getApp().getActiveFrame(), postOp); }

/** Transforms the selected objects using the current transformation settings.
 * If nothing is selected, the modifier is only reset.
 * @param c is the source component the transform was called from.
 * @param postOp is what gets run after transformation.
 */
public void transform(Component c, Runnable postOp)
	{
	if (d_selection.isEmpty()) // nothing to transform, no Op
		{ localReset(); postOp.run(); return; }
	
	// 0 means the selection is moved in place; for example, copy mode with 3 copies gives 3
	// transforms, one per index from 0 to 2.
	int numCopies = getCopyMode() ? getNumCopies() : 0;
	{
	// gather needed information
	TransformInfo[] xforms = new TransformInfo[(numCopies > 0) ? numCopies : 1]; // when not copying, store 1 (so we'll know whether a transform was actually applied)
	for (int m = 0; m < xforms.length; m++)
		xforms[m] = d_getXform.apply(m).getInfo();
	
	final String actionName = getActionName();
	// A snapshot of the selection, taken so that selection changes before the op runs don't alter
	// it.
	final List<IMerlinObj> objs = new ArrayList<>(d_selection);
	AMerlinOp op = new AMerlinOp()
	{ public void run(EvdatorApp _app, EvdatorData md)
		{
		// run in write-lock
		try (EvdatorData.WriteLock wl = md.lockWrite())
			{
			// The undo entry is named, for example, "Copy/Move" when copying and "Move" otherwise.
			String name = ((numCopies > 0) ? Intl.intl("Copy") + "/" + actionName : actionName);
			Undo.begin(name);
			Undo.insertUndoEntry_restoreSelection(md);
			List<SchematicRoom> newRooms = new ArrayList<>();
			TransformAction.transform(EvdatorApp.getApp(), md, newRooms::add, objs, numCopies, xforms);
			// done
			md.updateTopology();
			SchematicRoom.cleanup(md.getDomain(), newRooms);
			Undo.end(md);
			}
		
		// These steps run only after the write lock is released; the reset clears the transform
		// before listeners see OBJS_TRANSFORMED.
		md.uiLater(() -> {
			localReset();
			postOp.run();
			firePropChanged(OBJS_TRANSFORMED);
			});
		}
	};
	
	// run
	UIHook.run(c, "ATransformManip.transform", op, UIHook.NO_WAIT_CURSOR);
	}
	}

private void tryBegin()
	{
	if (d_xformPreview != null) return; // only do once
	if (!isTransforming() || !isTransformValid()) return; // only preview a valid transform in progress
	
	// gather mutable geometry for the preview
	Collection<IMutableGeomSrc> previewObjs = new LinkedIdentityHashSet<>(MerlinUtil.flatten(d_flattenedSel, IMutableGeomSrc.class));
	
	// add transform preview gobs
	d_mv.setVisible(ManipMgr.FILTER_TYPE, false); // turn off the handles and bbox selections so they don't show for the moving objects
	// Only the mutable geometry in the flattened selection is shown moving.
	d_xformPreview = d_dispMgr.getTransformPreview(d_xformDispMgr, previewObjs, d_copyModeEnabled);
	}

/** Whether we are transforming or not.
 * Returns true when something is selected and the first transform is not the identity.
 */
public boolean isTransforming()
	{
	// The result is cached until the selection or the transform function changes.
	return d_isTransforming.get(() -> {
		if (d_selection.isEmpty()) return false; // nothing selected
		ITransform xform = d_getXform.apply(0); // get first transform
		return !xform.isIdentity(); // if not identity, then we are transforming, otherwise, we're not doing anything...
		});
	}

/** Whether an object is being transformed.
 * Returns true if a transform is in progress, copy mode is off, and the object is part of the selection.
 */
public boolean isTransforming(Object obj)
	{ return isTransforming() && !getCopyMode() && d_flattenedSel.contains(obj); }

public Object getProxySource(Object obj)
	{
	// A handle of the current manipulator stands for the object it manipulates; anything else maps
	// to itself.
	if (obj instanceof IHandle) // manipulator, also
		{
		ManipMgr manipMgr = d_mv.getManipMgr();
		if (manipMgr.getCurrentHandles().contains(obj))
			return manipMgr.getCurrentManipObj();
		}
	// default
	return obj;
	}

public IDOF getDOF()
	{ return d_dof.get(() -> getDOF(d_flattenedSel)); }

/**
 * Each distinct DOF is kept once, in encounter order, and then grouped.
 */
private static IDOF getDOF(Collection<? extends IMutableGeomSrc> geoms)
	{
	Set<IDOF> dofs = new LinkedHashSet<>();
	for (IMutableGeomSrc src : geoms)
		dofs.add(src.getGeom().getDOF());
	return IDOF.group(dofs);
	}

/** Modifies the current transformation with the given maker.
 */
public void modify(IntFunction<ITransform> xform)
	{
	d_getXform = xform;
	d_isTransforming.clear();
	d_canTransform.clear();
	
	tryBegin();
	if (d_xformPreview != null)
		{
		// An invalid transform previews as the identity, so objects don't jump to a degenerate
		// pose.
		ITransform xform0 = isTransformValid() ? d_getXform.apply(0) : TransformUtil.IDENTITY;
		Matrix4d mat = xform0.toMatrix(false);
		d_xformPreview.setTransform(mat);
		applyToScenes((scene) -> { scene.setTransform(mat); });
		}
	
	firePropChanged(TRANSFORM_CHANGED);
	}

private void applyToScenes(Consumer<ModelScene> function)
	{
	for (IMerlinDispMgr<?> dm : d_xformDispMgr.getManagers())
		dm.getScenes(function);
	}

/** Whether the transform operation is valid.
 * If the transform was modified by the user to the point it's now invalid, this function will return false. For example, a matrix with 0 determinant given by the user, should cause the transform to be invalid.
 */
public boolean isTransformValid()
	{
	// The identity also counts as invalid, so an untouched manipulator never starts a preview.
	return d_canTransform.get(() -> {
		ITransform xform = d_getXform.apply(0);
		return (!xform.isIdentity() && xform.isInvertible());
		});
	}
}
