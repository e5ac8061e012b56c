/*
 * Lets the user enter a Plane3d in one of two modes chosen by radio buttons. In axis-aligned mode
 * the user picks X, Y or Z and enters one length. In custom mode the user enters four coefficients
 * directly. getValue builds the plane from whichever mode is selected, and setValue does the
 * reverse: it picks axis-aligned mode when the plane's normal is a unit axis and custom mode
 * otherwise. setValue always fills the four custom fields, so switching to Custom afterwards shows
 * the same plane.
 */
package evdator.mv.gui;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;

import melvotra.geometry.Plane3d;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinProps;

/**Graphical capture for a Plane3d
 */
public class PlanePanel<T extends MerlinProps> extends APropEditPanel<T> {
	private static final long serialVersionUID = 8348213351773815097L;
	
	private final guiRadioButton d_aaBtn, //axis-aligned
		d_customBtn; 
	/**
	 * Hidden button that is never laid out; selecting it clears both visible buttons, which is how
	 * a null plane is shown.
	 */
	private final guiRadioButton d_dummyBtn = new guiRadioButton();
	private final guiComboBox<String> d_axisCB; 
	private final MerlinUDF d_axisValFld;
	private final MerlinUDF d_x, d_y, d_z, d_w;

	/**
	 * The combo box holds these exact instances, so getValue can compare the selected item by
	 * identity.
	 */
	private static final String X=Intl.intl("X"), Y=Intl.intl("Y"), Z=Intl.intl("Z");

	public PlanePanel(String title, Object... interestingChanges) {
		this(title, Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), Intl.intl("W"), interestingChanges);
	}
	public PlanePanel(String title, String xLbl, String yLbl, String zLbl, String wLbl, 
			Object... interestingChanges) {
		super(interestingChanges);
		
		
		//These are radio buttons, so they need a button group.
		//However, nested radio buttons are a problem.
		//Compartmentalize the AA & custom panels, so that the radio
		//buttons are at one layer, and the other layer is implied.
		
		d_aaBtn = initButton(new guiRadioButton(Intl.intl("Axis-aligned")));
			d_axisCB = initComboBox(new guiComboBox<>(X, Y, Z));
			guiLabel eqLbl = new guiLabel("=");
			d_axisValFld = initValueField(new MerlinUDF(UnitSystem.LENGTH));
			
			LinkStatus.link(d_aaBtn, d_axisCB, eqLbl, d_axisValFld);
		d_customBtn = initButton(new guiRadioButton(Intl.intl("Custom")));
			guiLabel xlbl = new guiLabel(xLbl+":");
			guiLabel ylbl = new guiLabel(yLbl+":");
			guiLabel zlbl = new guiLabel(zLbl+":");
			guiLabel wlbl = new guiLabel(wLbl+":");
			
			d_x = initValueField(new MerlinUDF(UnitSystem.LENGTH));
			d_y = initValueField(new MerlinUDF(UnitSystem.LENGTH));
			d_z = initValueField(new MerlinUDF(UnitSystem.LENGTH));
			d_w = initValueField(new MerlinUDF(UnitSystem.LENGTH));
			LinkStatus.link(d_customBtn, xlbl, d_x, ylbl, d_y, zlbl, d_z, wlbl, d_w);
		
		// The dummy button shares the group, so selecting it deselects Axis-aligned and Custom
		// together.
		new guiButtonGroup(d_dummyBtn, d_aaBtn, d_customBtn);
		
		guiPanel aaPnl = new guiPanel(new GridBagLayout());
		GridBagUtil.add(aaPnl, d_axisCB, 0, 0, 1,1, 0,0,0,6, 0,0.0,0.0, 17);
		GridBagUtil.add(aaPnl, eqLbl, 1, 0, 1,1, 0,0,0,6, 0,0.0,0.0, 17);
		GridBagUtil.add(aaPnl, d_axisValFld, 2, 0, 1,1, 0,0,0,0, 0,0.0,0.0, 17);
		
		guiPanel customPnl = new guiPanel(new GridBagLayout());
		GridBagUtil.add(customPnl, xlbl, 0, 1, 1,1, 0,0,0,6, 0,0.0,0.0, 17);
		GridBagUtil.add(customPnl, d_x, 1, 1, 1,1, 0,0,0,6, 0,0.0,0.0, 17);
		GridBagUtil.add(customPnl, ylbl, 2, 1, 1,1, 0,0,0,6, 0,0.0,0.0, 17);
		GridBagUtil.add(customPnl, d_y, 3, 1, 1,1, 0,0,0,6, 0,0.0,0.0, 17);
		GridBagUtil.add(customPnl, zlbl, 4, 1, 1,1, 0,0,0,6, 0,0.0,0.0, 17);
		GridBagUtil.add(customPnl, d_z, 5, 1, 1,1, 0,0,0,6, 0,0.0,0.0, 17);
		GridBagUtil.add(customPnl, wlbl, 6, 1, 1,1, 0,0,0,6, 0,0.0,0.0, 17);
		GridBagUtil.add(customPnl, d_w, 7, 1, 1,1, 0,0,0,0, 0,0.0,0.0, 17);
		
		// The title, if any, takes row 0 across both columns. Without a title row 0 stays empty
		// and the buttons still go on rows 1 and 2.
		int row=0;
		if(title != null) {
			GridBagUtil.add(this, new guiLabel(title), 0, row, 2,1, 0,0,0,6, 0,0.0,0.0, 17);
		}
		
		GridBagUtil.add(this, d_aaBtn, 0,++row, 1,1, 3,12,0,6, 0,0.0,0.0, 17);
		GridBagUtil.add(this, aaPnl, 1,row, 1,1, 3,0,0,0, 0,0.0,0.0, 17);
	
		GridBagUtil.add(this, d_customBtn, 0,++row, 1,1, 3,12,0,6, 0,0.0,0.0, 17);
		GridBagUtil.add(this, customPnl, 1,row, 1,1, 3,0,0,0, 0,0.0,0.0, 17);
	}
	
	public Plane3d getValue() {
		//No plane chosen, or invalid input
		if(!(d_aaBtn.isSelected() || d_customBtn.isSelected()) || !validateData(false,false)) {
			return null;
		}
		
		if(d_aaBtn.isSelected()) {
			// The length is converted to Geometry.LENGTH_UNIT, so the plane is in model units
			// whatever unit the user typed.
			double val = ((UnitDouble) d_axisValFld.getValue()).getValue(Geometry.LENGTH_UNIT);
			String axis = (String) d_axisCB.getSelectedItem();
			if(axis == X) {
				// The offset is stored negated. For X = 5 this gives (1,0,0,-5), and setValue
				// turns that back into 5.
				return new Plane3d(1,0,0, -val);
			} else if(axis == Y) {
				return new Plane3d(0,1,0, -val);
			} else {
				return new Plane3d(0,0,1, -val);
			}
		} else {
			double x = ((UnitDouble) d_x.getValue()).getValue(Geometry.LENGTH_UNIT);
			double y = ((UnitDouble) d_y.getValue()).getValue(Geometry.LENGTH_UNIT);
			double z = ((UnitDouble) d_z.getValue()).getValue(Geometry.LENGTH_UNIT);
			double w = ((UnitDouble) d_w.getValue()).getValue(Geometry.LENGTH_UNIT);
			// Custom coefficients are passed through unchanged, with w not negated as it is in the
			// axis-aligned case.
			return new Plane3d(x,y,z, w);
		}
	}
	
	/**
	 * True when axisVal is ±1 and the other two components are 0, each within 1e-6. A normal of
	 * (2,0,0) therefore does not qualify and is shown as custom.
	 */
	private static boolean isConformingPlane(double axisVal, double other1, double other2) {
		return theUtil.eq(Math.abs(axisVal), 1, 1e-6) && theUtil.eq0(other1, 1e-6) && theUtil.eq0(other2, 1e-6);
	}
	
	public void setValue(Plane3d val) {
		if(val == null) {
			d_dummyBtn.setSelected(true);
			return;
		}
		
		//Is the plane axis-aligned?
		double aval = Double.NaN;
		if(isConformingPlane(val.x, val.y, val.z)) {
			d_axisCB.setSelectedItem(X);
			// A negative normal flips the sign. (-1,0,0,5) gives aval 5, the same as (1,0,0,-5).
			aval = val.x < 0 ? val.w : -val.w;
		} else if(isConformingPlane(val.y, val.x, val.z)) {
			d_axisCB.setSelectedItem(Y);
			aval = val.y < 0 ? val.w : -val.w;
		} else if(isConformingPlane(val.z, val.x, val.y)) {
			d_axisCB.setSelectedItem(Z);
			aval = val.z < 0 ? val.w : -val.w;
		}
		
		// aval is still NaN only when no axis matched, and then custom mode is selected.
		if(!Double.isNaN(aval)) {
			d_axisValFld.setValue(new UnitDouble(aval, Geometry.LENGTH_UNIT));
			d_aaBtn.setSelected(true);
		} else {
			d_customBtn.setSelected(true);
		}
		d_x.setValue(new UnitDouble(val.x, Geometry.LENGTH_UNIT));
		d_y.setValue(new UnitDouble(val.y, Geometry.LENGTH_UNIT));
		d_z.setValue(new UnitDouble(val.z, Geometry.LENGTH_UNIT));
		d_w.setValue(new UnitDouble(val.w, Geometry.LENGTH_UNIT));
		 
	}
}
