/*
 * Editor for walls. It is the base planar geometry panel plus a thickness section. setProps hands
 * the same WallSubBuilder to the thickness section. The builder keeps the width as a plain double
 * in metres; the field shows it converted to Geometry.LENGTH_UNIT, and the field's value is
 * converted back to metres when written.
 */
package evdator.mv.gui;

import java.awt.GridBagConstraints;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.builders.WallSubBuilder;
import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;

public class NewWallPanel extends NewPlanarGeomPanel<WallSubBuilder> {
	/**
	 * Construct for the specified data
	 * @param data the data to edit
	 */
	public NewWallPanel(EvdatorData data) {
		super(data, 1);
		
		addSeparator();		
		// The thickness section is added with add rather than addSection, so setProps below
		// forwards the builder to it explicitly.
		d_tPan = new ThicknessPanel();
		add(d_tPan);
	}

	private final ThicknessPanel d_tPan;
	
	@Override
	public void setProps(WallSubBuilder props) {
		// The thickness section is a separate property editor. Without this call it would not be
		// given the builder that the rest of the panel edits.
		super.setProps(props);
		d_tPan.setProps(props);
	}

	private static class ThicknessPanel extends APropEditPanel<WallSubBuilder> {
		private static final long serialVersionUID = -2882096448722248174L;

		public ThicknessPanel() {
			super(WallSubBuilder.WIDTH);
			
			guiLabel thicknessLbl = new guiLabel(Intl.intl("Thickness:"));
			// The thickness field defaults to 0 m.
			d_thicknessFld = initValueField(new MerlinUDF(0.0, SI.METER));
		
			GridBagUtil.add(this, thicknessLbl, 
					0, 0, 
					1, 1, 
					0, 6, 
					0, 0, 
					GridBagConstraints.NONE, 
					0, 0, 
					GridBagConstraints.WEST);
			GridBagUtil.add(this, d_thicknessFld, 
					1, 0, 
					1, 1, 
					0, 6, 
					0, 0, 
					GridBagConstraints.NONE, 
					0, 0, 
					GridBagConstraints.WEST);
		}
		
		/** Thickness value */
		public guiUnitDoubleField d_thicknessFld;
		
		@Override
		protected void updateFromProps(WallSubBuilder props) {
			// The builder's width is taken as metres and converted for display. For example, 0.2
			// becomes 0.2 m expressed in Geometry.LENGTH_UNIT.
			double width = props.getWidth();
			UnitDouble value = new UnitDouble(width, SI.METER)
					.convert(Geometry.LENGTH_UNIT);
			d_thicknessFld.setValue(value);
		}

		@Override
		protected void updateToProps(WallSubBuilder props) {
			// The reverse path: a field holding 20 cm converts to 0.2 metres, which is then stored
			// as the width.
			double width = ((UnitDouble)d_thicknessFld.getValue())
					.convert(SI.METER)
					.getValueNoUnit();
			
			props().setWidth(width);
		}
	}

	/** Auto generated serial version UID for this class */
	private static final long serialVersionUID = 1989501070929835832L;
}
