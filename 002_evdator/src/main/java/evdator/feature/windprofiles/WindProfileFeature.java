/*
 * Assembles the wind profile feature. It supplies a composite data model keyed by GUID with a
 * factory for the root, tree icons for the root, group nodes and profiles, and a project data
 * writer. It routes the context menu, default action, model menu, two hotkeys and the selection
 * ribbon into EditWindProfileOp. It also registers the selection observer, paste handling onto the
 * root, the OIS handler and tag dependency reporting.
 */
package evdator.feature.windprofiles;

import java.util.Collections;

import javax.swing.Icon;

import evdator.Intl;
import evdator.actions.ShortcutInfo;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.feature.Feature;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.guiUtil;

public class WindProfileFeature {
   public static final String GUID = "WindProfile.data";
   private static final int s_treeRootIndex = 63;
   static final Icon s_icon_windProfile;

   public static Feature create() {
      // The key passed here equals GUID, which EditWindProfileOp and WindProfileDependencies use
      // to look the root up.
      DefaultCompositeDataModel<WindProfileRoot, WindProfile> dataModel = new DefaultCompositeDataModel(() -> {
         return new WindProfileRoot(Intl.intl("Wind Profiles"));
      }, "WindProfile.data", 63);
      dataModel.addDefaultRootEP(WindProfileRoot.class, s_icon_windProfile);
      dataModel.addDefaultNodeEP(WindProfileRoot.WindProfileNode.class, s_icon_windProfile, Intl.intl("Wind_Profile_Group"));
      dataModel.addDefaultObjectEP(WindProfile.class, s_icon_windProfile, Intl.intl("Wind_Profile"));
      WindProfilePrjDataWriter dataWriter = new WindProfilePrjDataWriter();
      IContextMenuItem ctxItem = (root) -> {
         root.getNode("create").add(EditWindProfileOp.UI_HOOK);
      };
      IDefaultAction defAction = () -> {
         return Collections.singleton(EditWindProfileOp.UI_HOOK);
      };
      IAppMenuItem menuItem = (root) -> {
         // The menu operation goes under the "model" node at index 30, and the context entries use
         // UI_HOOK.
         root.getNode("model").add(30, EditWindProfileOp.UI_MENUITEM.getMenuItem());
      };
      ISelectionRibbon ribbon = ISelectionRibbon.newDefaultSelectionRibbon(WindProfile.class, EditWindProfileOp.UI_HOOK);
      PasteHandler windProfilePasteHandler = new DefaultPasteHandler(WindProfileRoot.class);
      // The context hotkey uses UI_HOOK, whose enabled state follows the selection, while the
      // model hotkey uses the separate UI_MENUITEM.
      return new Feature(dataModel, dataWriter, ctxItem, defAction, menuItem, new BasicHotkey("editWindProfile", ShortcutInfo.Category.CONTEXT, EditWindProfileOp.UI_HOOK, true), new BasicHotkey("editWindProfileMenu", ShortcutInfo.Category.MODEL, EditWindProfileOp.UI_MENUITEM, false), EventHandlers.onSelectionChanged(), windProfilePasteHandler, ribbon, new WindProfileOISHandler(), new WindProfileDependencies());
   }

   static {
      // Loaded once when the class initializes, at 16 px, and resolved relative to
      // WindProfileRoot's package.
      s_icon_windProfile = guiUtil.loadIconSvg(WindProfileRoot.class.getResource("icons/wind-profile.svg"), 16);
   }
}
