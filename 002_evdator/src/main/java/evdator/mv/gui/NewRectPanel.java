/*
 * Editor for rectangles given by two corner points. The base planar panel comes first, then any
 * caller-supplied sections, then a location section with X1/Y1/X2/Y2 fields, then a section
 * holding a Create button. Create reads the four location fields directly, converts each to
 * Geometry.LENGTH_UNIT, and stores them as P1 and P2 on the builder before calling complete. The
 * location section copies P1 and P2 back into its fields whenever the builder has them set.
 */
package evdator.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.vecmath.Point2d;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.builders.RectBuilder;
import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.IPropEditCommand;
import evdator.gui.MerlinUDF;

public class NewRectPanel extends NewPlanarGeomPanel<RectBuilder> {
	/* ------------------------------------------------------------
	 * NewRectPanel
	 */
	
	/**
	 * Construct for rectangles
	 * 
	 * @param data the data to edit
	 * @param others additional panels to add, each as its own section
	 */
	public NewRectPanel(EvdatorData data, guiPanel... others) {
		super(data, 1);
		
		// create panels
		for (guiPanel panel : others) {
			// A separator goes before each extra section, so the caller's panels appear as
			// visually divided blocks in the order given.
			addSeparator();
			addSection(panel);
		}
		
		// add the location panel
		addSeparator();
		// The location panel must exist before the create-button panel, which is handed this
		// instance and reads its coordinate fields when Create is pressed.
		d_locPan = new LocationPanel();
		addSection(d_locPan);
		
		// add the create button panel
		d_createPan = new CreateBtnPanel(d_locPan);
		addSection(d_createPan);
	}
	private final CreateBtnPanel d_createPan;
	private final LocationPanel d_locPan;
	
	/* ------------------------------------------------------------
	 * NewRectPanel.CreateBtnPanel
	 */
	
	private class CreateBtnPanel extends guiPanel {
		private static final long serialVersionUID = 5951364972544355455L;
		/**
		 * Button whose command builds the rectangle from the current location fields.
		 */
		private final JButton d_createBtn;
		/**
		 * Source of the four coordinate fields. Their private fields are reachable here because
		 * both classes are nested in the same top-level class.
		 */
		private final LocationPanel d_locPan;
		
		public CreateBtnPanel(LocationPanel locPan) {
			super(new GridBagLayout());
			
			d_locPan = locPan;
			d_createBtn = (JButton)initButton(new JButton(Intl.intl("Create")), 
					new IPropEditCommand() {
						@Override
						public void updateProp(Component c, boolean hardValidate) {
							// Each field value is converted to Geometry.LENGTH_UNIT, so a value
							// entered in another length unit reaches the builder in the geometry's
							// unit. The casts rely on each field returning a UnitDouble.
							double x1 = ((UnitDouble)d_locPan.d_x1.getValue()).getValue(Geometry.LENGTH_UNIT);
							double y1 = ((UnitDouble)d_locPan.d_y1.getValue()).getValue(Geometry.LENGTH_UNIT);
							double x2 = ((UnitDouble)d_locPan.d_x2.getValue()).getValue(Geometry.LENGTH_UNIT);
							double y2 = ((UnitDouble)d_locPan.d_y2.getValue()).getValue(Geometry.LENGTH_UNIT);
							
							// Both corners are set from the fields before complete, so the
							// rectangle is completed from what is on screen right now. If all four
							// fields are left at their 0.0 defaults, P1 and P2 are both (0, 0).
							props().setP1(new Point2d(x1, y1), true);
							props().setP2(new Point2d(x2, y2), true);
							
							// The component that fired the command is passed on to the builder's
							// complete call.
							props().complete(c);
						}
					});
			GridBagUtil.add(this, d_createBtn, 
					0, 0, 
					1, 1, 
					0, 6, 
					0, 0, 
					GridBagConstraints.NONE, 
					0, 0, 
					GridBagConstraints.WEST);
		}
	}
	
	/* ------------------------------------------------------------
	 * NewRectPanel.LocationPanel
	 */
	
	public static class LocationPanel extends APropEditPanel<RectBuilder> {
		private static final long serialVersionUID = -6905484214077923529L;
		private final guiUnitDoubleField d_x1;
		private final guiUnitDoubleField d_y1;
		private final guiUnitDoubleField d_x2;
		private final guiUnitDoubleField d_y2;
		
		public LocationPanel() {
			// Section bound to the builder's P1_SET and P2_SET properties. Its fields are
			// refreshed through updateFromProps.
			super(RectBuilder.P1_SET, RectBuilder.P2_SET);
			// All four fields start at 0.0 in the geometry length unit, the same unit the create
			// command converts into.
			d_x1 = initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));
			d_y1 = initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));
			d_x2 = initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));
			d_y2 = initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));
			
			// add controls to the panel
			guiLabel x1Lbl = new guiLabel(Intl.intl("X1:"));
			guiLabel y1Lbl = new guiLabel(Intl.intl("Y1:"));
			guiLabel x2Lbl = new guiLabel(Intl.intl("X2:"));
			guiLabel y2Lbl = new guiLabel(Intl.intl("Y2:"));
			
			guiPanel coordsPanel = new guiPanel();
			coordsPanel.setLayout(new GridBagLayout());			
			// The coordinates form a two-row grid of label, field, label, field: row 0 holds X1
			// and Y1, row 1 holds X2 and Y2.
			GridBagUtil.add(coordsPanel, x1Lbl, 
					0, 0, 
					1, 1, 
					0, 6, 
					0, 0, 
					GridBagConstraints.NONE, 
					0, 0, 
					GridBagConstraints.WEST);
			GridBagUtil.add(coordsPanel, d_x1, 
					1, 0, 
					1, 1, 
					0, 6, 
					0, 0, 
					GridBagConstraints.NONE, 
					0, 0, 
					GridBagConstraints.WEST);
			GridBagUtil.add(coordsPanel, y1Lbl, 
					2, 0, 
					1, 1, 
					0, 12, 
					0, 0, 
					GridBagConstraints.NONE, 
					0, 0, 
					GridBagConstraints.WEST);
			GridBagUtil.add(coordsPanel, d_y1, 
					3, 0, 
					1, 1, 
					0, 6, 
					0, 0, 
					GridBagConstraints.NONE, 
					0, 0, 
					GridBagConstraints.WEST);
			GridBagUtil.add(coordsPanel, x2Lbl, 
					0, 1, 
					1, 1, 
					6, 6, 
					0, 0, 
					GridBagConstraints.NONE, 
					0, 0, 
					GridBagConstraints.WEST);
			GridBagUtil.add(coordsPanel, d_x2, 
					1, 1, 
					1, 1, 
					6, 6, 
					0, 0, 
					GridBagConstraints.NONE, 
					0, 0, 
					GridBagConstraints.WEST);
			GridBagUtil.add(coordsPanel, y2Lbl, 
					2, 1, 
					1, 1, 
					6, 12, 
					0, 0, 
					GridBagConstraints.NONE, 
					0, 0, 
					GridBagConstraints.WEST);
			GridBagUtil.add(coordsPanel, d_y2, 
					3, 1, 
					1, 1, 
					6, 6, 
					0, 0, 
					GridBagConstraints.NONE, 
					0, 0, 
					GridBagConstraints.WEST);
			
			GridBagUtil.add(this, coordsPanel, 
					1, 0, 
					1, 1, 
					0, 6, 
					0, 0, 
					GridBagConstraints.NONE, 
					0, 0, 
					GridBagConstraints.WEST);
		}
		
		/**
		 * Each corner is copied only when the builder has it. If P2 is still null, the X2/Y2
		 * fields keep whatever they showed before. Builder points are read as values in
		 * Geometry.LENGTH_UNIT.
		 */
		protected void updateFromProps(RectBuilder props) {
			if (props.getP1() != null) {
				d_x1.setValue(new UnitDouble(props.getP1().x, Geometry.LENGTH_UNIT));
				d_y1.setValue(new UnitDouble(props.getP1().y, Geometry.LENGTH_UNIT));
			}
			if (props.getP2() != null) {
				d_x2.setValue(new UnitDouble(props.getP2().x, Geometry.LENGTH_UNIT));
				d_y2.setValue(new UnitDouble(props.getP2().y, Geometry.LENGTH_UNIT));
			}
		}

		/**
		 * Toggles editing of the four coordinate fields only; the labels are not affected.
		 */
		public void setEditable(boolean editable) {
			d_x1.setEditable(editable);
			d_y1.setEditable(editable);
			d_x2.setEditable(editable);
			d_y2.setEditable(editable);
		}
	}

	
	/** Auto generated serial version UID for this class */
	private static final long serialVersionUID = 6143036172886668792L;
}
