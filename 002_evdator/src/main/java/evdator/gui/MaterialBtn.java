package evdator.gui;

import melvotra.gui.guiDialog;
import melvotra.scene3d.gui.MaterialButton;
import melvotra.util.CancelledException;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.material.Material;

/**
 A button that shows the MaterialDlg on click to choose a material.
 */
public class MaterialBtn extends MaterialButton<Material>
{
  private static final long serialVersionUID = -2479171288856229693L;

  /**
   @param allowNull Allows selecting no material in the MaterialDlg.
   */
  public MaterialBtn(boolean allowNull)
  {
    super((parent, currObj) -> {
      Material currMat = (Material) currObj;
      
      EvdatorData md = EvdatorApp.getApp().getData();
      MaterialDlg dlg = new MaterialDlg(EvdatorApp.getApp().getActiveFrame(), 
          md.materials, currMat, allowNull);
      // Any result other than OK throws instead of returning, so a cancelled dialog differs from
      // choosing no material, which allowNull permits.
      if (dlg.doModal() == guiDialog.OK)
        return (Material) dlg.getSelectedEntry();
      else 
        // dialog was cancelled or closed
        throw new CancelledException();
    });
  }
}
