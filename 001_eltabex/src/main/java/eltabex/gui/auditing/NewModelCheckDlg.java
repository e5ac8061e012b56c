/*
 * Modal OK/Cancel dialog that asks for a name and a type for a new model check. The name field
 * starts with a name generated from the domain's ModelCheck name registry, and validateData checks
 * the same registry so a duplicate name can't be confirmed. Callers read the result through
 * getName and getCheckType.
 */
package eltabex.gui.auditing;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;

import eltabex.Intl;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class NewModelCheckDlg extends guiDialog {

  private static final long serialVersionUID = 2841147844264291311L;
  
  /**
   * Source of the domain whose name registry is used both for the default name and for the
   * uniqueness check.
   */
  private ModelCheckManager d_mcMgr = null;
  
  private guiTextField d_name = null;
  private guiComboBox<String> d_checkType;
  
  
  public NewModelCheckDlg(Window parent, ModelCheckManager modelCheckMgr) {
    super(parent, Intl.intl("New Model Check"), guiDialog.OK | guiDialog.CANCEL);
    
    this.setSize(new Dimension(250, 150));
    
    d_mcMgr = modelCheckMgr;
    
    d_name = new guiTextField(generateUniqueName());
    d_checkType = new guiComboBox<String>();
    // These two type strings are the only choices, so getCheckType returns one of them.
    d_checkType.addItem(ModelCheckEditor.SURFACE_CHECK);
    d_checkType.addItem(ModelCheckEditor.RECORD_CHECK);
    
    guiPanel dlgPanel = this.getDialogPane();
    dlgPanel.setLayout(new GridBagLayout());
    
    int row = 0;
    GridBagUtil.add(dlgPanel, new guiLabel(Intl.intl("Check Name")+":"),
                    0, row, 1, 1, 0, 0,
                    6, 12,
                    0, 0.0, 0.0, 17);
    // row++ comes after the value component, so each label and its field share a grid row.
    GridBagUtil.add(dlgPanel, d_name,
                    1, row++, 1, 1, 0, 0,
                    6, 0,
                    2, 1.0, 0.0);
    
    GridBagUtil.add(dlgPanel, new guiLabel(Intl.intl("Check Type")+":"),
                    0, row, 1, 1, 0, 0,
                    6, 12,
                    0, 0.0, 0.0, 17);
    GridBagUtil.add(dlgPanel, d_checkType,
                    1, row++, 1, 1, 0, 0,
                    6, 0,
                    2, 1.0, 0.0);
  }
  
  
  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    if (!super.validateData(showWarn, allowModify)) {
      return false;
    }
    
    String reqName = d_name.getText();
    // The duplicate test comes before the empty test. On either failure a message is shown, focus
    // is requested again and the dialog stays open.
    if (nameInUse(reqName)) {
      String msg = Intl.intl("Rule name already in use.")+"\n"+
      Intl.intl("Each rule must have a unique name.");
      showMessageBox(msg);
      requestFocusHack();
      return false;
    }
    
    if (d_name.getText().length() < 1) {
      String msg = Intl.intl("You must name the rule.");
      showMessageBox(msg);
      requestFocusHack();
      return false;
    }
    
    return true;
  }
  
  @Override
  public String getName() {
    return d_name.getValue();
  }

  
  private boolean nameInUse(String name) {
    return d_mcMgr.getDomain().getNames(ModelCheck.class).isRegistered(name);
  }
  
  public String getCheckType() {
    return d_checkType.getSelectedItem();
  }
  
  private String generateUniqueName() {
    return d_mcMgr.getDomain().getNames(ModelCheck.class).generateName();
  }
}
