/*
 * Adds a saved view whose camera state is copied from the model view's predefined camera 3. The
 * menu instance always targets the top-level camera list. The context instance follows the
 * selection, is enabled only when the selection is exclusively camera lists, and adds to a
 * selected list. The camera is captured on the UI thread before the write lock. The insertion,
 * name advance and selection change then form one undo step.
 */
package evdator.actions;

import java.util.Set;

import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.camera.CameraList;
import evdator.mv.ModelView;

public class NewViewFromCamera extends AMerlinOp implements IEventObserver {

  public static final UIHook MENU_HOOK = new UIHook(
      new NewViewFromCamera(true), 
      evdator.Intl.intl("New View,-,Add a view initialized to the current perspective view."),
      EntryPointFactory.cameraIcon);
  public static final UIHook CONTEXT_HOOK = new UIHook(
      new NewViewFromCamera(false), 
      evdator.Intl.intl("New View,-,Add a view initialized to the current perspective view."),
      EntryPointFactory.cameraIcon);

  /**
   * True for the menu instance, which never subscribes to selection and never looks at the
   * selection.
   */
  private final boolean d_mainMenu;

  public NewViewFromCamera(boolean mainMenu) {
    d_mainMenu = mainMenu;

    if (!d_mainMenu) {
      SelectionObserver.add(this, CameraList.class);
      update(null);
    }
  }

  @Override
  public void update(Events events) {
    EvdatorData md = EvdatorApp.getApp().getData();
    setEnabled(md.selection.isExclusive(CameraList.class));
  }

  @Override
  public void run(EvdatorApp app, EvdatorData md) {
    // Capture the state of the predefined view camera
    final CameraRecord state = md.ui(() -> {
      ModelView mv = app.getModelView();
      // md.ui runs the capture on the UI thread and returns the record before the write lock is
      // taken.
      Camera mvcam = mv.getPredefCamera(3);
      return(mvcam.capture());
    });

    try (EvdatorData.WriteLock lock = md.lockWrite()) {
      Undo.begin(Intl.intl("Add View"));

      CameraList group = null;

      if (!d_mainMenu) {
        Set<CameraList> selCamGroups = md.selection.getSelected(CameraList.class);
        if (!selCamGroups.isEmpty()) {
          // With several camera lists selected, the set's iteration order decides which one
          // receives the view.
          group = selCamGroups.iterator().next();
        }
      }

      if (group == null) {
        // Just add to the main group
        group = md.cameras;
      }

      evdator.data.camera.Camera newCamera = new evdator.data.camera.Camera(md.cameraNameGen.getCurrentName());
      // The generator advances at once, so the next view gets a new suggested name.
      md.cameraNameGen.nextName();
      newCamera.setCameraState(state);

      // The delete entry is recorded before the add so undo removes the view; the selection is
      // saved before being replaced so undo restores it too.
      Undo.insertUndoEntry_delete(md, group, newCamera);
      group.add(newCamera);

      Undo.insertUndoEntry_restoreSelection(md);
      md.selection.set(newCamera);

      Undo.end(md);
    }
  }
}
