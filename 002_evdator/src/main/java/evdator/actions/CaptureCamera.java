/*
 * Copies the perspective camera's current state into the selected view objects under one undo
 * step. The action stays enabled only while the selection is exclusive to IViewObj and CameraList
 * objects. updateViews is public and static so that other code can update a given set of views.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IFilteredCollection;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IRestorable;
import evdator.data.EvdatorData;
import evdator.data.EvdatorData.WriteLock;
import evdator.data.camera.CameraList;
import evdator.data.camera.IViewObj;

public class CaptureCamera extends AMerlinOp implements IEventObserver {
	public static final UIHook CONTEXT_HOOK = new UIHook(new CaptureCamera(), Intl.intl("Update View,-,Updates the selected view(s) with the current state of the perspective view"));
	
	public CaptureCamera() {
		SelectionObserver.add(this, IViewObj.class);
		update(null);
	}
	
	@Override
	public void update(Events events) {
		setEnabled(getEnabled());
	}
	
	private boolean getEnabled() {
		EvdatorData md = EvdatorApp.getApp().getData();
		return md.selection.isExclusive(IViewObj.class, CameraList.class);
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// Selected views are copied into a list, so updateViews works on a fixed set.
		List<IViewObj> views = new ArrayList<>(md.selection.getDeepSelected(IViewObj.class));
		updateViews(app, md, views);
	}
	
	public static void updateViews(EvdatorApp app, EvdatorData md, Collection<? extends IViewObj> views) {
		// The camera is read through md.ui before the write lock is taken, and that one captured
		// record is then applied to every view.
		final CameraRecord state = md.ui(() -> {
			// get the current state of the perspective camera:
			final Camera cam = app.getModelView().getCamera(3);
			return cam.capture();
		});
		
		// log the op:
		try (WriteLock lock = md.lockWrite()) {				
			Undo.begin(Intl.intl("Update View"));
			final IFilteredCollection<IRestorable> restorables = theUtil.filter(views, IRestorable.class);
			// When the filtered collection reports isExclusive, a restore entry can return the
			// views to their old state. Otherwise the undo chain is broken, because the change
			// cannot be reverted.
			if (restorables.isExclusive())
				Undo.insertUndoEntry_restore(md, restorables);				
			else
				Undo.insertEntry_breakChain(md);
			for (IViewObj c : views)
				c.setCameraState(state);
			Undo.end(md);
		}
	}
}
