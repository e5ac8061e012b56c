/*
 * Asks for a name and, optionally, an existing object of type T to base a new one on. The "Based
 * On" checkbox is linked to a combo box of all T objects in the data through LinkStatus. The
 * dialog starts with the checkbox cleared.
 */
package evdator.gui;

import java.awt.Window;

import javax.swing.JTextField;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;

import evdator.Intl;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

public class NewDlg<T extends IMerlinObj> extends guiDialog {

	private static final long serialVersionUID = -5931834330362930648L;

	private final JTextField d_nameFld;
	private final guiCheckBox d_baseObjCheckBox;
	private final MerlinComboBox<T> d_baseCB;
	
	public NewDlg(final Window owner, final EvdatorData md, final String title, final String suggestedName, final Class<T> clazz) {
		super(owner, title, guiDialog.OK | guiDialog.CANCEL);
		d_nameFld = new JTextField(suggestedName);
		d_baseObjCheckBox = new guiCheckBox(Intl.intl("Based On:"));
		d_baseCB = new MerlinComboBox<>(md, clazz);
		LinkStatus.link(d_baseObjCheckBox, d_baseCB);
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Name:"), d_nameFld, 1.0);
		gb.addRow(d_baseObjCheckBox, d_baseCB, 1.0);
		gb.finalizeRows();
		d_baseObjCheckBox.setSelected(false);
		d_baseObjCheckBox.requestFocusInWindow();
		// The suggested name is fully selected, so typing replaces it.
		d_nameFld.selectAll(); 
	}
	
	@Override
	public String getName() { return d_nameFld.getText(); }
	
	/**
	 * Returns null while the checkbox is cleared; otherwise returns the combo's selection, which
	 * can itself be null.
	 */
	public T getBaseObject() { return d_baseObjCheckBox.isSelected() ? (T) d_baseCB.getSelectedItem() : null; }

}
