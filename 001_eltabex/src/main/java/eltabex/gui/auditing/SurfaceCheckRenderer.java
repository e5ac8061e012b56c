/*
 * Provides the editor controls for a surface model check: a surface-type combo box and three
 * option check boxes that render places in a ModelCheckEditor. init copies the type and the three
 * flags from the check's SurfaceCheckDesc into the controls, and updateCheck writes them back.
 * Both leave everything untouched when the description is not a SurfaceCheckDesc. Changing the
 * selected type switches which check boxes are visible: the HRR box for burners, the two flow
 * boxes for the other types.
 */
package eltabex.gui.auditing;

import eltabex.Intl;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.SurfaceCheckDesc;
import eltabex.gui.boundcond.SurfacePanel;

import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;

/**
 * Option for setting surface check properties.
 */
public class SurfaceCheckRenderer implements ICheckRenderer {

	private final guiLabel d_surfTypeLabel;
	private final guiComboBox<String> d_surfType = new guiComboBox<>();
	private final guiCheckBox d_hrrCheck;
	private final guiCheckBox d_flowVol;
	private final guiCheckBox d_flowVel;

	SurfaceCheckRenderer() {
		d_surfType.addItem(SurfacePanel.BURNER);
		d_surfType.addItem(SurfacePanel.SUPPLY);
		d_surfType.addItem(SurfacePanel.EXHAUST);

		d_surfTypeLabel = new guiLabel(Intl.intl("Surface Type: "));
		d_hrrCheck = new guiCheckBox(Intl.intl("Calculate total maximum HRR per applicable surface."));
		d_flowVol = new guiCheckBox(Intl.intl("Calculate total maximum flow volume per applicable surface."));
		d_flowVel = new guiCheckBox(Intl.intl("Calculate maximum flow velocity per applicable surface."));

		// Every selection change re-runs the visibility rule, so only the options that apply to
		// the chosen surface type are offered.
		d_surfType.addActionListener((e) -> updateSurfaceType(d_surfType.getSelectedItem()));
		// Applied once here so the initial visibility matches the initial selection before any
		// action event fires.
		updateSurfaceType(d_surfType.getSelectedItem());
	}

	private void updateSurfaceType(String surfaceType) {
		d_hrrCheck.setVisible(surfaceType.equals(SurfacePanel.BURNER));
		d_flowVol.setVisible(!surfaceType.equals(SurfacePanel.BURNER));
		d_flowVel.setVisible(!surfaceType.equals(SurfacePanel.BURNER));
	}

	@Override
	public void render(ModelCheckEditor modelCheckEditor) {
		modelCheckEditor.add(d_surfTypeLabel);
		modelCheckEditor.add(d_surfType, "wrap, width 100");
		modelCheckEditor.add(d_hrrCheck, "span 2, wrap");
		modelCheckEditor.add(d_flowVol, "span 2, wrap");
		modelCheckEditor.add(d_flowVel, "span 2, wrap");
	}

	@Override
	public void init(ModelCheck modelCheck) {
		if (modelCheck.getCheckDesc() instanceof SurfaceCheckDesc) {
			SurfaceCheckDesc checkDesc = (SurfaceCheckDesc)modelCheck.getCheckDesc();
			// Any type other than EXHAUST or SUPPLY is shown as the burner entry; updateCheck maps
			// that entry back to Type.HRR.
			if (checkDesc.getType().equals(SurfaceCheckDesc.Type.EXHAUST)) {
				d_surfType.setSelectedItem(SurfacePanel.EXHAUST);
			} else if (checkDesc.getType().equals(SurfaceCheckDesc.Type.SUPPLY)) {
				d_surfType.setSelectedItem(SurfacePanel.SUPPLY);
			} else {
				d_surfType.setSelectedItem(SurfacePanel.BURNER);
			}
			d_hrrCheck.setSelected(checkDesc.d_maxHrr);
			d_flowVol.setSelected(checkDesc.d_maxVol);
			d_flowVel.setSelected(checkDesc.d_maxVel);
		}
	}

	@Override
	public void updateCheck(ModelCheck modelCheck) {
		if (modelCheck.getCheckDesc() instanceof SurfaceCheckDesc) {
			SurfaceCheckDesc checkDesc = (SurfaceCheckDesc)modelCheck.getCheckDesc();

			String type = d_surfType.getSelectedItem();
			// With nothing selected the description keeps its old type, but the three flags below
			// are still written.
			if (type != null) {
				if (type.equals(SurfacePanel.BURNER)) {
					checkDesc.setType(SurfaceCheckDesc.Type.HRR);
				}
				if (type.equals(SurfacePanel.EXHAUST)) {
					checkDesc.setType(SurfaceCheckDesc.Type.EXHAUST);
				}
				if (type.equals(SurfacePanel.SUPPLY)) {
					checkDesc.setType(SurfaceCheckDesc.Type.SUPPLY);
				}
			}

			// All three flags are stored whether or not their boxes are visible, so a hidden
			// option keeps whatever state its box holds.
			checkDesc.setOptions(
					d_hrrCheck.isSelected(),
					d_flowVol.isSelected(),
					d_flowVel.isSelected()
					);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		// Passing true shows all three check boxes whatever the surface type; the type-based
		// hiding is applied again only on the next combo action.
		d_surfTypeLabel.setVisible(visible);
		d_surfType.setVisible(visible);
		d_hrrCheck.setVisible(visible);
		d_flowVol.setVisible(visible);
		d_flowVel.setVisible(visible);
	}
}
