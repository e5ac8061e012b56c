/*
 * Opens the wind profile manager dialog on the app data's wind profile root and preselects a
 * selected profile if there is one. updateEnabled sets whether the shared UI_HOOK operation is
 * enabled, based on whether the selection is a single exclusive wind profile root or profile. It
 * is meant to run after selection changes.
 */
package evdator.feature.windprofiles;

import java.util.Set;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;

public class EditWindProfileOp extends AMerlinOp {
   public static final UIHook UI_HOOK;
   public static final UIHook UI_MENUITEM;

   @Override
   public void run(EvdatorApp app, EvdatorData vd) {
      // The key matches WindProfileFeature.GUID, the key the feature registers the root under.
      WindProfileRoot dataRoot = (WindProfileRoot)vd.getComponentData("WindProfile.data");
      WindProfileManager manager = new WindProfileManager(dataRoot);
      WindProfileMgrDlg dlg = new WindProfileMgrDlg(app.getMainFrame());
      Set<WindProfile> selected = vd.selection.getSelected(WindProfile.class);
      // If several profiles are selected, the set's iteration order decides which one is
      // preselected; an empty selection passes null.
      dlg.init(vd, manager, selected.iterator().hasNext() ? (WindProfile)selected.iterator().next() : null);
      dlg.doModal();
   }

   public static void updateEnabled() {
      EvdatorData vd = EvdatorApp.getAppData();
      if (vd != null) {
         EditWindProfileOp op = (EditWindProfileOp)UI_HOOK.getMerOp();
         // Only UI_HOOK's operation is toggled; UI_MENUITEM holds its own instance and keeps
         // whatever state it has.
         op.setEnabled(vd.selection.isSingleExclusive(new Class[]{WindProfileRoot.class, WindProfile.class}));
      }
   }

   static {
      UI_HOOK = new UIHook(new EditWindProfileOp(), Intl.intl("&Edit Wind Profiles..., -, Edit wind profiles"));
      UI_MENUITEM = new UIHook(new EditWindProfileOp(), Intl.intl("&Edit Wind Profiles..., -, Edit wind profiles"), WindProfileFeature.s_icon_windProfile);
      // The context hook starts disabled and is enabled only once updateEnabled runs.
      UI_HOOK.setEnabled(false);
   }
}
