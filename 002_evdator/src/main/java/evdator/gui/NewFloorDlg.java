/*
 * Asks for the Z location of a new level, plus two options: making it the active level and
 * resorting existing schematic components into it. The constructor prefills the location from the
 * app's current floors through predictNextFloorLoc. validateData rejects a location already used
 * by a level, and callers read the results through the getters.
 */
package evdator.gui;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorOptions;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;

public class NewFloorDlg extends guiDialog {
	
	public NewFloorDlg(JFrame parent) {
		super(parent, Intl.intl("New Level"), guiDialog.OK | guiDialog.CANCEL);
		// The prefill reads the floors already present in the app data when the dialog is built.
		d_zlocFld.setValue(predictNextFloorLoc());
		d_setActiveCB = new guiCheckBox(Intl.intl("Set as active level."));
		d_sortCompsCB = new guiCheckBox(Intl.intl("Resort existing schematics components into new level."));
		
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(new Object[] { Intl.intl("Enter level Location:"), d_zlocFld });
		gb.addRow(new Object[] { d_setActiveCB, 2 });
		gb.addRow(new Object[] { d_sortCompsCB, 2 });
		gb.finalizeRows();
		
	}
	private static final long serialVersionUID = -867758707452381313L;
	
	/**
	 * With one floor, returns its Z plus the minimum auto floor distance. With more, it continues
	 * the spacing of the two highest floors, e.g. floors at 0 m and 3.5 m give 7 m.
	 */
	private UnitDouble predictNextFloorLoc() {
		EvdatorData md = EvdatorApp.getApp().getData();
		UnitDouble defDist = ((UnitDouble) md.floorOptions
				.get(FloorOptions.MIN_AUTO_FLOOR_DIST));
		
		if (md.floors.getMembers().size() == 1) {
			Floor existing = (Floor) md.floors.getMembers().iterator().next();
			UnitDouble loc = existing.getWorkingZ();
			return loc.add(defDist);
				
		} else {
			// This branch reads the two highest floors after sorting, so it needs at least two.
			assert (md.floors.getMembers().size() > 1);
			
			Floor[] floors = md.floors.getMembers().toArray(new Floor[md.floors.getMembers().size()]);
			Arrays.sort(floors, Comparator.comparing(Floor::getWorkingZ));
			
			UnitDouble lastloc = floors[floors.length - 1].getWorkingZ();
			UnitDouble nextLastLoc = floors[floors.length - 2].getWorkingZ();
			UnitDouble newloc = lastloc.add(lastloc.sub(nextLastLoc));
			// Two top floors at the same Z give a zero step, which would repeat lastloc (e.g. 3.5
			// and 3.5 give 3.5), so the default distance is added instead.
			if (newloc.equals(lastloc)) {
				// Choose the default distance
				return lastloc.add(defDist);
			} else
				return newloc;
		}
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify))
			return false;
		
		EvdatorData md = EvdatorApp.getApp().getData();
		UnitDouble loc = (UnitDouble) d_zlocFld.getValue();
		// Any level among the deep members whose working Z equals the entered location blocks
		// acceptance.
		for (Floor floor : md.floors.getDeepMembers(Floor.class)) {
			if(floor.getWorkingZ().equals(loc)) {
				if(showWarn) {
					String msg = String.format(Intl.intl("A level already exists at Z=%s."), MerlinUtil.format(loc, UnitSystem.LENGTH));
					String title = Intl.intl("Invalid Location");
					JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
				}
				return false;
			}
		}
		
		return true;
	}
	
	private final MerlinUDF d_zlocFld = new MerlinUDF(UnitSystem.LENGTH);
	private final guiCheckBox d_setActiveCB;
	private final guiCheckBox d_sortCompsCB;
	
	public void setFloorLoc(UnitDouble loc) {
		d_zlocFld.setValue(loc);
	}
	
	public void setAutoResort(boolean autoResort) {
		d_sortCompsCB.setSelected(autoResort);
	}
	
	/**
	 * Only reads the checkbox; the caller decides whether to activate the new level.
	 */
	public boolean setActive() {
		return d_setActiveCB.isSelected();
	}
	
	public UnitDouble getFloorLoc() {
		return (UnitDouble) d_zlocFld.getValue();
	}
	
	public boolean getAutoResort() {
		return d_sortCompsCB.isSelected();
	}
}
