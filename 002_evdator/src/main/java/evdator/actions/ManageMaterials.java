/*
 * Menu action with a textures icon that opens the material database dialog on the model's material
 * collection, scheduled through md.uiLater.
 */
package evdator.actions;

import javax.swing.Icon;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.gui.MaterialDlg;

public class ManageMaterials extends AMerlinOp{
	public static final Icon ICON=UIHook.loadIcon("evdator/icons/textures.png");
	public static final UIHook UI_HOOK=new UIHook(new ManageMaterials(),Intl.intl("Manage Material Database..."),ICON);

	public ManageMaterials(){
	}
	@Override
	public void run(EvdatorApp app,EvdatorData md){
		md.uiLater(() -> {
			MaterialDlg dlg=new MaterialDlg(app.getActiveFrame(),md.materials,null,false);
			dlg.doModal();
		});
	}
}
